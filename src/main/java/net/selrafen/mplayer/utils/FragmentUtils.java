/*
 * Swaps the screen shown in R.id.dynamical_fragment. replace instantiates the requested fragment
 * class with optional arguments and commits a back-stack transaction, giving playbackFragment
 * slide animations; showHub maps an integer hub code to one of the fragment classes and calls
 * replace with no arguments.
 */
package net.selrafen.mplayer.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.fragments.FragmentAlbumGenre;
import net.selrafen.mplayer.fragments.FragmentArtistHost;
import net.selrafen.mplayer.fragments.FragmentArtistProfile;
import net.selrafen.mplayer.fragments.FragmentBrowse;
import net.selrafen.mplayer.fragments.FragmentGenres;
import net.selrafen.mplayer.fragments.FragmentMusicDiary;
import net.selrafen.mplayer.fragments.FragmentPreferences;
import net.selrafen.mplayer.fragments.FragmentRecent;
import net.selrafen.mplayer.fragments.FragmentReleases;
import net.selrafen.mplayer.fragments.playbackFragment;

public class FragmentUtils {
    /**
     * Shared by every fragment and back-stack entry, so looking fragments up by this tag finds
     * whichever screen was placed last.
     */
    public static String FRAGMENT_TAG = "MMP3_TAG";

    /**
     * Every fragment replaces R.id.dynamical_fragment under the same tag and is added to the back stack, so
     * Back returns to the previous screen.
     */
    public static void replace(Context context, FragmentManager fragmentManager, Class clss, Bundle arguments) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The class is matched by its simple name, so renaming playbackFragment drops its
        // animations without any error.
        if (clss.getSimpleName().equals("playbackFragment")) {
            // Arguments are enter, exit, popEnter, popExit: the fragment slides up when shown and
            // slides down when popped, and the zeros leave the other two transitions unanimated.
            ft.setCustomAnimations(
                    R.anim.slide_up,  // animation when the fragment comes into view
                    0,
                    0,
                    R.anim.slide_down // animation when the fragment goes back into view
            );
            // Fragment.instantiate builds the fragment by class name through its public
            // no-argument constructor and attaches the arguments, which may be null.
            ft.replace(R.id.dynamical_fragment, Fragment.instantiate(context,clss.getName(),arguments), FRAGMENT_TAG);
            ft.addToBackStack(FRAGMENT_TAG);
        }
        else
        {
            ft.replace(R.id.dynamical_fragment, Fragment.instantiate(context,clss.getName(),arguments), FRAGMENT_TAG);
            ft.addToBackStack(FRAGMENT_TAG);
        }
        // commit runs asynchronously and throws if called after the activity has saved its state.
        ft.commit();
    }
    /**
     * Passes null arguments, so the new fragment has no arguments set.
     */
    public static void replace(Context context, FragmentManager fragmentManager, Class clss) {
        replace(context, fragmentManager, clss, null);
    }

    public static void showHub(Context context, FragmentManager fragmentManager,int hubToShow)
    {
        // Codes: -1 browse, 0 releases, 1 recent, 2 artist host, 3 artist profile, 4 album, 5
        // music diary, 6 genres, 7 preferences, 8 album genre, 100 playback; any other code leaves
        // the screen unchanged.
        switch(hubToShow)
        {
            case -1:
                FragmentUtils.replace(context, fragmentManager, FragmentBrowse.class);
                break;
            case 0:
                FragmentUtils.replace(context, fragmentManager, FragmentReleases.class);
                break;
            case 1:
                FragmentUtils.replace(context, fragmentManager, FragmentRecent.class);
                break;
            case 2:
                FragmentUtils.replace(context, fragmentManager, FragmentArtistHost.class);
                break;
            case 3:
                FragmentUtils.replace(context, fragmentManager, FragmentArtistProfile.class);
                break;
            case 4:
                FragmentUtils.replace(context, fragmentManager, FragmentAlbum.class);
                break;
            case 5:
                FragmentUtils.replace(context, fragmentManager, FragmentMusicDiary.class);
                break;
            case 6:
                FragmentUtils.replace(context, fragmentManager, FragmentGenres.class);
                break;
            case 7:
                FragmentUtils.replace(context, fragmentManager, FragmentPreferences.class);
                break;
            case 8:
                FragmentUtils.replace(context, fragmentManager, FragmentAlbumGenre.class);
                break;
            case 100:
                    FragmentUtils.replace(context, fragmentManager, playbackFragment.class);

                break;
        }
    }
}
