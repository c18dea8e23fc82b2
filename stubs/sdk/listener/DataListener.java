/*
 * Replacement for the rope maker's SDK (not served by any registry), written from bluetoothRope's
 * calls: the callbacks that RopeCommand.parseResponse delivers for the rope's notifications.
 */
package listener;

public interface DataListener {

    void onHardwareVersion(String version);

    void onSoftwareVersion(String version);

    /** A live reading while a training runs: type is the mode, extra the time or count left. */
    void onRealTimeData(int type, int bpm, int count, int extra);

    void onFreeMode();

    void onTimingMode(int time);

    void onCountMode(int count);
}
