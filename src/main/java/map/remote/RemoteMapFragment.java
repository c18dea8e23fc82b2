/*
 * Contract for the object behind a map fragment. It receives the host's Context, Activity,
 * AMapOptions and saved-state Bundle, builds the map View, takes pause, resume, low-memory and
 * destroy calls, saves and restores state, and hands out the RemoteMap controller.
 */
package map.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.AMapOptions;

public interface RemoteMapFragment {

	void onSaveInstanceState(Bundle outState) throws RemoteException;

	void attachContext(Context context);

	void initialize(Activity activity, AMapOptions options, Bundle savedInstanceState)
			throws RemoteException;

	View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) throws RemoteException;

	void onLowMemory() throws RemoteException;

	void onPause() throws RemoteException;

	void onResume() throws RemoteException;

	void onDestroy() throws RemoteException;

	void restoreState(Bundle savedInstanceState) throws RemoteException;

	/**
	 * Returns this package's RemoteMap interface, not the SDK's AMap.
	 */
	RemoteMap getMap() throws RemoteException;
	
	/**
	 * This is the only member written with an explicit public modifier, which has no effect in an
	 * interface.
	 */
	public void onProxyOk() throws RemoteException;

	void setOptions(AMapOptions amapOptions);
}
