/*
 * Shows the watch's start menu, a fixed list of four titles, each opening another activity when
 * tapped. onCreate fills the title list. The adapter and click handler are bound only after the
 * stub inflates the layout. The adapter draws that same list, and the click handler picks which
 * activity to open by comparing the tapped row's text.
 */
package com.mitafen.pttvieweronwear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class WearEntranceActivity extends Activity {

    // UI Related
    private ListView mOpenListView;
    /**
     * List order is screen order. The click handler matches rows by text, not by position, so a
     * title added here opens nothing unless a branch with the same text is added there too.
     */
    private ArrayList<String> mOpenTitles;
    private OpenListAdapter mOpenListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrance);
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mOpenListView = (ListView)stub.findViewById(R.id.openListView);
                mOpenListAdapter = new OpenListAdapter();
                mOpenListView.setAdapter(mOpenListAdapter);
                mOpenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // A title with no matching branch does nothing when tapped.
                        if (mOpenTitles.get(i).equals("我的最愛")){
                            Intent openFavoriteIntent = new Intent();
                            openFavoriteIntent.setClass(WearEntranceActivity.this,
                                    WearShowMyFavoriteActivity.class);
                            startActivity(openFavoriteIntent);
                        }
                        else if (mOpenTitles.get(i).equals("熱門看板")){
                            Intent openHotBoardIntent = new Intent();
                            openHotBoardIntent.setClass(WearEntranceActivity.this,
                                    WearHotActivity.class);
                            startActivity(openHotBoardIntent);
                        }
                        else if (mOpenTitles.get(i).equals("熱門文章")){
                            Intent openHotArticleIntent = new Intent();
                            openHotArticleIntent.setClass(WearEntranceActivity.this,
                                    WearTopActivity.class);
                            startActivity(openHotArticleIntent);
                        }
                        else if (mOpenTitles.get(i).equals("文字大小")){
                            Intent openTextSizeIntent = new Intent();
                            openTextSizeIntent.setClass(WearEntranceActivity.this,
                                    WearSetTextSizeActivity.class);
                            startActivity(openTextSizeIntent);
                        }
                    }
                });
                mOpenListAdapter.notifyDataSetChanged();
            }
        });

        mOpenTitles = new ArrayList<String>();
        mOpenTitles.add("我的最愛");
        mOpenTitles.add("熱門看板");
        mOpenTitles.add("熱門文章");
        mOpenTitles.add("文字大小");
    }

    // ===================
    class OpenListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mOpenTitles.size();
        }

        @Override
        public Object getItem(int i) {
            return mOpenTitles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled: a view handed back by the list is reused and only its text is
            // replaced.
            if (convertView == null){
                convertView = View.inflate(WearEntranceActivity.this, R.layout.wear_favorite_list, null);
            }

            TextView favorTextView = (TextView)convertView.findViewById(R.id.wearFavorTextView);
            favorTextView.setText(mOpenTitles.get(i));
            return convertView;
        }
    }
}
