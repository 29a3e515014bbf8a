/*
 * Shows the app's settings screen. The activity colors the status bar and toolbar, hides the
 * floating button and puts SettingsFragment into PreferenceFrameLayout. The fragment loads the
 * preference XML, sets each summary from the default SharedPreferences and attaches listeners.
 * Changing the notification switch, the frequency or the push floor sends a broadcast limited to
 * this app's package: START with an "isRefresh" operation, or STOP when the switch turns off. The
 * sound entry opens the system notification settings for this app.
 */
package com.mitafen.pttvieweronwear;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PreferenceSettingsActivity extends AppCompatActivity {
    public static final String IS_FIRST_TIME_START_APP = "is_first_time_start_app";
    /**
     * Keys into the default SharedPreferences. NOTIFICATION_FREQUENCY_STRING_KEY holds the list's
     * string value, and NOTIFICATION_FREQUENCY_KEY holds the int copy that the frequency listener
     * writes.
     */
    public static final String NOTIFICATION_FREQUENCY_KEY = "notification_frequency";
    public static final String NOTIFICATION_FREQUENCY_STRING_KEY = "notification_frequency_string";
    public static final String PUSH_FLOOR_KEY = "push_floor";
    public static final String NOTIFICATION_SWITCH_KEY = "notification_on";
    public static final String NOTIFICATION_SWITCH_SOUND_KEY = "notification_sound_on";
    public static final String HOUR_NUM_KEY = "hour_num";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getWindow().setStatusBarColor(getResources().getColor(R.color.wear_ptt_theme_color));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.wear_ptt_theme_color)));
        }

        setTheme(R.style.SettingsTheme);
        setTitle("設定");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.hide();
        FragmentManager fragmentManager = getFragmentManager();
        // replace swaps out any fragment already in PreferenceFrameLayout, so a recreated activity
        // does not stack a second settings fragment.
        fragmentManager.beginTransaction().replace(R.id.PreferenceFrameLayout, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        private SharedPreferences mSPref;
        private SwitchPreference mNotificationSwitch;
        private Preference mNotificationRingtone;
        private ListPreference mNotificationFrequencyPreference;
        private ListPreference mPushFloorPreference;

        @Override
        public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
            // PreferenceFragment keeps its ListView under android.R.id.list. The view exists only
            // after onCreateView returns, which is why the styling happens here.
            ListView v = (ListView) getView().findViewById(android.R.id.list);
            v.setDivider(new ColorDrawable(Color.WHITE));
            v.setDividerHeight(1);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Preferences must be loaded before the findPreference calls below, which return null
            // for keys missing from the XML; the casts and calls that follow would then throw.
            addPreferencesFromResource(R.xml.preference);
            if (mSPref == null) {
                mSPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }

            mNotificationSwitch = (SwitchPreference) findPreference(NOTIFICATION_SWITCH_KEY);
            // Both the summary and the checked state treat a key that was never stored as true.
            mNotificationSwitch.setSummary((mSPref.getBoolean(NOTIFICATION_SWITCH_KEY, true)? "開":"關"));
            mNotificationSwitch.setChecked(mSPref.getBoolean(NOTIFICATION_SWITCH_KEY, true));
            mNotificationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the state being switched to; returning true lets the preference
                    // store it.
                    Boolean switchToggle = (Boolean) newValue;

                    mNotificationSwitch.setSummary((switchToggle? "開":"關"));

                    if(switchToggle) {
                        Intent startRefreshServiceImmediatelyIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_START");
                        startRefreshServiceImmediatelyIntent.putExtra("key_service_operation_type", "isRefresh");
                        // setPackage limits delivery to receivers in this app; the same request is
                        // built in the frequency and push floor listeners.
                        startRefreshServiceImmediatelyIntent.setPackage(getActivity().getPackageName());
                        UpdateTopService.Companion.setSNeedPopOutNotification(false);
                        getActivity().sendBroadcast(startRefreshServiceImmediatelyIntent);

                    } else {
                        Intent stopRefreshServiceIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_STOP");
                        stopRefreshServiceIntent.setPackage(getActivity().getPackageName());
                        getActivity().sendBroadcast(stopRefreshServiceIntent);
                    }
                    return true;
                }
            });

            mNotificationRingtone = findPreference(NOTIFICATION_SWITCH_SOUND_KEY);
            mNotificationRingtone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();

                    // Both branches use ACTION_APP_NOTIFICATION_SETTINGS. From Android O the
                    // package goes in EXTRA_APP_PACKAGE; before that it goes in the app_package
                    // and app_uid extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                    } else {
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", getActivity().getPackageName());
                        intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                    }
                    startActivity(intent);
                    // Returning false marks the click as not handled, so the preference's own
                    // click handling still runs.
                    return false;
                }
            });

            mNotificationFrequencyPreference = (ListPreference) findPreference(NOTIFICATION_FREQUENCY_STRING_KEY);
            // Uses the stored string, or 1 if none is stored, followed by the hours suffix; a
            // stored 3 shows "3 小時一次".
            mNotificationFrequencyPreference.setSummary(mSPref.getString(NOTIFICATION_FREQUENCY_STRING_KEY, "1") + " 小時一次");
            mNotificationFrequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (mSPref == null) {
                        mSPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    }

                    SharedPreferences.Editor editor = mSPref.edit();
                    // A new choice resets HOUR_NUM_KEY to 0 and also stores the value as an int.
                    // Picking 6 writes hour_num=0 and notification_frequency=6, and returning true
                    // lets the ListPreference save "6" under its own key. A non-numeric entry
                    // value makes parseInt throw NumberFormatException.
                    editor.putInt(HOUR_NUM_KEY, 0);
                    editor.putInt(NOTIFICATION_FREQUENCY_KEY, Integer.parseInt(newValue.toString()));
                    editor.apply();

                    mNotificationFrequencyPreference.setSummary(newValue.toString() + " 小時一次");

                    // Send an intent to the update top list service
                    Intent startRefreshServiceImmediatelyIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_START");
                    startRefreshServiceImmediatelyIntent.putExtra("key_service_operation_type", "isRefresh");
                    startRefreshServiceImmediatelyIntent.setPackage(getActivity().getPackageName());
                    UpdateTopService.Companion.setSNeedPopOutNotification(false);
                    getActivity().sendBroadcast(startRefreshServiceImmediatelyIntent);

                    return true;
                }
            });

            mPushFloorPreference = (ListPreference) findPreference(PUSH_FLOOR_KEY);
            // Shows 50 when nothing has been stored yet.
            mPushFloorPreference.setSummary(mSPref.getString(PUSH_FLOOR_KEY, "50"));
            mPushFloorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Only the summary and the broadcast are handled here; returning true lets the
                    // ListPreference save the new value itself.
                    mPushFloorPreference.setSummary(newValue.toString());

                    // Send an intent to the update top list service
                    Intent startRefreshServiceImmediatelyIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_START");
                    startRefreshServiceImmediatelyIntent.putExtra("key_service_operation_type", "isRefresh");
                    startRefreshServiceImmediatelyIntent.setPackage(getActivity().getPackageName());
                    UpdateTopService.Companion.setSNeedPopOutNotification(false);
                    getActivity().sendBroadcast(startRefreshServiceImmediatelyIntent);

                    return true;
                }
            });
            // The base class builds the list view that onActivityCreated later styles.
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }
}
