package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Wearable data layer's listener service (see README, stubs/). Google Play
 * services would bind to each listener that the manifest declares under BIND_LISTENER and hand it
 * the messages of the paired device; here Wearable.MessageApi does that through deliver, keeping
 * one running instance of each listener, as a bound service stays.
 */
public abstract class WearableListenerService extends Service {

    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    private static final Map<String, WearableListenerService> sRunning = new HashMap<>();
    private static Context sRunningIn;

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs on the main thread: hands event to each declared listener, started when first needed. */
    static void deliver(Context context, MessageEvent event) {
        if (sRunningIn != context) {
            sRunning.clear();
            sRunningIn = context;
        }
        Intent bind = new Intent(BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(bind, 0)) {
            String name = info.serviceInfo.name;
            WearableListenerService listener = sRunning.get(name);
            if (listener == null) {
                try {
                    listener = (WearableListenerService) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot start " + name, e);
                }
                listener.attachBaseContext(context);
                listener.onCreate();
                sRunning.put(name, listener);
            }
            listener.onMessageReceived(event);
        }
    }
}
