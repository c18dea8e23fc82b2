package com.android.mltcode.blecorelib.imp;

/**
 * State of the band's link that outlives one connection.
 */
public class BLEService {

    /**
     * Set when the user disconnects, so the disconnection is not taken for a link loss; cleared
     * by the next connection.
     */
    public static boolean manualDisconnect = false;

    /**
     * While set, a link loss is not reported to the user (the band still reconnects).
     */
    public static boolean suppressLinkLoss = false;
}
