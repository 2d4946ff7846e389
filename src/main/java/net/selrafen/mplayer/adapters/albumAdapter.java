/*
 * Shows a mixed list of section headers, single linked-album rows and two-album grid rows, all of
 * which implement headerCheck. getItemViewType sorts each item into one of the three kinds.
 * getView then inflates that kind's layout, casts the item to SectionHeader, ModelAlbum or
 * ModelAlbumList, and fills the row. Tapping an album in either row kind calls LoadFragment, which
 * swaps a FragmentAlbum for that album ID into the activity's dynamical_fragment container. The
 * constructor's context is used as an Activity for inflating and as a FragmentActivity for the
 * fragment manager.
 */
package net.selrafen.mplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.models.ModelAlbumList;
import net.selrafen.mplayer.models.SectionHeader;
import net.selrafen.mplayer.models.headerCheck;
import net.selrafen.mplayer.ui.m_TextView;

public class albumAdapter extends ArrayAdapter<headerCheck> {
	int layoutResID;
	private List<headerCheck> _items;
	private int lastPosition = -1;
	private Context _context;
	int fragmentContext;
	ImageLoader imageLoader;
	DisplayImageOptions ILoptions;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public albumAdapter(Context context, int layoutResourceID,
			List<headerCheck> AlbList, int origFragmentID) {

		super(context, layoutResourceID, AlbList);
		_items = AlbList;
		_context = context;
		fragmentContext = origFragmentID;
		layoutResID = layoutResourceID;
		imageLoader = ImageLoader.getInstance();

		ILoptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.showImageOnLoading(R.drawable.placehold).showImageForEmptyUri(R.drawable.placehold)
				.showImageOnFail(R.drawable.placehold).build();
	}

	@Override
	public int getCount() {
		return _items == null ? 0 : _items.size();
	}

	// 1 = section header, 2 = linked album row, 0 = two-column album row
	@Override
	public int getItemViewType(int position) {

		// isHeader is checked first, so a header that is also a ModelAlbum is still type 1.
		// Anything that is neither a header nor a ModelAlbum falls to type 0 and is cast to
		// ModelAlbumList in getView.
		return _items.get(position).isHeader() ? 1
				: _items.get(position) instanceof ModelAlbum ? 2
						: 0;
	}

	@Override
	public headerCheck getItem(int position) {
		return _items.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;
		headerCheck item = _items.get(position);
		int type = getItemViewType(position);

		// The context must be an Activity or this cast throws ClassCastException; LoadFragment
		// further needs a FragmentActivity.
		LayoutInflater inflater = ((Activity) _context).getLayoutInflater();

		// Each call inflates a new row for the item's type; only type 0 uses the layout passed to
		// the constructor.
		if (type == 1)
			row = inflater.inflate(R.layout.single_section, null);
		else if (type == 2)
			row = inflater.inflate(R.layout.list_linked_album, null);
		else
			row = inflater.inflate(layoutResID, parent, false);

		if (item != null) {

			if (item.isHeader()) {
				TextView txtHeader = (TextView) row
						.findViewById(R.id.txtSection);
				// The title, icon resource and button visibility all come from the SectionHeader.
				// getButton's value goes straight to setVisibility, so it must be View.VISIBLE,
				// INVISIBLE or GONE.
				txtHeader.setText(((SectionHeader) item).getTitle());

				// The icon view is looked up by an id from the slider library's R class, so
				// single_section must use that id.
				ImageView imagHeader = (ImageView) row
						.findViewById(com.daimajia.slider.library.R.id.icon);
				imagHeader.setImageResource(((SectionHeader) item)
						.getIcon());

				TextView seeButton = (TextView) row
						.findViewById(R.id.btnSection);
				seeButton.setVisibility(((SectionHeader) item).getButton());
			} else if (type == 2) {

				final ViewListHolder holderlist = new ViewListHolder();

				holderlist.ImgAlbum = (ImageView) row
						.findViewById(R.id.Album_icon);
				holderlist.txtName = (TextView) row
						.findViewById(R.id.AlbumName);
				holderlist.txtArtists = (TextView) row
						.findViewById(R.id.Artists);
				holderlist.mainlsc = (LinearLayout) row
						.findViewById(R.id.mainlist);
				row.setTag(holderlist);
				final ModelAlbum album = (ModelAlbum) item;

				// The whole linked row is the tap target, not just its image.
				holderlist.mainlsc.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// album is final, so each click captures this row's own album ID.
						LoadFragment(album.getalbumID());

					}
				});

