/*
 * Base contract shared by the circle, polygon and polyline interfaces: identity, z-order,
 * visibility, removal and an index. Every member except destroy declares RemoteException.
 */
package map.remote;

import android.os.RemoteException;

public interface RemoteOverlay {
	/**
	 * Identity is compared through this method rather than through equals.
	 */
	boolean isSameAs(RemoteOverlay overlay) throws RemoteException;

	void remove() throws RemoteException;

	String getId() throws RemoteException;

	void setZIndex(float zIndex) throws RemoteException;

	float getZIndex() throws RemoteException;

	void setVisible(boolean isVisible) throws RemoteException;

	boolean isVisible() throws RemoteException;
	
	void destroy();
	
	int getIndex() throws RemoteException;
}
