/*
 * Shows one article on a watch as two swipeable pages: a list of header, body, separator and push
 * rows, and a page whose image sends the article to the paired phone. On creation it sends the
 * article URL to every connected node under "/REQUEST_ARTICLE_CONTENT" on a background thread. The
 * reply comes back as a broadcast with the action this activity registers, and its JSON string is
 * stored in articleJSONString. The receiver posts REFRESH or ERROR to the main-thread handler,
 * which rebuilds mArticle and redraws the list, or shows a toast and closes. The list and page
 * widgets exist only after the WatchViewStub has inflated, so the handler and the key handler rely
 * on that having happened first.
 */
package com.mitafen.pttvieweronwear;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitafen.pttvieweronwear.utils.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearArticleActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag used by the send and receive messages below.
     */
    private static final String TAG = "WearArticleActivity";
    /**
     * Article address taken from the "URL" extra; it is the payload of every content request, both
     * the one at start and the ones from the refresh button.
     */
    public String article_url_string;
    /**
     * Last JSON string received from the phone. The receiver writes it, the handler parses it into
     * rows and the save click forwards it. It stays empty until the first reply.
     */
    public String articleJSONString = "";
    GoogleApiClient mGoogleClient;
    private MessageReceiver mMessageReceiver;
    public ListView mArticleListView;
    /**
     * Overlay that covers the list while a content request is pending.
     */
    private FrameLayout mBlockingFrameLayout;
    /**
     * Set by the refresh button and cleared by the next REFRESH, which then jumps the list to its
     * last row.
     */
    private boolean mGotoBottom;
    public ArticleContentListAdapter mArticleContentListAdapter;
    /**
     * Rows shown by the list: an optional four header rows, the body, a separator, then one row
     * per push. The handler swaps in a new list on each REFRESH.
     */
    ArrayList<ArticleContent> mArticle = new ArrayList<>();
    /**
     * Tells the adapter whether rows 0 to 3 are header rows, which shifts the body, separator and
     * push positions by four.
     */
    public boolean mHasTitle = false;

    /**
     * The two pager pages, built in the stub callback.
     */
    private List<View> mPageViews;
    private ImageView mOpenOnPhone;
    private LinearLayout mRefreshLinearLayout;
    private Button mRefreshButton;
    /**
     * Title from the "outTitle" extra, added to the JSON sent with the save request.
     */
    public String mArticleOutTitleString;
    /**
     * Loaded lazily by the adapter on its first row and reused after that.
     */
    private SharedPreferences mSPref;
    private ViewPager viewPager;
    /**
     * Display size in pixels, read once in onCreate; the navigation keys scroll by 90 percent of
     * its height.
     */
    private Point mSize;

    /**
     * Sets up the screen in a fixed order: layout, intent extras, Play services client, broadcast
     * receiver, then the first content request. Every widget lookup sits in the stub's inflation
     * callback, which runs once the stub has chosen its layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_article);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                // Page 0 holds the article list and page 1 holds the save-to-phone image; the
                // pager shows them in this order.
                mPageViews = new ArrayList<>();

                // From Android M the configuration reports roundness directly. Older versions
                // learn it only from window insets, so there the pages are added when the insets
                // arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getResources().getConfiguration().isScreenRound()) {
                        mPageViews.add(View.inflate(getApplicationContext(),R.layout.round_article_page0,null));
                        mPageViews.add(View.inflate(getApplicationContext(),R.layout.round_article_page1,null));
                    } else {
                        mPageViews.add(View.inflate(getApplicationContext(),R.layout.rect_article_page0,null));
                        mPageViews.add(View.inflate(getApplicationContext(),R.layout.rect_article_page1,null));
                    }
                }
                else {
                    stub.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                        @Override
                        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                            if (insets.isRound()) {
                                mPageViews.add(View.inflate(getApplicationContext(),R.layout.round_article_page0,null));
                                mPageViews.add(View.inflate(getApplicationContext(),R.layout.round_article_page1,null));
                            } else {
                                mPageViews.add(View.inflate(getApplicationContext(),R.layout.rect_article_page0,null));
                                mPageViews.add(View.inflate(getApplicationContext(),R.layout.rect_article_page1,null));
                            }
                            // Returns the insets unchanged so the rest of the view tree still
                            // receives them.
                            return insets;
                        }
                    });
                }

                viewPager = (ViewPager) stub.findViewById(R.id.v_Pager);
                MyPagerAdapter myPagerAdapter = new MyPagerAdapter(mPageViews);
                viewPager.setAdapter(myPagerAdapter);
                // Starts on the list page.
                viewPager.setCurrentItem(0);
                // Both pages must already be in mPageViews here: v0 supplies the list widgets and
                // v1 supplies the save image.
                View v0 = mPageViews.get(0);
                View v1 = mPageViews.get(1);

                // Watch swipe pages
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int pos) {
                        // Raises the selected page above its sibling in the pager so it draws on
                        // top.
                        mPageViews.get(pos).bringToFront();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                mOpenOnPhone = (ImageView) v1.findViewById(R.id.saveToPhoneImageView);
                mOpenOnPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwards the article to the phone. The stored reply is re-parsed and
                        // tagged with the outer title. If parsing fails, the raw string is sent as
                        // is; if only the put fails, the parsed object is sent without the title.
                        JSONObject receivedJSON = null;
                        try {
                            receivedJSON = new JSONObject(articleJSONString);
                            receivedJSON.put("outTitle",mArticleOutTitleString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String messageString = "";
                        if (receivedJSON != null) {
                            messageString = receivedJSON.toString();
                        } else {
                            messageString = articleJSONString;
                        }
                        SendToDataLayerThread saveThread
                                = new SendToDataLayerThread("/save_later", messageString);
                        saveThread.start();
                        // The confirmation animation starts right after the thread is launched,
                        // without waiting for the send result.
                        Intent intent = new Intent(WearArticleActivity.this,ConfirmationActivity.class);
                        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                        startActivity(intent);
                    }
                });
                mArticleListView = (ListView) v0.findViewById(R.id.wearArticlelistView);
                mArticleContentListAdapter = new ArticleContentListAdapter();
                mArticleListView.setAdapter(mArticleContentListAdapter);
                mArticleListView.setDivider(null);
                // A long press reveals the refresh panel over the list; returning true consumes
                // the gesture, so no item click follows it.
                mArticleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mRefreshLinearLayout != null) {
                            mRefreshLinearLayout.setVisibility(View.VISIBLE);
                            mRefreshLinearLayout.bringToFront();
                        }
                        return true;
                    }
                });

                // Any tap on a row dismisses the refresh panel if it is showing.
                mArticleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mRefreshLinearLayout != null
                                && mRefreshLinearLayout.getVisibility() == View.VISIBLE) {
                            mRefreshLinearLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // The blocking overlay covers the list until the first REFRESH hides it.
                mBlockingFrameLayout = (FrameLayout) v0.findViewById(R.id.wearArticleBlockFrameLayout);
                mBlockingFrameLayout.setVisibility(View.VISIBLE);

                mRefreshLinearLayout = (LinearLayout) v0.findViewById(R.id.refreshLinearLayout);
                mRefreshButton = (Button) v0.findViewById(R.id.buttonRefresh);
                // The refresh panel starts hidden and is shown only by a long press.
                mRefreshLinearLayout.setVisibility(View.GONE);

                // Refresh asks for the same URL again and covers the list until the reply arrives.
                // It also sets mGotoBottom, so the reloaded list jumps to its last row.
                mRefreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mRefreshLinearLayout.setVisibility(View.GONE);
                        mBlockingFrameLayout.setVisibility(View.VISIBLE);
                        SendToDataLayerThread requestContentThread
                                = new SendToDataLayerThread("/REQUEST_ARTICLE_CONTENT", article_url_string);
                        requestContentThread.start();
                        mGotoBottom = true;
                    }
                });
                // Cleared at inflation so that only a reload from the refresh button triggers the
                // jump.
                mGotoBottom = false;
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The extras bundle is required and a missing one throws here; getString returns null when
        // "outTitle" is absent.
        article_url_string = Objects.requireNonNull(extras).getString("URL");
        mArticleOutTitleString = extras.getString("outTitle");

        // One client is shared by every SendToDataLayerThread. Its callbacks below are empty, so
        // nothing waits on onConnected.
        mGoogleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Replies from the phone arrive as broadcasts with this action; the receiver is removed in
        // onDestroy.
        IntentFilter filter = new IntentFilter("mitafen.ptt.articleContent");
        mMessageReceiver = new MessageReceiver();
        // Not exported: only this app's own broadcasts reach it, where the platform allows that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter);
        }

        mGoogleClient.connect();

        // The first content request starts right after connect(); its reply reaches
        // MessageReceiver and then the handler.
        SendToDataLayerThread requestContentThread
                = new SendToDataLayerThread("/REQUEST_ARTICLE_CONTENT", article_url_string);
        requestContentThread.start();

        mSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(mSize);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases the client and the receiver set up in onCreate; after this, broadcasts no longer
     * reach the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleClient.disconnect();
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * These connection callbacks are required by the interfaces but do nothing; sending relies on
     * the blocking calls in SendToDataLayerThread.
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
     * Message codes for the handler: REFRESH redraws from articleJSONString and ERROR ends the
     * screen.
     */
    private static final int REFRESH = 1;
    private static final int ERROR = 2;
    /**
     * Created while the activity is constructed, so it runs on the main thread. The receiver and
     * the send threads post here so that views are only touched on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    // A fresh list is built each time, so a reload replaces every row.
                    mArticle = new ArrayList<>();

                    JSONArray jsonPushArray;
                    try {
                        JSONObject receivedJSON = new JSONObject(articleJSONString);

                        // A "date" key marks a reply with a header. Its four fields become rows 0
                        // to 3 in the order author, title, date, board.
                        if (receivedJSON.has("date")) {
                            mArticle.add(new ArticleContent(receivedJSON.getString("author")));
                            mArticle.add(new ArticleContent(receivedJSON.getString("title")));
                            mArticle.add(new ArticleContent(receivedJSON.getString("date")));
                            mArticle.add(new ArticleContent(receivedJSON.getString("board")));
                            mHasTitle = true;
                        } else {mHasTitle = false;}
                        // The body and the marker row always follow, which gives the body and the
                        // separator fixed positions. The adapter draws the marker row as "---"
                        // without reading its text.
                        mArticle.add(new ArticleContent(receivedJSON.getString("content")));
                        mArticle.add(new ArticleContent("#$$#"));

                        // Each push object needs all four keys; a missing key throws, and the rows
                        // parsed so far stay in the list.
                        jsonPushArray = receivedJSON.getJSONArray("pushArray");
                        int len = jsonPushArray.length();
                        JSONObject arrayJSON;
                        ArticleContent articleContent;
                        for (int i = 0; i < len; i++) {
                            arrayJSON = jsonPushArray.getJSONObject(i);
                            articleContent = new ArticleContent(arrayJSON.getString("pushTag"),
                                    arrayJSON.getString("pushName"),
                                    arrayJSON.getString("pushContent"),
                                    arrayJSON.getString("pushTime"));
                            mArticle.add(articleContent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mArticleContentListAdapter.notifyDataSetChanged();
                    mBlockingFrameLayout.setVisibility(View.GONE);
                    // Example: a header reply with 3 pushes has 4 + 2 + 3 = 9 rows, so the list
                    // selects row 8.
                    if (mGotoBottom) {
                        mGotoBottom = false;
                        mArticleListView.setSelection(mArticle.size() - 1);
                    }
                    break;
                case ERROR:
                    // Shown when no node is connected, when a send fails, or when a reply carries
                    // error 1; the activity then closes.
                    Toast.makeText(WearArticleActivity.this,"發生錯誤，請確定有連線上配對手機，以及手機有連上網路",Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    };

    /**
     * Maps mArticle positions to three row layouts. With a header, positions 0 to 3 are header
     * rows, 4 is the body, 5 is the separator and 6 onward are pushes. Without one, 0 is the body,
     * 1 is the separator and 2 onward are pushes.
     */
    class ArticleContentListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mArticle.size();
        }

        @Override
        public Object getItem(int position) {
            return mArticle.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (position <= 3 && mHasTitle) {
                view = View.inflate(WearArticleActivity.this, R.layout.article_title_wear, null);
                TextView titleTextView = (TextView) view.findViewById(R.id.articleTitleTextView);

                // A header row shows its first two characters, a space, then the rest: "ABCDE"
                // becomes "AB CDE", and a two-character value stays "AB". The text therefore needs
                // at least two characters.
                StringBuilder s = new StringBuilder();
                s.append(mArticle.get(position).content.charAt(0));
                s.append(mArticle.get(position).content.charAt(1));

                if (mArticle.get(position).content.length() >= 3) {
                    titleTextView.setText(s.toString() + " " + mArticle.get(position).content.substring(2));
                } else {
                    titleTextView.setText(s.toString());
                }

                if (mSPref == null) {
                    mSPref = PreferenceManager.getDefaultSharedPreferences(WearArticleActivity.this);
                }

                // The stored size key picks a dimension; a value that matches none of the three
                // constants keeps the layout's own size.
                switch (mSPref.getInt("key_text_size",0)) {
                    case WearSetTextSizeActivity.TEXT_SIZE_STANDARD:
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title_font_size_standard));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_LARGE:
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title_font_size_large));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_EXTRA_LARGE:
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title_font_size_extra_large));
                        break;
                }
            } //end Title
            else if ((position == 4 && mHasTitle) || (position == 0 && !mHasTitle)) {
                view = View.inflate(WearArticleActivity.this, R.layout.article_content_wear, null);
                TextView contentTextView = (TextView) view.findViewById(R.id.articleContentTextView);
                contentTextView.setText(mArticle.get(position).content);

                if (mSPref == null) {
                    mSPref = PreferenceManager.getDefaultSharedPreferences(WearArticleActivity.this);
                }

                switch (mSPref.getInt("key_text_size",0)) {
                    case WearSetTextSizeActivity.TEXT_SIZE_STANDARD:
                        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_content_font_size_standard));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_LARGE:
                        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_content_font_size_large));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_EXTRA_LARGE:
                        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_content_font_size_extra_large));
                        break;
                }
            } //end Content
            else if ((position == 5 && mHasTitle) || (position == 1 && !mHasTitle)) {
                view = View.inflate(WearArticleActivity.this, R.layout.article_content_wear, null);
                TextView contentTextView = (TextView) view.findViewById(R.id.articleContentTextView);
                contentTextView.setText("---");
            } // end small line in content and push
            else {
                view = View.inflate(WearArticleActivity.this, R.layout.push_wear, null);
                TextView pushTagTextView = (TextView) view.findViewById(R.id.pushTagTextView);
                TextView pushNameTextView = (TextView) view.findViewById(R.id.pushNameTextView);
                TextView pushContentTextView = (TextView) view.findViewById(R.id.pushContentTextView);
                TextView pushTimeTextView = (TextView) view.findViewById(R.id.pushTimeTextView);

                pushTagTextView.setText(mArticle.get(position).pushTag);
                // A push tag equal to this character is drawn white; any other tag is drawn red.
                if ("推".equals(mArticle.get(position).pushTag)) {
                    pushTagTextView.setTextColor(0xFFFFFFFF);
                } else {
                    pushTagTextView.setTextColor(0xFFFF0000);
                }
                pushNameTextView.setText(mArticle.get(position).pushName);
                pushContentTextView.setText(mArticle.get(position).pushContent);
                pushTimeTextView.setText(mArticle.get(position).pushTime);

                if (mSPref == null) {
                    mSPref = PreferenceManager.getDefaultSharedPreferences(WearArticleActivity.this);
                }

                // Only the push text follows the size setting; tag, name and time keep the layout
                // size.
                switch (mSPref.getInt("key_text_size",0)) {
                    case WearSetTextSizeActivity.TEXT_SIZE_STANDARD:
                        pushContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.push_content_font_size_standard));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_LARGE:
                        pushContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.push_content_font_size_large));
                        break;
                    case WearSetTextSizeActivity.TEXT_SIZE_EXTRA_LARGE:
                        pushContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.push_content_font_size_extra_large));
                        break;
                }
            } //end push

            return view;
        }
    }

    /**
     * Serves the two fixed page views. Each page's key object is the view itself, which
     * isViewFromObject compares by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {

        private List<View> mListView;

        private MyPagerAdapter(List<View> listViews) {
            mListView = listViews;
        }

        /**
         * Detaches the view that instantiateItem attached for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewGroup)container).removeView(mListView.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mListView.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewGroup)container).addView(mListView.get(position), 0);
            return mListView.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable container, ClassLoader loader) {
        }

        /**
         * No state is saved, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    /**
     * Sends one message to every connected node. It must run off the main thread because both
     * await() calls block.
     */
    public class SendToDataLayerThread extends Thread {
        /**
         * Data-layer path that tells the phone which action is wanted, such as a content request
         * or a save.
         */
        String path;
        /**
         * Payload, sent as bytes in the platform default charset.
         */
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Prepares a looper for this worker thread before the Play services calls.
            Looper.prepare();
            // Blocks until the connected-node query completes.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleClient).await();
            // With no connected node nothing can be sent: the screen shows the error and closes.
            if (nodes.getNodes().isEmpty()) {
                handler.obtainMessage(ERROR).sendToTarget();
            }
            // Sends to each node in turn and waits for each result; every failed send posts its
            // own ERROR.
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                } else {
                    // Log an error
                    Log.v(TAG, "ERROR: failed to send Message");
                    handler.obtainMessage(ERROR).sendToTarget();
                }
            }
        }
    }


    /**
     * Receives the phone's reply, stores it in articleJSONString and posts one handler message.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            Log.d(TAG, "WearArticleActivity received message: " + message);

            articleJSONString = message;
            JSONObject receivedJSON = null;
            try {
                receivedJSON = new JSONObject(Objects.requireNonNull(articleJSONString));
                // getInt throws when "error" is missing, and the catch below absorbs that, so a
                // reply without the key falls through to REFRESH. Only error == 1 posts ERROR; any
                // other value refreshes.
                int error = receivedJSON.getInt("error");
                if (error == 1) {
                    handler.obtainMessage(ERROR).sendToTarget();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            handler.obtainMessage(REFRESH).sendToTarget();
        }
    }

    /**
     * The navigation keys scroll the list by 90 percent of the screen height: on a 400-pixel
     * display that is 360 pixels. The event still goes to super, so the default key handling also
     * runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                // scroll up
                mArticleListView.scrollListBy( (int) (mSize.y * 0.9) * -1 );
                break;
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                // scroll down
                mArticleListView.scrollListBy( (int) (mSize.y * 0.9) );
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
