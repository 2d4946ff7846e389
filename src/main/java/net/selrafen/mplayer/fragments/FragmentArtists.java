/*
 * Shows a list of artists narrowed by the "Filter" argument, and opens an artist profile when a
 * row is tapped. onCreateView inflates the list and attaches a loading footer. On the first pass
 * it creates an artistAdapter and starts an artistLoader with 0 as its first argument to fill that
 * adapter; later passes reattach the same adapter. onTaskCompleted receives the result of a
 * NetworkUtil task and shows a toast only when that task failed.
 */
package net.selrafen.mplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.artistAdapter;
import net.selrafen.mplayer.adapters.artistLoader;
import net.selrafen.mplayer.models.ModelArtistList;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.NetworkUtil;
import net.selrafen.mplayer.utils.PrefUtils;

public class FragmentArtists extends Fragment implements NetworkUtil.OnTaskCompleted {

    boolean is_loaded = false;
    private View view;
    private ListView mListView;
    private artistAdapter mAdapter;
    private String mfilter = null;
    private String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public FragmentArtists() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.artist_title));

        // The returned status string is not stored.
        NetworkUtil.getConnectivityStatusString(getActivity());

        // The language preference defaults to "EN". Only "MY" switches the locale and sets the
        // shared MSystem.mlanguage flag, which the browse screen reads to pick Myanmar names. Any
        // other value changes neither, so a flag set earlier stays set.
        String local_language = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
        if (local_language.equals("MY")) {
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage = "Myanmar";
        }

        view = inflater.inflate(R.layout.fragment_artist, container, false);

        // getArguments() must be non-null here, or this line throws. A missing "Filter" key gives
        // null, which is passed unchanged to both the adapter and the loader.
        mfilter = this.getArguments().getString("Filter");
        mListView = (ListView) view.findViewById(R.id.artistlistView);
        // ---add a footerView ---
        LinearLayout footerLayout = (LinearLayout) inflater.inflate(R.layout.loading_bottom, null);
        TextView footerText = (TextView)footerLayout.findViewById(R.id.textView);
        mListView.addFooterView(footerLayout);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Bundle arg = new Bundle();
                try {
                    // This reads from the list's own adapter, not mAdapter, so positions count the
                    // footer. A tap on the footer gets no model, and the resulting exception ends
                    // the handler.
                    int artistId = ((ModelArtistList) mListView.getAdapter().getItem(position)).artistID;
                    // Send artist id to artist profile fragment
                    arg.putInt("ARTIST_ID", artistId);
                    // Replaces the shared content container and records the change on the back
                    // stack. Back then returns here, and onCreateView runs again with is_loaded
                    // already true.
                    FragmentArtistProfile toFragment = new FragmentArtistProfile();
                    toFragment.setArguments(arg);
                    String FRAGMENT_TAG = "MMP3_TAG";
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                    ft.addToBackStack(FRAGMENT_TAG);
                    ft.commit();

                } catch (Exception e) {
                }
            }
        });


        // is_loaded and mAdapter outlive the view while the fragment sits on the back stack. Coming back
        // reuses the filled adapter instead of loading again.
        if (!is_loaded) {
            mAdapter = new artistAdapter(getActivity(), R.layout.artist_item_list_row, footerLayout, mfilter);
            mListView.setAdapter(mAdapter);
            // Load Artists lists here
            artistLoader aLoader = new artistLoader(0, getActivity(), mAdapter, mfilter);
            aLoader.execute();
            is_loaded = true;
        } else {
            mListView.setAdapter(mAdapter);
        }


        return view;


    }


    @Override
    public void onDestroy() {
        // Asks for a garbage collection before the normal teardown; the runtime is free to ignore
        // the request.
        System.gc();
        super.onDestroy();
    }

    /**
     * Only failures are reported. The activity check keeps a late callback from using a fragment
     * that is no longer attached.
     */
    public void onTaskCompleted(boolean isSuccess) {
        if (!isSuccess) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "No Internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }

}
