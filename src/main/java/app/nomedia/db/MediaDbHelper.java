/*
 * Opens a version-1 SQLite database named "nomedia.ck" holding one table of folder paths, each row
 * with an auto-increment id, and keeps one shared handle that is reopened whenever it is missing
 * or closed. The handle comes from getWritableDatabase, which runs onCreate the first time the
 * database file is created.
 */
package app.nomedia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.DebugLog;

public class MediaDbHelper extends SQLiteOpenHelper {
    private SQLiteDatabase database;

    public MediaDbHelper(Context context) {
        super(context, "nomedia.ck", null, 1);
        DebugLog.debug("nomedia", "DatabaseHelper.DatabaseHelper");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Storing the handle passed to onCreate means a getDatabase call soon after creation
        // returns it as long as it stays open.
        database = sqLiteDatabase;

        // The "if not exists" clause makes this statement do nothing when the table is already
        // there.
        String sql = "create table if not exists media_folder_table (_id integer primary key autoincrement, folder_path text);";
        sqLiteDatabase.execSQL(sql);
        DebugLog.debug("nomedia", "DatabaseHelper.onCreate");
    }

    public SQLiteDatabase getDatabase() {
        // The handle is opened on first use, and again after closeDatabase closed it.
        if(database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * The field is not cleared, so the next getDatabase call sees a closed handle and opens a new
     * one.
     */
    public void closeDatabase() {
        if(database != null && database.isOpen()) {
            database.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        DebugLog.debug("nomedia", "DatabaseHelper.onUpgrade");
    }
}
