/*
 * Wraps the app's calls on the favourites provider. Each static method builds a content URI from
 * the provider's authority and one path key, then hands the query, insert or delete to the
 * ContentResolver, which routes it to FavoriteContentProvider. Changes to favourite boards also
 * send a broadcast, limited to this package, that names the board added or removed, after clearing
 * the update service's pop-out notification flag. Changes to top articles send a screen-refresh
 * broadcast instead. Cursors returned by the query methods belong to the caller and must be
 * closed.
 */
package com.mitafen.pttvieweronwear.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mitafen.pttvieweronwear.UpdateTopService;
import com.mitafen.pttvieweronwear.storage.FavoriteContentProvider;

public class ProviderUsage {

    private static final String TAG = "ProviderUsage";

    /**
     * Private so the class is used only through its static methods.
     */
    private ProviderUsage() {
    }

    /**
     * Adds a board only once: a name already stored returns early with no insert and no broadcast.
     * The new id is one past the current largest, so stored ids 1, 2 and 5 give 6. On an empty
     * table MAX(id) returns one row holding NULL, getInt reads it as 0, and the first board gets
     * id 1.
     */
    public static void insertMyFavoriteBoard(Context context, String boardName) {

        String[] projection = { "id", "board_name" };

        Cursor cursor = queryMyFavoriteBoard(context, projection, "board_name=?",
                new String[]{boardName}, null);

        int maxID = 0;

        // Any row matched by board name means the board is already a favourite.
        if( cursor.moveToFirst() ){
            Log.d(TAG, "Already have this Board in Favor!");
            cursor.close();
            return;
        }

        cursor.close();

        cursor = queryMyFavoriteBoard(context, new String[] {"MAX(id)"}, null, null, null);

        if(cursor.moveToFirst()) {
            maxID = cursor.getInt(0);
        }

        cursor.close();

        ContentValues values = new ContentValues();

        values.put("id", maxID+1);
        values.put("board_name", boardName);

        insertMyFavoriteBoard(context, values);

    }

    /**
     * Inserts the given values as they are, with no duplicate check, then broadcasts the name read
     * from their board_name key, so callers passing ContentValues directly must supply that key.
     */
    public static void insertMyFavoriteBoard(Context context, ContentValues cv){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.MY_FAVORITE_URI_APPEND);

        cr.insert(mB.build(), cv);

        Intent updateServiceIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_START");
        updateServiceIntent.putExtra("key_service_operation_type", "isInsert");
        updateServiceIntent.putExtra("key_board_name", cv.getAsString("board_name"));
        updateServiceIntent.setPackage(context.getPackageName());
        // The flag is switched off before sending, so it is already false by the time any receiver
        // handles the broadcast.
        UpdateTopService.Companion.setSNeedPopOutNotification(false);
        context.sendBroadcast(updateServiceIntent);
    }

    /**
     * selectionArgs must be non-null with the board name first, because that element is broadcast
     * as the removed board; for example, selection "board_name=?" with one argument holding the
     * name.
     */
    public static int deleteMyFavoriteBoard(Context context, String selection, String selectionArgs[]){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.MY_FAVORITE_URI_APPEND);

        int affectedRows = cr.delete(mB.build(), selection, selectionArgs);

        // The provider's delete returns zero or more, so this test passes on every return, and the
        // broadcast goes out even when no row matched.
        if(affectedRows != -1) {
            Intent updateServiceIntent = new Intent("action.JOB_UPDATE_TOP_SERVICE_START");
            updateServiceIntent.putExtra("key_service_operation_type", "isDelete");
            updateServiceIntent.putExtra("key_board_name", selectionArgs[0]);
            updateServiceIntent.setPackage(context.getPackageName());
            UpdateTopService.Companion.setSNeedPopOutNotification(false);
            context.sendBroadcast(updateServiceIntent);
        }
        return affectedRows;
    }

    public static Cursor queryMyFavoriteBoard(Context context, String projection[], String selection, String selectionArgs[], String sortOrder){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.MY_FAVORITE_URI_APPEND);

        return cr.query(mB.build(), projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Inserts the values unchanged into the Later table (id, article_url, article_title); leaving
     * id out lets SQLite assign it.
     */
    public static void insertLaterSee(Context context, ContentValues cv){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.LATER_URI_APPEND);

        cr.insert(mB.build(), cv);
    }

    /**
     * A null selection clears the whole Later table.
     */
    public static int deleteLaterSee(Context context, String selection, String selectionArgs[]){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.LATER_URI_APPEND);

        return cr.delete(mB.build(), selection, selectionArgs);
    }

    public static Cursor queryLaterSee(Context context, String projection[], String selection, String selectionArgs[], String sortOrder){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.LATER_URI_APPEND);

        return cr.query(mB.build(), projection, selection, selectionArgs, sortOrder);
    }

    /**
     * The refresh broadcast is sent after the row is inserted, as deleteTopArticle sends it after
     * deleting.
     */
    public static void insertTopArticle(Context context, ContentValues cv){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.TOP_URI_APPEND);
        cr.insert(mB.build(), cv);

        Intent intent = new Intent();
        //Action,可以理解为应用程序自定义的一个代号，BroadcastReceiver(广播接受者)收到这个代号就知道是自己要找的人了  
        intent.setAction("mitafen.ptt.refreshPhoneScreen");
        intent.putExtra("message", "Refresh_screen");
        //发这个广播  
        context.sendBroadcast(intent);
    }

    public static int deleteTopArticle(Context context, String selection, String selectionArgs[]){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.TOP_URI_APPEND);

        // The refresh broadcast below goes out whatever this count is, including zero.
        int result = cr.delete(mB.build(), selection, selectionArgs);

        Intent intent = new Intent();
        //Action,可以理解为应用程序自定义的一个代号，BroadcastReceiver(广播接受者)收到这个代号就知道是自己要找的人了  
        intent.setAction("mitafen.ptt.refreshPhoneScreen");
        intent.putExtra("message", "Refresh_screen");
        //发这个广播  
        context.sendBroadcast(intent);

        return result;
    }

    public static Cursor queryTopArticle(Context context, String projection[], String selection, String selectionArgs[], String sortOrder){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.TOP_URI_APPEND);

        return cr.query(mB.build(), projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Writes to the AlreadyNotified table, whose columns match TopList.
     */
    public static void insertAlreadyNotified(Context context, ContentValues cv){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.ALREADY_NOTIFIED_APPEND);

        cr.insert(mB.build(), cv);
    }

    /**
     * As with the other delete helpers, a null selection removes every row of the table, and the
     * return value is the provider's row count.
     */
    public static int deleteAlreadyNotified(Context context, String selection, String selectionArgs[]){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.ALREADY_NOTIFIED_APPEND);

        return cr.delete(mB.build(), selection, selectionArgs);
    }

    public static Cursor queryAlreadyNotified(Context context, String projection[], String selection, String selectionArgs[], String sortOrder){
        ContentResolver cr = context.getContentResolver();
        Uri.Builder mB = new Uri.Builder();

        mB.authority(FavoriteContentProvider.URI);
        mB.scheme("content");
        mB.appendPath(FavoriteContentProvider.ALREADY_NOTIFIED_APPEND);

        return cr.query(mB.build(), projection, selection, selectionArgs, sortOrder);
    }

}
