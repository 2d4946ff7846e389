/*
 * Searches for the text passed in the search_query argument and lists matching albums and artists
 * under two section headers. onCreateView refreshes login values in the static MSystem fields,
 * reads device id, phone number, location and language, URL-encodes the query into a parameter
 * string and starts DownloadData on the first view only. DownloadData calls the native
 * ProcessSearch on a worker thread and expects a JSON object holding search_Albums and
 * search_Artists arrays. Each array gets a SectionHeader followed by ModelAlbum or ModelArtistList
 * entries in dataList, which LoadUI binds to the list. A null result pings a server instead, and
 * onTaskCompleted warns when that ping fails.
 */
package net.selrafen.mplayer.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.searchAdapter;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.models.ModelArtistList;
import net.selrafen.mplayer.models.SectionHeader;
import net.selrafen.mplayer.models.headerCheck;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearch extends Fragment implements NetworkUtil.OnTaskCompleted {
	private ListView mListView;
	private View view;
	/**
	 * One mixed list of headers, albums and artists, all typed as headerCheck; it lasts as long as
	 * this fragment instance and is only appended to.
	 */
	List<headerCheck> dataList = new ArrayList<headerCheck>();
	private boolean is_loaded = false;
	private String mdevID = null;
	private String mPhoneNumber = null;
	/**
	 * The arguments must be present: only the encoding step is inside a try, and setTitle reads
	 * search_query from the Bundle directly.
	 */
	private Bundle bSearch;
	private String query;
	private String mlocation = "NA";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Copied from preferences on each view creation so the search runs with the current login;
		// key and username are trimmed, and missing values read as "NA".
		MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(),
				"PREFS_LOGIN_STATUS", "NA");
		MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(),
				"PREFS_LOGIN_KEY", "NA").trim();
		MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(),
				"PREFS_LOGIN_USERNAME", "NA").trim();

		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);

		mlocation = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");

		if (PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN").equals("MY")) {
			MyActivity.setLocale("my",getActivity());
			MSystem.mlanguage = "Myanmar";
		}
		
		// If no TelephonyManager is returned, the device id and phone number stay null on the
		// first view and are passed on like that.
		if (telephonyManager != null) {
			try {
				// Any exception, for example a SecurityException without the phone permission,
				// turns the value into an empty string.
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

		bSearch = getArguments();
		try {
			// Encodes as UTF-8 form data; any exception, including a missing search_query, leaves
			// query null.
			query = URLEncoder.encode(bSearch.getString("search_query"), "UTF-8");
		} catch (Exception e) {
			query =  null;
		}

		((MyActivity) getActivity()).setTitle(bSearch.getString("search_query"));

		view = inflater.inflate(R.layout.fragment_search, container, false);

		// The title shows the text searched; the request carries the encoded text, e.g. "a b" as
		// "a+b". A null query becomes the text "null" here. Language and size are fixed whatever
		// the app language.
		query = "?query=" + query +"&language=EN&size=23";

		
		// Only the first view of this instance searches; the parameter string is rebuilt on every
		// view but is read only by a new download.
		if (!is_loaded){
			new DownloadData().execute();
			is_loaded = true;
		}else{
			LoadUI();
		}

		return view;
	}


	private class DownloadData extends AsyncTask<Object, Void, String> {
		/**
		 * Found in the activity's layout when the task object is built, so the fragment must be
		 * attached when DownloadData is created.
		 */
		LinearLayout linlaHeaderProgress = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

		@Override
		protected void onPreExecute() {
			linlaHeaderProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			// query now holds the whole parameter string built in onCreateView, not the raw search
			// text.
			return ProcessSearch(query, MSystem.USER_KEY, MSystem.USER_ID,
					mdevID, mPhoneNumber, MyActivity.GetUTCdatetimeAsString(),mlocation);
		}

		@Override
		protected void onPostExecute(String jsonreturnstring) {

			// Both a detached fragment and a null result take the else branch.
			if (isAdded() && jsonreturnstring != null) {

				final String TAG_album_id = "album_id";
				final String TAG_album_name = "album_name";
				final String TAG_Mname = "album_Mname";
				final String TAG_album_image = "album_image";
				final String TAG_malbum_artists = "malbum_artists";

				final String TAG_artist_id = "artist_id";
				final String TAG_artist_name = "artist_name";
				final String TAG_artist_Mname = "artist_Mname";
				final String TAG_artist_image = "artist_image";
				final String TAG_artist_album_count = "artist_album_count";

				try {

					Resources res = getResources();
					
					// Both arrays are fetched before anything is added, so if either key is
					// missing nothing from this response is added, not even the headers.
					JSONObject jsnobject = new JSONObject(jsonreturnstring);

					JSONArray ResultAlbums = jsnobject
							.getJSONArray("search_Albums");
					JSONArray ResultArtists = jsnobject
							.getJSONArray("search_Artists");

					final int jobjectLengthA = ResultAlbums.length();

					// Added even when search_Albums is empty, so a search with no results still
					// shows both headers.
					dataList.add(new SectionHeader(getResources().getString(R.string.album), R.drawable.list_headerone, View.GONE));

					// A missing key in any album throws JSONException and skips the remaining
					// albums, the artist header and all artists.
					for (int i = 0; i < jobjectLengthA; i++) {
						final JSONObject albumObject = ResultAlbums.getJSONObject(i);

						String getAlbumName, getAlbumID, getAlbumImage,getAlbumArtists;
						String mgetAlbumName,mgetAlbumArtists;
						
						getAlbumName = albumObject.getString(TAG_album_name);
						mgetAlbumName = albumObject.getString(TAG_Mname);
						getAlbumID = albumObject.getString(TAG_album_id);
						// The album_base prefix is used for album and artist images alike.
						getAlbumImage = res.getString(R.string.album_base) + albumObject.getString(TAG_album_image);
						getAlbumArtists = albumObject.getString("album_artists");
						mgetAlbumArtists = albumObject.getString(TAG_malbum_artists);

						// Myanmar mode lists album_Mname and malbum_artists; any other mode lists
						// album_name and album_artists.
						if (MSystem.mlanguage=="Myanmar"){
							dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), mgetAlbumName, getAlbumImage, mgetAlbumArtists));
						}else{
							dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), getAlbumName,	getAlbumImage, getAlbumArtists));
						}
					}

					final int jobjectLengthAr = ResultArtists.length();

					// Starting from an empty list, 2 albums and 3 artists give 7 entries: album
					// header at 0, albums at 1 and 2, artist header at 3, artists at 4 to 6.
					dataList.add(new SectionHeader(getResources().getString(R.string.artist), R.drawable.list_headertwo, View.GONE));
					
					for (int i = 0; i < jobjectLengthAr; i++) {
						final JSONObject artistObject = ResultArtists.getJSONObject(i);

						String getArtistName, getArtistID,getAlbumCount, getArtistImage;
						String mgetArtistName;
						
						getArtistName = artistObject.getString(TAG_artist_name);
						mgetArtistName = artistObject.getString(TAG_artist_Mname);
						getArtistID = artistObject.getString(TAG_artist_id);
						getArtistImage = res.getString(R.string.album_base) + artistObject.getString(TAG_artist_image);
						getAlbumCount = artistObject.getString(TAG_artist_album_count);

						// Formats the album count for the default locale; only the Myanmar branch
						// uses it, and there the count must parse as an int.
						NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());

						// Myanmar mode shows artist_Mname with the locale-formatted count; any
						// other mode shows artist_name with the count text exactly as received.
						if (MSystem.mlanguage=="Myanmar"){
							dataList.add(new ModelArtistList(Integer.parseInt(getArtistID), getArtistImage, mgetArtistName, nf_my.format(Integer.parseInt(getAlbumCount))));
						}else{
							dataList.add(new ModelArtistList(Integer.parseInt(getArtistID), getArtistImage, getArtistName, getAlbumCount));
						}
					
					}

				} catch (JSONException e) {
					Log.e("ERROR", e.toString());
				}

				// Also runs after a parse error, showing whichever entries were appended before
				// it.
				LoadUI();
				
				linlaHeaderProgress.setVisibility(View.GONE);
			} else {

				linlaHeaderProgress.setVisibility(View.GONE);
				// a view made again downloads again
				is_loaded = false;
				String serverRef;

				// "MM" selects the first ping host and any other location the second; the outcome
				// is delivered to onTaskCompleted.
				if (mlocation.equals("MM")) {
					serverRef = "https://sg.media-api.example/ping";
						} else {
					serverRef= "https://api.media-api.example/ping";
				}
				
				new NetworkUtil.CheckConnection(serverRef, FragmentSearch.this).execute();
				
			}

		}

	}

	/**
	 * Reached through NetworkUtil.CheckConnection; it only acts on a failed check and only while
	 * an activity is attached.
	 */
	@Override
	public void onTaskCompleted(boolean connectionStatus) {
		if (!connectionStatus) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "No Internet connection",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	
	private void LoadUI(){
		// Each call binds a new searchAdapter over the shared dataList to the current view's list,
		// giving it the album row layout and this fragment's id.
		mListView = (ListView) view.findViewById(R.id.lstSearch);
		searchAdapter mAdapter = new searchAdapter(getActivity(), R.layout.template_album_details, dataList, getId());

		mAdapter.notifyDataSetChanged();

		mListView.setAdapter(mAdapter);
	}
	
	@Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }
	
	/**
	 * Native search taking the prebuilt parameter string first, then login key and id, device id,
	 * phone number, UTC time and location; its result is handled either as null or as the text of
	 * a JSON object.
	 */
	public native String ProcessSearch(String q, String user_key,
			String user_id, String dev_id, String phone_No, String m_utctime,String location);
}
