/*
 * Stores the app's saved data in one local SQLite database of four tables (favourite boards,
 * read-later articles, top articles and already-notified articles) and serves it through
 * content-provider calls. Query, insert and delete each pick a table by testing whether the
 * request URI's text contains one of the path keys, then pass the projection, selection and
 * arguments straight to SQLite. A single DatabaseHelper, made in onCreate, opens, creates and
 * upgrades the database, so onCreate must run before any other call. A URI that contains none of
 * the keys reaches no table.
 */
package com.mitafen.pttvieweronwear.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mitafen.pttvieweronwear.utils.Log;

public class FavoriteContentProvider extends ContentProvider {
    private static final String TAG = "FavoriteContentProvider";
    public static final String URI = "com.mitafen.provider.favorite";
    //  define URI appending paths
    public static final String MY_FAVORITE_URI_APPEND = "my_favorite_board";
    /**
     * Path keys are matched anywhere in the URI text, not as exact segments, and this key is
     * tested first in every dispatch chain, so a URI holding both it and another key always goes
     * to the Later table.
     */
    public static final String LATER_URI_APPEND = "later";
    public static final String TOP_URI_APPEND = "top_article";
    public static final String ALREADY_NOTIFIED_APPEND = "already_notified";

    public static int maxID;

    /**
     * Created once in onCreate and shared by every request; SQLiteOpenHelper opens the file lazily
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper mOpenHelper;

    public static String DATABASE_NAME = "WearPttDatabase";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs with their stored
     * version, while new installs go straight through onCreate and get all four tables.
     */
    public static int DATABASE_VERSION = 3;

    // define table names
    public static final String TABLE_NAME = "MyFavoriteBoards";
    public static final String TABLE_LATER = "Later";
    public static final String TABLE_TOP = "TopList";
    public static final String TABLE_ALREADY_NOTIFIED = "AlreadyNotified";

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate()");
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query: Uri: " + uri.toString());

