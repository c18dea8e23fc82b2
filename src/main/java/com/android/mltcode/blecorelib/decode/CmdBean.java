package com.android.mltcode.blecorelib.decode;

/**
 * One frame from the band: its flag byte, its command and its payload (the header, checksum and
 * length removed).
 */
public class CmdBean {

    private byte flag;
    private int cmd;
    private byte[] data;

    public CmdBean(byte flag, int cmd, byte[] data) {
        this.flag = flag;
        this.cmd = cmd;
        this.data = data;
    }

    public byte getFlag() {
        return flag;
    }

    /**
     * The command byte, 0 to 255.
     */
    public int getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return "CmdBean{cmd=0x" + Integer.toHexString(cmd) + ", flag=0x" + Integer.toHexString(flag & 0xFF) + ", data=" + sb + "}";
    }
}
