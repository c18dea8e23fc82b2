/*
 * Contract for an image laid flat on the map, placed either by a position plus width and height or
 * by a LatLngBounds, with bearing and transparency controls. Every method declares
 * RemoteException.
 */
package map.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;

/**
 * Unlike the circle, polygon and polyline contracts, this one does not extend RemoteOverlay, so it
 * has no id, z-index or visibility calls.
 */
public interface RemoteGroundOverlay {
	void setPosition(LatLng position) throws RemoteException;

	LatLng getPosition() throws RemoteException;

	/**
	 * This overload takes only a width; the contract does not say what height results.
	 */
	void setDimensions(float width) throws RemoteException;

	void setDimensions(float width, float height) throws RemoteException;

	float getWidth() throws RemoteException;

	float getHeight() throws RemoteException;

	void setPositionFromBounds(LatLngBounds bounds) throws RemoteException;

	LatLngBounds getBounds() throws RemoteException;

	void setImage(BitmapDescriptor image) throws RemoteException;

	void setBearing(float bearing) throws RemoteException;

	void setTransparency(float transparency) throws RemoteException;

	float getTransparency() throws RemoteException;

	float getBearing() throws RemoteException;
}
