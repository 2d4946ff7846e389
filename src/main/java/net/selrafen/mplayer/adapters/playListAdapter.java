/*
 * Binds a list of Track objects to rows that show a title, an artist and a button; clicking the
 * button opens its context menu. The list passed in is kept as _items and read directly for the
 * count, the ids and binding, so changes made to it show once the adapter is notified. Title and
 * artist come from the Myanmar fields when MSystem.mlanguage is "Myanmar", and from the default
 * fields otherwise.
 */
package net.selrafen.mplayer.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.models.Track;
import net.selrafen.mplayer.ui.m_TextView;
import net.selrafen.mplayer.utils.MSystem;

public class playListAdapter extends ArrayAdapter<Track> implements View.OnClickListener{
 
	ImageLoader imageLoader ;
	DisplayImageOptions ILoptions;
	int layoutResID,fragmentContext;
	private List<Track> _items;
    private Context _context;
    private int lastPosition = -1;    
   
	public playListAdapter(Context c, int layoutResourceID, List<Track> trkList, int origFragmentID) {

        super(c, layoutResourceID, trkList);
        _items = trkList; 
        _context = c;
        fragmentContext = origFragmentID;
        layoutResID = layoutResourceID;
        
        imageLoader = ImageLoader.getInstance();	
		ILoptions = new DisplayImageOptions.Builder()
    		.cacheInMemory(true)
    		.showImageOnLoading(R.drawable.placehold)
    		.showImageForEmptyUri(R.drawable.placehold)
    		.showImageOnFail(R.drawable.placehold)
    		.build();
        
    }
	
    @Override
    public long getItemId(int position)
    {
        // Row ids are track ids rather than positions, so each id stays tied to its track when the
        // list shifts.
        return _items.get(position).getId();
    }
    
    @Override
    public int getCount() {
        // A null list gives an empty view instead of throwing.
        return (_items == null) ? 0 : _items.size();
    }
    
     @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
	    View row = convertView;
	    ViewHolder holder = null;
	    
	    if (row == null) {
	    	
    		// The Context must be an Activity for this cast. The inflater is needed only when no
    		// view can be recycled.
    		LayoutInflater inflater = ((Activity) _context).getLayoutInflater();
   		 
	    	row = inflater.inflate(layoutResID, parent, false);
	    	holder = new ViewHolder();
	    	holder.TrkTitle = (m_TextView)row.findViewById(R.id.song_name);
	    	holder.ImgButton = (ImageView)row.findViewById(R.id.downloadbutton);
	    	holder.artName = (TextView)row.findViewById(R.id.song_artist);
		    
	        row.setTag(holder);
	      } else {
	    	  
	        holder = (ViewHolder)row.getTag();
	      }
	    
	    Track track = _items.get(position);

	    if ("Myanmar".equals(MSystem.mlanguage))
		{
			holder.TrkTitle.setText(track.getMTitle());
			// The listener is set again on every bind, so a recycled row's button always reports
			// to this adapter.
			holder.ImgButton.setOnClickListener(this);
			holder.artName.setText(track.getMArtist());
		}
		else
		{
			holder.TrkTitle.setText(track.getTitle());
			holder.ImgButton.setOnClickListener(this);
			holder.artName.setText(track.getArtist());
		}
	      
	    return row;
    }
    
    @Override
	public void onClick(View v) {
		// The click adds no menu items itself. The menu's contents come from whatever creates
		// context menus for this view.
		v.showContextMenu();
	}
    
    private class ViewHolder{
    	m_TextView TrkTitle;
    	TextView artName;
    	ImageView ImgButton;
	}
}
