/*
 * Lets the user search the full board list bundled in the app assets and add or remove each board
 * in the favorite-board store reached through ProviderUsage. onCreate starts a background thread
 * that reads allboard.txt into mAllBoards. A Handler on the main thread then copies that list into
 * mBoards, the list the adapter displays, and hides the blocking overlay. Typing filters
 * mAllBoards into a new mBoards, and onResume reloads the favorite names that decide whether a row
 * shows a filled or an empty heart. Confirming the dialog on a row deletes or inserts that board,
 * updates the in-memory favorites, and messages every connected wearable node through the
 * GoogleApiClient opened in onCreate.
 */
package com.mitafen.pttvieweronwear;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitafen.pttvieweronwear.utils.Log;
import com.mitafen.pttvieweronwear.utils.ProviderUsage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public class SearchBoardActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SearchBoardActivity";

    GoogleApiClient googleClient;

    /**
     * The rows the adapter shows. It is replaced, not refilled, on each search, so the adapter
     * must always read this field rather than keep its own reference.
     */
    private ArrayList<String> mBoards;
    /**
     * Every board name read from the asset file. It is filled once by mLoading and is the source
     * for both the first full listing and every search.
     */
    private ArrayList<String> mAllBoards;
    private ListView mFavoriteList;
    private EditText mSearchEditText;
    private ArrayList<String> mMyFavoriteBoards;
    private FavoriteListAdapter mFavorAdapter;
    private static final int REFRESH = 1;
    private FrameLayout mFrameLayout;
    private ProgressBar spinner;
    private Toolbar mToolbar;

    /**
     * The Handler is created while the activity is being constructed, so it runs on the main
     * thread's looper. UI and adapter updates sent from the loading thread therefore run where
     * they are allowed.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == REFRESH){

                // Copies the loaded boards into the displayed list only once loading has finished,
                // so the list never shows a partly read file.
                for(int i=0; i<mAllBoards.size(); i++){
                    mBoards.add(mAllBoards.get(i));
                }
                mFavorAdapter.notifyDataSetChanged();

                // Hides the overlay that blocks the screen while the board file loads.
                mFrameLayout.setVisibility(View.GONE);

            }
        }
    };

    /**
     * Runs on its own thread because it reads a whole asset file. It only appends to mAllBoards
     * and then posts REFRESH, leaving all view work to the handler.
     */
    Runnable mLoading = new Runnable() {
        @Override
        public void run() {
            try {
                InputStream inputStream = getAssets().open("allboard.txt");
                Scanner in = new Scanner(inputStream);
                String line;
                while(in.hasNext()){
                    line = in.nextLine();
                    // Each line may hold several names separated by spaces. Empty tokens from
                    // repeated spaces are dropped, so "a  b" splits to ["a", "", "b"] and adds a
                    // and b.
                    String[] token = line.split(" ");
                    for(int i=0; i<token.length; i++){
                        if(token[i] != null && token[i].length() > 0 && token[i].charAt(0) != ' '){
                            mAllBoards.add(token[i]);
                        }
                    }
                }

                in.close();
                // Sent only after the scanner is closed and every line has been read. If the asset
                // cannot be opened, no message is sent and the overlay stays up.
                handler.obtainMessage(REFRESH).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private TextWatcher editTextTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Builds a new result list instead of filtering in place, because mAllBoards must stay
            // complete for the next keystroke.
            ArrayList<String> boardsSearchResult = new ArrayList<String>();
            for(int i=0; i<mAllBoards.size(); i++){
                // The match is a case-insensitive substring test, so "ab" matches "xAbc". An empty
                // query matches every board, which restores the full list when the field is
                // cleared.
                if(StringUtils.containsIgnoreCase(mAllBoards.get(i), s)){
                    boardsSearchResult.add(mAllBoards.get(i));
                }
            }
            mBoards.clear();
            mBoards = boardsSearchResult;

            mFavorAdapter.notifyDataSetChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_board);

        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.wear_ptt_theme_color));

        spinner = (ProgressBar)findViewById(R.id.progressBar);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);

        mToolbar.setTitle("搜尋看板並設定我的最愛");
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchBoardActivity.this.finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    getResources().getColor(R.color.wear_ptt_theme_color)
                            )
                    );
        }


        mBoards = new ArrayList<String>();
        mAllBoards = new ArrayList<String>();
        mFavorAdapter = new FavoriteListAdapter();
        mFavoriteList = (ListView)findViewById(R.id.listView2);


        mFavoriteList.setAdapter(mFavorAdapter);

        mFavoriteList.setOnItemClickListener(favoriteListItemClickListener);

        mSearchEditText = (EditText)findViewById(R.id.editTextSearch);
        mSearchEditText.addTextChangedListener(editTextTextChangeListener);

        Drawable drawableSearch = getResources().getDrawable(android.R.drawable.ic_menu_search, null);
        mSearchEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableSearch, null, null, null);

        mSearchEditText.setCompoundDrawablePadding(1);

        mFrameLayout = (FrameLayout)findViewById(R.id.blockFrameLayout);
        // Loading starts only after mFrameLayout and the adapter exist, because the handler
        // touches both when loading ends.
        new Thread(mLoading).start();

        // The client is built here and connected right away. SendToDataLayerThread relies on it,
        // and onDestroy disconnects it.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleClient.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client connected in onCreate must not outlive the activity.
        googleClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume from the provider, so the hearts reflect changes made since the
        // activity last had focus. Column index 1 is board_name in the projection below.
        mMyFavoriteBoards = new ArrayList<String>();

        final Cursor myFavoriteCursor = ProviderUsage.queryMyFavoriteBoard(this,
                new String[]{"id", "board_name"},
                null,
                null,
                null);

        if (myFavoriteCursor.moveToFirst()) {
            do {
                mMyFavoriteBoards.add(myFavoriteCursor.getString(1));
            } while (myFavoriteCursor.moveToNext());
        }

        myFavoriteCursor.close();

        Log.d(TAG, "mMyFavoriteBoards.size = " + mMyFavoriteBoards.size());
    }

    /**
     * Makes an exact, case-sensitive match against the favorites loaded in onResume. It runs once
     * per drawn row and once per tap, in time linear in the number of favorites.
     */
    public boolean alreadyExist(String input){
        boolean isExist = false;
        for(int i=0; i<mMyFavoriteBoards.size(); i++){
            if(mMyFavoriteBoards.get(i).equals(input)){
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    class FavoriteListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mBoards.size();
        }

        @Override
        public Object getItem(int position) {
            return mBoards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call instead of reusing convertView. The heart icon is
            // chosen from the current favorites each time a row is drawn.
            View view = View.inflate(SearchBoardActivity.this, R.layout.result_list, null);

            ((TextView)view.findViewById(R.id.textViewFavor)).setText(mBoards.get(position));
            ImageView imageView = (ImageView)view.findViewById(R.id.existImageView);

            if(alreadyExist(mBoards.get(position))){
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.heart_fill, null));
            }else{
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.heart_empty, null));
            }

            return view;
        }
    }

    private AdapterView.OnItemClickListener favoriteListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row's current favorite state decides whether the dialog offers to delete or to
            // add.
            popOutConfirmDialog(position, alreadyExist(mBoards.get(position)));

        }
    };

    /**
     * POSITION indexes mBoards as it stands when the button is pressed. isFavorite only picks the
     * wording; the positive action checks the provider again itself.
     */
    public void popOutConfirmDialog(final int POSITION, boolean isFavorite){

        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

        if(isFavorite){
            confirmDialog.setTitle("確認刪除");
            confirmDialog.setMessage("確定要將此看板我的最愛中刪除嗎？");
        }else{
            confirmDialog.setTitle("確認加入");
            confirmDialog.setMessage("確定要將此看板加入我的最愛嗎？");
        }

        confirmDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean exist = false;
                // Asks the provider, not the in-memory list, whether the board is already saved.
                // Deletion or insertion then follows the stored state even if the in-memory list
                // differs.
                final Cursor cursor = ProviderUsage.queryMyFavoriteBoard(SearchBoardActivity.this,
                        new String[]{"id", "board_name"},
                        "board_name=?",
                        new String[]{mBoards.get(POSITION)},
                        null);

                if (cursor.moveToFirst()) {
                    Log.d(TAG, "Already have this Board in Favor!");
                    exist = true;
                    // Deletes by board name, which removes every stored row with that name. The
                    // matching in-memory entry is then removed so the heart turns empty on redraw.
                    ProviderUsage.deleteMyFavoriteBoard(SearchBoardActivity.this,
                            "board_name=?",
                            new String[]{mBoards.get(POSITION)});
                    for(int i=0; i<mMyFavoriteBoards.size(); i++){
                        if(mMyFavoriteBoards.get(i).equals(mBoards.get(POSITION))){
                            mMyFavoriteBoards.remove(i);
                            mFavorAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }

                cursor.close();

                if(!exist) {

                    // The new id is one more than the largest stored id. If the maximum is 7, the
                    // row gets 8; if the cursor yields no row, newId stays 0 and the id is 1.
                    int newId = 0;

                    Cursor assignNewIDCursor = ProviderUsage.queryMyFavoriteBoard(SearchBoardActivity.this,
                            new String[]{"MAX(id)"},
                            null,
                            null,
                            null);

                    if (assignNewIDCursor.moveToFirst()) {
                        newId =  assignNewIDCursor.getInt(0);
                    }

                    assignNewIDCursor.close();

                    ContentValues values = new ContentValues();
                    values.put("id", newId + 1);
                    values.put("board_name", mBoards.get(POSITION));

                    ProviderUsage.insertMyFavoriteBoard(SearchBoardActivity.this, values);
                    // Guards against a duplicate name in the in-memory list, which drives the
                    // hearts.
                    if(!alreadyExist(mBoards.get(POSITION)))
                        mMyFavoriteBoards.add(mBoards.get(POSITION));
                    mFavorAdapter.notifyDataSetChanged();
                }

                // Sent after either branch so the watch can refresh its favorites. The payload
                // string is fixed; only the path carries meaning here.
                new SendToDataLayerThread("/refresh_watch_favor", "fake_refresh_favor").start();

            }
        });

        // 否定按鈕事件
        confirmDialog.setNegativeButton("取消", null);

        confirmDialog.show();

    }

    @Override
    public void onBackPressed() {
        // Ends the activity so the search screen is not kept after going back.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Uses its own thread because each await() below blocks until the Wearable call completes,
     * which must not happen on the main thread.
     */
    class SendToDataLayerThread extends Thread {
        String path;
        String message;

        // Constructor to send a message to the data layer
        SendToDataLayerThread(String p, String msg) {
            path = p;
            message = msg;
        }

        public void run() {
            // Sends to every node connected at this moment. If there are none, the loop does
            // nothing and no error is logged.
            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {

                // The message string is sent as bytes in the platform's default charset. Each node
                // is sent to and awaited in turn, and its result is logged.
                MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(googleClient, node.getId(), path, message.getBytes()).await();
                if (result.getStatus().isSuccess()) {
                    Log.v(TAG, "Message: {" + message + "} sent to: " + node.getDisplayName());
                }
                else {
                    // Log an error
                    Log.v(TAG, "ERROR: failed to send Message");
                }
            }
        }
    }

}
