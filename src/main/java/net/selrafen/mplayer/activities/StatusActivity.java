/*
 * Fills a status screen from MSystem.SYS_STATUS: "M", "U" and "D" each pick a title, description
 * and icon, and other codes leave the layout as inflated. A background thread then waits five
 * seconds and finishes the activity if the launching intent set the boolean extra "Exit me".
 */
package net.selrafen.mplayer.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import net.selrafen.mplayer.R;
import net.selrafen.mplayer.utils.MSystem;

public class StatusActivity extends Activity {

	private Thread thread;
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	 
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.activity_status);
	
	        TextView mstitle = (TextView) findViewById(R.id.mstitle);
			TextView msdesc = (TextView) findViewById(R.id.msdesc);
			ImageView msicon =  (ImageView)findViewById(R.id.msicon);
	        
			if(MSystem.SYS_STATUS.equals("M")){
				
				mstitle.setText(getResources().getString(R.string.msmStatTitle));
				msdesc.setText(getResources().getString(R.string.msmStatDesc));
				 msicon.setImageResource(R.drawable.ic_maintenance);
			}
	        
			if(MSystem.SYS_STATUS.equals("U")){
				mstitle.setText(getResources().getString(R.string.msuStatTitle));
				msdesc.setText(getResources().getString(R.string.msuStatDesc));
				 msicon.setImageResource(R.drawable.ic_upgrade);
				
			}
			
			
			if(MSystem.SYS_STATUS.equals("D")){
				mstitle.setText(getResources().getString(R.string.msdStatTitle));
				msdesc.setText(getResources().getString(R.string.msdStatDesc));
				 msicon.setImageResource(R.drawable.ic_down);
				
			}

			 thread = new Thread() {

				 @Override
				 public void run() {

					 try {

						 // wait needs the monitor of the object it is called on; inside this
						 // Thread subclass that object is the thread itself, so without the block
						 // wait throws IllegalMonitorStateException.
						 synchronized (this) {
							// Wait given period of time
							wait(5000);
						}

						 // Reached after the full 5000 ms; an interrupt ends the wait through the
						 // catch below and skips this check.
						 if (getIntent().getBooleanExtra("Exit me",false)) {
							finish();
						 }
					 } catch (InterruptedException ex) {
					 }

				 }
       	};

			thread.start();


	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	    }
	    
	   
	    
}
