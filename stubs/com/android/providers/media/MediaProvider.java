/*
 * Stand-in for the device's media store (the system MediaProvider behind authority "media"), for runs under
 * Robolectric, which has none. It keeps the external Images, Video and Audio tables in an in-memory SQLite
 * database, answers query, insert, update and delete (and so applyBatch), and adds or drops a file's row on the
 * "scan_file" call that MediaScannerConnection and MediaStore.scanFile make on API 35. Register it with
 * Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    private static final String[] TABLES = {"images", "video", "audio"};
    private static final String[] MIME_PREFIXES = {"image/", "video/", "audio/"};
    private static final String[][] EXTENSIONS = {
            {"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"},
            {"mp4", "3gp", "mkv", "webm", "avi", "mov"},
            {"mp3", "m4a", "aac", "ogg", "wav", "flac", "amr"}};

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (int i = 0; i < TABLES.length; i++) {
            db.execSQL("CREATE TABLE " + TABLES[i] + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER,"
                    + " date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
            // The volume segment is a wildcard, so internal, external and any other volume name
            // all reach one shared table, unlike the device's MediaProvider, which keeps internal
            // and external volumes apart.
            matcher.addURI(MediaStore.AUTHORITY, "*/" + TABLES[i] + "/media", i * 2);
            matcher.addURI(MediaStore.AUTHORITY, "*/" + TABLES[i] + "/media/#", i * 2 + 1);
        }
        return true;
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown media uri " + uri);
        }
        return code;
    }

    private String where(Uri uri, int code, String selection) {
        if (code % 2 == 0) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        return db.query(TABLES[code / 2], projection, where(uri, code, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type in this stub, unlike the device's MediaProvider, which
        // reports a MIME type for its media uris.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        long id = db.insertWithOnConflict(TABLES[code / 2], null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id < 0 ? null : ContentUris.withAppendedId(contentUri(code / 2), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        return db.update(TABLES[code / 2], values, where(uri, code, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        // Only rows are removed here; the device's MediaProvider also deletes the media file
        // behind each deleted row.
        return db.delete(TABLES[code / 2], where(uri, code, selection), selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only "scan_file" is answered; every other method, such as "get_version", gets null,
        // unlike the device's MediaProvider, which serves many call methods.
        if (!"scan_file".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return result;
    }

    /** Adds or refreshes the row of a media file; drops it when the file is gone or under a .nomedia folder. */
    private Uri scan(File file) {
        int table = tableOf(file.getName());
        if (table < 0) {
            return null;
        }
        String path = file.getAbsolutePath();
        if (!file.isFile() || isHidden(file)) {
            db.delete(TABLES[table], "_data=?", new String[]{path});
            return null;
        }
        File parent = file.getParentFile();
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        String ext = extensionOf(name);
        values.put("mime_type", MIME_PREFIXES[table] + ("jpg".equals(ext) ? "jpeg" : ext));
        values.put("_size", file.length());
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        values.put("bucket_display_name", parent.getName());
        Cursor old = db.query(TABLES[table], new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null);
        try {
            if (old.moveToFirst()) {
                long id = old.getLong(0);
                values.remove("date_added");
                db.update(TABLES[table], values, "_id=?", new String[]{String.valueOf(id)});
                return ContentUris.withAppendedId(contentUri(table), id);
            }
        } finally {
            old.close();
        }
        return ContentUris.withAppendedId(contentUri(table), db.insert(TABLES[table], null, values));
    }

    private static boolean isHidden(File file) {
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, ".nomedia").exists()) {
                return true;
            }
        }
        return false;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static int tableOf(String name) {
        String ext = extensionOf(name);
        for (int i = 0; i < EXTENSIONS.length; i++) {
            for (String e : EXTENSIONS[i]) {
                if (e.equals(ext)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static Uri contentUri(int table) {
        return table == 0 ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : table == 1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }
}
