/*
 * Shows a splash screen for two seconds, then opens ShowMyFavoriteActivity and finishes itself so
 * it leaves the back stack. Meanwhile it adds a default favorite board on first launch and
 * broadcasts a refresh request that UpdateServiceSchedulerReceiver turns into the periodic update
 * job.
 */
package com.mitafen.pttvieweronwear

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import com.mitafen.pttvieweronwear.utils.ProviderUsage

class SplashActivity : Activity() {

    private val sharedPreference: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The getColor overload that takes a theme exists only from API 23, so older releases use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = resources.getColor(R.color.wear_ptt_theme_color, null)
        } else {
            window.statusBarColor = resources.getColor(R.color.wear_ptt_theme_color)
        }

        actionBar?.hide()

        Handler().postDelayed({
            startActivity(Intent(this, ShowMyFavoriteActivity::class.java))
            finish()
        }, 2000)

        // A missing key reads as true, so the default board is inserted on the very first launch
        // and the flag is then stored as false.
        if (sharedPreference.getBoolean("is_first_time_start_app", true)) {
            val editor = sharedPreference.edit()
            editor.putBoolean("is_first_time_start_app", false)
            editor.apply()

            ProviderUsage.insertMyFavoriteBoard(this, "Gossiping")
        }

        val jobServiceIntent = Intent(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START).apply {
            putExtra("key_service_operation_type", "isRefresh")
            // Setting the package limits delivery to this app, and the isRefresh extra selects the
            // receiver's periodic-reschedule branch.
            setPackage(packageName)
        }

        UpdateTopService.sNeedPopOutNotification = false
        sendBroadcast(jobServiceIntent)
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
