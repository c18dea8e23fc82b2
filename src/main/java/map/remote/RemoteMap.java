/*
 * Map controller contract that the rest of this package's map layer programs against. It covers
 * adding markers, text, shapes and tile overlays from option objects, moving and animating the
 * camera, switching map type, traffic, indoor and my-location display, registering listener
 * callbacks, and forwarding pause, resume, destroy and cache calls. Some methods declare the
 * checked RemoteException and some do not, so only the former need a try block at call sites.
 */
package map.remote;

import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polygon;
import com.amap.api.maps2d.model.PolygonOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.maps2d.model.Text;
import com.amap.api.maps2d.model.TextOptions;
import com.amap.api.maps2d.model.TileOverlay;
import com.amap.api.maps2d.model.TileOverlayOptions;

import java.util.List;

public interface RemoteMap {
	/**
	 * Each add method takes an SDK options object and returns an SDK model type such as Marker or
	 * Circle, not one of the Remote* interfaces declared alongside.
	 */
	Marker addMarker(MarkerOptions markerOptions) throws RemoteException;

	Text addText(TextOptions textOptions) throws RemoteException;

	GroundOverlay addGroundOverlay(
			GroundOverlayOptions groundOverlayOptions) throws RemoteException;

	List<Marker> getMarkers() throws RemoteException;

	Polyline addPolyline(PolylineOptions options) throws RemoteException;

	Circle addCircle(CircleOptions options) throws RemoteException;

	Polygon addPolygon(PolygonOptions options) throws RemoteException;

	TileOverlay addTileOverlay(TileOverlayOptions options) throws RemoteException;

	/**
	 * clear takes no argument, so this contract offers no way to limit it to one kind of overlay.
	 */
	void clear() throws RemoteException;
	
	void setLocationSource(LocationSource locationSource)
			throws RemoteException;

	/**
	 * getHandler, getMapType and several other members below declare no RemoteException.
	 */
	Handler getHandler();

	int getMapType();

	CameraPosition getCameraPosition() throws RemoteException;

	/**
	 * Like getUiSettings below, this returns the SDK's own type rather than this package's
	 * RemoteProjection.
	 */
	Projection getProjection() throws RemoteException;

	/**
	 * moveCamera takes no callback; the two animate variants below accept an
	 * AMap.CancelableCallback, and stopAnimation is the separate call to halt an animation.
	 */
	void moveCamera(CameraUpdate update) throws RemoteException;

	void animateCamera(CameraUpdate update) throws RemoteException;

	void setMapType(int type) throws RemoteException;

	void stopAnimation() throws RemoteException;

	/**
	 * The duration is a long; its unit is not stated in this contract.
	 */
	void animateCameraWithDuration(CameraUpdate update, long duration,
			AMap.CancelableCallback callBack) throws RemoteException;

	void animateCameraWithCallback(CameraUpdate update,
			AMap.CancelableCallback callBack) throws RemoteException;

	/**
	 * setMyLocationEnabled declares no RemoteException, while setMyLocationStyle and getMyLocation
	 * do, so the three need different handling at call sites.
	 */
	void setMyLocationEnabled(boolean enabled);

	void setMyLocationStyle(MyLocationStyle style)
			throws RemoteException;

	Location getMyLocation() throws RemoteException;

	boolean isTrafficEnabled() throws RemoteException;

	void setTrafficEnabled(boolean enabled) throws RemoteException;

	void setIndoorEnabled(boolean enabled);

	void setCustomStylePath(String stylePath) throws RemoteException;

	/**
	 * Only the minimum has a setter here, setMinZoomLevel further down; the maximum can only be
	 * read.
	 */
	float getMaxZoomLevel();

	float getMinZoomLevel();

	void refreshMap();

	float getScalePerPixel();

	/**
	 * Each listener setter takes one listener of an AMap nested interface type.
	 */
	void setOnCameraChangeListener(AMap.OnCameraChangeListener listener)
			throws RemoteException;

	void setOnMapClickListener(AMap.OnMapClickListener listener)
			throws RemoteException;

	void setOnMapLongClickListener(AMap.OnMapLongClickListener listener)
			throws RemoteException;

	void setOnMapTouchListener(AMap.OnMapTouchListener listener)
			throws RemoteException;

	void setOnMarkerClickListener(AMap.OnMarkerClickListener listener)
			throws RemoteException;

	void setOnMarkerDragListener(AMap.OnMarkerDragListener listener)
			throws RemoteException;

	void setOnInfoWindowClickListener(AMap.OnInfoWindowClickListener listener)
			throws RemoteException;

	void setOnMapLoadedListener(AMap.OnMapLoadedListener listener)
			throws RemoteException;

	void setInfoWindowAdapter(AMap.InfoWindowAdapter listener)
			throws RemoteException;

	LatLngBounds getMapBounds();

	void setZoomGesturesEnabled(boolean gesturesEnabled)
			throws RemoteException;

	UiSettings getUiSettings() throws RemoteException;

	void showMapText(boolean isShow);

	void setMapTextZIndex(int zIndexFor3DMap);

	int getMapTextZIndex() throws RemoteException;

	float getZoomLevel();

	void onPause();

	void onResume();

	void destroy();

	void setRenderMode(int renderMode);

	int getRenderMode();

	View getMapView() throws RemoteException;

	void setZoomControlsEnabled(boolean enabled);

	void takeScreenShot(AMap.OnMapScreenShotListener listener);
	
	/**
	 * removeCacheFile reports a boolean result for a single map URL, while removeCache returns
	 * nothing; setOnCacheRemoveListener at the end registers a callback instead.
	 */
	boolean removeCacheFile(String mapUrl) throws RemoteException;

	void removeCache() throws RemoteException;

	void setTileCacheSize(int cacheSize);

	void setMinZoomLevel(float minZoom) throws RemoteException;

	/**
	 * setMyLocation is the counterpart of getMyLocation above, but unlike it declares no
	 * RemoteException.
	 */
	void setMyLocation(Location location);

	void setMyLocationButtonEnabled(boolean enabled) throws RemoteException;

	boolean isMyLocationEnabled() throws RemoteException;

	void setOnMyLocationChangeListener(AMap.OnMyLocationChangeListener listener)
			throws RemoteException;

	void setOnCacheRemoveListener(AMap.OnCacheRemoveListener listener)
			throws RemoteException;
}
