/*
 * Converts between geographic LatLng and screen coordinates: an integer Point in both directions,
 * a floating PointF toward the screen only, plus the visible region.
 */
package map.remote;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.RemoteException;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.VisibleRegion;

public interface RemoteProjection {
	Point toScreenLocation(LatLng latlng) throws RemoteException;

	LatLng fromScreenLocation(Point point) throws RemoteException;

	VisibleRegion getVisibleRegion() throws RemoteException;
	
	/**
	 * There is no PointF-to-LatLng counterpart in this contract.
	 */
	PointF toScreenPointF(LatLng latlng) throws RemoteException;
}
