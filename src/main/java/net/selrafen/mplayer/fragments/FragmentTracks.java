/*
 * Shows the current play queue passed in through arguments and controls PlaybackService with
 * intents. onCreateView takes the track list and playing position from the Bundle, adds a
 * non-selectable footer with the track count and binds playListAdapter over the same list. Tapping
 * a row, or choosing play in the long-press menu, sends a PLAY intent with the track's id. The
 * menu can also open the track's album page or remove a track, and a removal keeps mPlayingSongPos
 * in step with the list, telling the service when the playing row moves up.
 */
package net.selrafen.mplayer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.activities.MyActivity;
import net.selrafen.mplayer.adapters.playListAdapter;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.services.PlaybackService;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

public class FragmentTracks extends Fragment {

	/**
	 * Replaced by the list from the arguments; the adapter wraps this same list, so removals show
	 * after notifyDataSetChanged.
	 */
	private ArrayList<Track> mPlayList = new ArrayList<>();
	private ListView mcurrentList;
	private playListAdapter adapter;
	/**
	 * Row of the latest context-menu action, overwritten from the menu info each time.
	 */
	private int Currentposition = 0;
	private View mFooter = null;
	private TextView mTotal;
	protected int mSelectedPosition;
	/**
	 * Item ids for the switch in onContextItemSelected; the menu adds PLAY_SELECTION, GO_TO_ALBUM
	 * and DELETE_THIS.
	 */
	protected final int PLAY_SELECTION = 0;
	protected final int GO_TO_ARTIST = 2;
	protected final int GO_TO_ALBUM = 3;
	protected final int DELETE_THIS = 4;
	/**
	 * Every menu item is added under this group, so onContextItemSelected returns false for items
	 * that belong to other menus.
	 */
	protected int mFragmentGroupId = 1;
	/**
	 * Index in mPlayList of the track being played; removals above it shift it down by one.
	 */
	private int mPlayingSongPos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (PrefUtils.getFromPrefs(getActivity(), "PREFS_LANGUAGE", "EN").equals("MY")) {
			MyActivity.setLocale("my",getActivity());
			MSystem.mlanguage = "Myanmar";
		}
		
		View view = inflater.inflate(R.layout.fragment_playing, container, false);

		Bundle bundle = getArguments();

		// The arguments and data_list are required, as neither is null-checked; a missing playing
		// position reads as 0.
		mPlayList = bundle.getParcelableArrayList("data_list");
		mPlayingSongPos = bundle.getInt("playing_song_position_in_list");

		mcurrentList = (ListView) view.findViewById(R.id.lstCurrent);

		mFooter = inflater.inflate(R.layout.list_footer, null);
		mTotal = (TextView) mFooter.findViewById(R.id.lblTotal);

		NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());

		// The count is formatted for the default locale, so it follows the locale set above.
		String footerText = nf_my.format(mPlayList.size());

		mTotal.setText(footerText);

		// Passing isSelectable false keeps taps on the footer, which sits after the last track,
		// from reaching the click listener.
		mcurrentList.addFooterView(mFooter, null, false);

		adapter = new playListAdapter(getActivity(), R.layout.template_playing_details, mPlayList, getId());

		mcurrentList.setAdapter(adapter);

		mcurrentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				PlayCurrentTrack(position);
				
			}
		});

		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(mcurrentList);

		return view;
	}

	/**
	 * Every command is an explicit intent to PlaybackService whose action string names the
	 * command.
	 */
	private Intent buildIntent(String CMD) {
		Intent intent = new Intent(getActivity(), PlaybackService.class);
		intent.setAction(CMD);
		return intent;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Stores the pressed row; onContextItemSelected reads it again from the item's own menu
		// info.
		Currentposition = info.position;
		Track currentTrack = (Track) mcurrentList.getItemAtPosition(Currentposition);

		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(mFragmentGroupId, PLAY_SELECTION, 0, getResources().getString(R.string.playtrack));
		menu.add(mFragmentGroupId, GO_TO_ALBUM, 0, getResources().getString(R.string.albumpage));
		menu.add(mFragmentGroupId, DELETE_THIS, 0, getResources().getString(R.string.action_deletetrack));

		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		mSelectedPosition = mi.position;
		
		// The hint is shown on each long press unless Myanmar mode is on.
		if (MSystem.mlanguage!="Myanmar"){
			Toast.makeText(getActivity(), "Customise your listening experience", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() != mFragmentGroupId) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Currentposition = menuInfo.position;

		switch (item.getItemId()) {
			case PLAY_SELECTION:
				PlayCurrentTrack(Currentposition);
				return true;

			case GO_TO_ALBUM:
				// A SYS_STATUS of "D" blocks the album page and shows a connection toast; any
				// other status opens it.
				if (!MSystem.SYS_STATUS.equals("D")) {

					Bundle args = new Bundle();
					// The pressed row's album id is passed as ALBUM_ID, and the transaction below
					// goes onto the back stack so Back returns to the queue.
					args.putInt("ALBUM_ID", adapter.getItem(Currentposition).getAlbum_id());

					FragmentAlbum toFragment = new FragmentAlbum();
					toFragment.setArguments(args);
					String FRAGMENT_TAG = "MMP3_TAG";
					FragmentManager manager = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
					ft.addToBackStack(FRAGMENT_TAG);
					ft.commit();

				} else {
					Toast.makeText(getActivity(),
							"No Internet Connection",
							Toast.LENGTH_LONG).show();
				}

				return true;

			case DELETE_THIS:
				// The track currently playing can't be removed
				if (MSystem.TRACK_ID != adapter.getItem(Currentposition).getId()){
					// Removal is by object, using the adapter's item at that row; row and list
					// index agree because both share mPlayList.
					mPlayList.remove(adapter.getItem(Currentposition));

					// Only rows above the playing one move it: playing at 5, removing row 2 makes
					// it 4 and notifies the service, while removing row 7 leaves it at 5. At 0 no
					// row above exists.
					if (mPlayingSongPos > 0) {	
						if (mPlayingSongPos > Currentposition) {
							mPlayingSongPos--;
							// The intent carries only the action, with no new position in it.
							Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.UPDATE_PLAY_POSTION");
							getActivity().startService(intent);
						}
					}
					NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());

					// Recounts after the removal so the footer matches the shorter list.
					String footerText = nf_my.format(mPlayList.size());

					mTotal.setText(footerText);

					adapter.notifyDataSetChanged();
				
				} else {
					Toast.makeText(getActivity(), "Sorry, can't remove the song yet.", Toast.LENGTH_LONG).show();
				}
				
				return true;

			default:
				return false;
		}
		
	}
	
	/**
	 * Called for taps and for the play menu item; position indexes mPlayList through the adapter.
	 */
	private void PlayCurrentTrack(int position){

		Intent intent = buildIntent("net.selrafen.mplayer.services.PlaybackService.action.PLAY");

		// The service gets the track's id, not its position, along with a true click_item_in_list
		// flag.
		intent.putExtra("request_play_id", adapter.getItem(position).getId());
		intent.putExtra("click_item_in_list", true);
		// The tapped row becomes the playing one, so later removals above it move the service's
		// position.
		mPlayingSongPos = position;

		getActivity().startService(intent);
		
	}

}
