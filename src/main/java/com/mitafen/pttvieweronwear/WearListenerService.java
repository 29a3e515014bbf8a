/*
 * Gets messages from the phone on the wearable data layer. For each known path it sends a
 * broadcast that carries the payload text in the "message" extra. "/message_path" and
 * "/response_finished_insert_favor" both go out as ACTION_SEND, which reaches WearHotActivity. The
 * board, article, favorite and top-list paths each use their own app action.
 * "/refresh_watch_favor" sends the fixed text "Refresh_Favor" instead of its payload.
 * "/open_article_on_wear" starts WearArticleActivity directly, and other paths go to the
 * superclass.
 */
package com.mitafen.pttvieweronwear;

import android.content.Intent;

import com.mitafen.pttvieweronwear.utils.Log;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import org.json.JSONException;
import org.json.JSONObject;

public class WearListenerService extends WearableListenerService {

	private final String TAG = "WearListenerService";
	@Override

	public void onMessageReceived(MessageEvent messageEvent) {

		if( messageEvent.getPath().equals("/message_path")) {
			// Decoded with the platform default charset, which matches how the watch encodes
			// messages it sends.
			String messageText = new String(messageEvent.getData());
			Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
			Log.v(TAG, "Message received on watch is: " + messageText);

			Intent messageIntent = new Intent();
			// This is the same action WearHotActivity filters on, so its MessageReceiver gets this
			// hot-list reply.
			messageIntent.setAction(Intent.ACTION_SEND);
			messageIntent.putExtra("message", messageText);
			sendBroadcast(messageIntent);
		}

		else if( messageEvent.getPath().equals("/board")) {
			String messageText = new String(messageEvent.getData());
			Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
			Log.v(TAG, "Message received on watch is: " + messageText);

			Intent messageIntent = new Intent();
			messageIntent.setAction("mitafen.ptt.articleList");
			messageIntent.putExtra("message", messageText);
			sendBroadcast(messageIntent);
		}

        else if( messageEvent.getPath().equals("/article_content")) {
            String messageText = new String(messageEvent.getData());
            Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on watch is: " + messageText);

            Intent messageIntent = new Intent();
            messageIntent.setAction("mitafen.ptt.articleContent");
            messageIntent.putExtra("message", messageText);
            sendBroadcast(messageIntent);
        }

        else if( messageEvent.getPath().equals("/favor_list")) {
            String messageText = new String(messageEvent.getData());
            Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on watch is: " + messageText);

            Intent messageIntent = new Intent();
            messageIntent.setAction("mitafen.ptt.favoriteList");
            messageIntent.putExtra("message", messageText);
            sendBroadcast(messageIntent);
        }

        else if( messageEvent.getPath().equals("/refresh_watch_favor")) {
            String messageText = new String(messageEvent.getData());
            Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on watch is: " + messageText);

            Intent messageIntent = new Intent();
            // This uses the favorite-list action, but the text is fixed, so receivers get
            // "Refresh_Favor" and not the phone's payload.
            messageIntent.setAction("mitafen.ptt.favoriteList");
            messageIntent.putExtra("message", "Refresh_Favor");
            sendBroadcast(messageIntent);
        }

        else if( messageEvent.getPath().equals("/response_finished_insert_favor")) {
            String messageText = new String(messageEvent.getData());
            Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on watch is: " + messageText);

            Intent messageIntent = new Intent();
            messageIntent.setAction(Intent.ACTION_SEND);
            // The payload text is passed on unchanged. WearHotActivity compares it with
            // "response_finished_insert_favor_message" to trigger a phone favorites refresh.
            messageIntent.putExtra("message", messageText);
            sendBroadcast(messageIntent);
        }

        else if( messageEvent.getPath().equals("/response_top_list")) {
            String messageText = new String(messageEvent.getData());
            Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on watch is: " + messageText);

            Intent messageIntent = new Intent();
            messageIntent.setAction("mitafen.ptt.topList");
            messageIntent.putExtra("message", messageText);
            sendBroadcast(messageIntent);
        }

        else if( messageEvent.getPath().equals("/open_article_on_wear")) {
            String messageText = new String(messageEvent.getData());
            Log.v(TAG, "Message path received on watch is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on watch is: " + messageText);

            try {
                // Expects "article_url" and "article_title". Bad JSON or a missing key is printed,
                // and no screen opens.
                JSONObject obj = new JSONObject(messageText);
                Intent intent = new Intent(this, WearArticleActivity.class);
                // A service has no task of its own, so NEW_TASK is needed. CLEAR_TASK also drops
                // any screens already in that task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("URL", obj.getString("article_url"));
                intent.putExtra("outTitle", obj.getString("article_title"));
                startActivity(intent);
            } catch (JSONException e) {e.printStackTrace();}


        }

		else {
			// Paths not handled above are passed to the superclass.
			super.onMessageReceived( messageEvent );
		}

	}

}
