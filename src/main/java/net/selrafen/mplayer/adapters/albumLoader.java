/*
 * Fetches one page of albums in the background and appends them to an AlbumGenreAdapter as
 * two-album rows. doInBackground copies the login status, key and user name from preferences into
 * MSystem's static fields, and reads the location preference and the device ID and phone number.
 * It then asks the MyActivity context for that page's JSON and pairs consecutive albums into
 * ModelAlbumList rows. Location picks the image prefix and language picks the names.
 * onPostExecute, on the main thread, resets the adapter's loading flag, reports a missing
 * connection, adds the rows, and signals the last page when the reply was an empty array.
 */
package net.selrafen.mplayer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.models.ModelAlbumList;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class albumLoader extends
        AsyncTask<Object, Void, List<ModelAlbumList>> {

    private final int mPage;
    private final Context mContext;
    /**
     * Set only when the reply is exactly "[]"; a short but non-empty page does not mark the end.
     */
    private boolean mReachedLastPage;
    // a toast can only be made on the main thread, so onPostExecute shows it
    private boolean mNoConnection;
    private final AlbumGenreAdapter mAdapter;
    /**
     * Location and query start as "NA", but the constructor replaces the query and doInBackground
     * replaces the location before either is used. Device ID and phone number stay null when there
     * is no TelephonyManager.
     */
    private String mdevID = null, mPhoneNumber = null, mlocation = "NA",
            mquery = "NA";

    public albumLoader(int page, Context context,
                       AlbumGenreAdapter adapter, String query) {
        super();
        mPage = page;
        mContext = context;
        mAdapter = adapter;
        mquery = query;
        mReachedLastPage = false;
    }

    @Override
    protected List<ModelAlbumList> doInBackground(
            Object... params) {
        String result;
        List<ModelAlbumList> dataList = new ArrayList<ModelAlbumList>();
        TelephonyManager telephonyManager;

        // These writes go to static MSystem fields from the background thread, overwriting the
        // values they held before this load.
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(mContext.getApplicationContext(), "PREFS_LOGIN_STATUS",
                "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(mContext.getApplicationContext(), "PREFS_LOGIN_KEY", "NA")
                .trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(mContext.getApplicationContext(),
                "PREFS_LOGIN_USERNAME", "NA").trim();

        telephonyManager = (TelephonyManager) mContext
                .getApplicationContext().getSystemService(
                        Context.TELEPHONY_SERVICE);

        mlocation = PrefUtils.getFromPrefs(mContext.getApplicationContext(),
                "PREFS_LOCATION", "EN");

        if (telephonyManager != null) {
            // Any failure, such as a missing permission, becomes an empty string instead of
            // stopping the load.
            try {
                mdevID = telephonyManager.getDeviceId();
            } catch (Exception e) {
                mdevID = "";
            }

            try {
                mPhoneNumber = telephonyManager.getLine1Number();
            } catch (Exception e) {
                mPhoneNumber = "";
            }
        }

        try {
            // The context must be a MyActivity; otherwise the cast fails, the outer catch logs it,
            // and an empty list is returned. Every request also sends the current UTC time string.
            result = ((MyActivity) mContext).GetAlbums(mPage,
                    MSystem.USER_KEY, MSystem.USER_ID, mdevID, mPhoneNumber,
                    MyActivity.GetUTCdatetimeAsString(), mquery, mlocation);

            if (result != null) {
                JSONArray albumArray;

                String TAG_album_id = "album_id", TAG_album_name = "album_name", TAG_Mname = "album_Mname", TAG_album_image = "album_image";

                String getAlbumID, getAlbumName, getAlbumImage, mgetAlbumName;
                String getSecondAlbumImage, getSecondAlbumName, mgetSecondAlbumName, getSecondAlbumID;

                try {

                    Resources res = mContext.getResources();

                    // An empty array still parses below and yields no rows; this flag is the only
                    // signal that no more pages exist.
                    if (result.equals("[]")) {
                        mReachedLastPage = true;
                    }

                    albumArray = new JSONArray(result);

                    int albumCount = albumArray.length();

                    // albums are consumed in pairs, one pair per row
                    for (int i = 0; i < albumCount; i++, i++) {
                        // Entry i fills the left column and entry i + 1 the right. With an odd
                        // count the last row has no right album (null image, id 0). For example,
                        // 5 albums give 3 rows.
                        JSONObject albumObject = albumArray.getJSONObject(i);

                        getAlbumName = albumObject.getString(TAG_album_name);

                        mgetAlbumName = albumObject.getString(TAG_Mname);

                        getAlbumID = albumObject.getString(TAG_album_id);

                        // "MM" selects a fixed media host as the image prefix. Any other location,
                        // including the default "EN", uses the src_album_114 string resource. The
                        // right album follows the same rule.
                        if (mlocation.equals("MM"))
                            getAlbumImage = "http://media.musicstore.example" + albumObject.getString(TAG_album_image);
                        else
                            getAlbumImage = res.getString(R.string.src_album_114) + albumObject.getString(TAG_album_image);

                        getSecondAlbumImage = null;
                        getSecondAlbumName = mgetSecondAlbumName = "";
                        getSecondAlbumID = "0";
                        if (i + 1 < albumCount) {
                        albumObject = albumArray.getJSONObject(i + 1);

                        if (mlocation.equals("MM"))
                            getSecondAlbumImage = "http://media.musicstore.example" + albumObject.getString(TAG_album_image);
                        else
                            getSecondAlbumImage = res.getString(R.string.src_album_114) + albumObject.getString(TAG_album_image);

                        getSecondAlbumName = albumObject.getString(TAG_album_name);

                        mgetSecondAlbumName = albumObject.getString(TAG_Mname);

                        getSecondAlbumID = albumObject.getString(TAG_album_id);
                        }

                        // Language chooses only the names; IDs and images are the same in both
                        // branches. A non-numeric album_id makes parseInt throw, and the outer
                        // catch logs it while keeping the rows already added.
                        if ("Myanmar".equals(MSystem.mlanguage))
                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, Integer
                                    .parseInt(getAlbumID), Integer
                                    .parseInt(getSecondAlbumID),
                                    mgetAlbumName, mgetSecondAlbumName));
                        else
                            dataList.add(new ModelAlbumList(getAlbumImage,
                                    getSecondAlbumImage, Integer
                                    .parseInt(getAlbumID), Integer
                                    .parseInt(getSecondAlbumID),
                                    getAlbumName, getSecondAlbumName));

                    }

                } catch (JSONException e) {
                    // A malformed reply is logged, and the rows parsed before the error are still
                    // returned.
                    Log.e("ERROR", e.toString());

                }
            } else {
                // A null result counts as no connection: SYS_STATUS becomes "D" and onPostExecute
                // shows a toast.
                MSystem.SYS_STATUS = "D";
                mNoConnection = true;
            }

        } catch (Exception e) {
            Log.e("EA_DEMO", "Error fetching product list", e);
        }

        return dataList;
    }

    @Override
    protected void onPostExecute(
            List<ModelAlbumList> mAlbums) {
        super.onPostExecute(mAlbums);
        // Reset before anything else, even when the page is empty or the connection failed.
        mAdapter.mLoading = false;
        if (mNoConnection) {
            Toast.makeText(mContext, "No Internet connection",
                    Toast.LENGTH_LONG).show();
        }

        // mAlbums is never null, because doInBackground returns its list on every path; an empty
        // list adds nothing.
        for (ModelAlbumList m : mAlbums) {
            mAdapter.add(m);
        }

        mAdapter.notifyDataSetChanged();

        if (mReachedLastPage) {
            // Called after the rows are added, so the final page's items are already in the
            // adapter when it is told there are no more.
            mAdapter.notifyNoMoreItems();
        }
    }

}
