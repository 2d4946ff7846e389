/*
 * Shows a list of new albums fetched through a native call, and opens an album's page when a row
 * is tapped. onCreateView copies login values from preferences into the static MSystem fields and
 * reads device id, phone number, location and language. It then inflates the layout and, on the
 * first view of this instance only, starts DownloadData; later views rebuild the list from the
 * kept dataList. DownloadData shows the activity's progress bar, calls GetNewReleases on a worker
 * thread, parses the JSON array into ModelAlbum entries and calls LoadUI. A null result instead
 * pings a server, and onTaskCompleted shows a toast if that ping fails.
 */
package net.selrafen.mplayer.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.AlbumListAdapter;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentReleases extends Fragment implements NetworkUtil.OnTaskCompleted {
	private ListView mListView;
	/**
	 * Filled only by DownloadData and kept while this fragment instance lives, so LoadUI can
	 * rebuild the list without a new download; entries are only appended here.
	 */
	List<ModelAlbum> dataList = new ArrayList<ModelAlbum>();
	private View view;
	private String mdevID = null;
	private String mPhoneNumber = null;
	/**
	 * Set as soon as the task starts, not when it ends, so a view recreated during the download
	 * calls LoadUI with whatever dataList holds at that moment.
	 */
	private boolean is_loaded = false;
	/**
	 * Replaced in onCreateView by PREFS_LOCATION, default "EN"; it is passed to the native call
	 * and picks the ping host on failure.
	 */
	private String mlocation = "NA";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		((MyActivity) getActivity()).setTitle(getResources().getString(
				R.string.home));

		// Refreshed on every view creation so a download uses the current login; key and username
		// are trimmed, and values not stored come back as "NA".
		MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(),
				"PREFS_LOGIN_STATUS", "NA");
		MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(),
				"PREFS_LOGIN_KEY", "NA").trim();
		MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(),
				"PREFS_LOGIN_USERNAME", "NA").trim();

		// May be null; then mdevID and mPhoneNumber keep their earlier values (null on the first
		// view) and go to the native call as they are.
		TelephonyManager telephonyManager = (TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);

		mlocation = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");

		// Only "MY" changes anything; otherwise MSystem.mlanguage keeps its previous value, which
		// later decides which name fields are listed.
		if (PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN").equals("MY")) {
			MyActivity.setLocale("my",getActivity());
			MSystem.mlanguage = "Myanmar";
		}

		if (telephonyManager != null) {
			try {
				// Any exception here, such as a SecurityException without the phone permission,
				// becomes an empty string instead of stopping view creation.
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

		NetworkUtil.getConnectivityStatusString(getActivity());

		view = inflater.inflate(R.layout.fragment_releases, container, false);

		// A recreated view, for example after Back from an album page, takes the else branch and
		// rebuilds from dataList.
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
		 * Looked up in the activity's layout, not in this fragment's view, when the task object is
		 * built, so the task must be created while the fragment is attached.
		 */
		LinearLayout linlaHeaderProgress = (LinearLayout) getActivity().findViewById(R.id.linlaHeaderProgress);

		@Override
		protected void onPreExecute() {
			linlaHeaderProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			// Runs off the main thread, reading the MSystem values and the fields set in
			// onCreateView, plus the current UTC time string.
			return GetNewReleases(MSystem.USER_KEY, MSystem.USER_ID, mdevID,
					mPhoneNumber, MyActivity.GetUTCdatetimeAsString(),mlocation);
		}

		@Override
		protected void onPostExecute(String jsonreturnstring) {

			// isAdded protects getResources and the list from a detached fragment; a detached
			// fragment with a non-null result takes the else branch and pings as well.
			if (isAdded() && jsonreturnstring != null) {

				final String TAG_album_id = "album_id";
				final String TAG_album_name = "album_name";
				final String TAG_Mname = "album_Mname";
				final String TAG_album_image = "album_image";
				final String TAG_album_artists = "album_artists";
				final String TAG_malbum_artists = "malbum_artists";

				try {

					Resources res = getResources();
					
					JSONArray json = new JSONArray(jsonreturnstring);

					final int jobjectLength = json.length();

					// Each element needs all six keys; a missing key throws JSONException and ends
					// the loop, leaving the albums parsed so far in dataList.
					for (int i = 0; i < jobjectLength; i++) {
						final JSONObject albumObject = json.getJSONObject(i);

						String getAlbumName, getAlbumID, getAlbumImage,getAlbumArtists;
						String mgetAlbumName,mgetAlbumArtists;
						
						getAlbumName = albumObject.getString(TAG_album_name);
						mgetAlbumName = albumObject.getString(TAG_Mname);
						getAlbumID = albumObject.getString(TAG_album_id);
						// The album_base string resource is put in front of the image value to
						// form the full image address.
						getAlbumImage = res.getString(R.string.album_base) + albumObject.getString(TAG_album_image);
						getAlbumArtists = albumObject.getString(TAG_album_artists);
						mgetAlbumArtists = albumObject.getString(TAG_malbum_artists);

						// Myanmar mode lists album_Mname and malbum_artists; any other mode lists
						// album_name and album_artists.
						if (MSystem.mlanguage=="Myanmar"){
							dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), mgetAlbumName, getAlbumImage, mgetAlbumArtists));
						}else{
							dataList.add(new ModelAlbum(Integer.parseInt(getAlbumID), getAlbumName,	getAlbumImage, getAlbumArtists));
						}
					}

				} catch (JSONException e) {
					Log.e("ERROR", e.toString());
				}

				// Also reached after a parse error, so the list shows whatever was added before
				// it.
				LoadUI();
				
				linlaHeaderProgress.setVisibility(View.GONE);
			} else {

				linlaHeaderProgress.setVisibility(View.GONE);
				// a view made again downloads again
				is_loaded = false;
				String serverRef;

				// The value "MM" uses the first host and any other location uses the second; the
				// ping's result arrives in onTaskCompleted.
				if (mlocation.equals("MM")) {
					serverRef = "https://sg.media-api.example/ping";
						} else {
					serverRef= "https://api.media-api.example/ping";
				}
				
				new NetworkUtil.CheckConnection(serverRef, FragmentReleases.this).execute();
			}

		}

	}
	
	/**
	 * Callback from NetworkUtil.CheckConnection; only a failed check gives feedback, and only
	 * while an activity is still attached.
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

	
	/**
	 * Rebuilds the title, click handling and adapter on the current view each time; it needs view
	 * set by onCreateView and an attached activity.
	 */
	private void LoadUI(){
		((MyActivity) getActivity()).setTitle(getResources().getString(
				R.string.home));
		
		// lstAlbum
		mListView = (ListView) view.findViewById(R.id.lstAlbum);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is read from the adapter's item at the tapped position, so it matches the
				// row as shown.
				int album_id = ((ModelAlbum) mListView.getAdapter().getItem(position)).getalbumID();
				Bundle args = new Bundle();
				args.putInt("ALBUM_ID", album_id);
				FragmentAlbum toFragment = new FragmentAlbum();
				toFragment.setArguments(args);
				String FRAGMENT_TAG = "MMP3_TAG";
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// Replacing the container and adding to the back stack lets Back return here with
				// a recreated view.
				ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
				ft.addToBackStack(FRAGMENT_TAG);
				ft.commit();
				
			}
		});

		// A new adapter over the same dataList is made on each call; this fragment's id is passed
		// with the album row layout.
		AlbumListAdapter mAdapter = new AlbumListAdapter (getActivity(), R.layout.template_album_details, dataList,getId());
		
		mAdapter.notifyDataSetChanged();

		mListView.setAdapter(mAdapter);
	}
	
	@Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

	/**
	 * Native call taking the login key and id, device id, phone number, UTC time and location; its
	 * result is handled either as null or as the text of a JSON array of album objects.
	 */
	public native String GetNewReleases(String user_key, String user_id,
			String dev_id, String phone_No, String m_utctime, String location);

}
