/*
 * Shows four settings rows and writes each change straight to the default SharedPreferences under
 * the public keys declared here. The adapter picks a row layout by position: rows 0 and 1 are
 * switches for notifications and their sound, and rows 2 and 3 are spinners for the notification
 * interval and the minimum push count for hot articles. Each spinner opens at its stored index,
 * and a selection stores both that index and the value derived from it. Switch states are read
 * once in onCreate, defaulting to on, and kept in fields that the listeners update together with
 * the stored preferences.
 */
package com.mitafen.pttvieweronwear;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity{

    /**
     * Preference keys shared with other code that reads these settings. Each spinner key has an
     * _INDEX partner that only restores the spinner's position.
     */
    public static final String NOTIFICATION_SWITCH_KEY = "notification_on";
    public static final String NOTIFICATION_SWITCH_SOUND_KEY = "notification_sound_on";
    public static final String NOTIFICATION_FREQUENCY_KEY = "notification_frequency";
    public static final String NOTIFICATION_FREQUENCY_INDEX_KEY = "notification_frequency_index";
    public static final String HOUR_NUM_KEY = "hour_num";
    public static final String PUSH_FLOOR_KEY = "push_floor";
    public static final String PUSH_FLOOR_INDEX_KEY = "push_floor_index";

    private ListView mSettingsListView;
    private SettingsListAdapter mSettingsListAdapter;

    private boolean mNotificationSwitch;
    private boolean mNotificationSoundSwitch;

    private SharedPreferences mSPref;

    /**
     * Each label begins with the hour count followed by a space. The frequency listener parses
     * that leading number, so a new entry must keep this form.
     */
    private final String[] mFrequencyChoices = new String[]{
            "1 小時一次", "2 小時一次", "4 小時一次", "6 小時一次", "8 小時一次"
    };

    /**
     * Push thresholds stored as strings under PUSH_FLOOR_KEY. Index 4 ("50") is the default when
     * nothing has been saved.
     */
    private final String[] mPushFloor = new String[]{
            "10", "20", "30", "40", "50", "60", "70", "80", "90", "100"
    };

    /**
     * One title per row. getView branches on positions 0 to 3, so adding a title here also needs a
     * matching branch there.
     */
    ArrayList<String> mSettingsTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_settings);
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
        // The floating button is set up but hidden at once, so its snackbar action is never
        // visible.
        fab.hide();

        setTitle("設定");

        mSettingsTitles = new ArrayList<String>();
        mSettingsTitles.add("通知");
        mSettingsTitles.add("通知音效");
        mSettingsTitles.add("通知頻率");
        mSettingsTitles.add("熱門文章推文數下限");

        mSPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both switches default to on when no value has been saved.
        mNotificationSwitch = mSPref.getBoolean(NOTIFICATION_SWITCH_KEY, true);
        mNotificationSoundSwitch = mSPref.getBoolean(NOTIFICATION_SWITCH_SOUND_KEY, true);

        mSettingsListView = (ListView)findViewById(R.id.settingListView);

        mSettingsListAdapter = new SettingsListAdapter();

        mSettingsListView.setAdapter(mSettingsListAdapter);
        mSettingsListAdapter.notifyDataSetChanged();
    }

    class SettingsListAdapter extends BaseAdapter {

        /**
         * Shared by both spinner rows. Each row builds a new adapter into this field before using
         * it.
         */
        ArrayAdapter<String> mFrequencyArrayAdapter;

        @Override
        public int getCount() {
            return mSettingsTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return mSettingsTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            // Row layout is chosen by position. A position outside 0 to 3 leaves view null.
            if(position == 0 || position == 1){
                view = View.inflate(SettingsActivity.this, R.layout.settings_list_switch_item, null);
                TextView mTitleNameTextView = (TextView)view.findViewById(R.id.titleNameTextView);
                final Switch mNotificationSwitchButton = (Switch)view.findViewById(R.id.notificationSwitch);
                mTitleNameTextView.setText(mSettingsTitles.get(position));
                String ON_STRING = "開";
                String OFF_STRING = "關";

                if(position == 0){
                    mNotificationSwitchButton.setChecked(mNotificationSwitch);
                    mNotificationSwitchButton.setText(mNotificationSwitch ? ON_STRING : OFF_STRING);
                    mNotificationSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mNotificationSwitch = isChecked;
                            if(mSPref == null){
                                mSPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                            }
                            // commit() writes synchronously, so the new value is saved before the
                            // label and checked state are updated.
                            SharedPreferences.Editor editor = mSPref.edit();
                            editor.putBoolean(NOTIFICATION_SWITCH_KEY, isChecked);
                            editor.commit();
                            mNotificationSwitchButton.setText(isChecked ? ON_STRING : OFF_STRING);
                            mNotificationSwitchButton.setChecked(isChecked);
                        }
                    });
                }else if(position == 1) {
                    mNotificationSwitchButton.setChecked(mNotificationSoundSwitch);
                    mNotificationSwitchButton.setText(mNotificationSoundSwitch ? ON_STRING : OFF_STRING);
                    mNotificationSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mNotificationSoundSwitch = isChecked;
                            if(mSPref == null){
                                mSPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                            }
                            SharedPreferences.Editor editor = mSPref.edit();
                            editor.putBoolean(NOTIFICATION_SWITCH_SOUND_KEY, isChecked);
                            editor.commit();
                            mNotificationSwitchButton.setText(isChecked ? ON_STRING : OFF_STRING);
                            mNotificationSwitchButton.setChecked(isChecked);
                        }
                    });
                }
            }else if(position == 2 || position == 3){
                view = View.inflate(SettingsActivity.this, R.layout.settings_list_spinner_item, null);
                TextView mTitleNameTextView = (TextView)view.findViewById(R.id.titleNameTextView);
                Spinner mNotificationSpinner = (Spinner)view.findViewById(R.id.notificationSpinner);
                mTitleNameTextView.setText(mSettingsTitles.get(position));

                if(position == 2){
                    mFrequencyArrayAdapter = new ArrayAdapter<String>(
                            SettingsActivity.this,
                            R.layout.spinner_list_item,
                            mFrequencyChoices
                    );

                    mNotificationSpinner.setAdapter(mFrequencyArrayAdapter);
                    mFrequencyArrayAdapter.notifyDataSetChanged();

                    if(mSPref == null){
                        mSPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                    }

                    // Opens at the saved index, defaulting to 0 (one hour). Setting the selection
                    // can make the spinner call onItemSelected for that stored index.
                    mNotificationSpinner.setSelection(mSPref.getInt(NOTIFICATION_FREQUENCY_INDEX_KEY, 0));

                    mNotificationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if(mSPref == null){
                                mSPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                            }

                            String selectedItemShow = mFrequencyChoices[position];
                            // Takes the leading number of the label as the interval. With "4 小時一次"
                            // the split gives "4", so 4 is stored and position 2 is stored as the
                            // index.
                            int selectedItem = Integer.parseInt(selectedItemShow.split(" ")[0]);

                            SharedPreferences.Editor editor = mSPref.edit();
                            editor.putInt(NOTIFICATION_FREQUENCY_KEY, selectedItem);
                            editor.putInt(NOTIFICATION_FREQUENCY_INDEX_KEY, position);
                            // Changing the frequency clears HOUR_NUM_KEY, so counting restarts
                            // under the new interval. The spinner also reports the stored choice
                            // when the row is drawn, which changes nothing.
                            if (position != mSPref.getInt(NOTIFICATION_FREQUENCY_INDEX_KEY, 0)) {
                                editor.putInt(HOUR_NUM_KEY, 0);
                            }
                            editor.commit();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }else if(position == 3){
                    mFrequencyArrayAdapter = new ArrayAdapter<String>(
                            SettingsActivity.this,
                            R.layout.spinner_list_item,
                            mPushFloor
                    );

                    mNotificationSpinner.setAdapter(mFrequencyArrayAdapter);
                    mFrequencyArrayAdapter.notifyDataSetChanged();

                    if(mSPref == null){
                        mSPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                    }

                    // With nothing saved, the spinner opens at index 4, which is "50".
                    mNotificationSpinner.setSelection(mSPref.getInt(PUSH_FLOOR_INDEX_KEY, 4));

                    mNotificationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if(mSPref == null){
                                mSPref = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                            }

                            // The threshold is stored as the label string, for example "30" for
                            // position 2, together with its index for restoring the spinner.
                            String selectedItem = mPushFloor[position];
                            SharedPreferences.Editor editor = mSPref.edit();
                            editor.putString(PUSH_FLOOR_KEY, selectedItem);
                            editor.putInt(PUSH_FLOOR_INDEX_KEY, position);
                            editor.commit();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
            }

            return view;
        }
    }
}
