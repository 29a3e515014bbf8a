/*
 * Checks the scheduling receiver, the top-article job and its recommendation. Each test sends the
 * receiver's broadcasts to the app's own package and runs the queued jobs with
 * AppHost.runJobsToEnd. It then reads back the pending JobInfo, the TopList and AlreadyNotified
 * tables through ProviderUsage, and the notifications held by the Robolectric NotificationManager
 * shadow. UpdateTopService's companion flag sNeedPopOutNotification is static state shared with
 * the service, so tests set it first: it decides whether a refresh posts a recommendation or only
 * records one.
 */
package com.mitafen.pttvieweronwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.mitafen.pttvieweronwear.utils.ProviderUsage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

/** The scheduler (P7), the top-article job (P8) and its notification (P9). */
public class UpdateTopServiceTest extends AppTest {

    /**
     * Sends an intent bound to this app's package and adds the operation and board extras only
     * when given, so a test can leave the board out; AppHost.run(20) then lets the host work
     * before the caller inspects the scheduler.
     */
    private void broadcast(String action, String operation, String board) throws Exception {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (operation != null) {
            intent.putExtra("key_service_operation_type", operation);
        }
        if (board != null) {
            intent.putExtra("key_board_name", board);
        }
        app.sendBroadcast(intent);
        AppHost.run(20);
    }

    /**
     * Reads the operation extra of the job that job() returns; with no job pending this throws
     * NullPointerException, so tests call it only after a check that a job exists.
     */
    private String jobOperation() {
        return job().getExtras().getString("key_service_operation_type");
    }

