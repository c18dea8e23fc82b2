/*
 * Streams a multi-block image to a band over BLE, one block at a time. The data holds blocks, each
 * a 27-byte header followed by a payload whose size the header gives. sendPackets sends the header
 * as 0xC0 frames and arms a retry timer, onReply reads the band's answers, and writeNextData sends
 * payload chunks as 0xC2 frames. Offsets, the current block and the cached header frames live in
 * one shared instance, so callers call setSource, then sendPackets, then hand every band reply to
 * onReply.
 */
package com.android.mltcode.blecorelib.encode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.mltcode.blecorelib.listener.OnProgerssListener;
import com.android.mltcode.blecorelib.manager.BleDevice;
import com.android.mltcode.blecorelib.manager.DataManager;
import com.android.mltcode.blecorelib.mode.ErrorCode;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.ArrayList;

public class UIupdate {

    private static UIupdate instance = null;
    private final String tag = UIupdate.class.getName();
    /**
     * Index into data just past the current block's header; it starts at 27, right after the first
     * header.
     */
    private int headOffset = 0x1b;
    /**
     * Absolute index into data of the next byte the band asked for.
     */
    private int offset;
    private int binSize;
    private int totalLen;
    private int chunkLen;
    private boolean finished = true;
    private BleDevice bleDevice;
    private byte[] data;
    private int packMaxSize;
    private int retryCount = 3;
    /**
     * Cached 0xC0 frames for the current header; null means the next sendPackets must build them
     * from data.
     */
    private ArrayList<byte[]> pendingPackets;
    private OnProgerssListener progressListener;
    /**
     * Only set and read through setActive and isActive; nothing in this class checks it.
     */
    private boolean active;
    /**
     * Runs on the main looper. Message 1 fires 10 s after a header send with no reply; it resends
     * the header, then schedules another 1 while retries remain, else a 2, which reports TIME_OUT
     * 10 s later.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                retryCount--;
                sendPackets();
                if (retryCount > 0) {
                    sendEmptyMessageDelayed(1, 10000);
                } else {
                    sendEmptyMessageDelayed(2, 10000);
                }
            } else if (msg.what == 2) {
                if (progressListener != null) {
                    progressListener.fail(ErrorCode.TIME_OUT, "update timeout!");
                }
            }
        }
    };

    private UIupdate() {
    }

    public static UIupdate getInstance() {
        if (instance == null) {
            instance = new UIupdate();
        }
        return instance;
    }

    /**
     * Turns the band's block-relative position into an index into data and returns percent of the
     * whole file. For example, headOffset 27, position 73 and totalLen 1000 give offset 100 and
     * 10.0.
     */
    public float setOffset(int offset) {
        this.offset = headOffset + offset;
        DebugLogger.d(tag, "setOffset offset=" + this.offset + " value=" + offset);
        return (float) this.offset / totalLen * 100;
    }

