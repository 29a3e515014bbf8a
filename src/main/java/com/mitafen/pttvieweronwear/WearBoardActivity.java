/*
 * Shows one board's article list on the watch by asking the paired phone for each page over the
 * Wearable message API and drawing the reply in a ListView. onCreate sends the first request for
 * the board URL it was started with. Later requests, for the previous page, come from
 * pull-to-refresh or from the navigate-next key when the list is at its top. The phone's reply
 * arrives as a broadcast whose JSON text is kept in a shared field. A main-thread Handler parses
 * that text, puts the new articles in front of those already shown and hides the blocking overlay.
 * A failed send or an error reply shows a toast and closes the screen.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class WearBoardActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    // UI related
    private final static int REFRESH = 001;
    /**
     * Message codes for the handler. REFRESH parses the latest reply, and ERROR shows a toast and
     * finishes the activity.
     */
    private final static int ERROR = 002;
    private final static String TAG = "WearBoardActivity";

    private ListView list;
    BoardListAdapter boardListAdapter;
    private SwipeRefreshLayout laySwipe;

    private SharedPreferences mSPref;
    private FrameLayout mBlockingFrameLayout;

    public String article_url_string;
    /**
     * Rows shown by the adapter, top to bottom. Each loaded page is put in front of the rows
     * already here, so the most recently requested page sits at the top.
     */
    private ArrayList<PttListItem> datas;

    // Communication related
    GoogleApiClient mGoogleClient;
    private MessageReceiver mMessageReceiver; // Broadcast Receiver
    /**
     * Latest reply text, written by MessageReceiver just before it posts REFRESH and parsed by the
     * handler.
     */
    String receivedListJSONString = null;

    /**
     * Starts empty, so until a reply has been parsed, a pull or the key at the top only shows the
     * top-of-board toast.
     */
    public String previousHref = "";
    public String nextHref = "";

    // Variable
    private int mNewPosition;
    /**
     * Stays true until the first reply is shown, so that first page jumps to its last row instead
     * of to a page boundary.
     */
    private boolean mFirstTime;
    /**
     * Created while the activity is built on the main thread, so its messages, including those
     * posted from SendToDataLayerThread, run on the main thread where views may be changed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case REFRESH:{
                    mNewPosition = -1;

                    try {
                        JSONObject boardListJSON = new JSONObject(receivedListJSONString);
                        Log.d(TAG, "boardListJSON = " + boardListJSON.toString());

                        // An empty "previous" means this page is the board's first, so the next
                        // pull or key at the top says so instead of loading this page again.
                        previousHref = boardListJSON.getString("previous");

                        JSONArray articleListJSONArray = boardListJSON.getJSONArray("articleListArray");
                        // The old rows are set aside as copies before the list is cleared, then
                        // appended after the new page, so the new page ends up in front of them.
                        ArrayList<PttListItem> oldListElement = new ArrayList<PttListItem>();
                        for(int i = 0; i < datas.size(); i++) {
                            oldListElement.add(datas.get(i).copy());
                        }
                        datas.clear();

                        for (int i = 0; i < articleListJSONArray.length(); i++) {
                            PttListItem newEntry = new PttListItem(
                                    articleListJSONArray.getJSONObject(i).getString("url"),
                                    articleListJSONArray.getJSONObject(i).getString("title"),
                                    articleListJSONArray.getJSONObject(i).getString("author"),
                                    articleListJSONArray.getJSONObject(i).getString("push"),
                                    articleListJSONArray.getJSONObject(i).getString("date")
                            );

                            datas.add(newEntry);
                        }
                        // Index of the last new row, which sits just above the rows already shown.
                        // For 20 new rows over 20 old ones there are 40 rows and the selection
                        // goes to 19. An empty page gives -1, which skips the selection.
                        mNewPosition = articleListJSONArray.length() - 1;
                        for(int i = 0; i < oldListElement.size(); i++){
                            datas.add(oldListElement.get(i));
                        }

                        boardListAdapter.notifyDataSetChanged();
                        if (mFirstTime){
                            mFirstTime = false;
                            // On the first load, go to the last row, the bottom of the page that
                            // was requested.
                            list.setSelection(datas.size() - 1);
                        }
                        else if (mNewPosition != -1)
                        {
                            list.setSelection(mNewPosition);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Hidden whether or not parsing succeeded, so the list is unblocked after each
                    // reply that reaches here.
                    mBlockingFrameLayout.setVisibility(View.GONE);
                    break;
                }

                case ERROR:{
                    // Reached from the send thread when no node is connected or a send fails, and
                    // from the receiver when the reply reports an error. The screen closes and
                    // does not retry.
                    Toast.makeText(WearBoardActivity.this, "發生錯誤，請確定有連線上配對手機，以及手機有連上網路",
                            Toast.LENGTH_SHORT).show();
                    WearBoardActivity.this.finish();
                    break;
                }
            }
        }
    };


    // === Overrides ===
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_board);
        // The stub inflates the layout later, so every view field is set in this callback and
        // stays null until then.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                boardListAdapter = new BoardListAdapter();
                list = (ListView) stub.findViewById(R.id.articleListView);
                list.setAdapter(boardListAdapter);
                list.invalidateViews();

                mBlockingFrameLayout = (FrameLayout)stub.findViewById(R.id.wearBoardBlockFrameLayout);
                mBlockingFrameLayout.setVisibility(View.VISIBLE);  // Prevent user action from taking effect

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Intent intent = new Intent();
                        // The position indexes datas directly, the same list the adapter draws, so
                        // row and data line up.
                        intent.putExtra("URL", datas.get(position).url);
                        intent.putExtra("outTitle", datas.get(position).title);
                        intent.setClass(WearBoardActivity.this, WearArticleActivity.class);
                        startActivity(intent);
                    }
                });

                laySwipe = (SwipeRefreshLayout)stub.findViewById(R.id.laySwipe) ;
                laySwipe.setOnRefreshListener(mOnSwipeToRefreshListener);
                laySwipe.setColorSchemeResources(
                        android.R.color.holo_red_light,
                        android.R.color.holo_blue_light,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light
                );
                list.setOnScrollListener(mOnListScrollListener);
            }
        });

        // The caller must pass the board URL as the "URL" extra; with no extras bundle at all,
        // requireNonNull throws here.
        article_url_string = Objects.requireNonNull(getIntent().getExtras()).getString("URL");

        datas = new ArrayList<PttListItem>();

        // Build the Play Service client
        mGoogleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Register Broadcast receiver
        IntentFilter articleListFilter = new IntentFilter("mitafen.ptt.articleList");
        mMessageReceiver = new MessageReceiver();
        // Registered before the request is sent, so the reply cannot arrive unheard.
        // Not exported: only this app's own broadcasts reach it, where the platform allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, articleListFilter, RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mMessageReceiver, articleListFilter);
        }

        // Get Data
        mGoogleClient.connect();
        // Run on a worker thread because its await() calls block. mFirstTime is set only after the
        // start, which still works: REFRESH is handled on the main thread, and that happens only
        // after onCreate returns.
        new SendToDataLayerThread("/REQUEST_ARTICLE_LIST", article_url_string).start();

        mFirstTime = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver stays registered for the
        // activity's whole life, including while it is in the background.
        unregisterReceiver(mMessageReceiver);
        mGoogleClient.disconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // visibleRowCount is the difference of the two indexes, one less than the number of rows
        // on screen.
        int currentTop = list.getFirstVisiblePosition();
        int currentBottom = list.getLastVisiblePosition();
        int visibleRowCount = Math.abs(currentTop - currentBottom);
        switch (keyCode){
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:{
                // Moves toward higher positions. For rows 5..9 the target is min(9+4-1, size) = 12,
                // capped at the list size.
                list.smoothScrollToPosition(Math.min(currentBottom + visibleRowCount - 1, datas.size()));
                break;
            }

            case KeyEvent.KEYCODE_NAVIGATE_NEXT:{
                // At the top, this key loads the previous page instead of scrolling, the same
                // request a pull sends.
                if(currentTop == 0){
                    if (!previousHref.equals("")){
                        if (mBlockingFrameLayout != null){
                            mBlockingFrameLayout.setVisibility(View.VISIBLE);  // Prevent user action from taking effect
                        }
                        new SendToDataLayerThread("/REQUEST_ARTICLE_LIST", previousHref).start();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "已經是本板最上層！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    // With rows 10..14 on screen the step is 4, so the target is max(10-4+1, 0) =
                    // 7.
                    list.smoothScrollToPosition(Math.max(currentTop - visibleRowCount + 1, 0));
                }
                break;
            }
        }
        // The key is still passed on to the default handling, whether or not it was used above.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Connection state is not tracked here; the sending thread simply blocks on await() for each
     * result.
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

    // === Communication related ===
    public class SendToDataLayerThread extends Thread {
        String path;
        String message;

        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Prepares a Looper for this worker thread; run() never calls Looper.loop(), so the
            // thread ends once the sends finish.
            Looper.prepare();
            // await() blocks, so this must run off the main thread.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
            // With no connected node nothing can be sent: the screen shows the error and closes.
            if (nodes.getNodes().isEmpty()) {
                // The loop below then has no nodes and sends nothing.
                handler.obtainMessage(ERROR).sendToTarget();
            }
            // Every connected node gets the same request. Any failed send posts ERROR, so one
            // failing node closes the screen even if another send succeeded.
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleClient,
                        node.getId(), path, message.getBytes()).await();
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

    // Broadcast Receiver
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String articleListJSONString = intent.getStringExtra("message");

            Log.v(TAG, "WearBoardactivity received message: " + articleListJSONString);

            receivedListJSONString = articleListJSONString;
            try {
                JSONObject articleDetailJSONObject = new JSONObject(
                        Objects.requireNonNull(receivedListJSONString));
                // An "error" of 1 closes the screen. A reply without an "error" field throws
                // JSONException here; it is caught, and REFRESH is still posted below.
                if(articleDetailJSONObject.getInt("error") == 1){
                    handler.obtainMessage(ERROR).sendToTarget();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            handler.obtainMessage(REFRESH).sendToTarget();
        }
    }

    // =======================
    private SwipeRefreshLayout.OnRefreshListener mOnSwipeToRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            laySwipe.setRefreshing(true);

            // The spinner stays up for half a second before the previous page is requested. Unlike
            // the key path, this does not show the blocking overlay while the request runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    laySwipe.setRefreshing(false);
                    if (!previousHref.equals("")){
                        new SendToDataLayerThread("/REQUEST_ARTICLE_LIST", previousHref).start();
                    }
                    else{
                        Toast.makeText(getApplicationContext(), "已經是本板最上層！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }, 500);
        }
    };


    // Scroll Listener
    private AbsListView.OnScrollListener mOnListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pull-to-refresh works only while row 0 is the first visible row, so a downward swipe
            // anywhere else scrolls the list instead of loading.
            if (firstVisibleItem == 0){
                laySwipe.setEnabled(true);
            }
            else {
                laySwipe.setEnabled(false);
            }
        }
    };

    // =================
    // ListView related
    class BoardListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call and convertView is not reused, so no
            // colour or size is left over from an earlier row.
            View itemView = View.inflate(WearBoardActivity.this, R.layout.board_list_wear, null);
            TextView authorTextView = (TextView) itemView.findViewById(R.id.authorTextView);
            TextView titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            TextView dateTextView = (TextView) itemView.findViewById(R.id.dateTextView);
            TextView pushTextView = (TextView) itemView.findViewById(R.id.pushTextView);

            authorTextView.setText(datas.get(position).author);
            titleTextView.setText(datas.get(position).title);
            dateTextView.setText(datas.get(position).date);

            // Colour by push value: a number from 10 to 99 is yellow and any other number green
            // (for example "5" or "100"); the one special mark is red; a value starting with 'X'
            // is gray; anything else keeps the layout's colour.
            String pushString = datas.get(position).push;
            if (StringUtils.isNumeric(pushString)) {
                if ((Integer.parseInt(pushString) >= 10) && (Integer.parseInt(pushString) <= 99)) {
                    pushTextView.setTextColor(Color.YELLOW);
                } else {
                    pushTextView.setTextColor(Color.GREEN);
                }
            } else if ("爆".equals(pushString)) {
                pushTextView.setTextColor(Color.RED);
            } else if (pushString != null && pushString.length() > 0 && pushString.charAt(0) == 'X') {
                pushTextView.setTextColor(Color.GRAY);
            }
            // Pads on the left to width three, so "5" shows as two spaces then 5 and the column
            // lines up.
            pushTextView.setText(String.format("%1$3s", datas.get(position).push));

            // Preferences are fetched on the first row drawn and reused for every later row.
            if (mSPref == null) {
                mSPref = PreferenceManager.getDefaultSharedPreferences(WearBoardActivity.this);
            }

            // 0: standard, 1: large, 2: extra large
            int textSizeIndex = mSPref.getInt("key_text_size", 0);
            // Only the title size changes, read again for each row drawn; a stored value outside
            // the three cases keeps the layout's size.
            switch (textSizeIndex){
                case WearSetTextSizeActivity.TEXT_SIZE_STANDARD:{
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.board_title_font_size_standard));
                    break;
                }
                case WearSetTextSizeActivity.TEXT_SIZE_LARGE:{
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.board_title_font_size_large));

                    break;
                }
                case WearSetTextSizeActivity.TEXT_SIZE_EXTRA_LARGE:{
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.board_title_font_size_extra_large));
                    break;
                }
                default:{
                    break;
                }
            }
            return itemView;
        }
    }
}
