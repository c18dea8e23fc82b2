/*
 * Contract for a map marker: position, title and snippet, a single icon or a list of icon frames,
 * info-window display, drag, alpha, rotation, anchor and visibility, plus an attached object of
 * any type. It does not extend RemoteOverlay. Most of its methods declare no RemoteException, so
 * only the ones marked need catching.
 */
package map.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;

public interface RemoteMarker {
	void setPosition(LatLng position);

	LatLng getPosition();

	void setTitle(String title);

	String getTitle();

	void setSnippet(String snippet);

	String getSnippet();

	void setIcon(final BitmapDescriptor icon);

	void showInfoWindow();

	void hideInfoWindow();

	boolean isInfoWindowShown() throws RemoteException;

	/**
	 * remove returns a boolean, while destroy below returns nothing.
	 */
	boolean remove() throws RemoteException;

	/**
	 * The attached object is untyped, so callers of getObject must cast it back themselves.
	 */
	void setObject(Object obj);

	Object getObject();

	void setDraggable(boolean draggable);

	void setAlpha(float alpha) throws RemoteException;

	void setPeriod(int period) throws RemoteException;

	void setRotateAngle(float rotate);

	void setVisible(boolean isVisible);

	boolean isVisible();

	boolean equalsMarker(RemoteMarker marker);

	void destroy();

	boolean isInfoWindowEnabled();

	float getRotateAngle();

	int getPeriod();

	void setAnchor(float anchorU, float anchorV);

	boolean isClickable();

	/**
	 * getLatLng has the same return type as getPosition; the contract does not say how the two
	 * differ.
	 */
	LatLng getLatLng();

	String getId();

	void setFrameSize(int rows, int columns) throws RemoteException;

	int getIconIndex() throws RemoteException;

	/**
	 * The icon list is typed as a concrete ArrayList rather than List, so callers must supply that
	 * class.
	 */
	void setIcons(ArrayList<BitmapDescriptor> icons) throws RemoteException;

	ArrayList<BitmapDescriptor> getIcons() throws RemoteException;

	int getIconCount();
}
