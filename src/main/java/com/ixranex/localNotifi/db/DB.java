/*
 * Keeps scheduled tasks in one SQLite table through an SQLiteOpenHelper, which creates the table
 * the first time the database is opened. createTask inserts a row with the payload, trigger time
 * and notification id, and returns a Task that carries the generated row id. The two lookups read
 * rows back through one shared query helper ordered by id, and deletion goes by row id. Every
 * method takes its database from the helper, so open is not required before the others.
 */
package com.ixranex.localNotifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of scheduled tasks; a task's row id is its alarm's request code, so rows outlive
 * the process together with the alarms.
 */
public class DB {

    private static final String TABLE = "tasks";
    /**
     * NOTIFICATION_ID is written and filtered on but is left out of COLUMNS, so a Task read back
     * never carries it.
     */
    private static final String ID = "id", TASK = "task", TIME = "time", NOTIFICATION_ID = "notificationId";
    private static final String[] COLUMNS = {ID, TASK, TIME};

    private final SQLiteOpenHelper _helper;

    public DB(Context context) {
        _helper = new SQLiteOpenHelper(context, "localNotifi.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // With AUTOINCREMENT, SQLite does not hand a deleted row's id to a later insert,
                // so each id stays unique as a request code.
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + TASK + " TEXT NOT NULL, " + TIME + " TEXT NOT NULL, " + NOTIFICATION_ID + " INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The helper keeps the database open between calls and reopens it after close. */
    public void open() {
        _helper.getWritableDatabase();
    }

    public void close() {
        _helper.close();
    }

    public Task createTask(String task, String time, int notificationId) {
        ContentValues values = new ContentValues();
        values.put(TASK, task);
        values.put(TIME, time);
        values.put(NOTIFICATION_ID, notificationId);
        // SQLiteDatabase.insert returns -1 when the insert fails, and the returned Task then has
        // id -1.
        return new Task(_helper.getWritableDatabase().insert(TABLE, null, values), task, time);
    }

    /** The stored task with this notificationId, or null when there is none. */
    public Task getTaskByNotificationId(int notificationId) {
        List<Task> tasks = query(NOTIFICATION_ID + " = ?", new String[]{String.valueOf(notificationId)});
        // Rows come back ordered by ID, so when several rows share a notificationId the oldest one
        // is returned.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    public List<Task> getAllTasks() {
        return query(null, null);
    }

    public void deleteTaskByID(long id) {
        _helper.getWritableDatabase().delete(TABLE, ID + " = ?", new String[]{String.valueOf(id)});
    }

    private List<Task> query(String selection, String[] args) {
        List<Task> tasks = new ArrayList<>();
        // Cursor indexes 0, 1 and 2 follow COLUMNS (id, task, time), and try-with-resources closes
        // the cursor even if reading throws.
        try (Cursor cursor = _helper.getWritableDatabase().query(TABLE, COLUMNS, selection, args, null, null, ID)) {
            while (cursor.moveToNext()) {
                tasks.add(new Task(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return tasks;
    }
}
