/*
 * Builds the phone activities with Robolectric and checks them through their views and stored
 * data. It covers the splash screen, the favourites screen's three pager pages (favourites, top
 * list, later), board search, both settings screens and the older board list. Rows are seeded
 * through ProviderUsage, and article files through AppTest, before an activity is built. Clicks go
 * through AppTest's list helpers; confirm and idle run the main looper so dialog results and
 * redraws land before the asserts. Scheduled refreshes are read back from JobScheduler through
 * job().
 */
package com.mitafen.pttvieweronwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mitafen.pttvieweronwear.utils.ProviderUsage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import host.AppHost;

/** The phone app's screens (P1 to P6, P12, P13). */
public class PhoneAppTest extends AppTest {
    /**
     * Column 1 of this projection is article_url.
     */
    private List<String> laterUrls() {
        return column(ProviderUsage.queryLaterSee(app, new String[]{"id", "article_url"}, null, null, null), 1);
    }

    private void topRow(int id, String board, String url, String push) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("board_name", board);
        values.put("article_url", url);
        // A row with an empty url is a board header row, so it gets an empty title; other rows get
        // "title <id>".
        values.put("article_title", url.isEmpty() ? "" : "title " + id);
        values.put("author", "writer");
        values.put("push", push);
        values.put("date", "12/16");
        ProviderUsage.insertTopArticle(app, values);
    }

    private void laterRow(int id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("article_url", "https://site/" + id);
        values.put("article_title", "later " + id);
        ProviderUsage.insertLaterSee(app, values);
    }

    private ShowMyFavoriteActivity favouritesScreen(int page) {
        // setup runs the activity up to resumed before the page is chosen.
        ShowMyFavoriteActivity screen = Robolectric.buildActivity(ShowMyFavoriteActivity.class).setup().get();
        ((ViewPager) screen.findViewById(R.id.v_Pager)).setCurrentItem(page);
        // Page 0 is favourites, 1 is the top list and 2 is later; idle lets the chosen page lay
        // out its rows.
        idle();
        return screen;
    }

    @Test
    public void splashAddsGossipingOnceSchedulesARefreshAndOpensFavourites() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The first splash puts Gossiping into the favourites.
        assertEquals(List.of("Gossiping"), favourites());
        assertEquals("isRefresh", job().getExtras().getString("key_service_operation_type"));
        // Nothing has started at 1900 ms, but the favourites screen starts by 2000 ms, so the
        // splash waits between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShowMyFavoriteActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ProviderUsage.deleteMyFavoriteBoard(app, "board_name=?", new String[]{"Gossiping"});
        Robolectric.buildActivity(SplashActivity.class).setup();
        // After Gossiping is deleted, a second splash does not add it back, so it is added only
        // once rather than whenever the table lacks it.
        assertEquals(List.of(), favourites());
    }

    @Test
    public void favouritesPageRemovesABoardEverywhere() throws Exception {
        ProviderUsage.insertMyFavoriteBoard(app, "Gossiping");
        ProviderUsage.insertMyFavoriteBoard(app, "C_Chat");
        // Each board gets a header row, and C_Chat also gets one article.
        topRow(0, "Gossiping", "", "");
        topRow(1, "C_Chat", "", "");
        topRow(2, "C_Chat", "/bbs/C_Chat/M.1.html", "10");
        ShowMyFavoriteActivity screen = favouritesScreen(0);
        assertEquals("我的最愛", screen.getTitle());
        ListView list = screen.findViewById(R.id.showMyFavorListView);
        ListView top = screen.findViewById(R.id.showTopListView);
        // Favourites are listed in insertion order, so C_Chat is row 1.
        assertEquals("C_Chat", text(row(list, 1), R.id.textViewFavor));

        // Clicking a favourite asks whether to remove it, and confirm accepts.
        click(list, 1);
        confirm();
        assertEquals(List.of("Gossiping"), favourites());
        assertEquals(1, list.getCount());
        // Running the scheduled jobs leaves the top list with only Gossiping's header, because
        // both C_Chat rows are gone.
        assertTrue(AppHost.runJobsToEnd());
        until(() -> top.getCount() == 1);
        // The watch is told to refresh its favourites through a Refresh_Favor broadcast.
        until(() -> broadcasts("mitafen.ptt.favoriteList").contains("Refresh_Favor"));

        click(list, 0);
        confirm();
        // Removing the last favourite shows the empty layout.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.showNoFavorLayout).getVisibility());

        screen.findViewById(R.id.fab).performClick();
        assertEquals(SearchBoardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void topPageShowsBoardsAndArticlesOpensThemAndSavesForLater() {
        topRow(0, "Board", "", "");
        // The pushes 爆, 55, 120 and X2 cover the cases that the colour checks below expect.
        topRow(1, "Board", "/bbs/Board/M.1.html", "爆");
        topRow(2, "Board", "/bbs/Board/M.2.html", "55");
        topRow(3, "Board", "/bbs/Board/M.3.html", "120");
        topRow(4, "Board", "/bbs/Board/M.4.html", "X2");
        ShowMyFavoriteActivity screen = favouritesScreen(1);
        ListView top = screen.findViewById(R.id.showTopListView);
        assertEquals("Board", text(row(top, 0), R.id.boardNameSplitterTextView));
        assertEquals("title 1", text(row(top, 1), R.id.titleTextView));
        // The expected colours for rows 1 to 4 in turn: 爆 red, 55 yellow, 120 green, X2 gray.
        int[] colours = {Color.RED, Color.YELLOW, Color.GREEN, Color.GRAY};
        for (int i = 1; i <= 4; i++) {
            // Scrolling the row into view lets row() find it among the list's children.
            top.setSelection(i);
            idle();
            assertEquals(colours[i - 1], ((TextView) row(top, i).findViewById(R.id.pushTextView)).getCurrentTextColor());
        }
        top.setSelection(0);
        idle();
        // The push text is shown padded with two leading spaces.
        assertEquals("  爆", text(row(top, 1), R.id.pushTextView));

        click(top, 0);
        // Clicking a board header row starts nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());
        click(top, 1);
        Intent browse = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The stored relative url is opened in the browser with the screen's DOMAIN prefixed.
        assertEquals(ShowMyFavoriteActivity.Companion.getDOMAIN() + "/bbs/Board/M.1.html", browse.getDataString());

        longClick(top, 2);
        confirm();
        // A long click saves the article for later with its full DOMAIN url.
        assertEquals(List.of(ShowMyFavoriteActivity.Companion.getDOMAIN() + "/bbs/Board/M.2.html"), laterUrls());
    }

    @Test
    public void laterPageOpensDeletesAndDeletesInBulk() {
        laterRow(1);
        laterRow(2);
        laterRow(3);
        laterRow(4);
        ShowMyFavoriteActivity screen = favouritesScreen(2);
        ListView later = screen.findViewById(R.id.showSeeLaterListView);
        click(later, 0);
        // A later row opens its stored url as it is.
        assertEquals("https://site/1", nextStarted().getDataString());

        longClick(later, 0);
        confirm();
        assertEquals(List.of("https://site/2", "https://site/3", "https://site/4"), laterUrls());

        // In delete mode a click toggles a row's check instead of opening it.
        shadowOf(screen).clickMenuItem(R.id.action_start_delete);
        idle();
        click(later, 0);
        click(later, 2);
        // The clicks on rows 0 and 2 checked those rows and left row 1 unchecked.
        assertEquals(List.of(true, false, true),
                List.of(laterCheck(later, 0).isChecked(), laterCheck(later, 1).isChecked(), laterCheck(later, 2).isChecked()));
        click(later, 0);
        assertFalse(laterCheck(later, 0).isChecked());
        shadowOf(screen).clickMenuItem(R.id.action_confirm_delete);
        idle();
        assertEquals(List.of("https://site/2", "https://site/3"), laterUrls());

        shadowOf(screen).clickMenuItem(R.id.action_start_delete);
        idle();
        click(later, 0);
        // Cancel clears the checks without deleting anything.
        shadowOf(screen).clickMenuItem(R.id.action_cancel_delete);
        idle();
        assertFalse(laterCheck(later, 0).isChecked());
        assertEquals(2, laterUrls().size());

        shadowOf(screen).clickMenuItem(R.id.action_start_delete);
        idle();
        // Delete mode shows a check mark on the rows.
        assertTrue(laterCheck(later, 0).getCheckMarkDrawable() != null);
        shadowOf(screen).clickMenuItem(R.id.action_select_all);
        // Select all followed by confirm deletes every row, and the assert holds without an idle
        // in between.
        shadowOf(screen).clickMenuItem(R.id.action_confirm_delete);
        assertEquals(List.of(), laterUrls());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.showNoSeeLaterLayout).getVisibility());
    }

    private static CheckedTextView laterCheck(ListView later, int position) {
        return row(later, position).findViewById(R.id.checkedTextViewLater);
    }

    @Test
    public void searchFiltersBoardsAndTogglesFavourites() throws Exception {
        ProviderUsage.insertMyFavoriteBoard(app, "Gossiping");
        SearchBoardActivity screen = Robolectric.buildActivity(SearchBoardActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView2);
        // Waits until the asynchronous load fills the list with 30 boards.
        until(() -> list.getCount() == 30);
        EditText search = screen.findViewById(R.id.editTextSearch);

        // The filter ignores case, so GOSS matches Gossiping and c_ch matches C_Chat.
        search.setText("GOSS");
        idle();
        assertEquals(1, list.getCount());
        // A filled heart marks a board that is already a favourite.
        assertEquals(R.drawable.heart_fill, heart(list));
        search.setText("c_ch");
        idle();
        assertEquals("C_Chat", text(row(list, 0), R.id.textViewFavor));
        assertEquals(R.drawable.heart_empty, heart(list));

        click(list, 0);
        confirm();
        idle();
        // Confirming the click on an unfavoured board appends it to the favourites after
        // Gossiping.
        assertEquals(List.of("Gossiping", "C_Chat"), favourites());
        assertEquals(R.drawable.heart_fill, heart(list));
        until(() -> broadcasts("mitafen.ptt.favoriteList").contains("Refresh_Favor"));
        click(list, 0);
        // Clicking the board again and confirming removes it.
        confirm();
        assertEquals(List.of("Gossiping"), favourites());
    }

    private static int heart(ListView list) {
        // getCreatedFromResId tells which drawable resource the heart was made from.
        return shadowOf(((ImageView) row(list, 0).findViewById(R.id.existImageView)).getDrawable()).getCreatedFromResId();
    }

    private static void change(Preference preference, Object value) throws Exception {
        // Mirrors the framework: the listener is asked first, and the value is stored only if the
        // listener accepts it.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof SwitchPreference) {
                ((SwitchPreference) preference).setChecked((Boolean) value);
            } else {
                ((ListPreference) preference).setValue((String) value);
            }
        }
        // Gives the app 20 ms to finish work the change started, such as scheduling or cancelling
        // the job.
        AppHost.run(20);
    }

    @Test
    public void settingsSwitchTheRefreshAndSetItsRules() throws Exception {
        PreferenceSettingsActivity screen = Robolectric.buildActivity(PreferenceSettingsActivity.class).setup().get();
        idle();
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.PreferenceFrameLayout);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        Preference notification = settings.findPreference("notification_on");
        assertEquals("開", notification.getSummary());
        // Switching off cancels the refresh job and sets the summary to 關.
        change(notification, false);
        assertNull(job());
        assertEquals("關", notification.getSummary());
        change(notification, true);
        assertEquals("isRefresh", job().getExtras().getString("key_service_operation_type"));

        Preference sound = settings.findPreference("notification_sound_on");
        // Clicking the sound setting opens the system's notification settings for this package.
        sound.getOnPreferenceClickListener().onPreferenceClick(sound);
        Intent system = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals(app.getPackageName(), system.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Preference frequency = settings.findPreference("notification_frequency_string");
        change(frequency, "4");
        assertEquals(4, preferences.getInt("notification_frequency", 0));
        assertEquals("4 小時一次", frequency.getSummary());
        // The value "4" is stored as the int 4 and sets the job's interval to 4 hours, that is
        // 14,400,000 ms.
        assertEquals(4 * AlarmManager.INTERVAL_HOUR, job().getIntervalMillis());

        Preference floor = settings.findPreference("push_floor");
        change(floor, "30");
        // The push floor is stored as a string, not as an int.
        assertEquals("30", preferences.getString("push_floor", ""));
        assertEquals("30", floor.getSummary());
    }

    @Test
    public void olderSettingsScreenSavesAtOnce() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // hour_num is preset so the test can see that building the screen keeps it.
        preferences.edit().putInt("hour_num", 3).commit();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        ListView settings = screen.findViewById(R.id.settingListView);
        // The older screen has four rows: two switches and two spinners.
        assertEquals(4, settings.getCount());
        assertEquals(3, preferences.getInt("hour_num", 0));

        Switch notification = row(settings, 0).findViewById(R.id.notificationSwitch);
        notification.performClick();
        // The switch writes its preference at once, with no save step.
        assertFalse(preferences.getBoolean("notification_on", true));
        assertEquals("關", notification.getText());
        notification.performClick();
        Switch sound = row(settings, 1).findViewById(R.id.notificationSwitch);
        sound.performClick();
        sound.performClick();
        ((BaseAdapter) settings.getAdapter()).notifyDataSetChanged();
        idle();
        for (int position = 0; position < 2; position++) {
            Switch redrawn = row(settings, position).findViewById(R.id.notificationSwitch);
            assertTrue(redrawn.isChecked());
            assertEquals("開", redrawn.getText());
        }

        ((Spinner) row(settings, 2).findViewById(R.id.notificationSpinner)).setSelection(2);
        ((Spinner) row(settings, 3).findViewById(R.id.notificationSpinner)).setSelection(1);
        idle();
        // Frequency spinner position 2 stores frequency 4 and index 2 and resets hour_num to 0;
        // push-floor position 1 stores the string "20".
        assertEquals(4, preferences.getInt("notification_frequency", 0));
        assertEquals(2, preferences.getInt("notification_frequency_index", 0));
        assertEquals(0, preferences.getInt("hour_num", 3));
        assertEquals("20", preferences.getString("push_floor", ""));
    }

    @Test
    public void olderBoardScreenListsAPageAndOpensAnArticle() throws Exception {
        article("Board", "M.01", "5", 0, "first");
        article("Board", "M.02", "爆", 0, "second");
        Intent start = new Intent(app, BoardActivity.class).putExtra("URL", "/bbs/Board/index.html");
        BoardActivity screen = Robolectric.buildActivity(BoardActivity.class, start).setup().get();
        ListView list = screen.findViewById(R.id.listViewBoard);
        // The board page loads asynchronously, so the test waits for the two rows.
        until(() -> list.getCount() == 2);
        idle();
        assertEquals("second", text(row(list, 1), R.id.titleTextView));
        // Unlike the top list, this screen shows the push without padding.
        assertEquals("爆", text(row(list, 1), R.id.pushTextView));

        click(list, 1);
        Intent article = nextStarted();
        assertEquals(WearArticleActivity.class.getName(), article.getComponent().getClassName());
        // The article screen receives the relative path, without the domain.
        assertEquals("/bbs/Board/M.02.html", article.getStringExtra("URL"));

        Intent missing = new Intent(app, BoardActivity.class).putExtra("URL", "/bbs/Missing/index.html");
        ListView empty = Robolectric.buildActivity(BoardActivity.class, missing).setup().get().findViewById(R.id.listViewBoard);
        // Running for 500 ms lets the failed load of a missing board finish; the list stays empty.
        AppHost.run(500);
        assertEquals(0, empty.getCount());
    }
}
