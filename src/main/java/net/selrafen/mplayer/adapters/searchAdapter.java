/*
 * Shows mixed search results from one headerCheck list: section headers, albums and artists, each
 * drawn with its own layout. getItemViewType picks the type from isHeader and the item's class,
 * and getView inflates a new row for that type and fills it in. Album and artist rows get a click
 * listener that replaces the dynamical_fragment container with a FragmentAlbum or a
 * FragmentArtistProfile. The listener passes the id in a Bundle and adds the change to the back
 * stack, so Back returns to the results. Images load through the shared ImageLoader, with
 * placeholders and a fade on first display.
 */
package net.selrafen.mplayer.adapters;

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
import android.widget.TextView;

import com.daimajia.slider.library.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.selrafen.mplayer.fragments.FragmentAlbum;
import net.selrafen.mplayer.fragments.FragmentArtistProfile;
import net.selrafen.mplayer.models.ModelAlbum;
import net.selrafen.mplayer.models.ModelArtistList;
import net.selrafen.mplayer.models.SectionHeader;
import net.selrafen.mplayer.models.headerCheck;
import net.selrafen.mplayer.ui.m_TextView;

public class searchAdapter extends ArrayAdapter<headerCheck>{
 
	ImageLoader imageLoader ;
	DisplayImageOptions ILoptions;
	int layoutResID,fragmentContext;
	
	private List<headerCheck> _items;
    private Context _context; // a context you can pass from your activity
    
    
  /**
   * AlbList is kept as _items and read directly for the count and for binding. The Context must be
   * a FragmentActivity, because it supplies both the inflater and the fragment manager.
   */
  public searchAdapter(Context c, int layoutResourceID, List<headerCheck> AlbList,int origFragmentID) {
        super(c, layoutResourceID, AlbList);
 
        _items = AlbList;
        _context = c;
        fragmentContext = origFragmentID;
        
        layoutResID = layoutResourceID;
        imageLoader = ImageLoader.getInstance();	
		ILoptions = new DisplayImageOptions.Builder()
    		.cacheInMemory(true)
    		.showImageOnLoading(net.selrafen.mplayer.R.drawable.placehold)
    		.showImageForEmptyUri(net.selrafen.mplayer.R.drawable.placehold)
    		.showImageOnFail(net.selrafen.mplayer.R.drawable.placehold)
    		.build();
    }
    

    @Override
    public int getCount() {
        // A null list gives an empty view instead of throwing.
        return (_items == null) ? 0 : _items.size();
    }
     
    // 0 = section header, 1 = album, 2 = artist
    @Override
    public int getItemViewType(int position) {
        // The header check comes before the class checks. An item that is not a header, a
        // ModelAlbum or a ModelArtistList gets -1, which no case in getView handles, so
        // convertView is returned as passed.
        return _items.get(position).isHeader() ? 0 :
                (_items.get(position) instanceof ModelAlbum ? 1 : 
                	(_items.get(position) instanceof ModelArtistList ? 2 : -1));
    }
    
