/*
 * Accepts a scanned device only when its advertisement, held as a platform ScanRecord, lists one
 * fixed service UUID; a missing record, a record of any other type or a record with no service
 * UUIDs is rejected.
 */
package com.android.mltcode.blecorelib.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.List;

public class BluetoothDeviceUUIDFilter implements BluetoothDeviceFilter{

    @Override
    public boolean accept(ExtendedBluetoothDevice device) {
        Object scanRecord = device.scanRecord;

        if(null == scanRecord){
            return false;
        }

        // The legacy scan path passes the record as raw bytes, which this check always rejects.
        if(!(scanRecord instanceof ScanRecord)){
            return false;
        }

        List<ParcelUuid> serviceUuids =  ((ScanRecord) scanRecord).getServiceUuids();
        // getServiceUuids returns null when the advertisement lists no service UUIDs.
        if(null == serviceUuids){
            return false;
        }

        if(serviceUuids.contains(ParcelUuid.fromString("0000fba0-0000-1000-8000-00805f9b34fb"))){
            DebugLogger.d("BluetoothDeviceUUIDFilter","contains!!!!!!!!!!!");
            return true;
        }

        return false;
    }
}
