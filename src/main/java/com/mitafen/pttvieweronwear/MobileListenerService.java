/*
 * Runs on the phone as a wearable listener that answers the watch's requests, chosen by message
 * path. It fetches pages from DOMAIN over HTTP, reads favourite boards, saved-for-later articles
 * and top articles through ProviderUsage, and replies with JSON text. Each page fetch runs on a
 * new thread built around one of three Runnables. That thread hands the raw page to handler as a
 * Message whose what code picks the Jsoup parser that builds the reply. Every reply is sent by a
 * SendToDataLayerThread over the shared googleClient, so each replying branch builds the client if
 * needed and calls connect before any reply thread starts. Some branches also broadcast a refresh
 * action so the phone screen reloads.
 */
package com.mitafen.pttvieweronwear;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mitafen.pttvieweronwear.utils.Log;
import com.mitafen.pttvieweronwear.utils.ProviderUsage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MobileListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "MobileListenerService";
    /**
     * Shared by every request branch and every SendToDataLayerThread. It is built on the first
     * request that needs it and then reused, so its connection callbacks are this service's own
     * methods.
     */
    GoogleApiClient googleClient;

    /**
     * Base of every fetched address. It is read once from the bbs.domain system property and falls
     * back to the default when that is unset. Relative paths from the watch are appended to it
     * both for fetching and for the article reply's url.
     */
    public final static String DOMAIN = System.getProperty("bbs.domain", "https://www.ptt.cc");

    /**
     * Message what codes sent from the fetch Runnables to handler, each selecting one parser
     * branch: REFRESH for the hot board page, REFRESH_BOARD for a board's article list,
     * REFRESH_ARTICLE for a single article.
     */
    public static final int REFRESH = 1;
    public static final int REFRESH_BOARD = 2;
    public static final int REFRESH_ARTICLE = 3;

    /**
     * Fixed address of the hot board page, used only by getHotListRunnable.
     */
    String urlString = DOMAIN+"/hotboard.html";
    /**
     * Last relative path received for an article list or article. Its value is copied into the
     * name of the thread started for that request, and the Runnables read that name rather than
     * this field.
     */
    String article_url_String = "";
    /**
     * Each holds the fetch thread most recently started for its kind of request. A new request
     * replaces the reference without waiting for the earlier thread.
     */
    public  Thread         t1, t2, t3;
    /**
     * Page text of the Message that handler is parsing, overwritten at the start of each
     * handleMessage call.
     */
    public String tempString = "";


    /**
     * Delegates unchanged, so the start mode is whatever WearableListenerService returns.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Left empty. No branch waits for these callbacks; the reply threads block on await of their
     * own calls instead.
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
     * Dispatches on the exact message path. In every branch the payload bytes are decoded with the
     * platform default charset, and paths not matched here go to the superclass.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        /**
         * 依照 path 處理手錶傳來的各種請求
         */
        if (messageEvent.getPath().equals("/message_path")){

            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // The client is built once and reused. connect is called on every request because each
            // reply thread disconnects the client once it has sent.
            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();

            // Only the exact payload REQUEST_HOT_LIST starts a fetch. Any other payload on this
            // path is logged and gets no reply.
            if (receivedMessage.equals("REQUEST_HOT_LIST")){
                t1 = new Thread(getHotListRunnable);
                t1.start();
            }
        }
        else if (messageEvent.getPath().equals("/REQUEST_ARTICLE_LIST")){
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // The payload is used as a path that the fetching thread appends to DOMAIN.
            article_url_String = receivedMessage;

            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();
            // A Thread can be started only once, so a new one is built around the shared Runnable
            // on every request. It is named after the address to fetch, which a later request
            // cannot change.
            t2 = new Thread(getArticleListRunnable, article_url_String);
            t2.start();
        }
        else if (messageEvent.getPath().equals("/REQUEST_ARTICLE_CONTENT")){
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // The fetching thread takes its name from this field, and with it both the address
            // to fetch and the "url" value in the article reply.
            article_url_String = receivedMessage;

            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();
            t3 = new Thread(getArticleContentRunnable, article_url_String);
            t3.start();
        }

        else if (messageEvent.getPath().equals("/REQUEST_FAVOR_LIST")){
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();

            // Only the board_name column, index 1 of the two requested, goes into the reply, in
            // cursor order.
            Cursor cursor = ProviderUsage.queryMyFavoriteBoard(this, new String[]{"id", "board_name"}, null, null, null);

            JSONObject jo = new JSONObject();
            JSONArray ja = new JSONArray();

            // With no favourite rows the loop is skipped and the reply is {"boards":[]}.
            if (cursor.moveToFirst()) {
                do {
                    JSONObject jb = new JSONObject();

                    try {
                        jb.put("board_name", cursor.getString(1));
                        ja.put(jb);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            try {
                jo.put("boards", ja);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This thread sends with the client connected above and then disconnects it.
            new SendToDataLayerThread("/favor_list", jo.toString()).start();
        }
        else if (messageEvent.getPath().equals("/start_activity")){

            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // FLAG_ACTIVITY_NEW_TASK is required because a Service has no activity task of its own
            // to start into.
            Intent startIntent = new Intent(this, ShowMyFavoriteActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(startIntent);
        }
        else if (messageEvent.getPath().equals("/save_later")){
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            int id;

            try {
                // The payload must be a JSON object with string fields url and outTitle. If either
                // field is missing, getString throws before the insert, so no row is added and no
                // refresh is broadcast.
                JSONObject jBundle = new JSONObject(receivedMessage);

                // A new row gets one more than the largest stored id: a largest id of 4 gives 5.
                // With no row in the cursor, id starts at 0, so the first entry gets 1.
                Cursor cursor = ProviderUsage.queryLaterSee(this, new String[]{"MAX(id)"}, null, null, null);

                if (cursor.moveToFirst()){
                    id = cursor.getInt(0);
                }
                else {
                    id = 0;
                }
                cursor.close();

                ContentValues mContentValues = new ContentValues();
                mContentValues.put("id", id+1);
                mContentValues.put("article_url", jBundle.getString("url"));
                mContentValues.put("article_title", jBundle.getString("outTitle"));
                ProviderUsage.insertLaterSee(this, mContentValues);

                // Tells any listening phone screen to reload after the insert.
                Intent intent_refresh = new Intent();
                intent_refresh.setAction("mitafen.ptt.refreshPhoneScreen");
                intent_refresh.putExtra("message", "Refresh_screen");
                sendBroadcast(intent_refresh);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (messageEvent.getPath().equals("/add_favor_by_hot")){
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // The whole payload is stored as the board name, without parsing.
            ProviderUsage.insertMyFavoriteBoard(this, receivedMessage);

            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();

            // Fixed reply text; the path alone tells the watch that the insert finished.
            new SendToDataLayerThread("/response_finished_insert_favor", "response_finished_insert_favor_message").start();
        }

        else if (messageEvent.getPath().equals("/Refresh_phone_favor")){
            // 從手錶上呼叫的項目；通知手機畫面刷新
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            Intent intent_refresh = new Intent();
            intent_refresh.setAction("mitafen.ptt.refreshPhoneScreen");
            intent_refresh.putExtra("message", "Refresh_screen");
            sendBroadcast(intent_refresh);
        }

        else if (messageEvent.getPath().equals("/request_delete_favor_from_watch")){

            // 從手錶上呼叫的項目；
            // 將看板從 phone 的 database 中刪除；同時提醒 watch 刷新；
            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // Deletes each row whose board_name equals the payload exactly. If none matches,
            // nothing is removed, but both refresh signals below still go out.
            ProviderUsage.deleteMyFavoriteBoard(this, "board_name=?", new String[]{receivedMessage});

            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();

            Intent intent_refresh = new Intent();
            intent_refresh.setAction("mitafen.ptt.refreshPhoneScreen");
            intent_refresh.putExtra("message", "Refresh_screen");
            sendBroadcast(intent_refresh);

            // Tells the watch to reload its favourites; the message body carries no data.
            new SendToDataLayerThread("/refresh_watch_favor", "fake_refresh_favor").start();
        }

        else if (messageEvent.getPath().equals("/REQUEST_TOP_LIST")){

            String receivedMessage = new String(messageEvent.getData());

            Log.v(TAG, "Message path received on phone is: " + messageEvent.getPath());
            Log.v(TAG, "Message received on phone is: " + receivedMessage);

            // Asks UpdateTopService to refresh, through a broadcast limited to this package, with
            // its pop-out notification turned off. sendBroadcast returns at once, so the query
            // below does not wait for that refresh.
            Intent tempIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_START");
            tempIntent.putExtra("key_service_operation_type", "isRefresh");
            tempIntent.setPackage(getPackageName());
            UpdateTopService.Companion.setSNeedPopOutNotification(false);
            sendBroadcast(tempIntent);

            JSONObject jo = new JSONObject();
            JSONArray ja = new JSONArray();

            // A null projection reads all columns, and the six used below are looked up by name.
            Cursor c = ProviderUsage.queryTopArticle(this, null, null, null, null);

            if (c.moveToFirst()){
                do{
                    String temp_url = c.getString(c.getColumnIndex("article_url"));
                    String temp_title = c.getString(c.getColumnIndex("article_title"));
                    String temp_author = c.getString(c.getColumnIndex("author"));
                    String temp_push = c.getString(c.getColumnIndex("push"));
                    String temp_date = c.getString(c.getColumnIndex("date"));
                    String temp_name = c.getString(c.getColumnIndex("board_name"));

                    JSONObject jo_sub = new JSONObject();
                    try {
                        jo_sub.put("article_url", temp_url);
                        jo_sub.put("article_title", temp_title);
                        jo_sub.put("author", temp_author);
                        jo_sub.put("push", temp_push);
                        jo_sub.put("date", temp_date);
                        jo_sub.put("board_name", temp_name);
                        ja.put(jo_sub);
                    } catch (JSONException e) {
                        // A row that fails to serialise marks the whole reply with error 1, but
                        // the loop still goes through the remaining rows.
                        e.printStackTrace();
                        try {
                            jo.put("error", 1);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }while (c.moveToNext());
            }
            c.close();

            // The array is attached only when no row failed, so an error reply is just
            // {"error":1}.
            if (!jo.has("error")) {
                try {
                    jo.put("error", 0);
                    jo.put("top_list_array", ja);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            googleClient.connect();
            new SendToDataLayerThread("/response_top_list", jo.toString()).start();
        }

        else{
            super.onMessageReceived(messageEvent);
        }
    }

    /**
     * Thread 專門用來把訊息丟回給手錶
     */
    class SendToDataLayerThread extends Thread {
        /**
         * Path the watch receives the message on, which selects the watch's handler, and the text
         * body, sent as bytes in the platform default charset.
         */
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        /**
         * Blocks on each call in turn: first the list of connected nodes, then one send per node,
         * so the same message goes to every connected node. With no connected node, nothing is
         * sent.
         */
        public void run() {
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                }
                else {
                    // Log an error
                    Log.v(TAG, "ERROR: failed to send Message");
                }
            }
            // Disconnects the shared client once all sends finish; the next request's connect call
            // connects it again.
            googleClient.disconnect();
        }
    }

    /**
     * 解析抓回來的網頁內容（熱門看板、看板文章列表、單一文章），
     * 並把結果傳回手錶
     */
    public Handler handler = new Handler(){
        // The Handler is created with no Looper argument while the service is constructed, so it
        // is bound to that thread's Looper. Every parse below runs there, one Message at a time,
        // in arrival order.
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Each fetch hands on its own page, so another fetch finishing meanwhile cannot
            // change it.
            tempString = (String) msg.obj;

            switch(msg.what){
                case REFRESH:
                    Log.d(TAG, "tempString: "+tempString);

                    JSONObject jo_message = new JSONObject();
                    // An empty page, as left by a failed fetch, gives {"error":1}. Otherwise the
                    // page must hold a container whose class attribute is exactly the listed
                    // string, because getElementsByAttributeValue compares the whole value, not
                    // single class names.
                    if (tempString.length()>0) {
                        Document doc = Jsoup.parse(tempString);

                        Elements hotListContainers = doc.getElementsByAttributeValue("class", "b-list-container action-bar-margin bbs-screen");

                        Elements hotBoardEntries;
                        try {
                            // Only the first matching container is used. With none, get(0) throws
                            // and the watch gets {"error":1}.
                            hotBoardEntries = hotListContainers.get(0).getElementsByAttributeValue("class", "b-ent");
                        }catch (IndexOutOfBoundsException e){
                            e.printStackTrace();
                            Log.e(TAG, "\'class = b-ent\' has some problem!!!");
                            try {
                                jo_message.put("error", 1);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            new SendToDataLayerThread("/message_path", jo_message.toString()).start();
                            return;
                        }

                        JSONArray ja = new JSONArray();

                        // Each entry becomes {url, title, subtitle}: the href of its first link,
                        // the board-name text and the board-title text. A missing part gives an
                        // empty string.
                        for (int i=0; i<hotBoardEntries.size();i++){
                            String b_name = hotBoardEntries.get(i).getElementsByAttributeValue("class", "board-name").text();
                            String b_title = hotBoardEntries.get(i).getElementsByAttributeValue("class", "board-title").text();
                            String href = hotBoardEntries.get(i).select("a").attr("href");

                            Log.d(TAG, "href: "+href);

                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("url", href);
                                jo.put("title", b_name);
                                jo.put("subtitle", b_title);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ja.put(jo);
                        }

                        Log.d(TAG, "ja.toString() = "+ja.toString());

                        try {
                            if (jo_message.has("error") && (jo_message.getInt("error") == 1)){
                                new SendToDataLayerThread("/message_path", jo_message.toString()).start();
                                return;
                            }
                            // Success reply: {"hotList":[...],"error":0} on /message_path.
                            jo_message.put("hotList", ja);
                            jo_message.put("error", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new SendToDataLayerThread("/message_path", jo_message.toString()).start();
                    }
                    else{
                        try {
                            jo_message.put("error", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        new SendToDataLayerThread("/message_path", jo_message.toString()).start();
                    }
                    break;

                case REFRESH_BOARD:
                    Log.d(TAG, "tempString: "+tempString);

                    // Reads the paging links first and the article entries second; the reply goes
                    // to /board.
                    Document doc1 = Jsoup.parse(tempString);
                    JSONObject jo_message1 = new JSONObject();

                    Element pagingElement;
                    Elements paging_a;

                    try {
                        // Only the first paging group is read. If the page has none, get(0) throws
                        // IndexOutOfBoundsException and the reply is {"error":1}.
                        pagingElement = doc1.select("div.btn-group-paging").get(0);
                        paging_a = pagingElement.select("a.wide");
                    } catch (NullPointerException e){
                        e.printStackTrace();
                        pagingElement = null;
                        Log.e(TAG, "div.btn-group-paging has some problem!!! (1)");
                        paging_a = null;
                    } catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                        Log.e(TAG, "div.btn-group-paging has some problem!!! (2)");
                        try {
                            jo_message1.put("error" , 1);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        new SendToDataLayerThread("/board", jo_message1.toString()).start();
                        return;
                    }
                    // Only the second and third a.wide links are used: position 1 sets previous
                    // and position 2 sets next, each set to the link's href, or "" when it has
                    // none. With four links at positions 0 to 3, positions 0 and 3 are ignored;
                    // with fewer than three links, next is never set.
                    int i1=0;
                    for (Element ele : paging_a){
                        if (ele.attr("href").equals("")){
                            Log.d(TAG, "====== EMPTY HREF ======");
                        }
                        else {
                            Log.d(TAG, ele.attr("href") + ": " + ele.text());
                        }
                        try {
                            if ((i1 == 1) && (!ele.attr("href").equals(""))){
                                jo_message1.put("previous", ele.attr("href"));
                            }
                            else if (i1 == 1){
                                jo_message1.put("previous", "");
                            }
                            if ((i1 == 2) && (!ele.attr("href").equals(""))){
                                jo_message1.put("next", ele.attr("href"));
                            }
                            else if (i1 == 2){
                                jo_message1.put("next", "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i1++;
                    }

                    Elements articleListContainers = doc1.getElementsByAttributeValue("class", "r-list-container action-bar-margin bbs-screen");


                    Elements articleEntries;
                    try {
                        // Entries are matched by the exact class value r-ent inside the first
                        // container whose class matches exactly.
                        articleEntries = articleListContainers.get(0).getElementsByAttributeValue("class", "r-ent");
                    }catch (IndexOutOfBoundsException e){
                        e.printStackTrace();
                        Log.e(TAG, "\'class = r-ent\' has some problem!!!");
                        // No list container: the reply carries the paging links and no articles.
                        articleEntries = new Elements();
                    }

                    JSONArray ja1 = new JSONArray();

                    for (int i=0; i<articleEntries.size(); i++){
                        Log.d(TAG, "paragraph: "+ articleEntries.get(i).text());
                        String article_recom = articleEntries.get(i).getElementsByAttributeValue("class", "nrec").text();
                        String article_title = articleEntries.get(i).getElementsByAttributeValue("class", "title").text();
                        String article_href = articleEntries.get(i).getElementsByAttributeValue("class", "title").select("a").attr("href");
                        // Entries whose title holds no link are left out of the array.
                        if (article_href == null || article_href.equals("")){
                            continue;
                        }
                        String article_time = articleEntries.get(i).getElementsByAttributeValue("class", "date").text();
                        String article_author = articleEntries.get(i).getElementsByAttributeValue("class", "author").text();

                        Log.d(TAG, "paragraph2: "+article_recom+", "+article_title+", "+article_href+", "+article_time+", "+article_author);

                        // Each article becomes {url, title, push, date, author}, taken from the
                        // href of the title link and from the nrec, title, date and author texts.
                        JSONObject jo = new JSONObject();

                        try {
                            jo.put("url", article_href);
                            jo.put("title", article_title);
                            jo.put("push", article_recom);
                            jo.put("date", article_time);
                            jo.put("author", article_author);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ja1.put(jo);
                    }
                    try {
                        // The reply ends with error 0 here even when the array is empty.
                        jo_message1.put("articleListArray", ja1);
                        jo_message1.put("error" , 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new SendToDataLayerThread("/board", jo_message1.toString()).start();
                    break;

                case REFRESH_ARTICLE:
                    JSONObject jo = new JSONObject();
                    Log.d(TAG, "Article_tempString: "+tempString);

                    Document doc = Jsoup.parse(tempString);
                    // An empty page means the fetch failed or returned nothing, and a page without
                    // main-content (an age prompt, say) holds no article: the watch gets
                    // {"error":1}.
                    if (tempString.length() == 0 || doc.getElementById("main-content") == null){
                        try {
                            jo.put("error", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new SendToDataLayerThread("/article_content", jo.toString()).start();
                        return;
                    }

                    // Metaline divs are read in document order: the first gives author, the second
                    // title, the third date, and any later ones only raise the count. Each one is
                    // removed from mainContent so its text does not appear in content.
                    int metaIndex = 0;

                    Elements tempDoc = doc.getElementById("main-content").select("div.article-metaline");
                    Element mainContent = doc.getElementById("main-content");

                    Log.d(TAG, "main-content: "+mainContent.text());
                    for (Element ele1 : tempDoc){
                        try {
                            if (metaIndex == 0){
                                jo.put("author", ele1.text());
                            }
                            else if (metaIndex == 1){
                                jo.put("title", ele1.text());
                            }
                            else if (metaIndex == 2){
                                jo.put("date", ele1.text());
                            }
                            ele1.remove();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        metaIndex++;
                    }

                    // With three or more metalines, the first metaline-right div is required: its
                    // text becomes board and it is removed too. With fewer than three, no board
                    // field is set.
                    if (metaIndex >= 3) {

                        try {
                            Element resultBoard = mainContent.select("div.article-metaline-right").get(0);
                            jo.put("board", resultBoard.text());
                            resultBoard.remove();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.e(TAG, "div.article-metaline-right has some problem!");

                            try {
                                jo.put("error", 1);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            new SendToDataLayerThread("/article_content", jo.toString()).start();
                            return;
                        }
                    }

                    JSONArray ja = new JSONArray();

                    // Each push div becomes {pushTag, pushName, pushContent, pushTime} and is then
                    // removed from mainContent, so comments are not repeated inside content.
                    Elements tempPush = mainContent.select("div.push");
                    for (Element ele1 : tempPush) {
                        Log.d(TAG, ele1.text());

                        // Push divs without a push-tag span are skipped and stay in mainContent.
                        if (ele1.select("span.push-tag").size() <= 0){
                            continue;
                        }

                        Element pushTag, pushUserId, pushContent, pushIPDateTime;

                        // A div that has a tag but lacks any of the other three spans ends the
                        // whole parse with an error reply, which still holds whatever author,
                        // title, date and board were already set.
                        try {
                            pushTag = ele1.select("span.push-tag").get(0);
                            pushUserId = ele1.select("span.push-userid").get(0);
                            pushContent = ele1.select("span.push-content").get(0);
                            pushIPDateTime = ele1.select("span.push-ipdatetime").get(0);
                        }catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.e(TAG, "push init has some problem!!!");
                            try {
                                jo.put("error", 1);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            new SendToDataLayerThread("/article_content", jo.toString()).start();
                            return;
                        }

                        try {
                            if (jo.has("error") && (jo.getInt("error") == 1)){
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String pushTag_String = pushTag.text();
                        String pushUserId_String = pushUserId.text();
                        String pushContent_String = pushContent.text();
                        // Drops the first two characters, so ": hi" becomes "hi"; a one-character
                        // text becomes empty.
                        if (pushContent_String.length() >= 2){
                            pushContent_String = pushContent_String.substring(2);
                        }
                        else {
                            pushContent_String = pushContent_String.substring(1);
                        }
                        String pushIPDateTime_String = pushIPDateTime.text();
                        // With three or more space-separated parts, the first part is dropped and
                        // the rest are rejoined with single spaces, so "x 05/06 07:08" becomes
                        // "05/06 07:08". With fewer parts the text is kept whole.
                        String[] pushIPDateTime_Array = pushIPDateTime_String.split(" ");
                        if (pushIPDateTime_Array.length>=3){
                            StringBuilder ip_date_time = new StringBuilder();
                            for (int i=1; i<pushIPDateTime_Array.length; i++){
                                if (i == 1){
                                    ip_date_time.append(pushIPDateTime_Array[i]);
                                }
                                else{
                                    ip_date_time.append(" "+pushIPDateTime_Array[i] );
                                }
                            }
                            pushIPDateTime_String = ip_date_time.toString();
                        }



                        JSONObject tempjo = new JSONObject();
                        try {
                            tempjo.put("pushTag", pushTag_String);
                            tempjo.put("pushName", pushUserId_String);
                            tempjo.put("pushContent", pushContent_String);
                            // Any $#$ line markers caught inside the span are removed from the
                            // time.
                            tempjo.put("pushTime", pushIPDateTime_String.replace("$#$", ""));

                            ja.put(tempjo);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ele1.remove();
                    }
                    try {
                        if (jo.has("error") && (jo.getInt("error") == 1)){
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // 取圖片
                    Elements images = mainContent.select("img");
                    for (int i=0; i<images.size(); i++){
                        Log.d(TAG, "Image: "+images.attr("src"));
                    }

                    try {
                        // The reply carries the full address, DOMAIN followed by the relative path
                        // the watch sent for this page.
                        jo.put("url", DOMAIN + msg.getData().getString("url"));
                        // text() collapses line breaks into spaces, but the $#$ marker the fetch
                        // added after each line survives that. Replacing the markers restores the
                        // article's line breaks.
                        jo.put("content", mainContent.text().replace("$#$","\n"));
                        jo.put("pushArray", ja);
                        jo.put("error", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    new SendToDataLayerThread("/article_content", jo.toString()).start();
                    break;
            }
        }
    };

    /**
     * 模擬使用者的點擊動作
     * 取得熱門看板的列表
     */
    public Runnable getHotListRunnable = new Runnable() {
        @Override
        public void run() {
            // Prepares a Looper for this worker thread, though the loop is never started. The
            // result is posted to handler, which runs on its own thread.
            Looper.prepare();

            HttpURLConnection connection = null;
            StringBuilder report = new StringBuilder();

            // Builds a cookie named over18 with value 1. The store's cookies are joined with ";"
            // into the Cookie header set below, so the request sends that cookie explicitly.
            CookieManager manager = new CookieManager();
            HttpCookie cookie = new HttpCookie("over18", ".ptt.cc");
            cookie.setMaxAge(100000000);
            cookie.setValue("1");
            cookie.setDomain(".ptt.cc");
            manager.getCookieStore().add(URI.create(".ptt.cc"), cookie);

            try {

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Cookie", TextUtils.join(";", manager.getCookieStore().getCookies()));
                // Reads the page as UTF-8 and concatenates the lines with no separator, since the
                // hot board parser needs only the markup.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    report.append(line);
                }

                bufferedReader.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Also closes the page's stream when reading it failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            Log.d(TAG, "gogogo_result: "+ report.toString());

            // The page goes with the Message. If the fetch failed, report is empty and the
            // handler sees "".
            handler.obtainMessage(REFRESH, report.toString()).sendToTarget();
        }
    };

    /**
     * 模擬使用者的點擊動作
     * 取得"板"上的列表
     */
    public Runnable getArticleListRunnable = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            HttpURLConnection connection = null;
            StringBuilder report = new StringBuilder();

            CookieManager manager = new CookieManager();
            HttpCookie cookie = new HttpCookie("over18", ".ptt.cc");
            cookie.setMaxAge(100000000);
            cookie.setValue("1");
            cookie.setDomain(".ptt.cc");
            manager.getCookieStore().add(URI.create(".ptt.cc"), cookie);

            try {

                // The path comes from this thread's name, fixed when the request started, so
                // overlapping requests each fetch their own address.
                URL url = new URL(DOMAIN + Thread.currentThread().getName());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Cookie", TextUtils.join(";", manager.getCookieStore().getCookies()));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    report.append(line);
                }

                bufferedReader.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Also closes the page's stream when reading it failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Log.d(TAG, "WearBoardActivity_result: "+ report.toString());

            // The board page text goes to the REFRESH_BOARD branch.
            handler.obtainMessage(REFRESH_BOARD, report.toString()).sendToTarget();
        }
    };

    /**
     * 模擬使用者的點擊動作
     * 取得單一文章的內容
     */
    public Runnable getArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            Looper.prepare();
            HttpURLConnection connection = null;
            StringBuilder report = new StringBuilder();

            CookieManager manager = new CookieManager();
            HttpCookie cookie = new HttpCookie("over18", ".ptt.cc");
            cookie.setMaxAge(100000000);
            cookie.setValue("1");
            cookie.setDomain(".ptt.cc");
            manager.getCookieStore().add(URI.create(".ptt.cc"), cookie);

            try {

                URL url = new URL(DOMAIN + Thread.currentThread().getName());
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Cookie", TextUtils.join(";", manager.getCookieStore().getCookies()));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf8"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is followed by the $#$ marker so the article parser can turn line
                    // ends back into newlines after Jsoup flattens whitespace.
                    report.append(line + "$#$");
                }

                bufferedReader.close();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Also closes the page's stream when reading it failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            Log.d(TAG, "WearBoardActivity_result: "+ report.toString());

            // The Message carries the page as obj and this thread's path in its data bundle, which
            // the article branch reads back under the key url.
            Message message = handler.obtainMessage(REFRESH_ARTICLE, report.toString());
            message.getData().putString("url", Thread.currentThread().getName());
            message.sendToTarget();
        }
    };
}
