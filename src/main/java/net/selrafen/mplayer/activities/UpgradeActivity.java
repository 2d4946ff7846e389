/*
 * Shows the upgrade screen by inflating its layout, and adds no state or behaviour beyond that.
 */
package net.selrafen.mplayer.activities;

import android.app.Activity;
import android.os.Bundle;

import net.selrafen.mplayer.R;

public class UpgradeActivity extends Activity {


	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	 
	        super.onCreate(savedInstanceState); 
	        setContentView(R.layout.activity_upgrade);
	        
	    }


	    
}
