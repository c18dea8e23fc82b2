package com.android.mltcode.blecorelib.decode;

/**
 * 解码回调: receives each whole, checked frame that a decoder put together.
 */
public interface OnDecoder {

    void onDecode(CmdBean cmd);
}
