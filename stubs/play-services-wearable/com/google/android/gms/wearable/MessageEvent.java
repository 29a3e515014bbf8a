package com.google.android.gms.wearable;

/**
 * Stand-in for a message received from the other device (see README, stubs/).
 */
public class MessageEvent {
    private final String mPath;
    private final byte[] mData;

    MessageEvent(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
