/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: a small replacement, because the
 * served SQLCipher AAR carries native libraries for Android devices only, which cannot load here.
 * It hands every call on to Android's own SQLite (android.database.sqlite.SQLiteDatabase). Android's
 * SQLite has no encryption, so the database file is NOT encrypted: the key given to
 * SQLiteOpenHelper is accepted and not used. Only the members the app calls are here.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** SQLCipher loads its native libraries here; Android's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new AndroidCursor(mDb.rawQuery(sql, selectionArgs));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void close() {
        mDb.close();
    }

    private static class AndroidCursor extends CursorWrapper implements Cursor {
        AndroidCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
