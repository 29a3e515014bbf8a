package com.mitafen.pttvieweronwear;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitafen.pttvieweronwear.utils.ProviderUsage;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppHost;

/** Runs each test with the BBS site stand-in serving what the test writes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    Path data;
    private HttpServer site;

    @Before
    public void startSite() throws Exception {
        data = Files.createTempDirectory("bbs");
        site = AppHost.startSite(data);
    }

    /** Lets what the test started arrive before the site and the test end. */
    @After
    public void stopSite() throws Exception {
        AppHost.run(100);
        site.stop(0);
    }

    void hotBoards(String lines) throws Exception {
        Files.write(data.resolve("hotboard.txt"), lines.getBytes(StandardCharsets.UTF_8));
    }

    /** An article in the site's data format, with one 推 push and one 噓 push. */
    void article(String board, String id, String push, int daysAgo, String title) throws Exception {
        Files.createDirectories(data.resolve(board));
        Files.write(data.resolve(board).resolve(id + ".txt"), ("push: " + push + "\ndays_ago: " + daysAgo
                + "\nauthor: writer (筆名)\ntitle: " + title + "\n\n第一行\n第二行\n--\n"
                + "推\tfan\t好文\t10.0.0.1 12/16 10:00\n噓\tcritic\t不好\t10.0.0.2 12/16 11:00\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Sends as the other device does over the data layer. */
    static void send(String path, String message) {
        Wearable.MessageApi.sendMessage(new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build(),
                "paired-device", path, message.getBytes()).await();
    }

    /** The "message" extras of the broadcasts sent so far with action. */
    static List<String> broadcasts(String action) {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                messages.add(intent.getStringExtra("message"));
            }
        }
        return messages;
    }

    /** The values of one column, row by row; closes the cursor. */
    static List<String> column(Cursor cursor, int index) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        return values;
    }

    /** The job that the scheduler holds for UpdateTopService, or null. */
    JobInfo job() {
        return app.getSystemService(JobScheduler.class).getPendingJob(UpdateTopService.UPDATE_TOP_SERVICE_JOB_ID);
    }

    List<String> favourites() {
        return column(ProviderUsage.queryMyFavoriteBoard(app, new String[]{"id", "board_name"}, null, null, null), 1);
    }

    static void until(BooleanSupplier condition) throws Exception {
        assertTrue(AppHost.runUntil(condition));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    static void longClick(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs what is due on the main looper, a frame included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
