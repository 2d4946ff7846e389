/*
 * Launch activity: starts crash reporting, stores an album id from the launch intent in
 * MSystem.ALBUM_ID, then shows a two-page pager with the location page at 0 and the login page at
 * 1. The starting page depends on whether a login key was saved in preferences.
 */
package net.selrafen.mplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.adapters.SmartFragmentStatePagerAdapter;
import net.selrafen.mplayer.fragments.FragmentLocation;
import net.selrafen.mplayer.fragments.FragmentLogin;
import net.selrafen.mplayer.utils.MSystem;
import net.selrafen.mplayer.utils.PrefUtils;

public class LauncherActivity extends FragmentActivity {
      
 private ViewPager pager; 
 private ViewPagerAdapter pagerAdapter;
 private static final String[] DUMMY_CREDENTIALS = new String[]{"hello.com:hello", "hello"};
 private String mdevID  =null;
 
   @Override
  protected void onCreate(Bundle savedInstanceState) {
	 
	   
    super.onCreate(savedInstanceState); 
    
	// Started before anything else, so a crash later in onCreate is still reported.
	Crashlytics.start(this);
	
	
	Intent intent = getIntent();
    try {
        String action = intent.getAction();
        // Entered when an action is set and it is "OPEN_ALBUM", or when the intent carries any
        // extras; an intent with no action skips it.
        if (action != null  &&  (action.equals("OPEN_ALBUM") || intent.getExtras()!=null)) {
            
            int album_id = 0;
            try{
            	// A missing "ALBUM_ID" makes toString throw on null, and a non-number makes
            	// parseInt throw; both are swallowed and album_id stays 0, and only ids above 0
            	// overwrite MSystem.ALBUM_ID.
            	album_id = Integer.parseInt(intent.getExtras().get("ALBUM_ID").toString());
            }catch (Exception e){}
            
            if(album_id>0)
            	MSystem.ALBUM_ID = album_id;            
        }
    } catch (Exception e) {
        Log.e("MMP3", "Problem consuming action from intent", e);
    }
       
    
    try { getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);}
    catch(Exception e){ Log.e("MMP3", "Soft Keyboard");}
    
 
     
       setContentView(R.layout.viewpager); 
       
       pager = (ViewPager)findViewById(R.id.viewpager); 
       
       
       FragmentManager fm = getSupportFragmentManager();
       
       pagerAdapter = new ViewPagerAdapter(fm); 
       pager.setAdapter(pagerAdapter);
     
 		//LogIn with previous session            		    			
 		MSystem.USER_KEY =PrefUtils.getFromPrefs(this, "PREFS_LOGIN_KEY", "NA").trim();
     
 		// The key defaults to "NA" when none is saved; any other value, such as one from a
 		// previous session, opens page 1 (the login fragment), and otherwise page 0 opens.
 		if (!"NA".equals(MSystem.USER_KEY)){
 			pager.setCurrentItem(1);
 		}else{
 			pager.setCurrentItem(0); 		
 		}
     
   }
  
  public ViewPager getPager(){
	  return pager;
  }
 
 public class ViewPagerAdapter extends SmartFragmentStatePagerAdapter { 
       public ViewPagerAdapter(FragmentManager fm) { 
           super(fm); 
       } 


       
       @Override 
       public Fragment getItem(int i) { 
           // getCount is 2, so the pager only asks for 0 and 1; any other index returns null.
           Fragment fragment = null; 

           switch(i) { 
               case 0: 
             	  fragment = new FragmentLocation();
                   break; 
               case 1: 
             	  fragment = new FragmentLogin();
                   break; 

           } 

           return fragment; 
       } 

       @Override 
       public int getCount() { 
           return (2); 
       } 


  	  
   } 


}
