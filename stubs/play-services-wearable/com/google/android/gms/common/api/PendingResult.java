package com.google.android.gms.common.api;

/**
 * Stand-in for the result of a Google Play services call (see README, stubs/). The stand-in's
 * calls complete at once, so await never blocks.
 */
public interface PendingResult<R> {
    R await();
}
