/*
 * Packs the intent's article_url and article_title extras into a JSON object, connects a Wearable
 * GoogleApiClient and, on a worker thread, sends that JSON to each node the client reports as
 * connected. When the sends are done, the worker stops the service for this start. The client is
 * kept in a field, built on the first start and reused by later starts and by their worker
 * threads.
 */
package com.mitafen.pttvieweronwear;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mitafen.pttvieweronwear.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started by the "在手錶上查看" action of the recommended-article notification: sends the article to
 * the watch on /open_article_on_wear, where WearListenerService opens WearArticleActivity on it.
 */
public class OpenArticleOnWearService extends Service {

    private static final String TAG = "OpenArticleOnWearService";
    /**
     * Built lazily on the first start; connect() is still called on every start, including when
     * the client already exists.
     */
    GoogleApiClient googleClient;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        JSONObject jo = new JSONObject();
        try {
            // getStringExtra yields null for a missing extra, and org.json's put with a null value
            // removes the key, so a missing extra leaves that key out of the message.
            jo.put("article_url", intent.getStringExtra("article_url"));
            jo.put("article_title", intent.getStringExtra("article_title"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (googleClient == null) {
            googleClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();
        }
        googleClient.connect();

        final String message = jo.toString();
        // await() blocks, so the message is sent from a worker thread, to every connected node.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // await() blocks this worker thread until the node list arrives, which is why the
                // sends run off the main thread.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
                for (Node node : nodes.getNodes()) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(),
                            "/open_article_on_wear", message.getBytes()).await();
                    if (result.getStatus().isSuccess()) {
                        Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                    } else {
                        Log.v(TAG, "ERROR: failed to send Message");
                    }
                }
                // stopSelf(startId) stops the service only if no newer start has arrived, so a
                // later request's worker keeps it alive.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the service is not recreated to redeliver this request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }
}