				// The cover loads asynchronously with the placeholder options, while the name and
				// artist text are set immediately.
				imageLoader.displayImage(album.getalbumImage(),
						holderlist.ImgAlbum, ILoptions, animateFirstListener);

				holderlist.txtName.setText(album.getalbumName());
				holderlist.txtArtists.setText(album.getalbumArtists());

			} else if (type == 0) {

				final ViewHolder holder = new ViewHolder();

				holder.ImgFirst = (ImageView) row
						.findViewById(R.id.mainIconFirst);
				holder.ImgSecond = (ImageView) row
						.findViewById(R.id.mainIconSecond);
				holder.txtFirst = (m_TextView) row
						.findViewById(R.id.txtEngFirst);
				holder.txtSecond = (m_TextView) row
						.findViewById(R.id.txtEngSecond);
				holder.rlfc = (RelativeLayout) row.findViewById(R.id.FirstRow);
				holder.rlsc = (RelativeLayout) row.findViewById(R.id.SecondRow);
				row.setTag(holder);
				holder.viewSpacer = row
						.findViewById(R.id.spaceViewAlbum);

				final ModelAlbumList mlist = (ModelAlbumList) item;

				// Each half of the row opens its own album: the left half uses the left ID and the
				// right half uses the right ID.
				holder.rlfc.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						LoadFragment(mlist.getLeftAlbumID());
					}
				});

				holder.rlsc.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						LoadFragment(mlist.getRightAlbumID());
					}
				});

				if (type != 1) {
					// A null column URL leaves that half's image and caption unset.
					if (mlist.getColumnOne() != null) {
						imageLoader.displayImage(mlist.getColumnOne(),
								holder.ImgFirst, ILoptions,
								animateFirstListener);
						holder.txtFirst.setText(mlist.getLeftAlbumName());
					}
					if (mlist.getColumnTwo() != null) {
						imageLoader.displayImage(mlist.getColumnTwo(),
								holder.ImgSecond, ILoptions,
								animateFirstListener);
						holder.txtSecond.setText(mlist.getRightAlbumName());
					}

					// Applies to a row with no right album, for example a ModelAlbumList built as
					// albumLoader does for an odd album count, with a null second image. The row
					// then hides the right half and the spacer, sets the left caption to 15 sp and
					// makes the left half 100 pixels wide.
					if (mlist.getColumnTwo() == null) {
						holder.rlsc.setVisibility(View.GONE);
						holder.txtFirst.setTextSize(15);
						holder.viewSpacer.setVisibility(View.GONE);
						holder.rlfc.getLayoutParams().width = 100;
					}
				}

			}

		} else {
			final ViewHolder holder = (ViewHolder) row.getTag();
		}

		return row;
	}

	private class ViewHolder {
		ImageView ImgFirst, ImgSecond;
		m_TextView txtFirst, txtSecond;
		RelativeLayout rlfc, rlsc;
		View viewSpacer;
	}

	private class ViewListHolder {
		ImageView ImgAlbum;
		TextView txtName;
		TextView txtArtists;
		LinearLayout mainlsc;
	}

	/**
	 * Replaces the content of dynamical_fragment with a FragmentAlbum for this ID, passed as
	 * "ALBUM_ID". The back-stack entry lets Back return to this list.
	 */
	private void LoadFragment(int albumID) {
		Bundle args = new Bundle();
		args.putInt("ALBUM_ID", albumID);

		final FragmentAlbum toFragment = new FragmentAlbum();
		toFragment.setArguments(args);
		// The same string tags the fragment and names its back-stack entry.
		final String FRAGMENT_TAG = "MMP3_TAG";
		FragmentManager manager = ((FragmentActivity) _context)
				.getSupportFragmentManager();
		final FragmentTransaction ft = manager.beginTransaction();
		ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
		ft.addToBackStack(FRAGMENT_TAG);
		// commit schedules the transaction instead of running it immediately; it throws
		// IllegalStateException if called after the activity has saved its state.
		ft.commit();
	}

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades in over 900 ms. This listener class keeps its own static URI list,
					// separate from the lists in the other adapters.
					FadeInBitmapDisplayer.animate(imageView, 900);
					displayedImages.add(imageUri);
				}
			}
		}

	}
}