    @Override
    public headerCheck getItem(int position) {
        return _items.get(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    headerCheck item = _items.get(position);
	    int type =0;
	    
	    type = getItemViewType(position);
	    
	    // Each of the three cases inflates a new row and ignores convertView, so rows are not
	    // recycled between binds.
	    LayoutInflater inflater = ((FragmentActivity) _context).getLayoutInflater();
	    if (item != null) {
	    	
			switch (type) {  
	            case 0:  
	                    // The imported R is the slider library's, not the app's, which is why
	                    // every app resource here is written with its full package.
	                    row = inflater.inflate(net.selrafen.mplayer.R.layout.list_item_section, null);
	                    TextView sectionView = (TextView) row.findViewById(net.selrafen.mplayer.R.id.list_item_section_text);
	                    // An item whose isHeader is true is cast to SectionHeader for its title
	                    // and icon resource.
	                    sectionView.setText(((SectionHeader)item).getTitle() );	                    
	                    // The icon id comes from the imported library R, so the header layout must
	                    // contain a view with that id.
	                    ImageView sectionImage = (ImageView) row.findViewById(R.id.icon);
	                    sectionImage.setImageResource(((SectionHeader)item).getIcon());
	                    
	                    break;  
	            case 1:  
	            	
	                    row = inflater.inflate(layoutResID, null);
	                    
	                    final ViewHolder holder = new ViewHolder();
	            		holder.AlbImage = (ImageView)row.findViewById(net.selrafen.mplayer.R.id.imgAlbum);
	                    holder.AlbTitle = (m_TextView) row.findViewById(net.selrafen.mplayer.R.id.txtAlbumn);
	                    holder.ArtName = (TextView) row.findViewById(net.selrafen.mplayer.R.id.txtArtistName);
	                    holder.mainalbumlayout = (LinearLayout)row.findViewById(net.selrafen.mplayer.R.id.albumLayout);
	                    row.setTag(holder);
	                    
		                // Final, so the click listener opens the album bound to this row.
		                final ModelAlbum album = (ModelAlbum) item;
					    holder.mainalbumlayout.setOnClickListener(new View.OnClickListener() {
							
							
					    	@Override
					           public void onClick(View v) {
					    		
					    			
					    			Bundle args = new Bundle();
									// The album id goes into the Bundle under the key ALBUM_ID.
									args.putInt("ALBUM_ID", album.getalbumID());
									
									final FragmentAlbum toFragment = new FragmentAlbum();
			    
						// pass the album id to the fragment
									toFragment.setArguments(args);
		    
	    
		    
									// The class name serves as both the fragment tag and the
									// back-stack entry name.
									final String FRAGMENT_TAG = FragmentAlbum.class.getName();
		    				
									final FragmentManager manager = ((FragmentActivity) _context).getSupportFragmentManager();
									final FragmentTransaction ft = manager.beginTransaction();
									
									// replace swaps whatever fragment fills dynamical_fragment.
									// Because of addToBackStack, pressing Back restores the
									// previous fragment.
									ft.replace(net.selrafen.mplayer.R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
									ft.addToBackStack(FRAGMENT_TAG);		    	
									// commit schedules the transaction rather than running it at
									// once.
									ft.commit();
		    
					    	}
				    	 
				    	});
			    
	                    
	                    // animateFirstListener is set by its field initializer near the end of the
	                    // class, which runs before the constructor body, so it is ready here.
	                    imageLoader.displayImage(album.getalbumImage(), holder.AlbImage, ILoptions, animateFirstListener);
	                    
	                    holder.AlbTitle.setText(album.getalbumName());
	                    holder.ArtName.setText(album.getalbumArtists());
	                    break;
	                    
	            case 2:  
                
                row = inflater.inflate(net.selrafen.mplayer.R.layout.artist_item_list_row, null);
                
                final ViewHolderArtist holderartist = new ViewHolderArtist();
                holderartist.artImg =(ImageView)row.findViewById(net.selrafen.mplayer.R.id.artistimg);
				holderartist.artTitle = (m_TextView)row.findViewById(net.selrafen.mplayer.R.id.artistname);
				holderartist.artAlbums = (m_TextView)row.findViewById(net.selrafen.mplayer.R.id.albumcount);
				holderartist.mainlayout = (LinearLayout)row.findViewById(net.selrafen.mplayer.R.id.artistLayout);
                row.setTag(holderartist);
                
                // Final, so the click listener opens the profile of the artist bound to this row.
                final ModelArtistList mlistArtist = (ModelArtistList) item;
                
                holderartist.mainlayout.setOnClickListener(new View.OnClickListener() {
                	
                	@Override
                    public void onClick(View v) {
                
		    			
		    			final Bundle args = new Bundle();
						// Artist rows pass their id under ARTIST_ID, in the same way album rows
						// pass ALBUM_ID.
						args.putInt("ARTIST_ID", mlistArtist.getartistID());
						
						final FragmentArtistProfile toFragment = new FragmentArtistProfile();
	    
						toFragment.setArguments(args);
	
						final String FRAGMENT_TAG = FragmentArtistProfile.class.getName();
	    
						final FragmentManager manager = ((FragmentActivity) _context).getSupportFragmentManager();
						final FragmentTransaction ft = manager.beginTransaction();
		
						ft.replace(net.selrafen.mplayer.R.id.dynamical_fragment, toFragment, FRAGMENT_TAG);
						ft.addToBackStack(FRAGMENT_TAG);	    	
						ft.commit();
	    
	    	}
		 
		});
			    
                
                holderartist.artTitle.setText(mlistArtist.getartistName());
                holderartist.artAlbums.setText(mlistArtist.getartistAlbums());
                // Uses the same placeholder options and first-display fade as album images.
                imageLoader.displayImage(mlistArtist.getartistImage(), holderartist.artImg, ILoptions, animateFirstListener);
        	    
	                    break;
			}
	    } else {
	        ViewHolder tag = (ViewHolder)row.getTag();
	    }
	    
        return row;
    }
    
    private class ViewHolder{
    	ImageView AlbImage;
    	m_TextView AlbTitle;
		TextView ArtName;
		LinearLayout mainalbumlayout;
	}
    
    private class ViewHolderArtist{
    	ImageView artImg;
    	m_TextView artTitle, artAlbums;
    	LinearLayout mainlayout;
	}
    
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * This list is separate from artistAdapter's, so an image already faded in there fades in
		 * once more here. It is shared by all searchAdapter instances and only grows.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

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
    
    

    private int lastPosition = -1;    
    /**
     * A single listener is shared by all rows of this adapter. Its record of shown URIs is static,
     * so every searchAdapter shares it.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
   
}
