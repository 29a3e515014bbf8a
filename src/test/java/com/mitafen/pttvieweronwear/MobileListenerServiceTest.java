/*
 * Drives the phone's answers end to end. Each test sends a data-layer message on a path as the
 * watch would, runs the app until the watch-side listener broadcasts a reply, and then parses that
 * reply. Pages come from files that hotBoards and article write under the temporary data
 * directory, which the site from AppTest serves. The tests cover hot boards, board paging, article
 * content with pushes, missing pages, requests sent together, favourites and later storage, and
 * the top list with its refresh job.
 */
package com.mitafen.pttvieweronwear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.mitafen.pttvieweronwear.utils.ProviderUsage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** The phone's answers to the watch (P10), and the watch's listener that hands them on (W9). */
public class MobileListenerServiceTest extends AppTest {
    /** Sends as the watch does and waits for the next of replies, which the watch's listener broadcasts. */
    private static String reply(String path, String message, Supplier<List<String>> replies) throws Exception {
        // Counting replies before sending makes the answer to this request the first new one, not
        // a reply left over from an earlier request in the same test.
        int before = replies.get().size();
        send(path, message);
        // until fails the test if AppHost.runUntil stops before a new reply appears.
        until(() -> replies.get().size() > before);
        return replies.get().get(before);
    }

    private JSONObject ask(String path, String message, String replyAction) throws Exception {
        return new JSONObject(reply(path, message, () -> replies(replyAction)));
    }

    /** Like ask, for replies that are plain text. */
    private String askText(String path, String message, String replyAction) throws Exception {
        return reply(path, message, () -> broadcasts(replyAction));
    }

    /** Replies only: the watch's own request on /message_path comes back as an ACTION_SEND too. */
    private static List<String> replies(String action) {
        List<String> messages = broadcasts(action);
        // Only messages starting with "{" are JSON replies; the plain request text, such as
        // REQUEST_HOT_LIST, is dropped.
        messages.removeIf(message -> !message.startsWith("{"));
        return messages;
    }

    @Test
    public void answersHotBoards() throws Exception {
        // Each line holds a board name and its subtitle, separated by a tab.
        hotBoards("Gossiping\t八卦閒聊\nC_Chat\t希洽\n");
        JSONObject reply = ask("/message_path", "REQUEST_HOT_LIST", Intent.ACTION_SEND);
        assertEquals(0, reply.getInt("error"));
        JSONObject first = reply.getJSONArray("hotList").getJSONObject(0);
        // The url is built from the board name as its index page.
        assertEquals("/bbs/Gossiping/index.html", first.getString("url"));
        assertEquals("Gossiping", first.getString("title"));
        assertEquals("八卦閒聊", first.getString("subtitle"));
        assertEquals(2, reply.getJSONArray("hotList").length());
    }

    @Test
    public void answersBoardPagesWithTheirPagingLinks() throws Exception {
        // Writes 25 articles, M.01 to M.25, with push counts 1 to 25.
        for (int i = 1; i <= 25; i++) {
            article("Board", String.format("M.%02d", i), String.valueOf(i), 0, "article " + i);
        }
        // The 25 articles split into index1 with the oldest 20 and index.html with the newest 5,
        // so the first row here is article 21.
        JSONObject newest = ask("/REQUEST_ARTICLE_LIST", "/bbs/Board/index.html", "mitafen.ptt.articleList");
        assertEquals(0, newest.getInt("error"));
        assertEquals("/bbs/Board/index1.html", newest.getString("previous"));
        // The newest page has a previous link but an empty next link.
        assertEquals("", newest.getString("next"));
        JSONArray rows = newest.getJSONArray("articleListArray");
        assertEquals(5, rows.length());
        assertEquals("article 21", rows.getJSONObject(0).getString("title"));
        assertEquals("/bbs/Board/M.21.html", rows.getJSONObject(0).getString("url"));
        assertEquals("21", rows.getJSONObject(0).getString("push"));
        // The author is only the id before the parenthesised nickname in "writer (筆名)".
        assertEquals("writer", rows.getJSONObject(0).getString("author"));

        JSONObject oldest = ask("/REQUEST_ARTICLE_LIST", "/bbs/Board/index1.html", "mitafen.ptt.articleList");
        assertEquals("", oldest.getString("previous"));
        // The oldest page has no previous link, and its next link points to index2.
        assertEquals("/bbs/Board/index2.html", oldest.getString("next"));
        assertEquals(20, oldest.getJSONArray("articleListArray").length());
    }

    @Test
    public void answersAnArticleWithItsPushes() throws Exception {
        article("Board", "M.01", "10", 0, "the title");
        JSONObject reply = ask("/REQUEST_ARTICLE_CONTENT", "/bbs/Board/M.01.html", "mitafen.ptt.articleContent");
        assertEquals(0, reply.getInt("error"));
        // The author, title and board fields keep their Chinese field labels as prefixes.
        assertEquals("作者writer (筆名)", reply.getString("author"));
        assertEquals("標題the title", reply.getString("title"));
        // Only the 時間 prefix is checked, since the article file stores days_ago rather than a
        // fixed date.
        assertTrue(reply.getString("date").startsWith("時間"));
        assertEquals("看板Board", reply.getString("board"));
        assertTrue(reply.getString("content").contains("第一行\n第二行"));
        assertEquals(MobileListenerService.DOMAIN + "/bbs/Board/M.01.html", reply.getString("url"));
        // Pushes keep file order, so index 1 is the 噓 push by critic.
        JSONObject push = reply.getJSONArray("pushArray").getJSONObject(1);
        assertEquals("噓", push.getString("pushTag"));
        assertEquals("critic", push.getString("pushName"));
        assertEquals("不好", push.getString("pushContent"));
        // The IP address is dropped, leaving the date and time.
        assertEquals("12/16 11:00", push.getString("pushTime"));
    }

