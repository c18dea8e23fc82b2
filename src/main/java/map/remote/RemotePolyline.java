/*
 * Line drawn through a list of points, with width, colour, geodesic and dotted-line switches,
 * added to the shared RemoteOverlay calls.
 */
package map.remote;

import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;

import java.util.List;

public interface RemotePolyline extends RemoteOverlay {
	void setPoints(List<LatLng> list) throws RemoteException;

	void setWidth(float width) throws RemoteException;

	void setColor(int color) throws RemoteException;
	
	int getColor() throws RemoteException;

	List<LatLng> getPoints() throws RemoteException;

	float getWidth() throws RemoteException;

	void setGeodesic(boolean geodesic) throws RemoteException;

	/**
	 * isGeodesic, setDottedLine and isDottedLine are the only members here that declare no
	 * RemoteException.
	 */
	boolean isGeodesic();

	void setDottedLine(boolean dottedLine);

	boolean isDottedLine();
}
