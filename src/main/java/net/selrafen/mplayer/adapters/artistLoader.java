/*
 * Fetches one page of artists off the main thread and hands it to an artistAdapter. doInBackground
 * refreshes login values from preferences into MSystem and reads the device id, line number and
 * location. It then calls GetArtists on the hosting MyActivity with the page and query, and parses
 * the JSON array it returns into ModelArtistList items. onPostExecute runs on the main thread: it
 * clears the adapter's mLoading flag, shows any message, appends the items and, after an empty
 * page, tells the adapter that no more items exist. The Context must be a MyActivity, since the
 * call is made through a cast.
 */
package net.selrafen.mplayer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.models.ModelArtistList;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class artistLoader extends AsyncTask<Void, Void, List<ModelArtistList>> {
        private final int mPage;
        private final Context mContext;
		private String mdevID = null;
		private String mPhoneNumber = null;
		
		private String mlocation = "NA";
		
        /**
         * The adapter that started this task. It is touched only from onPostExecute.
         */
        private final artistAdapter mAdapter;
        /**
         * Set when the server answers with an empty array. onPostExecute reads it to stop further
         * paging.
         */
        private boolean mReachedLastPage;
        // a toast can only be made on the main thread, so onPostExecute shows it
        private String mMessage;
        private String mquery = "NA";

        public artistLoader(int page, Context context, artistAdapter adapter,String query) {
            mPage = page;
            mContext = context;
            mAdapter = adapter;
            mquery = query;
            mReachedLastPage = false;
        }

        @Override
        protected List<ModelArtistList> doInBackground(Void... params) {
            JSONArray json;
            List<ModelArtistList> mArtists = new ArrayList<ModelArtistList>();
            
            // Login values are reloaded into MSystem's static fields on every page load, with "NA"
            // when a preference is missing. The key and user id are trimmed.
            MSystem.USER_STATUS = PrefUtils.getFromPrefs(mContext.getApplicationContext(), "PREFS_LOGIN_STATUS", "NA");
    		MSystem.USER_KEY = PrefUtils.getFromPrefs(mContext.getApplicationContext(), "PREFS_LOGIN_KEY", "NA").trim();
    		MSystem.USER_ID = PrefUtils.getFromPrefs(mContext.getApplicationContext(), "PREFS_LOGIN_USERNAME", "NA").trim();
    		TelephonyManager telephonyManager = (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    		mlocation = PrefUtils.getFromPrefs(mContext.getApplicationContext(), "PREFS_LOCATION", "EN");
    		
    		// If either telephony call throws, its value becomes an empty string. With no
    		// TelephonyManager, both values stay null and are passed on as null.
    		if (telephonyManager != null){
				try {
					mdevID = telephonyManager.getDeviceId();
				}
				catch (Exception ex){
					mdevID = "";
				}
				
				try {
					mPhoneNumber = telephonyManager.getLine1Number();
				}
				catch (Exception ex) {
					mPhoneNumber = "";
				}
				
			}

            try {
            	// The cast and the call sit inside the outer try, so a failure here is logged and
            	// an empty list is returned.
            	String result = ((MyActivity)mContext).GetArtists(mPage,
    					MSystem.USER_KEY,
    					MSystem.USER_ID,
    					mdevID,
    					mPhoneNumber,
    					MyActivity.GetUTCdatetimeAsString(),
    					mquery,
    					mlocation
    					);
            	
            	if (result != null) {
            		
            		String TAG_artist_id = "artist_id";
            		String TAG_artist_name = "artist_name";
            		String TAG_artist_Mname = "artist_Mname";
            		String TAG_artist_image = "artist_image";
            		String TAG_artist_album_count = "artist_album_count";
    						
            		Resources res=mContext.getResources();
            		
            		// an empty array means there are no more pages
            		if ( result.equals("[]")){
            			
            			// The empty array still parses below and yields no items, so onPostExecute
            			// adds nothing and then calls notifyNoMoreItems.
            			mReachedLastPage = true;
            		}
            		
            		try {
            			
            			json = new JSONArray(result);
            		} catch (JSONException e) {
            			
            			// A parse failure yields no items and a toast but leaves mReachedLastPage
            			// false, so paging is not stopped.
            			json = null;
            			mMessage = "Sorry, can't load the artists data";
            			Log.e("log_tag", "parssing  error " + e.toString());
            		}
            		
            		
            		if (json != null) {
            			for (int i = 0; i < json.length(); i++) {
            				
            				// A missing field, or an id or count that is not a number, throws here
            				// and ends the loop through the outer catch. Items parsed before that
            				// point are still returned.
            				JSONObject artistObject = json.getJSONObject(i);
            					
        					// get all attribute from json
    						String getArtistName = artistObject.getString(TAG_artist_name);
    						String mgetArtistName = artistObject.getString(TAG_artist_Mname);
    						String getArtistID = artistObject.getString(TAG_artist_id);
    						// The artist_image value is a path appended to the base URL held in
    						// the url_artist string resource.
    						String getArtistImage = res.getString(R.string.url_artist) + artistObject.getString(TAG_artist_image);
    						String getAlbumCount = artistObject.getString(TAG_artist_album_count);
    						NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());
    						
    						
    						// With the Myanmar language, the artist_Mname name is shown and the
    						// album count is parsed and reformatted for the default locale; for
    						// example, "1234" becomes "1,234" in an English locale. Otherwise the
    						// name and the count string are used as received.
    						if ("Myanmar".equals(MSystem.mlanguage))
							{
                             	mArtists.add(new ModelArtistList(Integer.parseInt(getArtistID),getArtistImage, mgetArtistName,  nf_my.format(Integer.parseInt(getAlbumCount))));
							}
    						else
    						{
                             	mArtists.add(new ModelArtistList(Integer.parseInt(getArtistID),getArtistImage, getArtistName,  getAlbumCount));
    						}
            			}
            			
            		}
            	}
            	else	
            	{
            		// A null result is treated as no connection: SYS_STATUS is set to "D" and the
            		// toast tells the user.
            		MSystem.SYS_STATUS = "D";
						mMessage = "No Internet connection";
            	}
        		
            	

            } catch (Exception e) {
                Log.e("EA_DEMO", "Error fetching artists list", e);
            }
            
            return mArtists;
        }

        @Override
        protected void onPostExecute(List<ModelArtistList> mArtists) {
            super.onPostExecute(mArtists);
            // Cleared first, so the adapter can start the next page even when this one failed or
            // was empty.
            mAdapter.mLoading = false;
            if (mMessage != null) {
            	Toast.makeText(mContext, mMessage, Toast.LENGTH_LONG).show();
            }
            for (ModelArtistList m : mArtists) {
                mAdapter.add(m);
            }
            // ArrayAdapter.add already notifies by default. This call also refreshes the list when
            // no item was added.
            mAdapter.notifyDataSetChanged();
            if (mReachedLastPage) {
            	mAdapter.notifyNoMoreItems();
            }
        }
    }