    @Test
    public void answersErrorWhenTheSiteHasNoSuchPage() throws Exception {
        // No hotboard.txt has been written, so even the hot list answers with error 1.
        assertEquals(1, ask("/message_path", "REQUEST_HOT_LIST", Intent.ACTION_SEND).getInt("error"));
        assertEquals(1, ask("/REQUEST_ARTICLE_LIST", "/bbs/Missing/index.html", "mitafen.ptt.articleList").getInt("error"));
        assertEquals(1, ask("/REQUEST_ARTICLE_CONTENT", "/bbs/Missing/M.01.html", "mitafen.ptt.articleContent").getInt("error"));
        article("Board", "M.01", "10", 0, "the title");
        // Asking for a board index page as article content also answers with error 1.
        assertEquals(1, ask("/REQUEST_ARTICLE_CONTENT", "/bbs/Board/index.html", "mitafen.ptt.articleContent").getInt("error"));
    }

    @Test
    public void answersRequestsSentTogetherEachWithItsOwnPage() throws Exception {
        article("Board", "M.01", "1", 0, "first");
        article("Board", "M.02", "2", 0, "second");
        // The three requests go out without waiting for replies, so each reply must pair with its
        // own page.
        send("/REQUEST_ARTICLE_LIST", "/bbs/Board/index.html");
        send("/REQUEST_ARTICLE_CONTENT", "/bbs/Board/M.01.html");
        send("/REQUEST_ARTICLE_CONTENT", "/bbs/Board/M.02.html");
        until(() -> broadcasts("mitafen.ptt.articleList").size() == 1 && broadcasts("mitafen.ptt.articleContent").size() == 2);
        // The list reply holds the board's two articles.
        assertEquals(2, new JSONObject(broadcasts("mitafen.ptt.articleList").get(0)).getJSONArray("articleListArray").length());
        Set<String> articles = new HashSet<>();
        for (String reply : broadcasts("mitafen.ptt.articleContent")) {
            // The content replies may arrive in any order, so they are compared as a set of url
            // and title pairs.
            articles.add(new JSONObject(reply).getString("url") + " " + new JSONObject(reply).getString("title"));
        }
        assertEquals(Set.of(MobileListenerService.DOMAIN + "/bbs/Board/M.01.html 標題first",
                MobileListenerService.DOMAIN + "/bbs/Board/M.02.html 標題second"), articles);
    }

    @Test
    public void keepsFavouritesAndLaterForTheWatch() throws Exception {
        // This reply is plain text, so askText is used instead of ask.
        assertEquals("response_finished_insert_favor_message", askText("/add_favor_by_hot", "C_Chat", Intent.ACTION_SEND));
        assertEquals("C_Chat", ask("/REQUEST_FAVOR_LIST", "fake", "mitafen.ptt.favoriteList")
                .getJSONArray("boards").getJSONObject(0).getString("board_name"));

        // The delete reply arrives as the text Refresh_Favor on the favoriteList action.
        assertEquals("Refresh_Favor", askText("/request_delete_favor_from_watch", "C_Chat", "mitafen.ptt.favoriteList"));
        assertEquals(0, ask("/REQUEST_FAVOR_LIST", "fake", "mitafen.ptt.favoriteList").getJSONArray("boards").length());

        // The save_later and Refresh_phone_favor messages each produce one refreshPhoneScreen
        // broadcast, hence waiting for the count plus 2.
        int refreshes = broadcasts("mitafen.ptt.refreshPhoneScreen").size();
        // The url and outTitle fields are stored as article_url and article_title.
        send("/save_later", "{\"url\":\"https://site/bbs/B/M.1.html\",\"outTitle\":\"later one\"}");
        send("/Refresh_phone_favor", "fake_refresh");
        until(() -> broadcasts("mitafen.ptt.refreshPhoneScreen").size() == refreshes + 2);
        Cursor later = ProviderUsage.queryLaterSee(app, new String[]{"id", "article_url", "article_title"}, null, null, null);
        assertTrue(later.moveToFirst());
        // The first later row gets id 1.
        assertEquals(1, later.getInt(0));
        assertEquals("https://site/bbs/B/M.1.html", later.getString(1));
        assertEquals("later one", later.getString(2));
        later.close();

        send("/start_activity", "Start ShowMyFavoriteActivity!");
        // peek leaves the intent in place so nextStarted can take it.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ShowMyFavoriteActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void answersTheStoredTopListAndAsksForARefresh() throws Exception {
        // A row with id 0, an empty url and only a board name, shaped like a board header row in
        // the top list.
        ContentValues header = new ContentValues();
        header.put("id", 0);
        header.put("article_url", "");
        header.put("board_name", "Board");
        ProviderUsage.insertTopArticle(app, header);
        JSONObject reply = ask("/REQUEST_TOP_LIST", "request_top_list_message", "mitafen.ptt.topList");
        assertEquals(0, reply.getInt("error"));
        assertEquals("Board", reply.getJSONArray("top_list_array").getJSONObject(0).getString("board_name"));
        // Answering the top list also schedules the update job with the isRefresh operation type.
        assertEquals("isRefresh", job().getExtras().getString("key_service_operation_type"));
    }
}
