/*
 * Exercises the ProviderUsage calls on four tables (favourite boards, later, top articles, already
 * notified) by inserting, querying and deleting rows. The upgrade tests write a version 1 or
 * version 2 database file directly with SQLite and then go through ProviderUsage. They check that
 * the old favourite survives and that the top and already-notified tables accept rows afterwards.
 */
package com.mitafen.pttvieweronwear;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mitafen.pttvieweronwear.utils.ProviderUsage;

import org.junit.Test;

import java.util.List;

public class FavoriteContentProviderTest extends AppTest {
    /**
     * The id is set explicitly so each test controls the primary key.
     */
    private static ContentValues article(int id, String url) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("article_url", url);
        values.put("article_title", "title " + id);
        values.put("board_name", "Board");
        return values;
    }

    @Test
    public void fourTablesKeepTheirRows() {
        ProviderUsage.insertMyFavoriteBoard(app, "Gossiping");
        ProviderUsage.insertMyFavoriteBoard(app, "C_Chat");
        // The expected ids "1" and "2" show that inserting Gossiping a second time adds no row.
        ProviderUsage.insertMyFavoriteBoard(app, "Gossiping");
        // Ordering by id makes the column order deterministic; column 0 is id.
        assertEquals(List.of("1", "2"), column(ProviderUsage.queryMyFavoriteBoard(app, new String[]{"id", "board_name"}, null, null, "id"), 0));
        ProviderUsage.deleteMyFavoriteBoard(app, "board_name=?", new String[]{"Gossiping"});
        assertEquals(List.of("C_Chat"), column(ProviderUsage.queryMyFavoriteBoard(app, new String[]{"id", "board_name"}, null, null, null), 1));

        ContentValues later = article(1, "/later");
        // The Later rows are written without board_name, matching the Later schema that
        // oldDatabase creates.
        later.remove("board_name");
        ProviderUsage.insertLaterSee(app, later);
        ProviderUsage.insertTopArticle(app, article(1, "/top"));
        ProviderUsage.insertAlreadyNotified(app, article(1, "/notified"));
        // With a null projection the columns come in table order, so column 1 is article_url.
        assertEquals(List.of("/later"), column(ProviderUsage.queryLaterSee(app, null, null, null, null), 1));
        assertEquals(List.of("/top"), column(ProviderUsage.queryTopArticle(app, null, null, null, null), 1));
        assertEquals(List.of("/notified"), column(ProviderUsage.queryAlreadyNotified(app, null, null, null, null), 1));

        ProviderUsage.deleteLaterSee(app, "id=?", new String[]{"1"});
        // A null selection deletes every row in the top table.
        ProviderUsage.deleteTopArticle(app, null, null);
        ProviderUsage.deleteAlreadyNotified(app, "id=?", new String[]{"1"});
        assertEquals(0, column(ProviderUsage.queryLaterSee(app, null, null, null, null), 1).size());
        assertEquals(0, column(ProviderUsage.queryTopArticle(app, null, null, null, null), 1).size());
        assertEquals(0, column(ProviderUsage.queryAlreadyNotified(app, null, null, null, null), 1).size());
    }

    /** Writes the database as an older version left it, with one favourite. */
    private void oldDatabase(int version) {
        // The databases directory may not exist before the app opens any database, and SQLite does
        // not create missing parent directories.
        app.getDatabasePath("WearPttDatabase").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("WearPttDatabase"), null);
        db.execSQL("CREATE TABLE MyFavoriteBoards (id INTEGER PRIMARY KEY, board_name TEXT)");
        db.execSQL("CREATE TABLE Later (id INTEGER PRIMARY KEY, article_url TEXT, article_title TEXT)");
        // Only version 2 has TopList and neither version has an already-notified table, so the
        // upgrade must create whatever is absent.
        if (version == 2) {
            db.execSQL("CREATE TABLE TopList (id INTEGER PRIMARY KEY, article_url TEXT, article_title TEXT,"
                    + " author TEXT, push TEXT, date TEXT, board_name TEXT)");
        }
        ContentValues favourite = new ContentValues();
        favourite.put("id", 1);
        favourite.put("board_name", "Kept");
        db.insert("MyFavoriteBoards", null, favourite);
        // setVersion writes SQLite's user_version, which the open helper compares with its own
        // version to decide whether to run an upgrade.
        db.setVersion(version);
        // The file is closed so the provider's helper opens it fresh and sees the old version.
        db.close();
    }

    @Test
    public void upgradesAVersion1Database() {
        oldDatabase(1);
        upgradedDatabaseWorks();
    }

    @Test
    public void upgradesAVersion2Database() {
        oldDatabase(2);
        upgradedDatabaseWorks();
    }

    private void upgradedDatabaseWorks() {
        // The row written with id 1 and name Kept must still be there after the upgrade.
        assertEquals(List.of("Kept"), column(ProviderUsage.queryMyFavoriteBoard(app, new String[]{"id", "board_name"}, null, null, null), 1));
        ProviderUsage.insertTopArticle(app, article(1, "/top"));
        ProviderUsage.insertAlreadyNotified(app, article(1, "/notified"));
        assertEquals(List.of("/top"), column(ProviderUsage.queryTopArticle(app, null, null, null, null), 1));
        assertEquals(List.of("/notified"), column(ProviderUsage.queryAlreadyNotified(app, null, null, null, null), 1));
    }
}
