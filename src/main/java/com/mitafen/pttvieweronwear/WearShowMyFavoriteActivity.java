/*
 * Shows the user's favourite board list on the watch, fetched from the paired phone over the
 * Wearable message API. onCreate connects a GoogleApiClient, registers a receiver for the list
 * broadcast and starts a SendToDataLayerThread that requests the list. The reply arrives as a
 * broadcast whose JSON text is stored in receivedListJSONString and passed to the main-thread
 * handler, which rebuilds mListTitles and refreshes the adapter. Tapping a row opens that board,
 * long-pressing asks to delete it on the phone, and a failed send posts ERROR, which shows a toast
 * and closes the screen.
 */
package com.mitafen.pttvieweronwear;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitafen.pttvieweronwear.utils.Log;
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

public class WearShowMyFavoriteActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "WearShowMyFavoriteActivity";
    /**
     * Message codes for handler: REFRESH parses receivedListJSONString into mListTitles, and ERROR
     * shows a toast and finishes the activity.
     */
    private static final int REFRESH = 1;
    private static final int ERROR = 2;

    private GoogleApiClient mGoogleClient;
    /**
     * Raw JSON from the latest list broadcast. MessageReceiver writes it just before posting
     * REFRESH, and the handler reads it; both run on the main thread.
     */
    String receivedListJSONString = null;
    /**
     * Replaced by a new list on every REFRESH. The adapter, the click handlers and the rotary
     * bound read this field each time, so they always see the current list.
     */
    private ArrayList<String> mListTitles;

    private ListView mWearFavorListView;
    private WearFavorListAdapter mWearFavorListAdapter;

    /**
     * These views are assigned only after the WatchViewStub inflates and stay null before that,
     * which is why MessageReceiver checks mBlockingFrameLayout before touching them.
     */
    private FrameLayout mBlockingFrameLayout;
    private ProgressBar mSpin;
    private RelativeLayout mOpenPhoneLayout;
    private ImageView mOpenPhoneImageView;
    private MessageReceiver mMessageReceiver;

    /**
     * Built with the no-argument constructor while the activity is being constructed, so it runs
     * on the main thread's looper; worker threads and the receiver post here so that views are
     * only touched on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    mListTitles = new ArrayList<>();
                    try {
                        // Expected shape: {"boards":[{"board_name":"A"},{"board_name":"B"}]} gives
                        // ["A","B"]. On a JSONException the names added before the bad entry are
                        // kept, and a missing boards key leaves the list empty.
                        JSONObject jObject = new JSONObject(receivedListJSONString);
                        JSONArray jArray = jObject.getJSONArray("boards");
                        for (int i = 0; i < jArray.length(); i++) {
                            mListTitles.add(jArray.getJSONObject(i).getString("board_name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The list was replaced above, so the adapter is told even when parsing fails.
                    mWearFavorListAdapter.notifyDataSetChanged();
                    // With at least one board the overlay is hidden. With none, the spinner is
                    // swapped for the open-on-phone prompt and the overlay stays visible.
                    if (mListTitles.size()>0) {
                        mBlockingFrameLayout.setVisibility(View.GONE);
                    } else {
                        mSpin.setVisibility(View.GONE);
                        mOpenPhoneLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case ERROR:
                    Toast.makeText(WearShowMyFavoriteActivity.this, "發生錯誤，請確定有連線上配對手機", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG,"onCreate()");

        super.onCreate(savedInstanceState);
        // The WatchViewStub picks and inflates its layout later, so every view lookup happens in
        // the listener below and not here.
        setContentView(R.layout.activity_wear_show_my_favorite);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mWearFavorListView = (ListView) stub.findViewById(R.id.wearFavorListView);
                mWearFavorListAdapter = new WearFavorListAdapter();
                mWearFavorListView.setAdapter(mWearFavorListAdapter);
                mWearFavorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // 按下收藏清單該項，顯示該看板
                        Intent boardIntent = new Intent();
                        // Board path relative to the site root: board "Test" gives
                        // "/bbs/Test/index.html", and WearBoardActivity receives it as the URL
                        // extra.
                        String getBoardURL = "/bbs/"+mListTitles.get(position)+"/index.html";
                        boardIntent.putExtra("URL", getBoardURL);
                        boardIntent.setClass(WearShowMyFavoriteActivity.this, WearBoardActivity.class);
                        WearShowMyFavoriteActivity.this.startActivity(boardIntent);
                    }
                });
                mWearFavorListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        String boardName = mListTitles.get(position);
                        popConfirmDeleteFavorDialog(boardName);
                        // Returning true consumes the long press, so the item click does not also
                        // open the board.
                        return true;
                    }
                });

                mBlockingFrameLayout = (FrameLayout) stub.findViewById(R.id.wearShowblockFrameLayout);
                // Starts in the loading state: overlay and spinner visible, open-on-phone prompt
                // hidden.
                mBlockingFrameLayout.setVisibility(View.VISIBLE);
                mSpin = (ProgressBar) stub.findViewById(R.id.showProgressBar);
                mSpin.setVisibility(View.VISIBLE);
                mOpenPhoneLayout = (RelativeLayout) stub.findViewById(R.id.openPhoneLayout);
                mOpenPhoneLayout.setVisibility(View.GONE);
                mOpenPhoneImageView = (ImageView) stub.findViewById(R.id.openPhoneImageView);
                mOpenPhoneImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plays the open-on-phone confirmation, sends /start_activity to the
                        // phone, then closes this screen.
                        Intent startPhoneIntent = new Intent(WearShowMyFavoriteActivity.this, ConfirmationActivity.class);
                        startPhoneIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                        startActivity(startPhoneIntent);
                        new SendToDataLayerThread("/start_activity","Start ShowMyFavoriteActivity!").start();
                        finish();
                    }
                });
            }
        });
        // The adapter and onKeyDown read this list, and the stub may inflate after onCreate
        // returns, so the list must exist before any of them run.
        mListTitles = new ArrayList<>(); //要先init，不然T_T

        //get google client
        mGoogleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)  // used for data layer API
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once, and nothing here waits for onConnected; the send thread
        // started below relies on its own blocking await() calls.
        mGoogleClient.connect();

        //set intent filter and register message receiver
        IntentFilter messageFilter = new IntentFilter("mitafen.ptt.favoriteList");
        mMessageReceiver = new MessageReceiver();
        // Not exported: only this app's own broadcasts reach it, where the platform allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, messageFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, messageFilter);
        }

        // 要求同步手機的收藏清單 ( /REQUEST_FAVOR_LIST )
        new SendToDataLayerThread("/REQUEST_FAVOR_LIST", "fake1").start();
    }

    /**
     * Only the positive button sends the board name on /request_delete_favor_from_watch. The local
     * list is not changed here, so the row stays until a new list is received.
     */
    public void popConfirmDeleteFavorDialog(final String BOARD_NAME) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("確認刪除");
        builder.setMessage("要把 "+ BOARD_NAME +" 刪除嗎？");
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 刪除收藏看板
                new SendToDataLayerThread("/request_delete_favor_from_watch", BOARD_NAME).start();
            }
        });
        // A null listener makes the negative button just dismiss the dialog.
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Rotary input pages the list by about one screen. With first visible 3 and last visible
        // 6, step is 3, so PREVIOUS scrolls to min(8, size) and NEXT scrolls to max(1, 0) = 1.
        int firstVis = mWearFavorListView.getFirstVisiblePosition();
        int lastVis = mWearFavorListView.getLastVisiblePosition();
        int step = Math.abs(firstVis - lastVis);

        switch(keyCode){
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS :
                //Down rotary
                mWearFavorListView.smoothScrollToPosition(Math.min(lastVis+step-1, mListTitles.size()));

                break;
            case KeyEvent.KEYCODE_NAVIGATE_NEXT :
                //Up rotary
                mWearFavorListView.smoothScrollToPosition(Math.max(firstVis-step+1, 0));

                break;
        }
        // The key event is passed to the superclass in every case, so default handling still runs.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The three connection callbacks are left empty. Connection state is not tracked, and problems
     * show up only through the send results in SendToDataLayerThread.
     */
    @Override //GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override //GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Releases what onCreate set up; onCreate always registers the receiver, so the unregister
        // call here is balanced.
        mGoogleClient.disconnect();
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    /**
     * Holds no data of its own. Because it reads mListTitles on every call, replacing that field
     * and calling notifyDataSetChanged is enough to refresh the list.
     */
    class WearFavorListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mListTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return mListTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row on every call and does not reuse convertView.
            View layout = View.inflate(WearShowMyFavoriteActivity.this, R.layout.wear_favorite_list, null);
            TextView tv = (TextView) layout.findViewById(R.id.wearFavorTextView);
            tv.setText(mListTitles.get(position));
            return layout;
        }
    }

    /**
     * Sends one message to each connected node. Both await() calls block until Play services
     * answers, so this work runs on its own thread instead of the main thread.
     */
    public class SendToDataLayerThread extends Thread {
        String path;
        String message;

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Gives the worker thread a Looper, but the thread never calls Looper.loop(), so no
            // messages are processed on it.
            Looper.prepare();
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
            // With no connected node nothing can be sent: the screen shows the error and closes.
            if (nodes.getNodes().isEmpty()) {
                handler.obtainMessage(ERROR).sendToTarget();
            }
            for (Node node : nodes.getNodes()) {
                // The text is encoded with the platform default charset. Each node gets its own
                // send, and every failed send posts a separate ERROR.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    Log.v(TAG, "ERROR: failed to send Message");
                    handler.obtainMessage(ERROR).sendToTarget();
                }
            }
        }
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds either the command Refresh_Favor or the list JSON; if it is missing,
            // requireNonNull throws.
            String message = intent.getStringExtra("message");
            Log.v(TAG,TAG + " received message: " + message);

            if(Objects.requireNonNull(message).equals("Refresh_Favor")) {
                // If the stub has not inflated yet these views are null; then only the new request
                // is sent.
                if(mBlockingFrameLayout!=null) {
                    mBlockingFrameLayout.setVisibility(View.VISIBLE);
                    mSpin.setVisibility(View.VISIBLE);
                    mOpenPhoneLayout.setVisibility(View.GONE);
                }
                // 向手機要收藏列表 ( /REQUEST_FAVOR_LIST )
                new SendToDataLayerThread("/REQUEST_FAVOR_LIST", "fake2").start();
            } else {
                receivedListJSONString = message;
                handler.obtainMessage(REFRESH).sendToTarget();
            }

        }
    }
}
