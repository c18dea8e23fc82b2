/*
 * Tile layer contract: z-order, visibility, identity, removal and clearing of its tile cache, with
 * no checked exceptions.
 */
package map.remote;

public interface RemoteTileOverlay {

	void setZIndex(float zIndex);

	float getZIndex();

	void setVisible(boolean visible);

	boolean isVisible();

	boolean isSameAs(RemoteTileOverlay overlay);

	int getHashId();

	void remove();

	void clearTileCache();

	String getId();
}
