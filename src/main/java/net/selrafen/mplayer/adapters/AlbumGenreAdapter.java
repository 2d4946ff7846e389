/*
 * Binds a two-column album grid in which each list item holds a left and a right album. getView
 * fills both columns through the shared image loader, opens FragmentAlbum with the tapped column's
 * album id, and drives paging: binding the last row starts an albumLoader for the next page with
 * this adapter and the query, guarded by mHasMoreItems and mLoading. Short lists and
 * notifyNoMoreItems turn paging off and hide the footer. Covers fade in the first time each URI
 * finishes loading.
 */
package net.selrafen.mplayer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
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
import net.selrafen.mplayer.models.ModelAlbumList;
import net.selrafen.mplayer.ui.m_TextView;

public class AlbumGenreAdapter extends ArrayAdapter<ModelAlbumList>{
		
		private List<ModelAlbumList> itemList;
	    private Context ctx;
	    private int layoutId;
	    /**
	     * Last page requested; page 1 is the list passed in, and each loader start raises it by
	     * one.
	     */
	    private int mPage = 1;
	    /**
	     * Page size; lists with fewer than half of it (12 rows) are treated as having no further
	     * pages.
	     */
	    private int FIX_PAGE_SIZE = 24;
	    private boolean mHasMoreItems;
	    // set while a page loads, so binding the last row again starts no second loader
	    boolean mLoading;
	    private String mquery = null;
	    
	    private final LinearLayout mFooterLayout;
	    private final TextView mFooter;
	    ImageLoader imageLoader;
	    DisplayImageOptions ILoptions;
	    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	    public AlbumGenreAdapter(Context ctx, List<ModelAlbumList> AlbList, int layoutId, 
	    		LinearLayout footerLayout, String query){
	    		    	
	        super(ctx,layoutId,AlbList);
	        // The same list reference that ArrayAdapter was given, so getCount and getView read
	        // its current contents.
	        itemList = AlbList;
	        this.ctx = ctx;
	        this.layoutId = layoutId;
	        mFooterLayout = footerLayout;
	        // The footer layout must contain R.id.footer_text, or mFooter is null and
	        // notifyNoMoreItems throws.
	        mFooter = (TextView) mFooterLayout.findViewById(R.id.footer_text);
	        mHasMoreItems = true;
	        mquery = query;
	        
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
	        return itemList.size();
	    }
	    
	    
	    
	    /**
	     * Clearing mHasMoreItems stops getView from starting more loaders; INVISIBLE hides the
	     * footer but keeps its space in the layout.
	     */
	    public void notifyNoMoreItems() {
	        mHasMoreItems = false;
	        mFooter.setText("No more Items");
	        mFooterLayout.setVisibility(View.INVISIBLE);
	    }
	    
	    @Override
	    public long getItemId(int position){
	        // Ids come from hashCode, so items with equal hashes report the same id.
	        return itemList.get(position).hashCode();
	    }
	    
	    
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        final ModelAlbumList mlist  = itemList.get(position);
	        
	        final LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      
	      // load the next page when the last row is shown, unless the list is shorter than half a page
	      if (itemList.size()>=FIX_PAGE_SIZE/2){
	        // Example: with 24 rows, binding row 23 while more items exist and no load is running
	        // starts a loader for page 2 and sets mPage to 2; a list of 10 rows is below 12, so
	        // every bind calls notifyNoMoreItems instead.
	        if (position == getCount() - 1 && mHasMoreItems && !mLoading){
	        	    mLoading = true;
	        		// mPage + 1 is passed before the increment below, so the loader and mPage
	        		// agree on the new page number.
	        		albumLoader loader = new albumLoader(mPage + 1, getContext(),this, mquery);
	        		loader.execute();	
	                mPage++;
	        
	            Log.d("mmp3", "current page is now " + mPage);
	
	        }
	      }else{
	    	  notifyNoMoreItems();
	      }
	       
