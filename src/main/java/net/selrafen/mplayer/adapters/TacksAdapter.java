/*
 * Shows a list of ModelTrack objects as rows with a track number, a title and the track's artist
 * names, plus a button that opens a context menu. getView either reuses a recycled row through its
 * ViewHolder tag or inflates the layout passed to the constructor, then fills it from the track at
 * that position. MSystem.mlanguage chooses what is shown. In Myanmar mode the row gets the Myanmar
 * title and artist list, with the track number reformatted through the default locale; otherwise
 * it gets the plain title, artists and number string. Item IDs come from the tracks' own IDs
 * rather than from positions.
 */
package net.selrafen.mplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.models.ModelTrack;
import net.selrafen.mplayer.ui.m_TextView;
import net.selrafen.mplayer.utils.MSystem;

public class TacksAdapter extends ArrayAdapter<ModelTrack> implements
        View.OnClickListener {
    int layoutResID;
    private List<ModelTrack> _items;
    private int lastPosition = -1;
    private Context _context;
    int fragmentContext;
    ImageLoader imageLoader;
    DisplayImageOptions ILoptions;

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public TacksAdapter(Context context, int layoutResourceID,
                        List<ModelTrack> trkList, int origFragmentID) {

        super(context, layoutResourceID, trkList);
        _items = trkList;
        _context = context;
        fragmentContext = origFragmentID;
        layoutResID = layoutResourceID;
        imageLoader = ImageLoader.getInstance();

        ILoptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.placehold).showImageForEmptyUri(R.drawable.placehold)
                .showImageOnFail(R.drawable.placehold).build();
    }

    @Override
    public long getItemId(int position) {
        // Returns the track's ID rather than the position, so an item-click id argument is the
        // track ID; for example, position 3 holding track 871 yields 871.
        return _items.get(position).getTrkID();
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return _items == null ? 0 : _items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        String artName = "";
        // Formats with the device's default locale, so the digits shown in the Myanmar branch
        // follow that locale.
        NumberFormat nf_my = NumberFormat.getInstance(Locale.getDefault());


        if (row == null) {
            // The context must be an Activity, or this cast throws ClassCastException. Inflating
            // with parent and false applies the parent's layout params without attaching the row,
            // because the ListView attaches it itself.
            LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
            row = inflater.inflate(layoutResID, parent, false);
            holder = new ViewHolder();
            holder.TrkNo = (TextView) row.findViewById(R.id.TrkNo);
            holder.TrkTitle = (m_TextView) row.findViewById(R.id.TrkTitle);
            holder.ImgButton = (ImageView) row.findViewById(R.id.imgbutton);
            holder.artName = (TextView) row.findViewById(R.id.artName);
            row.setTag(holder);
        } else {
            // Recycled row: its holder was stored as the tag when the row was first inflated.
            holder = (ViewHolder) row.getTag();
        }
        ModelTrack track = _items.get(position);

        // Both branches set every holder field, so a recycled row keeps no text from its previous
        // track.
        if (MSystem.mlanguage.equals("Myanmar")) {

            // The number is stored as a string, and parseInt throws NumberFormatException if it is
            // not a plain integer. For example, "07" parses to 7 and shows as "7", losing the
            // leading zero.
            holder.TrkNo.setText(nf_my
                    .format(Integer.parseInt(track.getTrkno())));

            holder.TrkTitle.setText(track.getMTrkName());
            holder.ImgButton.setOnClickListener(this);
            // Each name is followed by three spaces, including after the last one; artists "A" and
            // "B" give "A   B   ". An empty list leaves the field empty.
            for (int i = 0; i < track.martists.size(); i++) {
                artName = artName + track.martists.get(i).artistName + "   ";
            }
            holder.artName.setText(artName);
        } else {
            // Here the stored string is shown unchanged, so "07" stays "07".
            holder.TrkNo.setText(track.getTrkno());
            holder.TrkTitle.setText(track.getTrkName());
            holder.ImgButton.setOnClickListener(this);
            for (int i = 0; i < track.artists.size(); i++) {
                artName = artName + track.artists.get(i).artistName + "   ";
            }
            holder.artName.setText(artName);
        }

        return row;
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
                    // Fades in over 500 ms, but only for a URI not yet recorded in the static list
                    // shared by all instances of this listener.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }

    }

    private class ViewHolder {
        TextView TrkNo;
        TextView artName;
        m_TextView TrkTitle;
        ImageView ImgButton;
    }

    @Override
    public void onClick(View v) {
        // Opens the clicked button's own context menu; the row's position is not passed along.
        v.showContextMenu();
    }
}