    /** Rows of TopList in id order, as "board|title". */
    private List<String> topList() {
        List<String> rows = new ArrayList<>();
        // Sorting by id puts each board's header row, which the tests expect with an empty title,
        // before its articles; a null title would print as "board|null", not "board|".
        Cursor cursor = ProviderUsage.queryTopArticle(app, null, null, null, "id");
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("board_name")) + "|" + cursor.getString(cursor.getColumnIndex("article_title")));
        }
        cursor.close();
        return rows;
    }

    /**
     * Counts every AlreadyNotified row, whatever its board, so the number is the total of articles
     * recommended or recorded so far.
     */
    private int alreadyNotifiedCount() {
        Cursor cursor = ProviderUsage.queryAlreadyNotified(app, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Only the first posted notification is returned; null means none was posted, which is how
     * tests assert that a refresh stayed silent.
     */
    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void bootAndRefreshSchedulePeriodicRefresh() throws Exception {
        // With notification_frequency 3 the periodic interval must come out as 3 *
        // AlarmManager.INTERVAL_HOUR, that is 10,800,000 ms; commit() writes it before the
        // broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("notification_frequency", 3).commit();
        // Cleared first so that the later check proves the boot broadcast turned the flag back on.
        UpdateTopService.Companion.setSNeedPopOutNotification(false);
        broadcast(Intent.ACTION_BOOT_COMPLETED, null, null);
        assertEquals(UpdateTopService.class.getName(), job().getService().getClassName());
        assertTrue(job().isPeriodic());
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, job().getIntervalMillis());
        assertEquals("isRefresh", jobOperation());
        assertTrue(UpdateTopService.Companion.getSNeedPopOutNotification());

        // STOP removes the periodic job, and START with isRefresh puts it back.
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_STOP, null, null);
        assertNull(job());
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isRefresh", null);
        assertTrue(job().isPeriodic());
    }

    @Test
    public void bootWithNotificationsOffSchedulesNothing() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_on", false).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED, null, null);
        assertNull(job());
    }

    @Test
    public void insertAndDeleteNeedABoardAndLeaveThePeriodicRefresh() throws Exception {
        // Job 29420 carries the one-shot inserts and deletes; it is not the periodic refresh that
        // job() returns, so both can be pending at once.
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isRefresh", null);
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isInsert", null);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // isInsert without a board name schedules nothing.
        assertNull(scheduler.getPendingJob(29420));
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isInsert", "Board");
        JobInfo oneShot = scheduler.getPendingJob(29420);
        assertFalse(oneShot.isPeriodic());
        assertEquals("isInsert", oneShot.getExtras().getString("key_service_operation_type"));
        assertEquals("Board", oneShot.getExtras().getString("key_board_name"));
        // A second one-shot request replaces the first under the same id, so only the delete is
        // left pending.
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isDelete", "Board");
        assertEquals("isDelete", scheduler.getPendingJob(29420).getExtras().getString("key_service_operation_type"));
        // An operation name the receiver does not know leaves the pending job untouched.
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "unknown", "Board");
        assertEquals("isDelete", scheduler.getPendingJob(29420).getExtras().getString("key_service_operation_type"));
        assertTrue(job().isPeriodic());
        assertEquals("isRefresh", jobOperation());
    }

    @Test
    public void insertKeepsTheBoardsRecentArticlesOverThePushFloor() throws Exception {
        // Of these nine rows the first insert is expected to keep four, newest id first after the
        // board's header row: the push marks 爆, XX and 50 and the row named tomorrow pass, while
        // 49, X3, the row named too old and both [公告] rows are dropped.
        article("Test", "M.01", "爆", 0, "explosive");
        article("Test", "M.02", "XX", 1, "double cross");
        article("Test", "M.03", "X3", 1, "thirty boos");
        article("Test", "M.04", "49", 0, "under the floor");
        article("Test", "M.05", "50", 0, "on the floor");
        article("Test", "M.06", "99", 8, "too old");
        article("Test", "M.07", "99", -1, "tomorrow");
        article("Test", "M.08", "爆", 0, "[公告] 置底 rules");
        article("Test", "M.09", "爆", 0, "[公告] 板規");
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isInsert", "Test");
        assertTrue(AppHost.runJobsToEnd());
        assertEquals(List.of("Test|", "Test|tomorrow", "Test|on the floor", "Test|double cross", "Test|explosive"), topList());

        // push_floor is stored as a string; lowering it to 30 lets the 49 and X3 rows in on the
        // next insert.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_floor", "30").commit();
        // The board's rows are deleted first so the second insert starts from an empty list.
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isDelete", "Test");
        assertTrue(AppHost.runJobsToEnd());
        assertEquals(List.of(), topList());
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isInsert", "Test");
        assertTrue(AppHost.runJobsToEnd());
        assertTrue(topList().contains("Test|thirty boos"));
        assertTrue(topList().contains("Test|under the floor"));
    }

    @Test
    public void insertWalksBackThroughPagesAndKeepsTheNewestSeven() throws Exception {
        // Thirty articles; the site lists 20 a page, so index.html holds articles 21 to 30, and
        // the expected result is the seven newest, 30 down to 24, under the header row.
        for (int i = 1; i <= 30; i++) {
            article("Many", String.format("M.%02d", i), "爆", 0, "article " + i);
        }
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isInsert", "Many");
        assertTrue(AppHost.runJobsToEnd());
        assertEquals(List.of("Many|", "Many|article 30", "Many|article 29", "Many|article 28", "Many|article 27",
                "Many|article 26", "Many|article 25", "Many|article 24"), topList());
    }

    @Test
    public void insertOfAMissingBoardStoresNothing() throws Exception {
        // A board the site does not have leaves TopList empty, without even a header row.
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isInsert", "Missing");
        assertTrue(AppHost.runJobsToEnd());
        assertEquals(List.of(), topList());
    }

    @Test
    public void refreshRewritesTheListTellsTheWatchAndRecommends() throws Exception {
        // Second's article with push 1 is expected to be left out, and the Stale row with id 99 is
        // expected to be wiped by the refresh.
        ProviderUsage.insertMyFavoriteBoard(app, "First");
        ProviderUsage.insertMyFavoriteBoard(app, "Second");
        article("First", "M.01", "爆", 0, "first hot");
        article("Second", "M.01", "60", 0, "second hot");
        article("Second", "M.02", "1", 0, "second cold");
        ContentValues stale = new ContentValues();
        stale.put("id", 99);
        stale.put("board_name", "Stale");
        ProviderUsage.insertTopArticle(app, stale);
        UpdateTopService.Companion.setSNeedPopOutNotification(true);
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isRefresh", null);
        assertTrue(AppHost.runJobsToEnd());

        assertEquals(List.of("First|", "First|first hot", "Second|", "Second|second hot"), topList());
        // The list reaches the watch as a broadcast, so the test waits for it; its four entries
        // match the four TopList rows, header rows included.
        until(() -> !broadcasts("mitafen.ptt.topList").isEmpty());
        JSONObject reply = new JSONObject(broadcasts("mitafen.ptt.topList").get(0));
        assertEquals(0, reply.getInt("error"));
        assertEquals(4, reply.getJSONArray("top_list_array").length());
        assertEquals("推薦熱門文章", notification().extras.getString(Notification.EXTRA_TITLE));
        // Two articles qualify, yet the test expects one refresh to recommend and record a single
        // article.
        assertEquals(1, alreadyNotifiedCount());
    }

    @Test
    public void aRecommendedArticleOpensInTheBrowserOrOnTheWatch() throws Exception {
        ProviderUsage.insertMyFavoriteBoard(app, "Board");
        article("Board", "M.01", "爆", 0, "hot");
        UpdateTopService.Companion.setSNeedPopOutNotification(true);
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isRefresh", null);
        assertTrue(AppHost.runJobsToEnd());

        // The content intent opens the article's full address, DOMAIN plus the board path, in a
        // viewer.
        Intent browse = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(UpdateTopService.Companion.getDOMAIN() + "/bbs/Board/M.01.html", browse.getDataString());

        // The wearable extender's first action holds a service intent; the test starts
        // OpenArticleOnWearService with it by hand and expects WearArticleActivity to get the path
        // without DOMAIN and the article title.
        NotificationCompat.Action action = new NotificationCompat.WearableExtender(notification()).getActions().get(0);
        assertEquals("在手錶上查看", action.getTitle());
        Intent onWatch = shadowOf(action.getActionIntent()).getSavedIntent();
        Robolectric.buildService(OpenArticleOnWearService.class, onWatch).create().startCommand(0, 1);
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent article = nextStarted();
        assertEquals(WearArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("/bbs/Board/M.01.html", article.getStringExtra("URL"));
        assertEquals("hot", article.getStringExtra("outTitle"));
    }

    private void refresh() throws Exception {
        broadcast(UpdateServiceSchedulerReceiver.ACTION_JOB_UPDATE_TOP_SERVICE_START, "isRefresh", null);
        assertTrue(AppHost.runJobsToEnd());
    }

    @Test
    public void eachArticleIsRecommendedOnceAndTheFirstRefreshOnlyRecords() throws Exception {
        ProviderUsage.insertMyFavoriteBoard(app, "Board");
        article("Board", "M.01", "爆", 0, "one");
        article("Board", "M.02", "爆", 0, "two");
        // With the flag off, the first refresh posts nothing but still records one article; which
        // one is read back, since the test does not fix the order.
        UpdateTopService.Companion.setSNeedPopOutNotification(false);
        refresh();
        assertNull(notification());
        assertEquals(1, alreadyNotifiedCount());
        Cursor recorded = ProviderUsage.queryAlreadyNotified(app, null, null, null, null);
        recorded.moveToFirst();
        String first = recorded.getString(recorded.getColumnIndex("article_title"));
        recorded.close();

        refresh();
        // The second refresh must recommend the other article: if "one" was recorded first, "two"
        // is expected, and the reverse.
        assertEquals(first.equals("one") ? "two" : "one", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, alreadyNotifiedCount());

        // Cleared so that a third refresh, with both articles already recorded, is shown to post
        // nothing and record nothing more.
        app.getSystemService(NotificationManager.class).cancelAll();
        refresh();
        assertNull(notification());
        assertEquals(2, alreadyNotifiedCount());
    }
}
