/*
 * Shows a list of albums chosen by the "Filter" argument. Each time the view is created, it copies
 * login values from preferences into the static MSystem fields, reads the location and language
 * preferences, switches the locale when the language is "MY", and reads the device ID and phone
 * number. It then sets the title from the filter code. On the first creation it builds an
 * AlbumGenreAdapter over dataList and starts an albumLoader for page 1 with that adapter. Later
 * view creations in the same instance only reattach the existing adapter. onTaskCompleted shows a
 * toast when a connectivity check reports false.
 */
package net.selrafen.mplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.AlbumGenreAdapter;
import net.selrafen.mplayer.adapters.albumLoader;
import net.selrafen.mplayer.models.ModelAlbumList;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

public class FragmentAlbumGenre extends Fragment implements NetworkUtil.OnTaskCompleted {

    private AlbumGenreAdapter adapter;
    /**
     * Kept in the instance, not the view, so a rebuilt view reuses the adapter instead of loading
     * again.
     */
    private boolean is_loaded=false;
    private View view;
    private ListView lv;
    private String mdevID=null;
    private String mPhoneNumber=null;
    /**
     * The "NA" default is replaced in onCreateView by the preference value, which falls back to
     * "EN".
     */
    private String mlocation="NA";
    private String mfilter=null;
    int CURRENT_PAGE=1;
    HashMap<String, String> url_maps = new HashMap<String, String>();
    /**
     * Handed to the adapter and kept for the instance's lifetime, so its rows survive a rebuilt
     * view.
     */
    List<ModelAlbumList> dataList = new ArrayList<ModelAlbumList>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // These static fields are shared with other screens; a missing preference yields "NA", and
        // the key and ID are trimmed.
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_STATUS", "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_KEY", "NA").trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME", "NA").trim();

        //device info
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mlocation=PrefUtils.getFromPrefs(getActivity(), "PREFS_LOCATION", "EN");

        String getLanguageStatus = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
        // Only the exact value "MY" switches the locale; any other value leaves both the locale
        // and MSystem.mlanguage as they were.
        if(getLanguageStatus.equals("MY")){
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage="Myanmar";
        }

        if (tm != null) {
            // Each read has its own try, so a failure in one read (for example a
            // SecurityException) gives "" for that value only; if tm is null, both values stay
            // null.
            try{mdevID = tm.getDeviceId();}catch (Exception e){mdevID="";}
            try{mPhoneNumber = tm.getLine1Number();}catch (Exception e){mPhoneNumber="";}
        }

        // The returned status string is not used here.
        NetworkUtil.getConnectivityStatusString(getActivity());

        view = inflater.inflate(R.layout.fragment_genre, container, false);

        Bundle bundle = this.getArguments();
        // The fragment must be created with an arguments Bundle: a null Bundle throws here, and a
        // missing "Filter" key gives null, which ShowActionbarTitle then dereferences.
        mfilter=bundle.getString("Filter");

        ShowActionbarTitle(mfilter);

        lv=(ListView)view.findViewById(R.id.listViewAlbumList);
        LinearLayout footerLayout = (LinearLayout) inflater.inflate(
                R.layout.ui_column_loadmore, null);
        // The footer is added before setAdapter, as ListView requires on older platform versions,
        // and the same footer is passed to the adapter.
        lv.addFooterView(footerLayout);

        if(is_loaded==false){
            adapter = new AlbumGenreAdapter(getActivity(), dataList, R.layout.grid_t_item_filter, footerLayout, mfilter);
            lv.setAdapter(adapter);
            // The loader gets the adapter and the filter and starts at page 1.
            albumLoader aLoader =new albumLoader(1, getActivity(), adapter, mfilter);
            aLoader.execute();
            is_loaded=true;
        }
        else{
            // Reattaches the adapter from the first creation without starting another load.
            lv.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onTaskCompleted(boolean result) {
        // A toast appears only for a false result while the fragment is still attached to an
        // activity.
        if(result==false && getActivity()!=null){
            Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }


    /**
     * Each of the six codes is checked on its own; an unknown code leaves the title unchanged.
     */
    private void ShowActionbarTitle(String mfilter){
        if(mfilter.equals("PA")){
            ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.top_r_pop_album));
        }
        if(mfilter.equals("RA")){
            ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.top_r_new_release));
        }
        if(mfilter.equals("CA")){
            ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.top_r_classical_son));
        }
        if(mfilter.equals("RP")){
            ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.top_r_new_release_play));
        }
        if(mfilter.equals("IA")){
            ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.top_r_independence_song));
        }
        if(mfilter.equals("HA")){
            ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.top_r_gm_new_release));
        }
    }
}
