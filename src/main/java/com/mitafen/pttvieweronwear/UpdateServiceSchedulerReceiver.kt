/*
 * Turns broadcasts into JobScheduler jobs that run UpdateTopService. Boot-completed, while
 * notifications are enabled, or a start action with operation isRefresh replaces the periodic
 * refresh job. Start actions with isInsert or isDelete plus a board name queue a one-shot job
 * carrying that name, and the stop action cancels the periodic job. The operation type and board
 * name reach the service through the job's PersistableBundle extras, because a JobInfo cannot
 * carry Intent extras.
 */
package com.mitafen.pttvieweronwear

import android.app.AlarmManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.preference.PreferenceManager
import com.mitafen.pttvieweronwear.utils.Log

class UpdateServiceSchedulerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        // A null intent schedules and cancels nothing.
        if (intent != null) {
            val operationType = intent.getStringExtra("key_service_operation_type")

            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            val extras = PersistableBundle()

            val sharedPreference = PreferenceManager.getDefaultSharedPreferences(context)

            Log.d(TAG, "onReceive(): action = ${intent.action}" +
                    ", operationType = $operationType")

            // Boot is honoured only while the notification_on preference is true (default true).
            // An explicit isRefresh start reschedules whatever that preference says.
            if ((intent.action == Intent.ACTION_BOOT_COMPLETED
                            && sharedPreference.getBoolean("notification_on", true))
                    || (intent.action == ACTION_JOB_UPDATE_TOP_SERVICE_START
                            && operationType == "isRefresh")) {

                Log.d(TAG, "onReceive(): ACTION_BOOT_COMPLETED, Refresh!")

                // Stored as a count of hours with default 1. For example, 3 gives a period of 3 ×
                // AlarmManager.INTERVAL_HOUR = 10,800,000 ms.
                val notificationFrequency =
                        sharedPreference.getInt("notification_frequency", 1).toLong()

                extras.putString("key_service_operation_type", "isRefresh")

                // The periodic refresh is job 29418. Insert and delete are one-shot jobs under
                // their own id, 29420, so they leave the periodic refresh in place.
                val jobInfo = JobInfo.Builder(UpdateTopService.UPDATE_TOP_SERVICE_JOB_ID,
                        ComponentName(context.packageName, UpdateTopService::class.java.name))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(AlarmManager.INTERVAL_HOUR * notificationFrequency)
                        .setExtras(extras)
                        .build()

                // Only a boot-triggered schedule sets the shared notification flag, and an
                // isRefresh start leaves it unchanged.
                if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                    UpdateTopService.sNeedPopOutNotification = true
                }

                // Cancelling first drops any pending periodic job under this id, so the new period
                // and extras take its place.
                scheduler.cancel(UpdateTopService.UPDATE_TOP_SERVICE_JOB_ID)
                scheduler.schedule(jobInfo)
            } else if (operationType == "isInsert"
                            && intent.action == ACTION_JOB_UPDATE_TOP_SERVICE_START
                            && intent.hasExtra("key_board_name")) {
                extras.putString("key_service_operation_type", "isInsert")
                extras.putString("key_board_name", intent.getStringExtra("key_board_name"))

                // No network is required and the override deadline is zero, so the job may run as
                // soon as the scheduler allows.
                val jobInfo = JobInfo.Builder(29420,
                        ComponentName(context.packageName, UpdateTopService::class.java.name))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        .setOverrideDeadline(0)
                        .setExtras(extras)
                        .build()

                // Cancelling first replaces any insert or delete job still queued under this id.
                scheduler.cancel(29420)
                scheduler.schedule(jobInfo)
            } else if (operationType == "isDelete"
                    && intent.action == ACTION_JOB_UPDATE_TOP_SERVICE_START
                    && intent.hasExtra("key_board_name")) {
                extras.putString("key_service_operation_type", "isDelete")
                extras.putString("key_board_name", intent.getStringExtra("key_board_name"))

                val jobInfo = JobInfo.Builder(29420,
                        ComponentName(context.packageName, UpdateTopService::class.java.name))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        .setOverrideDeadline(0)
                        .setExtras(extras)
                        .build()

                // Insert and delete share this id, so a delete issued while an insert is still
                // pending cancels that insert.
                scheduler.cancel(29420)
                scheduler.schedule(jobInfo)
            } else if (intent.action == ACTION_JOB_UPDATE_TOP_SERVICE_STOP){
                scheduler.cancel(UpdateTopService.UPDATE_TOP_SERVICE_JOB_ID)
            }
        }
    }

    companion object {
        private const val TAG = "UpdateServiceSchedulerReceiver"

        /**
         * SplashActivity sends this action with its package set, so the broadcast reaches only
         * this app.
         */
        const val ACTION_JOB_UPDATE_TOP_SERVICE_START = "action.JOB_UPDATE_TOP_SERVICE_START"
        const val ACTION_JOB_UPDATE_TOP_SERVICE_STOP = "action.JOB_UPDATE_TOP_SERVICE_STOP"
    }
}
