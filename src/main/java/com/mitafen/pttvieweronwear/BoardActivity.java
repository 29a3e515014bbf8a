/*
 * Downloads one board page over HTTP on a background thread and shows its article rows in a list.
 * onCreate reads the board path from the "URL" extra and starts runnable. runnable fetches DOMAIN
 * plus that path into tempString, then posts REFRESH to handler. handler parses the page with
 * Jsoup on the main thread, appends one PttListItem per linked row to titles and redraws the
 * adapter. The adapter wraps that same titles list, and tapping a row opens WearArticleActivity
 * with the row's link.
 */
package com.mitafen.pttvieweronwear;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitafen.storage.PttListItem;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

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
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Shows one board's article list, fetched from DOMAIN plus the path passed in the "URL" extra.
 * Tapping a row opens WearArticleActivity for that entry.
 */
public class BoardActivity extends AppCompatActivity {
    ListView list;
    BoardListAdapter ad;
    /**
     * Shared by reference with BoardListAdapter, so rows added here show after
     * notifyDataSetChanged; the code only appends to it and never clears it.
     */
    ArrayList<PttListItem> titles = new ArrayList<>();
    /**
     * Passes the page from the fetch thread to handler: written just before REFRESH is posted and
     * read in handleMessage. It stays empty, or holds part of a page, when the request fails.
     */
    public String tempString="";
    public static final int REFRESH = 1;
    public static final String DOMAIN = System.getProperty("bbs.domain", "https://www.ptt.cc");
    public String urlString;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);

        // Toolbar stuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        // ListView stuff
        list = (ListView)findViewById(R.id.listViewBoard);

        ad = new BoardListAdapter(titles);

        list.setAdapter(ad);

        Bundle bundle = getIntent().getExtras();
        // The activity must be started with extras holding a "URL" string, because getExtras()
        // returning null would throw here. The field is set before the thread starts because
        // runnable reads it.
        urlString = bundle.getString("URL");

        Thread thread = new Thread(runnable);
        thread.start();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                intent.setClass(BoardActivity.this, WearArticleActivity.class);
                // position indexes titles directly, which works because the adapter shows that
                // same list in the same order; the href is passed on as found in the page, with no
                // DOMAIN added.
                intent.putExtra("URL", titles.get(position).url);
                BoardActivity.this.startActivity(intent);
            }

        });

    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it; as a
     * field initializer that is the main thread, so handleMessage may touch the list and adapter.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what == REFRESH){
                Log.d("tempString","tempString: " + tempString);

                Document plainDoc = Jsoup.parse(tempString);
                // Both class matches compare the whole attribute value. A page without an element
                // whose class is exactly "r-list-container action-bar-margin bbs-screen", as after a
                // failed fetch, lists nothing.
                Elements paragraphs = plainDoc.getElementsByAttributeValue("class","r-list-container action-bar-margin bbs-screen")
                        .select("[class=r-ent]");
                // Each row reads its fields from child elements whose class is exactly nrec,
                // title, date or author; when a child is missing, text() gives an empty string.
                for(int i = 0;i < paragraphs.size(); i++){
                    Log.d("BoardActivity", "paragraph: " + paragraphs.get(i).text());
                    String push = paragraphs.get(i)
                            .getElementsByAttributeValue("class", "nrec")
                            .text();
                    String title = paragraphs.get(i)
                            .getElementsByAttributeValue("class", "title")
                            .text();
                    // This local shadows the field urlString, which keeps the board path. attr
                    // returns the href of the first link in the title cell, or an empty string
                    // when there is none.
                    String urlString = paragraphs.get(i)
                            .getElementsByAttributeValue("class", "title")
                            .select("a")
                            .attr("href");
                    // Entries without a link (e.g. deleted posts) are skipped
                    if (urlString == null || urlString.equals("")) {
                        continue;
                    }
                    String date = paragraphs.get(i)
                            .getElementsByAttributeValue("class", "date")
                            .text();
                    String author = paragraphs.get(i)
                            .getElementsByAttributeValue("class", "author")
                            .text();
                    Log.d("BoardActivity", "paragraph2: " + push + ", " + title + ", " + urlString + ", " + date + ", " + author);
                    // The constructor takes url, title, author, push, date, which is not the order
                    // the values were read in.
                    PttListItem item = new PttListItem(urlString, title, author, push, date);
                    titles.add(item);
                }
                ad.notifyDataSetChanged();
            }
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each run gets a new Thread, so prepare is never called twice on one thread.
            Looper.prepare();
            StringBuilder stringBuilder = new StringBuilder();

            CookieManager manager = new CookieManager();
            // The constructor's second argument is the cookie value, which setValue then replaces
            // with "1"; the cookie's max age is 100000000 seconds.
            HttpCookie initial_cookie = new HttpCookie("over18", ".ptt.cc");
            initial_cookie.setMaxAge(100000000);
            initial_cookie.setValue("1");
            initial_cookie.setDomain(".ptt.cc");
            manager.getCookieStore().add(URI.create(".ptt.cc"), initial_cookie);
            HttpURLConnection connection = null;

            try {

                URL url = new URL(DOMAIN + urlString);

                //send request
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                // The manager is not installed as the connection's cookie handler, so the header
                // is built by hand; getCookies returns every stored cookie, whatever URL is
                // requested.
                String cookie_string = TextUtils.join(";", manager.getCookieStore().getCookies());
                connection.setRequestProperty("Cookie", cookie_string);

                //get response
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf8"));
                String line;
                // readLine drops line terminators, so the lines are joined with nothing between
                // them.
                while ((line = bufferedReader.readLine())!= null){
                    stringBuilder.append(line);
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
            // Reached both on success and after any of the caught exceptions, so a failed fetch
            // still posts REFRESH and the handler parses an empty or partial page.
            Log.d("BoardActivity", "BoardActivity_result: " + stringBuilder.toString());
            tempString = stringBuilder.toString();
            handler.obtainMessage(REFRESH).sendToTarget();
        }
    };
    class BoardListAdapter extends BaseAdapter {
        ArrayList<PttListItem> datas = new ArrayList<>();

        public BoardListAdapter(ArrayList<PttListItem> inputData) {
            datas = inputData;
        }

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
            // Ignores convertView and inflates a new row on every call.
            View view = View.inflate(BoardActivity.this, R.layout.top_list, null);
            TextView tv1 = (TextView)view.findViewById(R.id.authorTextView);
            TextView tv2 = (TextView)view.findViewById(R.id.titleTextView);
            TextView tv3 = (TextView)view.findViewById(R.id.dateTextView);
            TextView tv4 = (TextView)view.findViewById(R.id.pushTextView);

            tv1.setText(datas.get(position).author);
            tv2.setText(datas.get(position).title);
            tv3.setText(datas.get(position).date);
            tv4.setText(datas.get(position).push);

            return view;
        }

    }
}
