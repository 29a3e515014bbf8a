package com.google.android.gms.common.api;

/**
 * Stand-in for the status of a Google Play services call (see README, stubs/).
 */
public final class Status {
    private final boolean mSuccess;

    public Status(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