        // The returned Cursor stays open after this method ends, and the caller must close it.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Each branch returns SQLite's result as is, with group-by and having always null; a URI
        // matching no key yields null instead of a cursor.
        if( uri.toString().contains(LATER_URI_APPEND) ){
            return db.query(TABLE_LATER, projection, selection, selectionArgs, null, null, sortOrder);
        }
        else if( uri.toString().contains(MY_FAVORITE_URI_APPEND)  ){
            return db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        }
        else if( uri.toString().contains(TOP_URI_APPEND) ){
            return db.query(TABLE_TOP, projection, selection, selectionArgs, null, null, sortOrder);
        }
        else if( uri.toString().contains(ALREADY_NOTIFIED_APPEND) ){
            return db.query(TABLE_ALREADY_NOTIFIED, projection, selection, selectionArgs, null, null, sortOrder);
        }
        else{
            return null;
        }

    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Log.d(TAG, "insert: Uri: " + uri.toString());

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // SQLite's new row id is not passed back, because this method returns null in every case,
        // and a URI matching no key changes nothing.
        if( uri.toString().contains(LATER_URI_APPEND) ){
            db.insert(TABLE_LATER, "", contentValues);
        }
        else if( uri.toString().contains(MY_FAVORITE_URI_APPEND)  ){
            db.insert(TABLE_NAME, "", contentValues);
        }
        else if( uri.toString().contains(TOP_URI_APPEND) ){
            db.insert(TABLE_TOP, "", contentValues);
        }
        else if( uri.toString().contains(ALREADY_NOTIFIED_APPEND) ){
            db.insert(TABLE_ALREADY_NOTIFIED, "", contentValues);
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete: Uri: " + uri.toString());

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Stays 0 when the URI matches no table, so an unknown path reports no rows deleted.
        int deleted = 0;

        // A null selection makes SQLiteDatabase.delete remove every row in the chosen table and
        // return that count.
        if( uri.toString().contains(LATER_URI_APPEND) ){
            deleted = db.delete(TABLE_LATER, selection, selectionArgs);
        }
        else if( uri.toString().contains(MY_FAVORITE_URI_APPEND)  ){
            deleted = db.delete(TABLE_NAME, selection, selectionArgs);
        }
        else if( uri.toString().contains(TOP_URI_APPEND) ){
            deleted = db.delete(TABLE_TOP, selection, selectionArgs);
        }
        else if( uri.toString().contains(ALREADY_NOTIFIED_APPEND) ){
            deleted = db.delete(TABLE_ALREADY_NOTIFIED, selection, selectionArgs);
        }

        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Creates the schema on first open and upgrades older files. The table SQL is written in both
     * onCreate and onUpgrade, so a column change must be made in both places to keep new and
     * upgraded installs alike.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is INTEGER PRIMARY KEY, which SQLite uses as the row id: ProviderUsage fills it
            // with MAX(id)+1 for favourites, and rows inserted without it get an id from SQLite.
            db.execSQL(
                    "CREATE TABLE " + TABLE_NAME + " ( "
                            + "id" + " INTEGER PRIMARY KEY, "             // 0: id
                            + "board_name" + " TEXT"                          // 1: Board-Name
                            + ");"
            );

            db.execSQL(
                    "CREATE TABLE " + TABLE_LATER + " ( "
                            + "id" + " INTEGER PRIMARY KEY, "             // 0: id
                            + "article_url" + " TEXT, "                   // 1: Article-URL
                            + "article_title" + " TEXT"                   // 2: Article-Title
                            + ");"
            );
            // TopList and AlreadyNotified share the same seven columns, so a row read from one can
            // be written to the other column for column.
            db.execSQL(
                    "CREATE TABLE " + TABLE_TOP + " ( "
                            + "id" + " INTEGER PRIMARY KEY, "             // 0: id
                            + "article_url" + " TEXT, "                   // 1: Article-URL
                            + "article_title" + " TEXT, "                 // 2: Article-Title
                            + "author" + " TEXT, "                        // 3: Author
                            + "push" + " TEXT, "                          // 4: Push
                            + "date" + " TEXT, "                          // 5: Date
                            + "board_name" + " TEXT"                      // 6: Board-Name
                            + ");"
            );
            db.execSQL(
                    "CREATE TABLE " + TABLE_ALREADY_NOTIFIED + " ( "
                            + "id" + " INTEGER PRIMARY KEY, "             // 0: id
                            + "article_url" + " TEXT, "                   // 1: Article-URL
                            + "article_title" + " TEXT, "                 // 2: Article-Title
                            + "author" + " TEXT, "                        // 3: Author
                            + "push" + " TEXT, "                          // 4: Push
                            + "date" + " TEXT, "                          // 5: Date
                            + "board_name" + " TEXT"                      // 6: Board-Name
                            + ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases fall through, so a version 1 file gets both TopList and AlreadyNotified
            // and a version 2 file gets only AlreadyNotified; for example, 1 to 3 runs both
            // statements. A step for a later version must go after case 2, with the break moved
            // below it.
            switch (oldVersion) {
                case 1:
                    db.execSQL(
                            "CREATE TABLE " + TABLE_TOP + " ( "
                                    + "id" + " INTEGER PRIMARY KEY, "             // 0: id
                                    + "article_url" + " TEXT, "                   // 1: Article-URL
                                    + "article_title" + " TEXT, "                 // 2: Article-Title
                                    + "author" + " TEXT, "                        // 3: Author
                                    + "push" + " TEXT, "                          // 4: Push
                                    + "date" + " TEXT, "                          // 5: Date
                                    + "board_name" + " TEXT"                      // 6: Board-Name
                                    + ");"
                    );
                case 2:
                    db.execSQL(
                            "CREATE TABLE " + TABLE_ALREADY_NOTIFIED + " ( "
                                    + "id" + " INTEGER PRIMARY KEY, "             // 0: id
                                    + "article_url" + " TEXT, "                   // 1: Article-URL
                                    + "article_title" + " TEXT, "                 // 2: Article-Title
                                    + "author" + " TEXT, "                        // 3: Author
                                    + "push" + " TEXT, "                          // 4: Push
                                    + "date" + " TEXT, "                          // 5: Date
                                    + "board_name" + " TEXT"                      // 6: Board-Name
                                    + ");"
                    );
                    break;
            }
        }
    }

}
