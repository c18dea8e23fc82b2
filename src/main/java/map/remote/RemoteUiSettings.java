/*
 * Contract for the map's on-screen controls and gestures: zoom buttons and their position,
 * compass, scale bar, my-location button, logo position and margin, and scroll, zoom and rotate
 * gestures. Most settings come as a setter and getter pair.
 */
package map.remote;

import android.os.RemoteException;

public interface RemoteUiSettings {
	void setZoomControlsEnabled(boolean enabled) throws RemoteException;

	/**
	 * Positions are plain int codes; the accepted values are not listed in this contract.
	 */
	void setZoomPosition(int position) throws RemoteException;

	void setCompassEnabled(boolean enabled) throws RemoteException;

	boolean isCompassEnabled() throws RemoteException;

	void setScaleControlsEnabled(boolean enabled) throws RemoteException;

	boolean isScaleControlsEnabled() throws RemoteException;

	boolean isZoomControlsEnabled() throws RemoteException;

	void setMyLocationButtonEnabled(boolean enabled) throws RemoteException;

	/**
	 * This, setAllGesturesEnabled and setLogoMargin are the only members that declare no
	 * RemoteException.
	 */
	boolean isMyLocationButtonEnabled();

	boolean isScrollGesturesEnabled() throws RemoteException;

	void setScrollGesturesEnabled(boolean enabled) throws RemoteException;

	boolean isZoomGesturesEnabled() throws RemoteException;

	void setZoomGesturesEnabled(boolean enabled) throws RemoteException;

	boolean isRotateGesturesEnabled() throws RemoteException;

	void setRotateGesturesEnabled(boolean enabled) throws RemoteException;

	void setAllGesturesEnabled(boolean enabled);

	void setLogoPosition(int position) throws RemoteException;

	int getLogoPosition() throws RemoteException;

	/**
	 * The margin has no getter in this contract.
	 */
	void setLogoMargin(int heightInt, int left);

	int getZoomPosition() throws RemoteException;
}
