/*
 * Drives each watch screen through Robolectric and waits with until for the phone's replies, which
 * arrive after setup. It then checks list contents, the next started intent, toasts and rows
 * written back on the phone side. Data comes from ProviderUsage inserts and the article and
 * hotBoards helpers, and screens that show a page get it as the URL and outTitle extras.
 * Wearable.sPairedDeviceInReach is static, so the test that turns it off restores it in a finally
 * block.
 */
package com.mitafen.pttvieweronwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mitafen.pttvieweronwear.utils.ProviderUsage;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.AppHost;

/** The watch app's screens (W1 to W8); W9 is in MobileListenerServiceTest. */
public class WatchAppTest extends AppTest {
    /**
     * Builds the activity through setup(), so it is created, started and resumed with the URL and
     * outTitle extras; the title may be null.
     */
    private <T extends Activity> T open(Class<T> screen, String url, String title) {
        Intent intent = new Intent(app, screen).putExtra("URL", url).putExtra("outTitle", title);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String started() {
        return nextStarted().getComponent().getClassName();
    }

    /**
     * Calls onKeyDown directly with a key-down event, so only the screen's own handler runs, not
     * the view dispatch.
     */
    private static void key(Activity screen, int code) {
        screen.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void entranceOpensEachScreen() {
        WearEntranceActivity screen = Robolectric.buildActivity(WearEntranceActivity.class).setup().get();
        ListView menu = screen.findViewById(R.id.openListView);
        assertEquals("我的最愛", text(row(menu, 0), R.id.wearFavorTextView));
        // Menu row i must start screens[i], in this order.
        Class<?>[] screens = {WearShowMyFavoriteActivity.class, WearHotActivity.class, WearTopActivity.class,
                WearSetTextSizeActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(menu, i);
            assertEquals(screens[i].getName(), started());
        }
    }

    @Test
    public void favouritesComeFromThePhoneOpenBoardsAndDeleteOnThePhone() throws Exception {
        ProviderUsage.insertMyFavoriteBoard(app, "Gossiping");
        ProviderUsage.insertMyFavoriteBoard(app, "C_Chat");
        // The list is filled from the phone's favourites in insert order, so row 1 is C_Chat and
        // opens its newest index page.
        WearShowMyFavoriteActivity screen = Robolectric.buildActivity(WearShowMyFavoriteActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.wearFavorListView);
        until(() -> list.getCount() == 2);
        idle();
        // The blocking overlay is hidden once the reply has filled the list.
        assertEquals(View.GONE, screen.findViewById(R.id.wearShowblockFrameLayout).getVisibility());

        click(list, 1);
        Intent board = nextStarted();
        assertEquals(WearBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("/bbs/C_Chat/index.html", board.getStringExtra("URL"));

        // A long click and a confirmation delete the board on the phone; the list then shrinks,
        // and only Gossiping is left in the phone's table.
        longClick(list, 1);
        confirm();
        until(() -> list.getCount() == 1);
        assertEquals(List.of("Gossiping"), favourites());
    }

    @Test
    public void withoutFavouritesTheWatchOpensThePhone() throws Exception {
        WearShowMyFavoriteActivity screen = Robolectric.buildActivity(WearShowMyFavoriteActivity.class).setup().get();
        // With no favourites the screen shows the open-on-phone view instead of a list.
        until(() -> screen.findViewById(R.id.openPhoneLayout).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.openPhoneImageView).performClick();
        Intent confirmation = nextStarted();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
                confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertTrue(screen.isFinishing());
        // The phone's favourites screen is started after the confirmation and the finish, so the
        // test waits for it.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ShowMyFavoriteActivity.class.getName(), started());
    }

    @Test
    public void hotBoardsOpenAndAddToThePhonesFavourites() throws Exception {
        // Each line is a board name and its title separated by a tab; the row shows the title.
        hotBoards("Gossiping\t八卦閒聊\nC_Chat\t希洽\n");
        WearHotActivity screen = Robolectric.buildActivity(WearHotActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.hotListView);
        until(() -> list.getCount() == 2);
        idle();
        assertEquals("八卦閒聊", text(row(list, 0), R.id.textView2));
        assertEquals(View.GONE, screen.findViewById(R.id.wearHotblockFrameLayout).getVisibility());

        click(list, 0);
        assertEquals("/bbs/Gossiping/index.html", nextStarted().getStringExtra("URL"));

        // The count is taken first so that only a refresh broadcast sent after the long click
        // satisfies the wait.
        int refreshes = broadcasts("mitafen.ptt.refreshPhoneScreen").size();
        longClick(list, 1);
        confirm();
        until(() -> favourites().contains("C_Chat") && broadcasts("mitafen.ptt.refreshPhoneScreen").size() > refreshes);
    }

    @Test
    public void topArticlesFromThePhoneOpenOnTheWatch() throws Exception {
        WearTopActivity empty = Robolectric.buildActivity(WearTopActivity.class).setup().get();
        // An empty TopList leaves the no-top view showing.
        until(() -> empty.findViewById(R.id.noTopRelativeLayout).isShown());

        ProviderUsage.insertMyFavoriteBoard(app, "Board");

        // Row 0, with id 0 and an empty URL, is the board's header row and shows the board name;
        // row 1 is the article it opens.
        for (String[] row : new String[][]{{"0", ""}, {"1", "/bbs/Board/M.01.html"}}) {
            ContentValues values = new ContentValues();
            values.put("id", row[0]);
            values.put("article_url", row[1]);
            values.put("article_title", "top title");
            values.put("author", "writer");
            values.put("push", "爆");
            values.put("date", "12/16");
            values.put("board_name", "Board");
            ProviderUsage.insertTopArticle(app, values);
        }
        WearTopActivity screen = Robolectric.buildActivity(WearTopActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.topListView);
        until(() -> list.getCount() == 2);
        idle();
        assertEquals("Board", text(row(list, 0), R.id.boardNameSplitterTextView));
        click(list, 1);
        Intent article = nextStarted();
        assertEquals(WearArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("/bbs/Board/M.01.html", article.getStringExtra("URL"));
        assertEquals("top title", article.getStringExtra("outTitle"));

        // The refresh that the request started finds none of them within the week any more.
        article("Board", "M.01", "爆", 10, "top title");
        // Once the job has run, the screen must show the no-top view again.
        assertTrue(AppHost.runJobsToEnd());
        until(() -> screen.findViewById(R.id.noTopRelativeLayout).isShown());
    }

    @Test
    public void boardShowsNewestAtTheBottomAndLoadsEarlierPagesInFront() throws Exception {
        // With 25 articles at 20 a page, index.html lists 21 to 25, so the screen opens with 5
        // rows and the newest at the bottom, at visible position 4.
        for (int i = 1; i <= 25; i++) {
            article("Board", String.format("M.%02d", i), "1", 0, "article " + i);
        }
        WearBoardActivity screen = open(WearBoardActivity.class, "/bbs/Board/index.html", null);
        ListView list = screen.findViewById(R.id.articleListView);
        until(() -> list.getCount() == 5);
        idle();
        assertEquals(4, list.getLastVisiblePosition());
        list.setSelection(0);
        idle();

        // From the top of the list, NAVIGATE_NEXT loads the earlier page in front: its 20 rows
        // plus the 5 shown make 25, with article 1 at position 0 and article 21 at position 20.
        key(screen, KeyEvent.KEYCODE_NAVIGATE_NEXT);
        until(() -> list.getCount() == 25);
        assertEquals("article 1", ((com.mitafen.storage.PttListItem) list.getItemAtPosition(0)).title);
        assertEquals("article 21", ((com.mitafen.storage.PttListItem) list.getItemAtPosition(20)).title);

        idle();
        // Row 20 keeps its link after the rows before it were added.
        click(list, 20);
        assertEquals("/bbs/Board/M.21.html", nextStarted().getStringExtra("URL"));

        list.setSelection(0);
        idle();
        // There is no page before page 1, so the same key only shows the top-of-board toast; after
        // the host has run on, the count is still 25.
        key(screen, KeyEvent.KEYCODE_NAVIGATE_NEXT);
        assertEquals("已經是本板最上層！", ShadowToast.getTextOfLatestToast());
        AppHost.run(200);
        assertEquals(25, list.getCount());
    }

    @Test
    public void articleShowsHeaderBodyAndColouredPushesRefreshesAndSavesForLater() throws Exception {
        article("Board", "M.01", "10", 0, "the title");
        WearArticleActivity screen = open(WearArticleActivity.class, "/bbs/Board/M.01.html", "outer title");
        ListView list = screen.findViewById(R.id.wearArticlelistView);
        // Eight rows are expected: header lines with the author first and the board at row 3, the
        // body at row 4 with its line break kept, a --- row at 5, and one push each at rows 6 and
        // 7, whose tags are drawn in ARGB white and red.
        until(() -> list.getCount() == 8);
        idle();
        assertEquals("作者 writer (筆名)", text(row(list, 0), R.id.articleTitleTextView));
        assertEquals("看板 Board", text(row(list, 3), R.id.articleTitleTextView));
        // Scrolled to the end so the lower rows are on screen when read; a ListView makes views
        // only for rows it shows.
        list.setSelection(7);
        idle();
        assertTrue(text(row(list, 4), R.id.articleContentTextView).contains("第一行\n第二行"));
        assertEquals("---", text(row(list, 5), R.id.articleContentTextView));
        assertEquals(0xFFFFFFFF, ((TextView) row(list, 6).findViewById(R.id.pushTagTextView)).getCurrentTextColor());
        assertEquals(0xFFFF0000, ((TextView) row(list, 7).findViewById(R.id.pushTagTextView)).getCurrentTextColor());

        list.setSelection(0);
        idle();
        // A long click shows the refresh bar; its button hides the bar, and after the reload the
        // list must again show row 7 last.
        longClick(list, 0);
        View refresh = screen.findViewById(R.id.refreshLinearLayout);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        screen.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        until(() -> list.getLastVisiblePosition() == 7);

        ((ViewPager) screen.findViewById(R.id.v_Pager)).setCurrentItem(1);
        // Page 1 of the pager holds the save button; saving starts a confirmation and writes a
        // LaterSee row under the outTitle given to the screen, not the page's own title.
        screen.findViewById(R.id.saveToPhoneImageView).performClick();
        assertEquals(ConfirmationActivity.class.getName(), started());
        until(() -> ProviderUsage.queryLaterSee(app, null, "article_title=?", new String[]{"outer title"}, null).getCount() == 1);
    }

    @Test
    public void errorRepliesCloseTheScreen() throws Exception {
        // No hot board data was written, so the hot screen shows the connection toast and
        // finishes; a missing board and a missing article close their screens too.
        Activity hot = Robolectric.buildActivity(WearHotActivity.class).setup().get();
        until(hot::isFinishing);
        assertEquals("發生錯誤，請確定有連線上配對手機，以及手機有連上網路", ShadowToast.getTextOfLatestToast());
        Activity board = open(WearBoardActivity.class, "/bbs/Missing/index.html", null);
        until(board::isFinishing);
        Activity article = open(WearArticleActivity.class, "/bbs/Missing/M.01.html", "title");
        until(article::isFinishing);
    }

    @Test
    public void withoutThePairedPhoneEachScreenShowsTheErrorAndCloses() throws Exception {
        // All five screens must finish while the paired phone is out of reach.
        Wearable.sPairedDeviceInReach = false;
        try {
            for (Activity screen : new Activity[]{
                    Robolectric.buildActivity(WearShowMyFavoriteActivity.class).setup().get(),
                    Robolectric.buildActivity(WearHotActivity.class).setup().get(),
                    Robolectric.buildActivity(WearTopActivity.class).setup().get(),
                    open(WearBoardActivity.class, "/bbs/Board/index.html", null),
                    open(WearArticleActivity.class, "/bbs/Board/M.01.html", "title")}) {
                until(screen::isFinishing);
            }
        } finally {
            Wearable.sPairedDeviceInReach = true;
        }
    }

    @Test
    public void aReplyWithoutItsListEmptiesTheShownList() throws Exception {
        ProviderUsage.insertMyFavoriteBoard(app, "Gossiping");
        WearShowMyFavoriteActivity favourites = Robolectric.buildActivity(WearShowMyFavoriteActivity.class).setup().get();
        ListView favouriteList = favourites.findViewById(R.id.wearFavorListView);
        until(() -> favouriteList.getCount() == 1);
        // A reply on /favor_list without its list must empty the shown list, down to no child
        // views.
        send("/favor_list", "{}");
        until(() -> favouriteList.getCount() == 0);
        idle();
        assertEquals(0, favouriteList.getChildCount());

        ContentValues values = new ContentValues();
        // Every text column is empty, so the single row is a bare header for Gossiping.
        for (String column : new String[]{"article_url", "article_title", "author", "push", "date"}) {
            values.put(column, "");
        }
        values.put("id", 0);
        values.put("board_name", "Gossiping");
        ProviderUsage.insertTopArticle(app, values);
        WearTopActivity top = Robolectric.buildActivity(WearTopActivity.class).setup().get();
        ListView topList = top.findViewById(R.id.topListView);
        until(() -> topList.getCount() == 1);
        // A top-list reply with error 0 but no array must clear the list and show the no-top view.
        send("/response_top_list", "{\"error\":0}");
        until(() -> top.findViewById(R.id.noTopRelativeLayout).isShown());
        assertEquals(0, topList.getChildCount());
    }

    /**
     * The xhdpi qualifier fixes the density, so each dimension resolves to the pixel size that
     * getTextSize reports; 0.01 absorbs float rounding.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizeIsPickedAndUsedByTheLists() throws Exception {
        WearSetTextSizeActivity sizes = Robolectric.buildActivity(WearSetTextSizeActivity.class).setup().get();
        ListView choices = sizes.findViewById(R.id.fontSizeListView);
        // With no saved size the first choice is checked; choosing row 1 stores 1 under
        // key_text_size, and the hot, board and article lists then use their large dimensions.
        assertEquals(0, choices.getCheckedItemPosition());
        click(choices, 1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_text_size", 0));

        hotBoards("Gossiping\t八卦閒聊\n");
        WearHotActivity screen = Robolectric.buildActivity(WearHotActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.hotListView);
        until(() -> list.getCount() == 1);
        idle();
        assertEquals(app.getResources().getDimension(R.dimen.hot_title_font_size_large),
                ((TextView) row(list, 0).findViewById(R.id.textView)).getTextSize(), 0.01);

        article("Board", "M.01", "10", 0, "the title");
        ListView board = open(WearBoardActivity.class, "/bbs/Board/index.html", null).findViewById(R.id.articleListView);
        until(() -> board.getCount() == 1);
        idle();
        assertEquals(app.getResources().getDimension(R.dimen.board_title_font_size_large),
                ((TextView) row(board, 0).findViewById(R.id.titleTextView)).getTextSize(), 0.01);
        ListView article = open(WearArticleActivity.class, "/bbs/Board/M.01.html", "title").findViewById(R.id.wearArticlelistView);
        until(() -> article.getCount() == 8);
        idle();
        assertEquals(app.getResources().getDimension(R.dimen.article_title_font_size_large),
                ((TextView) row(article, 0).findViewById(R.id.articleTitleTextView)).getTextSize(), 0.01);
    }

    @Test
    public void rotaryKeysScrollTheLists() throws Exception {
        // Thirty boards overflow the list so it can scroll; NAVIGATE_PREVIOUS moves it down and
        // NAVIGATE_NEXT brings it back to the top.
        StringBuilder boards = new StringBuilder();
        for (int i = 1; i <= 30; i++) {
            boards.append("Board").append(i).append("\tboard ").append(i).append('\n');
        }
        hotBoards(boards.toString());
        WearHotActivity screen = Robolectric.buildActivity(WearHotActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.hotListView);
        until(() -> list.getCount() == 30);
        idle();
        int lastShown = list.getLastVisiblePosition();
        key(screen, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS);
        until(() -> list.getLastVisiblePosition() > lastShown);
        key(screen, KeyEvent.KEYCODE_NAVIGATE_NEXT);
        until(() -> list.getFirstVisiblePosition() == 0);
    }
}
