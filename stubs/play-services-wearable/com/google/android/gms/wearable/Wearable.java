package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

/**
 * Stand-in for the Wearable data layer of Google Play services (see README, stubs/). The phone
 * app and the watch app live in this one app, so the paired device is this app itself: a message
 * sent to it is handed, on the main thread, to every WearableListenerService that the manifest
 * declares, and each listener keeps the paths it knows.
 */
public class Wearable {

    public static final Api API = new Api();

    private static final Node PAIRED_DEVICE = new Node() {
        @Override
        public String getId() {
            return "paired-device";
        }

        @Override
        public String getDisplayName() {
            return "Paired device";
        }
    };

    /** Whether the paired device is in reach; out of reach, it is not connected. Only a test sets it. */
    public static boolean sPairedDeviceInReach = true;

    public static final NodeApi NodeApi = client -> () -> () -> sPairedDeviceInReach
            ? Collections.singletonList(PAIRED_DEVICE) : Collections.emptyList();

    public static final MessageApi MessageApi = (client, nodeId, path, data) -> {
        boolean known = sPairedDeviceInReach && PAIRED_DEVICE.getId().equals(nodeId);
        if (known) {
            MessageEvent event = new MessageEvent(path, data.clone());
            new Handler(Looper.getMainLooper()).post(
                    () -> WearableListenerService.deliver(client.getContext(), event));
        }
        Status status = new Status(known);
        return () -> () -> status;
    };

    private Wearable() {
    }
}
