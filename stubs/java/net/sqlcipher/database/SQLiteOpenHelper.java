/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper: a small replacement, because
 * the served SQLCipher AAR carries native libraries for Android devices only, which cannot load
 * here. It wraps Android's own android.database.sqlite.SQLiteOpenHelper. The password passed to
 * getWritableDatabase / getReadableDatabase is accepted and NOT used: Android's SQLite has no
 * encryption, so the database file is stored in the clear.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    /**
     * The factory here is Android's CursorFactory, not SQLCipher's own
     * SQLiteDatabase.CursorFactory, and it goes straight to Android's helper.
     */
    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(mHelper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(mHelper.getReadableDatabase());
    }

    public void close() {
        mHelper.close();
    }
}
