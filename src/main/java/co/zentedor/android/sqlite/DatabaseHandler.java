/*
 * Keeps a local SQLite cache of users in a single table with id, email, username and display name
 * columns. Rows are written from User objects and read back as maps keyed by column name. Reads
 * are wrapped as {"result": list}, the same key that User.addFriend reads from server replies.
 * Every operation opens a handle into the shared db field, and whether it is closed afterwards
 * depends on the method or the caller's flag.
 */
package co.zentedor.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.zentedor.android.model.Record;
import co.zentedor.android.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHandler extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop and rebuild the table, discarding cached users.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "zentedor";
    /**
     * Last handle opened by any method; it may already be closed.
     */
    SQLiteDatabase db;
    Context mContext;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createUserTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: rows are lost and the table is rebuilt empty.
        dropUserTable(db);

        onCreate(db);
    }

    public void createUserTable(SQLiteDatabase db) {
        // Email and username compare case-insensitively. An insert matching an existing row on
        // either column replaces that row rather than failing.
        String createUsersTable = "CREATE TABLE " + User.COLLECTION_NAME + "(" +
                Record.FIELD_ID + " TEXT PRIMARY KEY," +
                User.FIELD_EMAIL_ADDRESS + " TEXT COLLATE NOCASE UNIQUE ON CONFLICT REPLACE," +
                User.FIELD_USERNAME + " TEXT COLLATE NOCASE UNIQUE ON CONFLICT REPLACE," +
                User.FIELD_DISPLAY_NAME + " TEXT" +
                ")";
        db.execSQL(createUsersTable);
    }

    public void dropUserTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + User.COLLECTION_NAME);
    }

    /**
     * Leaving close false keeps the handle open in db for the caller.
     */
    public void clearUserTable(boolean close) {
        this.db = getWritableDatabase();

        dropUserTable(db);
        createUserTable(db);

        if(close) {
            this.db.close();
        }
    }

    private Map<String, Object> buildUser(Cursor cursor, boolean closeCursor) {
        // getColumnIndex returns -1 for a missing column, which fieldExistsAndNotNull treats as
        // absent.
        int usernameIndex = cursor.getColumnIndex(User.FIELD_USERNAME);
        int emailIndex = cursor.getColumnIndex(User.FIELD_EMAIL_ADDRESS);
        int nameIndex = cursor.getColumnIndex(User.FIELD_DISPLAY_NAME);
        int idIndex = cursor.getColumnIndex(Record.FIELD_ID);
        Map<String, Object> fields = new HashMap<>();

        // Missing or NULL columns are left out of the map rather than stored as null.
        if(fieldExistsAndNotNull(cursor, idIndex)) {
            fields.put(Record.FIELD_ID, cursor.getString(idIndex));
        }
        if(fieldExistsAndNotNull(cursor, usernameIndex)) {
            fields.put(User.FIELD_USERNAME, cursor.getString(usernameIndex));
        }
        if(fieldExistsAndNotNull(cursor, emailIndex)) {
            fields.put(User.FIELD_EMAIL_ADDRESS, cursor.getString(emailIndex));
        }
        if(fieldExistsAndNotNull(cursor, nameIndex)) {
            fields.put(User.FIELD_DISPLAY_NAME, cursor.getString(nameIndex));
        }

        // Both getFriends callers pass false, since they keep iterating the cursor after each row.
        if(closeCursor) {
            cursor.close();
        }

        return fields;
    }

    private ContentValues buildContentValues(User user) {
        ContentValues values = new ContentValues();
        // Values may be null; ContentValues stores them as SQL NULL.
        values.put(User.FIELD_ID, user.id.getValue());
        values.put(User.FIELD_EMAIL_ADDRESS, user.email.getValue());
        values.put(User.FIELD_USERNAME, user.username.getValue());
        values.put(User.FIELD_DISPLAY_NAME, user.getName());

        return values;
    }

    public void addUser(User user, boolean closeDatabase) {
        add(User.COLLECTION_NAME, buildContentValues(user), closeDatabase);
    }

    public void deleteUser(String user_id) {
        db = getWritableDatabase();
        db.delete(User.COLLECTION_NAME, Record.FIELD_ID + " = ?", new String[] {
                user_id
        });
        db.close();
    }

    // Getting All MyFriends
    public Map<String, Object> getFriends(int page, int per) {
        // For page 2 and per 20 this gives LIMIT 20 OFFSET 20, so rows 21–40 sorted by username.
        String selectQuery = "SELECT * FROM " + User.COLLECTION_NAME + " ORDER BY " + User.FIELD_USERNAME + " ASC LIMIT " + per + " OFFSET " + (page - 1) * per;
        Map<String, Object> results = new HashMap<>();
        List<Map<String, Object>> records = new ArrayList<>();

        db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table fails moveToFirst, leaving an empty list that is still wrapped under
        // "result".
        if(cursor.moveToFirst()) {
            do {
                records.add(buildUser(cursor, false));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        results.put("result", records);

        return results;
    }

    public Map<String, Object> getFriends(String query, int page, int per) {
        // The query text is bound as a parameter, not concatenated, but % and _ typed in it still
        // act as LIKE wildcards.
        String selectQuery = "SELECT * FROM " + User.COLLECTION_NAME + " WHERE " + User.FIELD_USERNAME + " LIKE ? OR " + User.FIELD_DISPLAY_NAME + " LIKE ? ORDER BY " + User.FIELD_USERNAME + " ASC LIMIT " + per + " OFFSET " + (page - 1) * per;
        // For "ann" the pattern is "%ann%", which matches anywhere in the username or display
        // name.
        String pattern = "%" + query + "%";
        Map<String, Object> results = new HashMap<>();
        List<Map<String, Object>> records = new ArrayList<>();

        db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] {pattern, pattern});
        if(cursor.moveToFirst()) {
            do {
                records.add(buildUser(cursor, false));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        results.put("result", records);

        return results;
    }

    public static boolean fieldExistsAndNotNull(Cursor cursor, int index) {
        return index >= 0 && (!cursor.isNull(index));
    }

    private void add(String tableName, ContentValues values, boolean closeDatabase) {
        this.db = getWritableDatabase();
        // The row id or -1 returned by insert is not checked, so a failed insert goes unreported.
        this.db.insert(tableName, null, values);

        if(closeDatabase) {
            this.db.close();
        }
    }

    /**
     * Returns whichever handle was opened last, which may already be closed.
     */
    public SQLiteDatabase getDb() {
        return db;
    }
}
