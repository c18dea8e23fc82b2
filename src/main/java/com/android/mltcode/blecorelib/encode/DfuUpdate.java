package com.android.mltcode.blecorelib.encode;

import android.app.Activity;
import android.net.Uri;

import com.android.mltcode.blecorelib.imp.Device;
import com.android.mltcode.blecorelib.listener.OnProgerssListener;
import com.android.mltcode.blecorelib.mode.ErrorCode;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Nordic DFU of a .zip package. One update at a time: getInstance holds it from its creation
 * until the band is connected again after the update, or the update failed or was cancelled;
 * meanwhile Device does not reconnect on its own.
 */
public class DfuUpdate {

    private static DfuUpdate instance;
    private final Device device;
    private final Uri uri;
    private OnProgerssListener progressListener;
    private DfuServiceController controller;
    private boolean completed;

    private final DfuProgressListenerAdapter dfuListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            if (progressListener != null) {
                progressListener.start();
            }
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if (progressListener != null) {
                progressListener.onProgress(percent);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            completed = true;
            if (progressListener != null) {
                progressListener.finish();
            }
            // The band restarts with the new firmware: connect to it again.
            device.connectAddressDelayed(device.getAddress());
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            release();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            if (progressListener != null) {
                progressListener.fail(ErrorCode.NONE, message);
            }
            release();
        }
    };

    public DfuUpdate(Device device, Uri uri) {
        this.device = device;
        this.uri = uri;
        instance = this;
    }

    public static DfuUpdate getInstance() {
        return instance;
    }

    public void setProgressListener(OnProgerssListener progressListener) {
        this.progressListener = progressListener;
    }

    public void start() {
        DfuServiceListenerHelper.registerProgressListener(device.getContext(), dfuListener);
        controller = new DfuServiceInitiator(device.getAddress()).setZip(uri).setKeepBond(true)
                .setDisableNotification(true).setForeground(false)
                .start(device.getContext(), Service.class);
    }

    public void cancel() {
        if (controller != null) {
            controller.abort();
        }
        release();
    }

    /**
     * The band is connected again; after a completed update this ends it.
     */
    public void onReconnected() {
        if (completed) {
            release();
        }
    }

    private void release() {
        DfuServiceListenerHelper.unregisterProgressListener(device.getContext(), dfuListener);
        instance = null;
    }

    /**
     * The library's DFU service, run without a notification.
     */
    public static class Service extends DfuBaseService {
        @Override
        protected Class<? extends Activity> getNotificationTarget() {
            return null;
        }
    }
}
