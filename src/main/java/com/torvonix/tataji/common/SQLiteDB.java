/*
 * Stores at most one saved login in a one-table SQLite database opened through SQLiteOpenHelper.
 * saveUserFields replaces the row, getUser reads the first row back, and deleteUser empties the
 * table. Each method opens the database, does its work and closes it again.
 */
package com.torvonix.tataji.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the one saved login (email and password).
 */
public class SQLiteDB extends SQLiteOpenHelper {

    public SQLiteDB(Context context) {
        // Schema version 1. onUpgrade is empty, so raising this number would leave the existing
        // table as it is.
        super(context, "tataji.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (email TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveUserFields(String email, String password) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting before inserting keeps a single row, so getUser's first row is always the
        // latest save.
        db.delete("user", null, null);
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("password", password);
        db.insert("user", null, values);
        db.close();
    }

    /**
     * The saved email and password, or null when nobody is saved.
     */
    public String[] getUser() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("user", new String[]{"email", "password"}, null, null, null, null, null);
        // On an empty table moveToFirst is false and the method returns null, which SplashActivity
        // treats as no saved login.
        String[] user = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        cursor.close();
        db.close();
        return user;
    }

    public void deleteUser() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("user", null, null);
        db.close();
    }
}