	       if (mlist != null) {
	        ViewHolder holder;
	        if (row == null) {
	        	                
	        	holder = new ViewHolder();
	            row = inflater.inflate(layoutId, parent, false);
              
	            holder.ImgFirst = (ImageView) row.findViewById(R.id.alb_icon_1);
	            holder.ImgSecond = (ImageView) row.findViewById(R.id.alb_icon_2);	            	
	            
	            holder.txtFirst = (m_TextView) row.findViewById(R.id.alb_title_1);
	            holder.txtSecond = (m_TextView) row.findViewById(R.id.alb_title_2);        
	        	holder.rlfc = (RelativeLayout) row.findViewById(R.id.firstcolumn);
	        	holder.rlsc = (RelativeLayout)row.findViewById(R.id.secondcolumn);
	        	
	            row.setTag(holder);

	           
	          
	        }else
	        {
	            holder = (ViewHolder)row.getTag();
	        }
	        
	        
	        holder.viewSpacer=row.findViewById(R.id.spacer);
	            
	        	        
	        // Listeners are set on every bind because rows are recycled; each one captures this
	        // position's mlist, so a reused row opens its current albums.
	        holder.rlfc.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	LoadFragment(mlist.getLeftAlbumID());
	            }
	        });
	        
	        holder.rlsc.setOnClickListener(new View.OnClickListener() {
	        	
	            @Override
	            public void onClick(View v) {
	            	LoadFragment(mlist.getRightAlbumID());
	            }
	        });
	            
	        
	        // Only non-null image URIs are bound; a missing right column is handled below.
	        if (mlist.getColumnOne()!= null){
	        	
	        	 imageLoader.displayImage(mlist.getColumnOne(), holder.ImgFirst, ILoptions, animateFirstListener);
	        	
	        	holder.txtFirst.setText(mlist.getLeftAlbumName());
	        	
	        }
	        
	        
	        if (mlist.getColumnTwo()!= null){

	        	 imageLoader.displayImage(mlist.getColumnTwo(), holder.ImgSecond, ILoptions, animateFirstListener);
	        	
	        	holder.txtSecond.setText(mlist.getRightAlbumName());
	        	
	        }
	        
	        
	       //handle last item no right column
	        if (mlist.getColumnTwo() ==  null){
	        	holder.rlsc.setVisibility(View.GONE);
	        	// Plain setTextSize uses sp, so the lone title shows at 15sp.
	        	holder.txtFirst.setTextSize(15);
	        	holder.viewSpacer.setVisibility(View.GONE);
	        	
	        	// Layout widths are in pixels: 100 for a lone left column here, 0 in the
	        	// two-column branch.
	        	holder.rlfc.getLayoutParams().width=100;
	        	
	        	} else {
	        	// a reused row may come from the last item: show both columns again
	        	holder.rlsc.setVisibility(View.VISIBLE);
	        	// getTextSize returns pixels, so COMPLEX_UNIT_PX copies the right title's size
	        	// exactly onto the left one, undoing the 15sp of a recycled last row.
	        	holder.txtFirst.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.txtSecond.getTextSize());
	        	holder.viewSpacer.setVisibility(View.VISIBLE);
	        	holder.rlfc.getLayoutParams().width=0;
	        	}
	        
	       }
	        return row;
	    }
	    
	    /**
	     * Fades an image in over 900 ms only the first time its URI completes; the static list is
	     * shared by every instance of this adapter and grows by one entry per new URI.
	     */
	    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

			  static final List<String> displayedImages =  	                Collections.synchronizedList(new LinkedList<String>());

			  @Override
			  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    if (loadedImage != null) {
			      ImageView imageView = (ImageView) view;
			      boolean firstDisplay = !displayedImages.contains(imageUri);
			      if (firstDisplay) {
			        FadeInBitmapDisplayer.animate(imageView, 900);
			        displayedImages.add(imageUri);
			      }
			    }
			  }
			}
	    
		    private class ViewHolder {
		    	
		    ImageView ImgFirst;
		    ImageView ImgSecond;
		    
		    m_TextView txtFirst;
		    m_TextView txtSecond;
		    
		    View viewSpacer;
		    
		    RelativeLayout  rlfc, rlsc;
		}
	    
		    /**
		     * ctx must be a FragmentActivity whose layout has R.id.dynamical_fragment; the album
		     * page replaces that container under the tag "MMP3_TAG" and goes on the back stack, so
		     * Back returns to the grid.
		     */
		    private void LoadFragment(int albumID)
		    {
		    	
		    	Bundle args = new Bundle();
            	
            	args.putInt("ALBUM_ID", albumID);
            	
            	FragmentAlbum toFragment = new FragmentAlbum();
            	
            	toFragment.setArguments(args);            	
            	String	FRAGMENT_TAG = "MMP3_TAG";  
            	
            	FragmentManager manager = ((FragmentActivity)ctx).getSupportFragmentManager();
            	FragmentTransaction ft = manager.beginTransaction();
            	ft.replace(R.id.dynamical_fragment, toFragment, FRAGMENT_TAG );
            	ft.addToBackStack(FRAGMENT_TAG);
            	ft.commit();
		    	
		    	
		    }
	    	    
}
