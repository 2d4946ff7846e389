/*
 * Binds each row of a history cursor to a list row showing a track title, its artist names and a
 * cover image, plus a button that opens a context menu. CursorAdapter calls newView only when it
 * has no row to recycle, and calls bindView for every row shown. So newView builds the ViewHolder
 * once, and bindView fills it from the cursor's current position. On each bind, MSystem.mlanguage
 * decides whether the Myanmar title and artist columns or the default ones are read; the image
 * column is the same either way. Covers load through the shared ImageLoader and show a placeholder
 * while loading, for an empty URI, and on failure.
 */
package net.selrafen.mplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.ui.m_TextView;
import net.selrafen.mplayer.utils.MSystem;

public class HistoryCursorAdapter extends CursorAdapter
        implements View.OnClickListener {

    Context context;
    Cursor cursor;
    LayoutInflater mInflater;
    ImageLoader imageLoader;

    /**
     * Built once in the constructor and shared by every row; cacheInMemory keeps decoded covers in
     * memory, so scrolling back to a row does not reload its image.
     */
    DisplayImageOptions ILoptions;

    /**
     * One listener serves all rows, and its list of shown URIs is static, so a cover fades in only
     * the first time it finishes loading.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    /**
     * autoRequery is unboxed into CursorAdapter's boolean autoRequery flag, so passing null throws
     * NullPointerException.
     */
    public HistoryCursorAdapter(Context ctx, Cursor c, Boolean autoRequery) {
        super(ctx, c, autoRequery);
        cursor = c;
        context = ctx;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = ImageLoader.getInstance();

        ILoptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.placehold).showImageForEmptyUri(R.drawable.placehold)
                .showImageOnFail(R.drawable.placehold).build();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View rowView = mInflater.inflate(R.layout.list_track_play, null);
        ViewHolder holder = new ViewHolder();
        holder.TrkImage = (ImageView) rowView.findViewById(R.id.Track_icon);
        holder.TrkTitle = (m_TextView) rowView.findViewById(R.id.TrkTitle);
        holder.ArtName = (TextView) rowView.findViewById(R.id.artName);
        holder.ImgButton = (ImageView) rowView.findViewById(R.id.imgbutton);
        // The holder is stored as the row's tag so bindView can reach the child views of a
        // recycled row without calling findViewById again.
        rowView.setTag(holder);
        return rowView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // The language is read on every bind, so a change affects rows bound afterwards; rows
        // already on screen keep their old text until they are rebound.
        if (MSystem.mlanguage.equals("Myanmar")) {
            holder.TrkTitle.setText(cursor.getString(cursor.getColumnIndex("track_mtitle")));
            holder.ArtName.setText(cursor.getString(cursor.getColumnIndex("track_martists")));
            imageLoader.displayImage(cursor.getString(cursor.getColumnIndex("Track_image")), holder.TrkImage, ILoptions, animateFirstListener);
            // The adapter itself is the listener, so every row's button shares the single onClick
            // below.
            holder.ImgButton.setOnClickListener(this);

        } else {
            holder.TrkTitle.setText(cursor.getString(cursor.getColumnIndex("track_title")));
            holder.ArtName.setText(cursor.getString(cursor.getColumnIndex("track_artists")));
            // Here the ImageView is wrapped in an ImageViewAware whose second argument is false,
            // so the loader does not check the view's actual size; the Myanmar branch passes the
            // ImageView directly.
            ImageViewAware imageAware = new ImageViewAware(holder.TrkImage, false);
            imageLoader.displayImage(cursor.getString(cursor.getColumnIndex("Track_image")), imageAware, ILoptions, animateFirstListener);
            holder.ImgButton.setOnClickListener(this);

        }
    }

    class ViewHolder {
        ImageView TrkImage, ImgButton;
        m_TextView TrkTitle;
        TextView ArtName;
    }

    @Override
    public void onClick(View v) {
        // Opens the context menu of the clicked button itself; nothing about the row or cursor
        // position is passed along.
        v.showContextMenu();
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips the animation. A URI is recorded only after its first fade, so a
            // cover that appears in two rows fades only in the row whose load finished first.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }

    }
}
