/*
 * Exposes one SQLite table of chat notification messages through a content provider. Callers
 * address either the whole table or one row by numeric id. Query, update and delete match the URI
 * with the shared static UriMatcher, and insert checks for the table URI. All four run against the
 * database opened by the nested helper. Inserts, updates and deletes then call notifyChange, so
 * cursors registered by query are told to refresh. Inserts are accepted only on the table URI, and
 * any URI that does not match throws IllegalArgumentException.
 */
package com.renvarix.encuentra24.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChatProvider extends ContentProvider {

    /**
     * Callers use this URI for the whole table and append a numeric id to address one row, which
     * is the form insert returns.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.renvarix.encuentra24.contentprovider.ChatProvider/notification_messages");


    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;

    private static final UriMatcher uriMatcher;
    private ChatDatabaseHelper databaseHelper;

    static{
        // "#" matches only a numeric path segment, so under MESSAGE_ID getLastPathSegment is
        // always digits, as in notification_messages/7.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.renvarix.encuentra24.contentprovider.ChatProvider", "notification_messages", MESSAGES);
        uriMatcher.addURI("com.renvarix.encuentra24.contentprovider.ChatProvider", "notification_messages/#", MESSAGE_ID);
    }


    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; SQLiteOpenHelper opens or creates it on the
        // first getReadableDatabase or getWritableDatabase call.
        databaseHelper = new ChatDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case MESSAGES:
                queryBuilder.setTables("notification_messages");
                break;
            case MESSAGE_ID:
                queryBuilder.setTables("notification_messages");
                // SQLiteQueryBuilder joins this id condition to any caller selection with AND, so
                // a selection can only narrow the single-row result.
                queryBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI lets this cursor be notified by the notifyChange calls made
        // in insert, update and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {

        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        if (uriMatcher.match(uri) != MESSAGES)
            throw new IllegalArgumentException("Unsupported URI: " + uri);


        // insertOrThrow raises SQLException on failure, so no change is notified and no URI is
        // returned; on success the new id is appended, e.g. .../notification_messages/7.
        long newId = database.insertOrThrow("notification_messages", null, values);
        Uri insertedUri = ContentUris.withAppendedId(uri, newId);
        getContext().getContentResolver().notifyChange(insertedUri, null);
        return insertedUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int deletedCount = 0;

        switch (uriMatcher.match(uri)) {
            case MESSAGES:
                deletedCount = database.delete("notification_messages", selection, selectionArgs);
                break;
            case MESSAGE_ID:
                // For a single-row URI the caller's selection and arguments are ignored, and only
                // the id from the path is used.
                deletedCount = database.delete("notification_messages", "_id = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // The change is notified even when no row matched and the count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedCount;
    }


    @Override
    public int update( @NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int updatedCount = 0;

        switch (uriMatcher.match(uri)) {
            case MESSAGES:
                updatedCount = database.update("notification_messages", values, selection, selectionArgs);
                break;
            case MESSAGE_ID:
                // As in delete, a single-row URI updates by path id only, and the change is
                // notified whatever the count.
                updatedCount = database.update("notification_messages", values, "_id = ?",
                        new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return updatedCount;
    }


    /**
     * Opens database file holin.db at version 1; onCreate builds the table only when the file does
     * not exist yet.
     */
    private static class ChatDatabaseHelper extends SQLiteOpenHelper {

        ChatDatabaseHelper(Context context){
            super(context, "holin.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            String createTable = "create table notification_messages (" +
                    "_id integer primary key autoincrement, " +
                    "type text, " +
                    "title text, " +
                    "body text, " +
                    "user_image text, " +
                    "msg_type integer, " +
                    "room_id text);";
            sqLiteDatabase.execSQL(createTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

        }
    }
}
