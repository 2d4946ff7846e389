/*
 * Shows six genre tiles and opens FragmentAlbumGenre filtered to the tapped genre. onCreateView
 * sets the title and refreshes the shared login and language values in MSystem from preferences.
 * It then inflates the layout and gives each tile a click listener. All six listeners build the
 * same replace-and-back-stack transaction and differ only in the two-letter "Filter" code they
 * pass.
 */
package net.selrafen.mplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

public class FragmentGenres extends Fragment {
    private View view;
    private FrameLayout flpop, flhiphop, flrock, flmusical, flinstrumental, flclassical;
    public FragmentGenres() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        ((MyActivity) getActivity()).setTitle(getResources().getString(R.string.genre_title));
        // Reloads the static login values each time this view is made, so screens opened from here
        // see the stored values. Missing entries become "NA", and the key and user id are trimmed
        // of surrounding spaces.
        MSystem.USER_STATUS = PrefUtils.getFromPrefs(getActivity(),"PREFS_LOGIN_STATUS", "NA");
        MSystem.USER_KEY = PrefUtils.getFromPrefs(getActivity(),"PREFS_LOGIN_KEY", "NA").trim();
        MSystem.USER_ID = PrefUtils.getFromPrefs(getActivity(), "PREFS_LOGIN_USERNAME",  "NA").trim();
        // Only "MY" switches the locale and sets the shared Myanmar flag. Any other value leaves
        // an earlier setting as it was.
        String local_language = PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN");
        if (local_language.equals("MY")) {
            MyActivity.setLocale("my", getActivity());
            MSystem.mlanguage = "Myanmar";
        }

        view = inflater.inflate(R.layout.fragment_genres, container, false);

        // All six ids must exist in fragment_genres. A missing one leaves its field null, and the
        // matching setOnClickListener call below throws.
        flpop = (FrameLayout) view.findViewById(R.id.Myanmarpop);
        flrock = (FrameLayout) view.findViewById(R.id.Myanmarrock);
        flclassical = (FrameLayout) view.findViewById(R.id.Myanmarclassical);
        flmusical = (FrameLayout) view.findViewById(R.id.Myanmarmusical);
        flinstrumental = (FrameLayout) view.findViewById(R.id.Myanmarinstrumental);
        flhiphop = (FrameLayout) view.findViewById(R.id.Myanmarhiphop);
        // The pop tile passes "PA". Each listener makes a new Bundle and a new fragment per tap,
        // so repeated taps push separate back-stack entries.
        flpop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString("Filter", "PA");
                FragmentAlbumGenre toFragment = new FragmentAlbumGenre();
                toFragment.setArguments(arg);
                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                // Replaces the shared content container and adds the change to the back stack
                // under the shared tag, so Back returns to this grid.
                ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });
        // The rock tile passes "RA".
        flrock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString("Filter", "RA");
                FragmentAlbumGenre toFragment = new FragmentAlbumGenre();
                toFragment.setArguments(arg);
                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });
        // The classical tile passes "CA".
        flclassical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString("Filter", "CA");
                FragmentAlbumGenre toFragment = new FragmentAlbumGenre();
                toFragment.setArguments(arg);
                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });
        // The instrumental tile passes "IA".
        flinstrumental.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString("Filter", "IA");
                FragmentAlbumGenre toFragment = new FragmentAlbumGenre();
                toFragment.setArguments(arg);
                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });
        // The hip-hop tile passes "HA".
        flhiphop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString("Filter", "HA");
                FragmentAlbumGenre toFragment = new FragmentAlbumGenre();
                toFragment.setArguments(arg);
                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });
        // The musical tile passes "RP".
        flmusical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arg = new Bundle();
                arg.putString("Filter", "RP");
                FragmentAlbumGenre toFragment = new FragmentAlbumGenre();
                toFragment.setArguments(arg);
                String FRAGMENT_TAG = "MMP3_TAG";
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
                ft.addToBackStack(FRAGMENT_TAG);
                ft.commit();
            }
        });
        return view;
    }

}
