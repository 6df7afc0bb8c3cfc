/*
 * Hosts one module screen on top of the ALMGap web container. onCreate reads the module name from
 * the launching intent, looks up its metadata, applies navigation-bar settings, routes audio to
 * the earpiece and loads the module page. The options menu reads the sharable-content fields that
 * the ALMPlugin holds: Share appears only when content is set, and Options appears only when push
 * was initialized at application start. Share either sends plain text or opens an event dialog,
 * depending on the content type, and Options opens a dialog that toggles push notifications.
 * Stopping the activity pauses any audio through the plugin, which also releases the shared wake
 * lock.
 */
package com.jalnemex.androidp_v1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.phonegap.ALMGap;
import com.urbanairship.push.PushManager;

import java.util.Calendar;
import java.util.HashMap;

public class ALMActivity extends ALMGap {
    public static final String TAG = "ALMActivity";
    /**
     * Menu item ids; onPrepareOptionsMenu and onOptionsItemSelected find and dispatch items by
     * these values.
     */
    public static final int SHAREMENUITEMID = 1;
    public static final int OPTIONMENUITEMID = 2;

    /**
     * Static so that ALMPlugin can reach it directly; it is non-null only while a proximity lock
     * is held, between playAudioStop and pauseAudioStop.
     */
    public static PowerManager.WakeLock mWakeLock = null;

    public String moduleName = null;
    /**
     * Metadata map for moduleName, read with MetadataKeys constants; it stays null when there is
     * no extra or no metadata.
     */
    public HashMap<String,String> moduleMetadata = null;

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true only when at least one item was added means Android shows no menu when
		// neither Share nor Options applies.
		boolean result = false;
		
		if (almPlugin.sharableContentSet) {
			MenuItem share = menu.add(Menu.NONE, SHAREMENUITEMID, Menu.NONE, "Share");
			share.setIcon(R.drawable.share);
		}
		else {
			Log.d(TAG,"no sharable content, not adding to menu");
		}

		if (ALMApplication.UrbanAirshipInitialized) {
			MenuItem option = menu.add(Menu.NONE, OPTIONMENUITEMID, Menu.NONE, "Options");
			option.setIcon(R.drawable.option);
		}
		
		if (menu.size() != 0)
			result = true;
		
	    return result;		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;
		
