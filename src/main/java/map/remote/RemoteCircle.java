/*
 * Contract for a circle shape on the map: its centre, radius, fill and stroke styling, and a test
 * of whether a point lies inside it. Every method declares the checked android.os.RemoteException,
 * so callers must catch it or pass it on.
 */
package map.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

/**
 * Extending RemoteOverlay adds the shared id, z-index, visibility and removal calls to the
 * circle-specific ones below.
 */
public interface RemoteCircle extends RemoteOverlay {
	LatLng getCenter() throws RemoteException;

	double getRadius() throws RemoteException;

	void setCenter(LatLng newLatLng) throws RemoteException;

	void setRadius(double radius) throws RemoteException;

	void setFillColor(int color) throws RemoteException;

	int getFillColor() throws RemoteException;

	void setStrokeColor(int color) throws RemoteException;

	int getStrokeColor() throws RemoteException;

	void setStrokeWidth(float width) throws RemoteException;

	float getStrokeWidth() throws RemoteException;

	boolean contains(LatLng point) throws RemoteException;
}
