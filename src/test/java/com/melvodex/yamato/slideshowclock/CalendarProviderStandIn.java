/*
 * Answers every Calendar provider request from a single events table. Queries ignore the URI and
 * go straight to SQLite. Inserts add a row and return the given URI with the new row id appended.
 * Deletes and updates change nothing and report zero rows.
 */
package com.melvodex.yamato.slideshowclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Android's Calendar provider stands in here as one SQLite table of events, with the calendar's account in each row. */
public class CalendarProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so each provider instance starts with an empty
        // table and nothing carries over between tests.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER, accessLevel INTEGER,"
                + " availability INTEGER, visible INTEGER, account_name TEXT, account_type TEXT, calendar_id INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI plays no part, so events and calendar queries alike read this table, with the
        // caller's selection, arguments and order passed through.
        return db.query("events", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("events", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
