/*
 * Shows a list of top articles, grouped by board, on the watch; the list is fetched from the
 * paired phone over the Wearable message API. onCreate connects a GoogleApiClient, registers a
 * receiver for the top-list broadcast and sends /REQUEST_TOP_LIST from a SendToDataLayerThread.
 * MessageReceiver stores the reply in mReceivedListJSONString and posts ERROR when it carries
 * error 1, otherwise REFRESH, on which the handler rebuilds mTopListItems and notifies
 * TopListAdapter. Items with an empty URL are board-name separator rows, and tapping any other
 * item opens WearArticleActivity.
 */
package com.mitafen.pttvieweronwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearTopActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
                    GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "WearTopActivity";
    private static final int REFRESH = 1;
    private static final int ERROR = 2;

    /**
     * Mixed list of article rows and separator rows: an empty url marks a separator, whose
     * boardName is shown as the heading. Each REFRESH replaces it with a new list.
     */
    private ArrayList<PttListItem> mTopListItems;
    private TopListAdapter mTopListAdapter;
    private ListView mTopListView;
    private GoogleApiClient mGoogleClient;
    private MessageReceiver mMessageReceiver;
    /**
     * Last broadcast payload. MessageReceiver sets it before posting, and the handler reads it;
     * both run on the main thread.
     */
    private String mReceivedListJSONString;
    private FrameLayout mTopBlockFrameLayout;
    private RelativeLayout mNoTopRelativeLayout;
    /**
     * Default preferences, fetched by the adapter for the first article row and reused after that.
     */
    private SharedPreferences mSPref;

    /**
     * Built while the activity is constructed, so it runs on the main thread; the send thread and
     * the receiver post REFRESH or ERROR here so views are changed only on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    // get entire listJSON
                    try {
                        // Expected shape: {"top_list_array":[{...},...]}, where every entry needs
                        // all six string keys. A missing key throws and stops the loop, and the
                        // items parsed before it are kept.
                        mTopListItems = new ArrayList<>();
                        JSONObject topListJSON = new JSONObject(mReceivedListJSONString);
                        Log.d(TAG,"topListJSON = " + topListJSON.toString());
                        JSONArray listJSONArray = topListJSON.getJSONArray("top_list_array");
                        for(int i=0 ; i<listJSONArray.length() ; i++) {
                            JSONObject dataObj = listJSONArray.getJSONObject(i);
                            String articleUrl = dataObj.getString("article_url");
                            String articleTitle = dataObj.getString("article_title");
                            String author = dataObj.getString("author");
                            String push = dataObj.getString("push");
                            String date = dataObj.getString("date");
                            String boardName = dataObj.getString("board_name");
                            // board_name is set after construction because the constructor takes
                            // only the five article fields.
                            PttListItem listItem = new PttListItem(articleUrl, articleTitle, author, push, date);
                            listItem.boardName = boardName;
                            mTopListItems.add(listItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The list was replaced above, so the adapter is told even when parsing fails.
                    mTopListAdapter.notifyDataSetChanged();
                    // A non-empty list hides the loading overlay. An empty one, including the
                    // result of unparsable JSON, shows the no-top-articles layout instead.
                    if(mTopListItems.size()>0) {
                        mTopBlockFrameLayout.setVisibility(View.GONE);
                    } else {
                        mNoTopRelativeLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case ERROR:
                    Toast.makeText(WearTopActivity.this, "發生錯誤，請確定有連線上配對手機，以及手機有連上網路", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_top);

        // The WatchViewStub inflates its layout later, so the list, adapter and views are all set
        // up in the listener below.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mTopListView = (ListView) stub.findViewById(R.id.topListView);
                mTopListItems = new ArrayList<>();
                mTopListAdapter = new TopListAdapter();
                mTopBlockFrameLayout = (FrameLayout) stub.findViewById(R.id.wearTopBlockFrameLayout);
                mNoTopRelativeLayout = (RelativeLayout) stub.findViewById(R.id.noTopRelativeLayout);
                mTopListView.setAdapter(mTopListAdapter);
                mTopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Separator rows have an empty url and ignore taps. Article rows pass
                        // their URL and title to WearArticleActivity.
                        if(!mTopListItems.get(position).url.equals("")) {
                            Intent articleIntent = new Intent();
                            articleIntent.putExtra("URL", mTopListItems.get(position).url);
                            articleIntent.putExtra("outTitle", mTopListItems.get(position).title);
                            articleIntent.setClass(WearTopActivity.this, WearArticleActivity.class);
                            WearTopActivity.this.startActivity(articleIntent);
                        }
                    }
                });
                // Kept hidden until a REFRESH finds no items.
                mNoTopRelativeLayout.setVisibility(View.GONE);
            }
        });

        mGoogleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)  // used for data layer API
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleClient.connect();

        //set intent filter and register message receiver
        IntentFilter messageFilter = new IntentFilter("mitafen.ptt.topList");
        mMessageReceiver = new MessageReceiver();
        // Not exported: only this app's own broadcasts reach it, where the platform allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, messageFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, messageFilter);
        }

        //request top list
        new SendToDataLayerThread("/REQUEST_TOP_LIST", "request_top_list_message").start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Balances the receiver registration that onCreate always makes.
        unregisterReceiver(mMessageReceiver);
        mGoogleClient.disconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Rotary paging by about one screen. With rows 0 to 4 visible, step is 4, so PREVIOUS
        // scrolls to min(7, size) and NEXT to max(-3, 0) = 0.
        int firstVis = mTopListView.getFirstVisiblePosition();
        int lastVis = mTopListView.getLastVisiblePosition();
        int step = Math.abs(firstVis - lastVis);

        switch(keyCode){
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS :
                //Down rotary
                mTopListView.smoothScrollToPosition(Math.min(lastVis+step-1, mTopListItems.size()));

                break;
            case KeyEvent.KEYCODE_NAVIGATE_NEXT :
                //Up rotary
                mTopListView.smoothScrollToPosition(Math.max(firstVis-step+1, 0));

                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty: connection state is not tracked, and only send results in SendToDataLayerThread
     * report problems.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Reads mTopListItems on every call, so replacing the field and calling notifyDataSetChanged
     * refreshes the list. Each item's url decides which of two row layouts it gets.
     */
    class TopListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTopListItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mTopListItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // An empty url selects the separator layout, which shows only the board name.
            if(mTopListItems.get(position).url.equals("")) {
                v = View.inflate(WearTopActivity.this, R.layout.board_name_spliter_layout, null);
                TextView spliterTV = (TextView) v.findViewById(R.id.boardNameSplitterTextView);
                spliterTV.setText(mTopListItems.get(position).boardName);
            } else {
                v = View.inflate(WearTopActivity.this, R.layout.board_list_wear, null);
                TextView authorTV = (TextView) v.findViewById(R.id.authorTextView);
                TextView titleTV = (TextView) v.findViewById(R.id.titleTextView);
                TextView dateTV = (TextView) v.findViewById(R.id.dateTextView);
                TextView pushTV = (TextView) v.findViewById(R.id.pushTextView);
                authorTV.setText(mTopListItems.get(position).author);
                titleTV.setText(mTopListItems.get(position).title);
                dateTV.setText(mTopListItems.get(position).date);
                String push = mTopListItems.get(position).push;
                //push
                if (StringUtils.isNumeric(push)) {
                    //數字
                    if (Integer.parseInt(push) >= 10 && Integer.parseInt(push) <= 99) {
                        pushTV.setTextColor(Color.YELLOW);
                    } else {
                        pushTV.setTextColor(Color.GREEN);
                    }
                } else {//數字以外
                    if ("爆".equals(push)) {
                        pushTV.setTextColor(Color.RED);
                    } else if (push != null && push.length() > 0) {
                        if (push.charAt(0) == 'X') {
                            pushTV.setTextColor(Color.GRAY);
                        }
                    }
                }
                // Right-aligns the push text in three characters, so "5" becomes "  5"; longer
                // values are not cut.
                pushTV.setText(String.format("%1$3s", mTopListItems.get(position).push));

                //---設定字體大小
                if (mSPref == null) {
                    mSPref = PreferenceManager.getDefaultSharedPreferences(WearTopActivity.this);
                }

                // Defaults to 0 when no size has been saved. A value that matches none of the
                // cases leaves the title at the layout's own size.
                int savedTextSize = mSPref.getInt("key_text_size",0);
                switch (savedTextSize) {
                    case WearSetTextSizeActivity.TEXT_SIZE_STANDARD:
                        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, WearTopActivity.this.getResources().getDimension(R.dimen.board_title_font_size_standard));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_LARGE:
                        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, WearTopActivity.this.getResources().getDimension(R.dimen.board_title_font_size_large));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_EXTRA_LARGE:
                        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, WearTopActivity.this.getResources().getDimension(R.dimen.board_title_font_size_extra_large));
                        break;
                }
            }
            return v;
        }
    }

    /**
     * Sends one message to each connected node. Both await() calls block, so it runs as its own
     * thread.
     */
    public class SendToDataLayerThread extends Thread {
        String path;
        String message;

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Prepares a Looper for this thread, but loop() is never called, so nothing is
            // processed on it.
            Looper.prepare();
            // Blocks until the connected nodes are known. An empty node list posts ERROR, and so
            // does each failed send.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
            // With no connected node nothing can be sent: the screen shows the error and closes.
            if (nodes.getNodes().isEmpty()) {
                handler.obtainMessage(ERROR).sendToTarget();
            }
            for (Node node : nodes.getNodes()) {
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
            String message = intent.getStringExtra("message");
            Log.v(TAG,TAG + " received message: " + message);

            mReceivedListJSONString = message;
            try {
                // A null extra makes requireNonNull throw. Only an error value equal to 1 posts
                // ERROR; for example, {"error":0,...} falls through to REFRESH, and so does a
                // payload that is not JSON, which the handler then shows as an empty list.
                JSONObject initJSON = new JSONObject(Objects.requireNonNull(mReceivedListJSONString));
                if(initJSON.getInt("error")==1) {
                    handler.obtainMessage(ERROR).sendToTarget();
                    return;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // no error flag (or unparsable flag): show the list
            handler.obtainMessage(REFRESH).sendToTarget();
        }
    }
}
