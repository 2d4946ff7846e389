/*
 * Binds a one-column album list: each row shows a cover loaded through the shared image loader,
 * the album title and its artists. Rows are recycled through a ViewHolder kept in the row's tag,
 * and each cover fades in over 500 ms the first time its URI completes.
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

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.ui.m_TextView;

public class AlbumListAdapter extends ArrayAdapter<ModelAlbum>  {
 
	private int lastPosition = -1;
	private List<ModelAlbum> _items;
    private Context _context;    
	int layoutResID;
    ImageLoader imageLoader;
    DisplayImageOptions ILoptions;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    int fragmentContext ;
    
    public AlbumListAdapter(Context c, int layoutResourceID, List<ModelAlbum> AlbList, 
    		int origFragmentID) {
        super(c, layoutResourceID, AlbList);
        _items = AlbList;
        _context = c;  
        fragmentContext = origFragmentID;
        layoutResID=layoutResourceID;
        // Get singletone instance of ImageLoader
        imageLoader = ImageLoader.getInstance();
        // Display options for the album images
        ILoptions = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .showImageOnLoading(R.drawable.ic_stub)
	        .showImageForEmptyUri(R.drawable.ic_stub)
	        .showImageOnFail(R.drawable.ic_stub)
	        .build();        
        
    }
 
    @Override
    public int getCount() {
        // A null list counts as empty.
        return _items == null ? 0 : _items.size() ;
    }
 
    @Override
	public ModelAlbum getItem(int position) {
        // Reads _items directly, the same list the row count comes from.
        return _items.get(position);
    }
	
    
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final ModelAlbum album = _items.get(position);
        
        // The context must be an Activity, because the inflater is taken from it; any other
        // Context throws ClassCastException here.
        LayoutInflater inflater = (((Activity)_context).getLayoutInflater());
		
       ViewHolder holder;
       // A new row is inflated and its views are looked up once; a recycled row reuses the holder
       // stored in its tag.
       if (row == null) {
        	                
        	holder = new ViewHolder();
            row = inflater.inflate(layoutResID, parent, false);
            holder.AlbImage = (ImageView) row.findViewById(R.id.album_logo);
            holder.AlbTitle = (m_TextView) row.findViewById(R.id.alb_title);
            holder.ArtName = (TextView) row.findViewById(R.id.artist_name);
            
            row.setTag(holder);
           
          
        }else
        {
            holder = (ViewHolder)row.getTag();
        }
       
       // The options show the stub while loading, for an empty URI and on failure, so a recycled
       // row shows the stub rather than the previous album's cover until the new one arrives.
       imageLoader.displayImage(album.getalbumImage(), holder.AlbImage, ILoptions, animateFirstListener);
       holder.AlbTitle.setText(album.getalbumName());
       holder.ArtName.setText(album.getalbumArtists());
        
        return row;
    }
 
   

    /**
     * Keeps its own static URI list, separate from the grid adapter's, so a cover already faded in
     * there fades in again the first time it loads here.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		  static final List<String> displayedImages =  	                Collections.synchronizedList(new LinkedList<String>());

		  @Override
		  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

    
    /**
     * Caches the row's view lookups so getView skips findViewById on recycled rows.
     */
    private class ViewHolder {
        	ImageView AlbImage;
        	m_TextView AlbTitle;
        	TextView ArtName;
    }
    
    
    
}
