package com.google.android.gms.wearable;

/**
 * Stand-in for a device of the Wearable network (see README, stubs/).
 */
public interface Node {
    String getId();

    String getDisplayName();
}
