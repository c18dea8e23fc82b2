/*
 * Keeps three firmware version records (local, latest and device) in one eagerly created
 * process-wide instance. Static parsers turn version strings into SoftwareInfo objects.
 * hasNewerVersion compares the stored latest record against the device record. Storing a device
 * record through setDeviceInfo immediately reports its versionName to the listener, if one is
 * present.
 */
package com.android.mltcode.blecorelib.ota;

import com.android.mltcode.blecorelib.cmd.NotProguard;
import com.android.mltcode.blecorelib.utils.DebugLogger;

public class SoftwareManager {
    private SoftwareInfo localInfo;
    private SoftwareInfo latestInfo;
    private SoftwareInfo deviceInfo;
    private static SoftwareManager instance = new SoftwareManager();
    private OnSoftwareUpdateListener listener;

    @NotProguard
    public static SoftwareManager getManager() {
        return instance;
    }

    public void onLocalInfoChanged(SoftwareInfo info) {
        localInfo = info;
    }

    public SoftwareInfo getLocalInfo() {
        return localInfo;
    }

    public SoftwareInfo getLatestInfo() {
        return latestInfo;
    }

    public boolean hasNewerVersion() {
        if (latestInfo != null && deviceInfo != null) {
            if (latestInfo.getMinor() > deviceInfo.getMinor()) return true;
            if (latestInfo.getMinor() == deviceInfo.getMinor()) {
                if (latestInfo.getPatch() > deviceInfo.getPatch()) return true;
                if (latestInfo.getPatch() == deviceInfo.getPatch()) {
                    return latestInfo.getBuild() > deviceInfo.getBuild();
                }
            }
        }
        return false;
    }


    @NotProguard
    public SoftwareInfo getDeviceSoftwareInfo() {
        return deviceInfo;
    }

    public void setLatestInfo(SoftwareInfo latestInfo) {
        this.latestInfo = latestInfo;
    }

    public void setDeviceInfo(SoftwareInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        notifyUpdateListener();
    }

    /**
     * Does nothing unless both the listener and a device record are present.
     */
    public void notifyUpdateListener() {
        if (listener != null && deviceInfo != null) {
            listener.onVersionUpdate(deviceInfo.versionName);
        }
    }

    public static final SoftwareInfo parseVersionWithSeq(String version, int deviceSeq) {
        SoftwareInfo info = new SoftwareInfo();
        info.deviceSeq = deviceSeq;
        String[] versionArray = version.split("\\.");
        try {
            info.major = Integer.valueOf(versionArray[0]);
            info.minor = Integer.valueOf(versionArray[1]);
            info.patch = Integer.valueOf(versionArray[2]);
            info.build = Integer.valueOf(versionArray[3]);
            info.versionName = String.format("%d%d%d%d", 1, info.minor, info.patch, info.build);
        } catch (Exception e) {
            info.versionName = version;
        }
        DebugLogger.e("debug_version", version);
        return info;
    }

    /**
     * Only a 4-character string is split into one digit per field, for example "1234" gives major
     * 1, minor 2, patch 3, build 4. If a character is not a digit, parsing stops there but
     * versionName is still set. For any other length, only url is set and versionName stays null.
     */
    public static final SoftwareInfo parseCompactVersion(String version, String url) {
        SoftwareInfo info = new SoftwareInfo();
        if (version.length() == 4) {
            try {
                info.major = Integer.valueOf(version.substring(0, 1));
                info.minor = Integer.valueOf(version.substring(1, 2));
                info.patch = Integer.valueOf(version.substring(2, 3));
                info.build = Integer.valueOf(version.substring(3, 4));
            } catch (Exception e) {

            }
            info.versionName = version;
        }
        info.url = url;
        DebugLogger.e("debug_version", version);
        return info;
    }

    /**
     * With four or more parts, the first part is the major version. With fewer, major is set to 1
     * and the parts shift, so "3.4.5" gives minor 3, patch 4, build 5 and name "1345". Fewer than
     * three parts falls back to the raw string as the name.
     */
    public static final SoftwareInfo parseVersion(String version) {
        SoftwareInfo info = new SoftwareInfo();
        String[] versionArray = version.split("\\.");
        try {
            int count = 0;
            if (versionArray != null && versionArray.length >= 4) {
                info.major = Integer.valueOf(versionArray[count++]);
            } else {
                info.major = 1;
            }
            info.minor = Integer.valueOf(versionArray[count++]);
            info.patch = Integer.valueOf(versionArray[count++]);
            info.build = Integer.valueOf(versionArray[count++]);
            info.versionName = String.format("%d%d%d%d", 1, info.minor, info.patch, info.build);
        } catch (Exception e) {
            info.versionName = version;
        }
        DebugLogger.e("debug_version", version);
        return info;
    }

    /**
     * Holds one parsed version. Only the parsers in the enclosing class set the numeric fields and
     * versionName.
     */
    public final static class SoftwareInfo {

        private int deviceSeq;

        private int major;
        private int minor;
        private int patch;
        private int build;

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        public int getBuild() {
            return build;
        }

        private String channel;
        private String hardwareVersion;
        /**
         * Download address of the package, set only by parseCompactVersion.
         */
        private String url;

        public String getChannel() {
            return channel;
        }

        @NotProguard
        public int getDeviceSeq() {
            return deviceSeq;
        }

        private String versionName;

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String getHardwareVersion() {
            return hardwareVersion;
        }

        /**
         * Returns the same field as getHardwareVersion.
         */
        public String getHardwareName() {
            return hardwareVersion;
        }

        public String getUrl() {
            return url;
        }

        /**
         * The version as one number, e.g. 1234 for versionName "1234".
         */
        public int getVersionCode() {
            // A multi-digit part lengthens the number: minor 10, patch 2, build 3 gives "11023". A
            // null or non-numeric versionName throws NumberFormatException.
            return Integer.parseInt(versionName);
        }
    }

    private SoftwareManager() {

    }

    public interface OnSoftwareUpdateListener {
        void onVersionUpdate(String version);
    }
}
