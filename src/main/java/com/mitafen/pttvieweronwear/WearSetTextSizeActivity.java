/*
 * Lets the user pick one of three text sizes. The chosen row index is stored under KEY_TEXT_SIZE
 * in the default shared preferences, where the hot list adapter reads it. onCreate loads the saved
 * index into mFontState, and the inflated list checks that row. Each tap then stores the new index
 * at once.
 */
package com.mitafen.pttvieweronwear;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class WearSetTextSizeActivity extends Activity {

    private static final String TAG = "WearSetTextSizeActivity";

    /**
     * These values are also the row positions of the "標準", "大", "特大" entries. A list index can
     * therefore be saved directly as the size.
     */
    public static final int TEXT_SIZE_STANDARD     = 0;
    public static final int TEXT_SIZE_LARGE        = 1;
    public static final int TEXT_SIZE_EXTRA_LARGE  = 2;

    public static final String KEY_TEXT_SIZE = "key_text_size";
    private boolean mIsStandard = true;
    private int mFontState = 0;

    private ListView mFontSizeListView;
    private ArrayList<String> mFontSizeTitles;
    private SharedPreferences mSPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_set_text_size);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mFontSizeListView = (ListView)stub.findViewById(R.id.fontSizeListView);
                mFontSizeTitles = new ArrayList<String>();
                // The order must match the TEXT_SIZE constants, since the row index is what gets
                // stored.
                String [] fontSizes = {"標準", "大", "特大"};
                ArrayAdapter<String> adapter
                        = new ArrayAdapter<String>(WearSetTextSizeActivity.this,
                                                   R.layout.set_text_size_checkedtextview,
                                                   fontSizes);


                mFontSizeListView.setAdapter(adapter);
                // Single choice mode keeps only one row checked, and setItemChecked moves the
                // check.
                mFontSizeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mFontSizeListView.setOnItemClickListener(new ListView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                // Here i is the row position, so row 2 saves
                                // TEXT_SIZE_EXTRA_LARGE.
                                mFontState = i;
                                mFontSizeListView.setItemChecked(i, true);
                                SharedPreferences.Editor editor = mSPref.edit();
                                editor.putInt(KEY_TEXT_SIZE, mFontState);
                                // commit writes synchronously, so the new size is stored before
                                // the next list screen reads it.
                                editor.commit();
                    }
                });
                // Checks the row for the size that onCreate loaded from preferences.
                mFontSizeListView.setItemChecked(mFontState, true);
            }
        });


        if(mSPref == null)
            mSPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to 0, TEXT_SIZE_STANDARD, when nothing has been saved yet.
        mFontState = mSPref.getInt(KEY_TEXT_SIZE, 0);
    }
}
