/*
 * Contract for a filled polygon: its vertex list, fill and stroke styling, and a point-containment
 * test, added to the shared RemoteOverlay calls. Every method declares RemoteException.
 */
package map.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

public interface RemotePolygon extends RemoteOverlay {
	void setPoints(List<LatLng> list) throws RemoteException;

	List<LatLng> getPoints() throws RemoteException;

	void setFillColor(int color) throws RemoteException;

	int getFillColor() throws RemoteException;

	void setStrokeColor(int color) throws RemoteException;

	int getStrokeColor() throws RemoteException;

	void setStrokeWidth(float width) throws RemoteException;

	float getStrokeWidth() throws RemoteException;

	boolean contains(LatLng point) throws RemoteException;
}
