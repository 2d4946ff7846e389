/*
 * Binds each ModelArtistList to a row that ArrayAdapter inflates from resource or recycles;
 * getView then sets the artist name and starts an asynchronous image load through the shared
 * ImageLoader with one set of placeholder options. ImageLoader.getInstance() must be configured
 * before the first row is bound.
 */
package net.selrafen.mplayer.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.models.ModelArtistList;

/**
 * The artists strip of an album: one portrait and name per artist. The name goes into
 * textViewResourceId, the picture into the row's artistimg view when the row has one.
 */
public class artistPortraitAdapter extends ArrayAdapter<ModelArtistList> {

    private final int textViewId;
    /**
     * One placeholder drawable serves while loading, for a null or empty URL and on failure;
     * cacheInMemory keeps decoded images so scrolling back doesn't reload them.
     */
    private final DisplayImageOptions ILoptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .showImageOnLoading(R.drawable.ic_cmpp3_diverse)
            .showImageForEmptyUri(R.drawable.ic_cmpp3_diverse)
            .showImageOnFail(R.drawable.ic_cmpp3_diverse)
            .build();

    public artistPortraitAdapter(Context context, int resource, int textViewResourceId, List<ModelArtistList> objects) {
        super(context, resource, textViewResourceId, objects);
        textViewId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView also writes the item's toString() into textViewResourceId; the next line
        // overwrites it with the artist name.
        View row = super.getView(position, convertView, parent);
        ModelArtistList artist = getItem(position);
        ((TextView) row.findViewById(textViewId)).setText(artist.getartistName());
        ImageView image = (ImageView) row.findViewById(R.id.artistimg);
        // Rows laid out without an artistimg view show the name only.
        if (image != null) {
            ImageLoader.getInstance().displayImage(artist.getartistImage(), image, ILoptions);
        }
        return row;
    }
}
