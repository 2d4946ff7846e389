/*
 * Opens the app's SQLCipher database selrafen.db at schema version 1 through a process-wide
 * singleton, creating the user, track and play-history tables on first open. Callers get the
 * instance from getInstance, open a database through the inherited helper methods, and pass that
 * database to query for raw SQL.
 */
package net.selrafen.mplayer.utils;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private SQLiteDatabase myWritableDb;
    private static DatabaseHelper mInstance = null;
    private Context mCtx;
    /**
     * The first caller's context is kept; later calls return the existing instance and ignore the
     * context they pass.
     */
    public static DatabaseHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx);
        }
        return mInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, "selrafen.db", null, 1);
        mCtx = context;
    }
    @Override
    public void onCreate(SQLiteDatabase db){

        db.execSQL("CREATE TABLE mmp3_user (user_id INTEGER PRIMARY KEY, user_name TEXT, user_email TEXT); ");
        db.execSQL("CREATE TABLE mmp3_track (track_id INTEGER PRIMARY KEY, track_album_id INTEGER, track_fname TEXT, track_title TEXT, track_mtitle TEXT, track_location TEXT, track_artists TEXT, track_martists TEXT, Track_length INTEGER, Track_minutes INTEGER, Track_image TEXT); ");
        // history_id is AUTOINCREMENT, so ids are not reused after deletes; track_id links a play
        // to mmp3_track by value only, with no foreign key.
        db.execSQL("CREATE TABLE mmp3_history (history_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER, history_date INTEGER); ");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS mmp3_user");
        db.execSQL("DROP TABLE IF EXISTS mmp3_track");
        db.execSQL("DROP TABLE IF EXISTS mmp3_history");
        onCreate(db);
    }

    @Override
    public void close() {

        super.close();

        if(myWritableDb != null)
        {
            myWritableDb.close();
            myWritableDb = null;
            mInstance.close();
            mInstance = null;
        }
    }
    /**
     * Selection arguments are always null, so the query string must be complete SQL with its
     * values already written in.
     */
    public Cursor query(SQLiteDatabase db,final String query){
        return db.rawQuery(query, null);
    }
}
