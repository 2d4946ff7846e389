/*
 * Builds the main screen: a drawer list whose row positions map through HUBS to
 * FragmentUtils.showHub codes, a search field that opens FragmentSearch with the trimmed query,
 * and a now-playing bar that opens hub code 100. On a fresh start it shows hub -1, then onStart
 * checks MSystem.ALBUM_ID, which another activity sets, and opens that album once. Back leaves the
 * activity when only one back stack entry remains. Static helpers set the app locale and give the
 * current UTC time as text, and four native methods return server JSON.
 */
package net.selrafen.mplayer.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.fragments.DrawerItem;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.fragments.FragmentSearch;
import net.selrafen.mplayer.utils.FragmentUtils;
import net.selrafen.mplayer.utils.MSystem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The main screen: a drawer of screens and a search field, the fragment container, the progress
 * view and the now-playing bar that the fragments find here.
 */
public class MyActivity extends FragmentActivity {

    // showHub codes of the drawer entries, in drawer order
    private static final int[] HUBS = {-1, 0, 1, 2, 5, 6, 7};

    /**
     * Closed after every drawer choice and every search so the chosen screen is not hidden behind
     * the drawer.
     */
    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Row order must match HUBS, because the click listener uses the row position as the index
        // into HUBS; a new row needs a code at the same index there.
        final DrawerItem[] items = {
                new DrawerItem(getString(R.string.browse_title), android.R.drawable.ic_menu_gallery, false),
                new DrawerItem(getString(R.string.home), android.R.drawable.ic_menu_today, false),
                new DrawerItem(getString(R.string.album_recent), android.R.drawable.ic_menu_recent_history, false),
                new DrawerItem(getString(R.string.artist_title), android.R.drawable.ic_menu_myplaces, false),
                new DrawerItem(getString(R.string.navigation_music_diary), android.R.drawable.ic_menu_agenda, false),
                new DrawerItem(getString(R.string.genre_title), android.R.drawable.ic_menu_sort_by_size, false),
                new DrawerItem(getString(R.string.navigation_settings), android.R.drawable.ic_menu_preferences, false)};
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.setAdapter(new ArrayAdapter<DrawerItem>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The stock adapter would write items[position].toString() into the row; the name
                // replaces it and the icon goes to the left of the text.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(items[position].getItemName());
                row.setCompoundDrawablesWithIntrinsicBounds(items[position].getImgResID(), 0, 0, 0);
                return row;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example the third row, position 2, passes code 1.
                FragmentUtils.showHub(MyActivity.this, getSupportFragmentManager(), HUBS[position]);
                mDrawerLayout.closeDrawers();
            }
        });

        ((TextView) findViewById(R.id.search_field)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A blank query returns false, leaving the action unhandled here, so nothing is
                // searched.
                if (v.getText().toString().trim().isEmpty())
                    return false;
                // a hardware Enter comes down and up: search once, on the up
                if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
                    return true;
                // The query goes to the fragment trimmed, under the key search_query.
                Bundle args = new Bundle();
                args.putString("search_query", v.getText().toString().trim());
                FragmentUtils.replace(MyActivity.this, getSupportFragmentManager(), FragmentSearch.class, args);
                mDrawerLayout.closeDrawers();
                return true;
            }
        });

        findViewById(R.id.frame_now_playing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar opens hub code 100 whatever screen is showing.
                FragmentUtils.showHub(MyActivity.this, getSupportFragmentManager(), 100);
            }
        });

        // After a configuration change the fragment manager restores the shown screens itself, so
        // the first hub is added only on a fresh start; adding it again would stack a second copy.
        if (savedInstanceState == null)
            FragmentUtils.showHub(this, getSupportFragmentManager(), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // an album from a push message, put there by LauncherActivity
        if (MSystem.ALBUM_ID > 0) {
            Bundle args = new Bundle();
            args.putInt("ALBUM_ID", MSystem.ALBUM_ID);
            // Reset before the replace so the album opens only once, not again on every later
            // onStart.
            MSystem.ALBUM_ID = 0;
            FragmentUtils.replace(this, getSupportFragmentManager(), FragmentAlbum.class, args);
        }
    }

    @Override
    public void onBackPressed() {
        // the first screen is on the back stack too: Back from it leaves
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            super.onBackPressed();
    }

    /**
     * Locale.setDefault changes the default for the whole process, and updateConfiguration applies
     * the locale to this activity's resources, so strings loaded afterwards use lang; text already
     * set on views stays as it was.
     */
    public static void setLocale(String lang, Activity activity) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // A copy of the current configuration, so only the locale differs from it.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.locale = locale;
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * Locale.US keeps the digits ASCII whatever the default locale is, which matters once
     * setLocale has changed that default; a new formatter per call avoids sharing a
     * SimpleDateFormat between threads.
     */
    public static String GetUTCdatetimeAsString() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    // Implemented in the native library "bridge" (loaded by MPlayer); each returns the server's
    // JSON text, or null when the server can't be reached.
    public native String GetAlbums(int page, String key, String userId, String devId, String phone, String utcTime, String filter, String location);

    public native String GetArtists(int page, String key, String userId, String devId, String phone, String utcTime, String filter, String location);

    /**
     * Takes an album id in place of a page number, and has no filter.
     */
    public native String GetAlbumTracks(int id, String key, String userId, String devId, String phone, String utcTime, String location);

    /**
     * Takes an artist id in place of a page number, and has no filter.
     */
    public native String GetArtistProfile(int id, String key, String userId, String devId, String phone, String utcTime, String location);
}
