/*
 * Shows artists in a list and loads more pages on demand. Binding the last row starts an
 * artistLoader for the next page, and that loader adds its results back on the main thread. The
 * page number, the query and the loading flag are shared with that loader, which reads mLoading
 * and calls add, notifyDataSetChanged and notifyNoMoreItems on this adapter. Rows keep their
 * inflated views through a ViewHolder tag. Artist images come from the shared ImageLoader, with a
 * placeholder and a fade the first time each image appears.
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
import android.widget.LinearLayout;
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
import net.selrafen.mplayer.models.ModelArtistList;
import net.selrafen.mplayer.ui.m_TextView;

/**
 * The constructor passes no list, so the adapter starts empty and grows only as loaders add pages.
 * The Context must be an Activity, because getView casts it to get an inflater.
 */
public class artistAdapter extends ArrayAdapter<ModelArtistList>{

    ImageLoader imageLoader ;
    DisplayImageOptions ILoptions;
    int layoutResID;
    private int lastPosition = -1;    
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private Context _context;
    /**
     * The last page requested. It starts at 0, so the first loader asks for page 1.
     */
    private int mPage = 0;
    private String mquery = null;

    private final LinearLayout mFooterLayout;
    private final TextView mFooter;
    /**
     * True until a loader receives an empty page. Once it is false, getView starts no more
     * loaders.
     */
    private boolean mHasMoreItems;
    // set while a page loads, so binding the last row again starts no second loader
    boolean mLoading;

    public artistAdapter(Context c, int layoutResourceID, LinearLayout footerLayout,String query) {
        super(c, layoutResourceID);
        _context = c;
        layoutResID = layoutResourceID;    
        mFooterLayout = footerLayout;
        // The footer layout must hold a TextView with the id footer_text, whose text
        // notifyNoMoreItems changes when paging ends.
        mFooter = (TextView) mFooterLayout.findViewById(R.id.footer_text);
        mHasMoreItems = true;

        mquery = query;

        imageLoader = ImageLoader.getInstance();	
		// Images are cached in memory. The placeholder shows while an image loads, when its URL is
		// empty and when loading fails.
		ILoptions = new DisplayImageOptions.Builder()
    		.cacheInMemory(true)
    		.showImageOnLoading(R.drawable.placehold)
    		.showImageForEmptyUri(R.drawable.placehold)
    		.showImageOnFail(R.drawable.placehold)
    		.build();
    }
    
    // set no more loading items on adapter
    public void notifyNoMoreItems() {
    	mHasMoreItems = false;
    	mFooter.setText("No more Items");
    	mFooterLayout.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    
	    LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
	    
	    // Binding the last row is what triggers paging. For example, with 20 items, showing
	    // position 19 starts a loader for page mPage + 1.
	    boolean shouldLoadMore = position == getCount() -1;
        if (shouldLoadMore && mHasMoreItems && !mLoading) {
        	// load more here
        	mLoading = true;
			artistLoader loader = new artistLoader(mPage + 1, getContext(), this, mquery);	
			loader.execute();
            // mPage is advanced as soon as the load starts, so the next trigger asks for the page
            // after this one.
            mPage++;
            
        }
	    
    	ViewHolder holder = null;
		 if (row==null) {	 
	   		
	    	row = inflater.inflate(layoutResID, parent, false);
	    	 
	    	holder = new ViewHolder();
	    	holder.artImg =(ImageView)row.findViewById(R.id.artistimg);
			holder.artTitle = (m_TextView)row.findViewById(R.id.artistname);
			holder.artAlbums = (m_TextView)row.findViewById(R.id.albumcount);
			
			row.setTag(holder);
	   	 
	      } else {
	    	  
	        holder = (ViewHolder)row.getTag();
	      }
		 
	    ModelArtistList mlist = getItem(position);
	    
	    holder.artTitle.setText(mlist.getartistName());
		holder.artAlbums.setText(mlist.getartistAlbums());
		imageLoader.displayImage(mlist.getartistImage(), holder.artImg, ILoptions, animateFirstListener);
	    
	    return row;
    }
    
    private class ViewHolder{
		ImageView artImg;
		m_TextView artTitle, artAlbums;
	}
    
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * This list is static, so URIs shown by any artistAdapter count. Each image fades in only
		 * the first time its URI loads in the process, and entries are never removed.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// 500 is the fade duration in milliseconds.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