    public OnProgerssListener getProgressListener() {
        return progressListener;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Called on every reply, so any band answer stops the pending resend or failure.
     */
    public void cancelTimeout() {
        timeoutHandler.removeMessages(1);
        timeoutHandler.removeMessages(2);
    }

    public void sendPackets() {
        finished = false;
        if (pendingPackets == null) {
            byte[] oadBlockHeader = new byte[27];
            // The header is the 27 bytes just before headOffset.
            System.arraycopy(data, headOffset - oadBlockHeader.length, oadBlockHeader, 0, oadBlockHeader.length);
            offset = headOffset;
            DebugLogger.d(tag, "offset=" + offset + " headOffset=" + headOffset);
            // Payload size of this block, little-endian from header bytes 13 to 16.
            binSize = (oadBlockHeader[13] & 0xff)
                    | (oadBlockHeader[14] & 0xff) << 8
                    | (oadBlockHeader[15] & 0xff) << 16
                    | (oadBlockHeader[16] & 0xff) << 24;
            DebugLogger.d(tag, "curBinSize=" + binSize);

            // Built once per block, so timeout retries resend these same header packets.
            pendingPackets = DataManager.getWriteListBytes((byte) 0xc0, oadBlockHeader);
            if (this.progressListener != null) {
                this.progressListener.start();
            }
            cancelTimeout();
            timeoutHandler.sendEmptyMessageDelayed(1, 10000);
        }
        // A retry from the timer reaches here with the cached frames and only resends them.
        for (byte[] d : pendingPackets) {
            bleDevice.sendUIBytes(d);
        }
    }

    public void setHeadLen() {
        // Skips this block's payload and the next 27-byte header. For example, headOffset 27 and
        // binSize 1000 give 1054. The next sendPackets then builds the next block's header.
        headOffset += binSize + 27;
        pendingPackets = null;
        DebugLogger.d(tag, "setHeadLen headOffset=" + headOffset);
    }

    public void writeNextData() {
        // The chunk is capped at packMaxSize and never runs past the block end headOffset +
        // binSize. For example, headOffset 27, binSize 1000, packMaxSize 200 and offset 927 give
        // 100.
        if (offset + packMaxSize < headOffset + binSize) {
            // not the last one
            chunkLen = packMaxSize;
        } else if (offset < headOffset + binSize) {
            // last one
            chunkLen = headOffset + binSize - offset;
            DebugLogger.d(tag, "writeNextData offset=" + offset + " curBinSize=" + binSize + " headOffset=" + headOffset + " totalLen=" + totalLen);
        } else {
            // nothing left to send in this block
            chunkLen = 0;
        }
        if (chunkLen > 0) {
            // An 8-byte prefix, the chunk length and then offset minus 27, both little-endian,
            // followed by the chunk bytes.
            byte[] oadBlockData_b = new byte[8 + chunkLen];

            oadBlockData_b[0] = (byte) (chunkLen);
            oadBlockData_b[1] = (byte) (chunkLen >> 8);
            oadBlockData_b[2] = (byte) (chunkLen >> 16);
            oadBlockData_b[3] = (byte) (chunkLen >> 24);

            // In the first block, where headOffset is 27, this equals the position the band
            // reported.
            oadBlockData_b[4] = (byte) (offset - 27);
            oadBlockData_b[5] = (byte) ((offset - 27) >> 8);
            oadBlockData_b[6] = (byte) ((offset - 27) >> 16);
            oadBlockData_b[7] = (byte) ((offset - 27) >> 24);

            System.arraycopy(data, offset, oadBlockData_b, 8, oadBlockData_b.length - 8);
            ArrayList<byte[]> oadBlockData = DataManager.getWriteListBytes((byte) 0xc2, oadBlockData_b);
            for (byte[] d : oadBlockData) {
                bleDevice.sendUIBytes(d);
            }
        }
    }

    /**
     * The band's reply to an update frame, handed on by BandD3Parser as CallbackMode.OTA_UPDATE.
     * To the 0xC0 header it answers the largest chunk it takes (2 bytes, little-endian); to each
     * 0xC2 chunk the position in the block it wants next (4 bytes, little-endian). Once it wants
     * the block's end, the next block's header follows, or after the last block the update ends.
     */
    public void onReply(int cmd, byte[] value) {
        // Replies are dropped until sendPackets clears finished, and again after finishUpdate.
        if (finished) {
            return;
        }
        cancelTimeout();
        if (cmd == 0xc0) {
            // After this the code falls through to writeNextData, sending the block's first chunk
            // from the offset sendPackets set to headOffset.
            setPackMaxSize((value[0] & 0xff) | (value[1] & 0xff) << 8);
        } else if (cmd == 0xc2) {
            int position = (value[0] & 0xff) | (value[1] & 0xff) << 8 | (value[2] & 0xff) << 16 | (value[3] & 0xff) << 24;
            float progress = setOffset(position);
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
            // The band wants the block's end, so move on to the next block.
            if (position >= binSize) {
                setHeadLen();
                // After the last block headOffset passes the data end. For example, totalLen 1027
                // with one 1000-byte block gives headOffset 1054.
                if (headOffset > totalLen) {
                    if (progressListener != null) {
                        progressListener.finish();
                    }
                    finishUpdate();
                } else {
                    sendPackets();
                }
                return;
            }
        } else {
            // Other commands send nothing further.
            return;
        }
        writeNextData();
    }

    public void finishUpdate() {
        finished = true;
        DebugLogger.d(tag, "finish update");
        reset();
    }

    public UIupdate setSource(BleDevice bleDevice, byte[] data) {
        this.bleDevice = bleDevice;
        this.data = data;
        this.totalLen = data.length;
        // finished stays true until sendPackets, so replies that come before the start are
        // ignored.
        this.finished = true;
        return this;
    }

    public void setPackMaxSize(int maxSize) {
        this.packMaxSize = maxSize;
        DebugLogger.d(tag, "setPackMaxSize maxSize=" + packMaxSize);
    }

    public void reset() {
        cancelTimeout();
        // Drops the singleton so the next getInstance builds a fresh object; this object keeps its
        // own state.
        instance = null;
    }

    public void setProgressListener(OnProgerssListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