		MenuItem share = menu.findItem(SHAREMENUITEMID);
		// Without Share (no sharable content when the menu was built) the menu shows Options alone.
		if (share == null)
			return result;
		// VERSION.SDK is a string, so it is parsed before comparing against API level 11.
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= 11) {
			// display share regardless
			share.setEnabled(true);
		}
		else {
			if (!almPlugin.sharableContentSet) {
				share.setEnabled(false);
				Log.d(TAG,"Share not enabled");
			}
			else {
				share.setEnabled(true);
			}		
		}

		// A false return stops the menu from showing, so on older versions a disabled Share hides
		// the whole menu.
		if (menu.size() < 1 || !share.isEnabled())
			result = false;
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		

		// Both ids are tested independently, and every selection returns true, which marks the
		// item as handled.
		if (item.getItemId() == OPTIONMENUITEMID) {
			showOptions();
		}

		if (item.getItemId() == SHAREMENUITEMID) {
			switch (almPlugin.sharableContentType) {
				// Images are shared the same way as URLs: their URL is sent as plain text.
				case ALMPlugin.ALMSharableURL:
				case ALMPlugin.ALMSharableImage:
					Log.d(TAG,"Sharing an url: " + almPlugin.sharableContentUrl);
					shareTextPlain(almPlugin.sharableContentTitle, almPlugin.sharableContentUrl);
					break;

				case ALMPlugin.ALMSharableEvent:
					Log.d(TAG,"Sharing an event");
					popupAlertAboutSharingEvent();
					break;
				
				default:
					Log.d(TAG,"Unknown sharing type");
					break;
			}
		}

		return true;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        // Stays null unless module metadata is found, in which case no page is loaded.
        String page = null;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
        	moduleName = extras.getString("moduleName");
        	if (moduleName != null) {
        		Log.d(TAG,"moduleName is "+moduleName);
        		moduleMetadata = Metadata.getMetadataForModule(moduleName);
        		// Without metadata the container is still created but nothing is loaded, and
        		// navigation bar and audio settings keep their defaults.
        		if (moduleMetadata == null) {
        			Log.d(TAG,"No metadata for module "+moduleName);
        			super.onCreate(savedInstanceState);
        			return;
        		}        	

                page = Metadata.fileUrlForAppPath(this,moduleMetadata.get(MetadataKeys.METADATA_KEY_PAGE));
                Log.d(TAG,"will load page "+page);
                
                String showsNavigationBar = moduleMetadata.get(MetadataKeys.METADATA_KEY_SHOWS_NAVIGATION_BAR);
                if (showsNavigationBar != null) {
                	// Matched case-insensitively, so "TRUE" also enables the bar; any other value
                	// leaves the inherited setting unchanged.
                	if (showsNavigationBar.compareToIgnoreCase("true") == 0) {
                		almShowsNavigationBar = true;
                	}
                }
                
                String navigationBarTint = moduleMetadata.get(MetadataKeys.METADATA_KEY_NAVIGATION_BAR_TINT);
                if (navigationBarTint != null) {
                	almNavigationBarTint = navigationBarTint;
                }
                
            	// Each icon overrides the base value only when the metadata path resolves to a
            	// non-null file path.
            	String iconPath = Metadata.filePathForImagePath(this,moduleMetadata.get(MetadataKeys.METADATA_KEY_NAVIGATION_BAR_ICON));
            	if (iconPath != null) {
            		almNavigationBarIconPath = iconPath;
            	}
            	
            	String rightSideIconPath = Metadata.filePathForImagePath(this,moduleMetadata.get(MetadataKeys.METADATA_KEY_NAVIGATION_BAR_RIGHT_SIDE_ICON));
            	if (rightSideIconPath != null) {
            		almNavigationBarRightSideIconPath = rightSideIconPath;
            	}
                
                AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                // Communication mode with the speakerphone off sends playback to the earpiece,
                // which fits the proximity wake lock taken in ALMPlugin.playAudioStop.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            	audioManager.setSpeakerphoneOn(false);
            }
        }
        
        super.onCreate(savedInstanceState);
        // The page-load timeout is 60000 ms, or 60 seconds.
        super.setIntegerProperty("loadUrlTimeoutValue", 60000);
        if (page != null) {
            super.loadUrl(page);        	        
        }        
    }
    
    public void showOptions() {
    	
		// Guards direct callers as well, since onCreateOptionsMenu only adds Options when this
		// flag is set.
		if (!ALMApplication.UrbanAirshipInitialized) {
			Log.d(TAG,"Options menu not shown because UA not initialized.");
			return;
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		final CheckBox checkBox = new CheckBox(this);
		final TextView textView = new TextView(this);
		textView.setText("   Receive notifications of new content");
		
		// The checkbox starts from the current push preference, so closing the dialog unchanged
		// re-applies that same state.
		if (PushManager.shared().getPreferences().isPushEnabled()) {
			checkBox.setChecked(true);
		}
		else {
			checkBox.setChecked(false);
		}
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
						
		layout.addView(checkBox);
		layout.addView(textView);
		
		alertDialog.setView(layout);
		
		// "Close" applies the checkbox state to push notifications
		alertDialog.setPositiveButton("Close", 
		        new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                	if (checkBox.isChecked()) {
		                		PushManager.shared().enablePush();
		                	}
		                	else {
		                		PushManager.shared().disablePush();            	
		                	}
		                }
		        });

		alertDialog.show();
		
    	return;    			
    }
    
    public void popupAlertAboutSharingEvent() {

    	final CharSequence[] items = {"Calendar", "Share event"};

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Send event to...");
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	
    	        // The Unix time is in seconds; the long literal makes the multiply run in long
    	        // arithmetic, so 3600 s becomes 3,600,000 ms without int overflow.
    	        Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("America/Los_Angeles"));
    	        cal.setTimeInMillis(almPlugin.sharableContentUnixtime * 1000l);
    	    	
   	    		switch (item) {
   	    			// Case 0 matches "Calendar" in items and case 1 matches "Share event"; these
   	    			// indices must stay in step with that array.
   	    			case 0: // calendar
               	    	Intent sharingIntent = new Intent(Intent.ACTION_EDIT);

               	    	sharingIntent.setType("vnd.android.cursor.item/event");
   	    				sharingIntent.putExtra("title", almPlugin.sharableContentTitle);
               	    	sharingIntent.putExtra("eventLocation", almPlugin.sharableContentLocation); 
               	    	sharingIntent.putExtra("description", almPlugin.sharableContentAdditionalInfo); 
               	    	sharingIntent.putExtra("beginTime", cal.getTimeInMillis());
               	    	// The event ends one hour after it begins, because 3,600,000 ms is 60
               	    	// minutes.
               	    	sharingIntent.putExtra("endTime", cal.getTimeInMillis() + 3600000l);
               	    	sharingIntent.putExtra("allDay", false);
               	    	
               	    	startActivity(Intent.createChooser(sharingIntent, "Share event..."));
               	    	break;

   	    			case 1: // share event
   	    				// The shared text carries only the short time of day, for example "Title
   	    				// at 7:30 PM .\nLocation\nInfo".
   	    				java.text.DateFormat df = java.text.SimpleDateFormat.getTimeInstance(java.text.SimpleDateFormat.SHORT);
   	    				String ds = df.format(cal.getTime());
   	    				String subj = almPlugin.sharableContentTitle;
   	    				String text = subj + " at " + ds + " .\n" + almPlugin.sharableContentLocation + "\n" + almPlugin.sharableContentAdditionalInfo;
   	    				shareTextPlain(almPlugin.sharableContentTitle,text);
   	    				break;
   	    		}
			}				
    	});

    	AlertDialog alert = builder.create();
    	alert.show();
    	return;    			
    }
    
    /**
     * The subject and text go out as ACTION_SEND extras, and the chooser lets the user pick the
     * receiving app each time.
     */
    public void shareTextPlain(String subj,String text) {
   	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
   	    sharingIntent.setType("text/plain");
   	    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
   	    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

   	    startActivity(Intent.createChooser(sharingIntent, "Share via..."));
    }

    @Override 
    protected void onStop()
    {        
      super.onStop();  
      if (super.appView != null) {
         	Log.d(TAG,"pause audio streams");
         }
      // Runs on every stop, after the base onStop, so audio does not keep playing and the wake
      // lock is released when the screen leaves view.
      almPlugin.pauseAudioStop();
    }    
}
