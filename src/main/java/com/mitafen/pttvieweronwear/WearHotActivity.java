/*
 * Shows the list of hot boards that the paired phone sends over the Wearable message API. onCreate
 * registers MessageReceiver for ACTION_SEND broadcasts, connects the GoogleApiClient and starts a
 * SendToDataLayerThread that asks the phone for the list on "/message_path". A reply is stored in
 * receivedListJSONString, and MessageReceiver posts REFRESH or ERROR to the main-thread handler.
 * On REFRESH the handler parses the entries into mTitles, which HotListAdapter draws. A tap opens
 * WearBoardActivity for an entry, and a long press offers to add its title to favorites. ERROR
 * shows a toast and closes the screen.
 */
package com.mitafen.pttvieweronwear;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitafen.pttvieweronwear.utils.Log;
import com.mitafen.storage.PttListItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearHotActivity extends Activity implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{

    private static final String TAG = "WearHotActivity";
    /**
     * What codes for handler messages: REFRESH parses the stored list and ERROR closes the screen.
     */
    private static final int REFRESH = 1;
    private static final int ERROR = 2;

    ListView mHotList;
    /**
     * Shared by the handler, the adapter and the click listeners, so it is only changed on the
     * main thread.
     */
    ArrayList<PttListItem> mTitles;
    HotListAdapter hotListAdapter;
    GoogleApiClient mGoogleClient;
    private SharedPreferences mSPref;

    private MessageReceiver mMessageReceiver;

    /**
     * Gets the ACTION_SEND broadcasts that WearListenerService sends for "/message_path" and
     * "/response_finished_insert_favor", with the payload text in the "message" extra.
     */
    public class MessageReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getStringExtra("message");
            Log.v(TAG, "WearHotActivity received message: " + message);

            // A broadcast with no "message" extra throws NullPointerException here. A
            // favor-inserted reply makes the phone refresh its favorites; any other text is
            // treated as the hot list.
            if (Objects.requireNonNull(message).equals("response_finished_insert_favor_message")) {
                new SendToDataLayerThread("/Refresh_phone_favor", "fake_refresh").start();
            } else {
                // Stored before parsing because the handler parses this field again when REFRESH
                // is handled.
                receivedListJSONString = message;
                try {
                    JSONObject hotJSONObject = new JSONObject( receivedListJSONString );
                    // If the reply has no "error" key, getInt throws and the exception is caught,
                    // so the reply still goes on to REFRESH. Only an explicit error of 1 closes
                    // the screen.
                    if (hotJSONObject.getInt("error") == 1) {
                        handler.obtainMessage(ERROR).sendToTarget();
                        return;
                    }
                } catch (JSONException e) {e.printStackTrace();}
                handler.obtainMessage(REFRESH).sendToTarget();
            }
        }
    }

    /**
     * Sends one message to every connected node. The await calls block, so this work runs on its
     * own thread rather than on the main thread.
     */
    public class SendToDataLayerThread extends Thread
    {
        String path;
        String message;

        // Constructor for sending information to dataLayer
        SendToDataLayerThread(String p, String msg)
        {
            path = p;
            message = msg;
        }

        public void run()
        {
            Looper.prepare();
            // Blocks until the node query returns.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
            // With no connected node nothing can be sent: the screen shows the error and closes.
            if (nodes.getNodes().isEmpty()) {
                handler.obtainMessage(ERROR).sendToTarget();
            }
            // Each node that fails to receive the message posts its own ERROR. A single failure is
            // enough to close the screen.
            for (Node node : nodes.getNodes()) {
                // The text is encoded with the platform default charset, and the listener service
                // decodes it the same way.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                }
                else {
                    // Log an error
                    Log.v(TAG, "ERROR: failed to send Message");
                    handler.obtainMessage(ERROR).sendToTarget();
                }
            }
        }
    }

    // Hot list JSON received by MessageReceiver, parsed on REFRESH
    private String receivedListJSONString = "";
    /**
     * Created while the activity is being built, so it runs on the main thread. Because of this it
     * may touch the views and mTitles.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case REFRESH:
                    // Stays null if the text is not JSON or has no "hotList" array. In that case
                    // the overlay stays up.
                    JSONArray hotJSONArray = null;
                    try {
                        // Entries are added to mTitles, and no shown code clears that list. A
                        // second REFRESH therefore adds the whole list again below the first.
                        JSONObject hotJSONObject = new JSONObject( receivedListJSONString );
                        hotJSONArray = hotJSONObject.getJSONArray("hotList");
                        for (int i = 0; i < hotJSONArray.length(); i++) {
                            // Each entry needs "url", "title" and "subtitle". A missing key stops
                            // the loop with earlier entries already added.
                            PttListItem pli = new PttListItem(hotJSONArray.getJSONObject(i).getString("url"),
                                                                  hotJSONArray.getJSONObject(i).getString("title"),
                                                                  hotJSONArray.getJSONObject(i).getString("subtitle"));
                            mTitles.add( pli );
                        }
                    } catch (JSONException e) {e.printStackTrace();}
                    // Entries added before a failed parse are shown too, so the adapter is told.
                    hotListAdapter.notifyDataSetChanged();
                    // The overlay is hidden only when at least one entry arrived. An empty
                    // "hotList" leaves it covering the list.
                    if (hotJSONArray!=null && hotJSONArray.length()>0) {
                        mBlockingFrameLayout.setVisibility(View.GONE);
                    }
                    break;
                case ERROR:
                    // The toast tells the user to check that the paired phone is connected and has
                    // network access.
                    Toast.makeText(WearHotActivity.this, "發生錯誤，請確定有連線上配對手機，以及手機有連上網路", Toast.LENGTH_SHORT).show();
                    WearHotActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot);


        // The round or square layout is only ready after the stub inflates. For that reason the
        // views and listeners are set up in this callback.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                mHotList = (ListView) stub.findViewById(R.id.hotListView);
                hotListAdapter = new HotListAdapter();
                mHotList.setAdapter(hotListAdapter);

                mHotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent intent = new Intent();
                        intent.setClass(WearHotActivity.this, WearBoardActivity.class);
                        // The row position indexes mTitles directly, since getItemId returns the
                        // position.
                        intent.putExtra("URL", mTitles.get(i).url);
                        startActivity(intent);
                    }
                });

                mHotList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        popConfirmAddFavorDialog( mTitles.get(position).title );
                        // Return true consumes the long click event (marks it handled).
                        return true;
                    }
                });

                mBlockingFrameLayout = (FrameLayout) stub.findViewById(R.id.wearHotblockFrameLayout);
                // Covers the list until the first non-empty hot list arrives.
                mBlockingFrameLayout.setVisibility(View.VISIBLE);
            }
        });

        // This matches the action that WearListenerService broadcasts for hot-list and
        // favor-inserted replies.
        IntentFilter messageFilter = new IntentFilter(Intent.ACTION_SEND);
        mMessageReceiver = new MessageReceiver();
        // Not exported: only this app's own broadcasts reach it, where the platform allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, messageFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, messageFilter);
        }

        mTitles = new ArrayList<PttListItem>();

        mGoogleClient = new GoogleApiClient.Builder( this )
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once. The send thread below starts without waiting for onConnected.
        mGoogleClient.connect();

        // Asks the phone for the hot list. The reply comes back through WearListenerService and
        // then MessageReceiver.
        new SendToDataLayerThread("/message_path", "REQUEST_HOT_LIST").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On confirm, sends the board title to the phone on "/add_favor_by_hot". Cancel only dismisses
     * the dialog.
     */
    public void popConfirmAddFavorDialog(final String BOARD_NAME) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("確認加入");
        builder.setMessage("要把 " + BOARD_NAME + " 加入我的最愛嗎？");

        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new SendToDataLayerThread("/add_favor_by_hot", BOARD_NAME).start();
            }
        });

        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Pairs with the connect and registerReceiver calls in onCreate. Without the unregister,
        // the receiver would leak past the activity.
        mGoogleClient.disconnect();
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For example, first 3 and last 7 give visibleEntries 4.
        int FirstPosition = mHotList.getFirstVisiblePosition();
        int LastPosition  = mHotList.getLastVisiblePosition();
        int visibleEntries = Math.abs(FirstPosition - LastPosition);

        switch(keyCode) {
            case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                // With the example, NEXT scrolls to max(3 - 4 + 1, 0) = 0.
                mHotList.smoothScrollToPosition( Math.max(FirstPosition - visibleEntries + 1, 0)  );
                break;
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                // With the example and at least 10 entries, PREVIOUS scrolls to min(7 + 4 - 1,
                // size) = 10.
                mHotList.smoothScrollToPosition( Math.min(LastPosition + visibleEntries - 1, mTitles.size())  );
                break;
        }
        // The key is still passed to the superclass, so the event is not consumed here.
        return super.onKeyDown(keyCode, event);
    }

    class HotListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return mTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view = View.inflate(WearHotActivity.this, R.layout.title_list_wear, null);
            TextView textView1 = (TextView) view.findViewById(R.id.textView);
            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            textView1.setText( mTitles.get(position).title );
            // Padding is given in pixels and adds space above the title and below the subtitle.
            textView1.setPadding(0,10,0,0);
            textView2.setText( mTitles.get(position).subtitle );
            textView2.setPadding(0,0,0,10);

            // Loaded on first use, then reused for later rows.
            if(mSPref == null)
                mSPref = PreferenceManager.getDefaultSharedPreferences(WearHotActivity.this);

            // The default 0 is TEXT_SIZE_STANDARD. A stored value outside 0 to 2 matches no case
            // and keeps the layout's own sizes.
            int fontState = mSPref.getInt(WearSetTextSizeActivity.KEY_TEXT_SIZE, 0);

            switch(fontState){
                case WearSetTextSizeActivity.TEXT_SIZE_STANDARD:
                {
                    // getDimension returns pixels, which is why the unit given is COMPLEX_UNIT_PX.
                    float title_size = getResources().getDimension(R.dimen.hot_title_font_size_standard);
                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_size);

                    float subtitle_size = getResources().getDimension(R.dimen.hot_subtitle_font_size_standard);
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitle_size);
                }
                break;

                case WearSetTextSizeActivity.TEXT_SIZE_LARGE:
                {
                    float title_size = getResources().getDimension(R.dimen.hot_title_font_size_large);
                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_size);

                    float subtitle_size = getResources().getDimension(R.dimen.hot_subtitle_font_size_large);
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitle_size);
                }
                break;

                case WearSetTextSizeActivity.TEXT_SIZE_EXTRA_LARGE:
                {
                    float title_size = getResources().getDimension(R.dimen.hot_title_font_extra_size_large);
                    textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, title_size);

                    float subtitle_size = getResources().getDimension(R.dimen.hot_subtitle_font_extra_size_large);
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitle_size);
                }
                break;
            }

            return view;
        }
    }

    /**
     * The connection callbacks take no action, and the send thread does not check the connection
     * state.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        return;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        return;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        return;
    }

    /**
     * Set in onLayoutInflated and hidden by the handler once entries arrive.
     */
    private FrameLayout mBlockingFrameLayout;
}
