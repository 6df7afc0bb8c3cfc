/*
 * Acts as the native bridge for a web container. It keeps the content that the activity's Share
 * menu reads and resolves app paths to URLs for navigation, popups and video. It also drives one
 * static MediaPlayer for audio stops. setAudioStopUrl must run first; play, pause, seek and
 * position calls then act on that player, and play and pause take and release ALMActivity's shared
 * proximity wake lock. Player errors are caught and logged rather than thrown.
 */
package com.jalnemex.androidp_v1;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebSettings;

import com.phonegap.ALMGap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ALMPlugin {

	public static final String TAG = "ALMPlugin";
	public static final String[] FacebookPermissions = new String[] {"read_stream", "offline_access","user_photos","friends_photos","publish_actions"};
	
	public ALMGap almGap = null;
	
	/*
	 * Sharing options
	 */

	public static final int ALMSharableURL = 0;
	public static final int ALMSharableEvent = 1;
	public static final int ALMSharableImage = 2;
	public boolean sharableContentSet = false;
	/**
	 * A value of -1 means no content; ALMActivity's share switch logs it as an unknown type.
	 */
	public int sharableContentType = -1;
	public String sharableContentUrl = null;
	public String sharableContentTitle = null;
	/**
	 * Seconds since the epoch; ALMActivity multiplies it by 1000 to get milliseconds.
	 */
	public int sharableContentUnixtime = 0;
	public String sharableContentLocation = null;
	public String sharableContentAdditionalInfo = null;
	public String sharableContentDetailPath = null;

    /**
     * Resets each field to its initial value, so the next menu build leaves out Share.
     */
    public void clearSharabaleContent() {
    	sharableContentSet = false;
    	sharableContentType = -1;
    	sharableContentUrl = null;
    	sharableContentTitle = null;
    	sharableContentUnixtime = 0;
    	sharableContentLocation = null;
    	sharableContentAdditionalInfo = null;
    	sharableContentDetailPath = null;
        Log.d(TAG,"clearSharableContent");    	
    }

    public void deleteSavedForDetail(String path) {
    	// not implemented
    }

	public static final String FacebookAppId = "YOUR_FACEBOOK_APP_ID";
	public static final String FacebookSecret = "YOUR_FACEBOOK_APP_SECRET";
    
	public void launchMoviePlayer(String path) {
		// Android's own player shows the movie.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(Metadata.fileUrlForAppPath(almGap,path)), "video/*");
		almGap.startActivity(intent);
	}

	public String configureAudioForPath(String path) {
		Log.d(TAG,"configureAudioForPath "+path);

		String result = path;

		// need to copy the audio file out or it can't be played by anyone else
		try {
			// The asset is read from custom/www under the given relative path.
			InputStream is = almGap.getAssets().open("custom/www/"+path);
			
			// Each call overwrites the same audio.mp3, so only the most recent copy exists.
			File file = new File(almGap.getFilesDir().getAbsolutePath()+File.separator+"audio.mp3");
			FileOutputStream fos = new FileOutputStream(file);
			
			int amtread = 0;
			int totalRead = 0;
			byte[] b = new byte[8192];
			while ((amtread = is.read(b)) != -1) {
				fos.write(b,0,amtread);
				totalRead += amtread;
			}
			
			Log.d(TAG,"wrote "+totalRead+" to audio path "+file.getAbsolutePath());
			is.close();
			fos.close();
			
			// Made readable by all apps so that another process can play it; if an IOException
			// occurs, the original relative path is returned unchanged.
			file.setReadable(true,false);
			result = file.getAbsolutePath();
			
		} catch (IOException e) {
			Log.d(TAG,e.getMessage());
		}
		return result;
	}

	public void enablePinchZoom() {
		
		// Posted to the UI thread so the WebView settings change runs there whatever thread calls
		// this.
		almGap.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				WebSettings settings = almGap.getSettings();
				settings.setSupportZoom(true);
				settings.setBuiltInZoomControls(true);
			}
		});
		
	}

	public void modalPopup(String pageName) {
		final ModalBrowser popup = new ModalBrowser(almGap);
		final String url = Metadata.fileUrlForAppPath(almGap,pageName);

		popup.showWebPage(url);			
	}

	public void navControllerNavigate(String pageName, String withActionButton) {
		  
		String url = Metadata.fileUrlForAppPath(almGap,pageName);
		almGap.loadUrl(url);

		return;
	}
	
	public void setupSharableContent(int contentType,String url,String title,int unixtime,String location,String additionalInfo,String detailPath) {
		sharableContentType = contentType;
		sharableContentUrl = url;
		sharableContentTitle = title;
		sharableContentUnixtime = unixtime;
		sharableContentLocation = location;
		sharableContentAdditionalInfo = additionalInfo;
		sharableContentDetailPath = detailPath;
		// The flag is set after every field has been assigned.
		sharableContentSet = true;

        Log.d(TAG,"setupSharableContent for "+url+" "+title+" "+unixtime);
	}
	
	public ALMPlugin(ALMGap almGap) {
		this.almGap = almGap;
	}

	/**
	 * Static, so a single player is shared by every plugin instance.
	 */
	public static MediaPlayer mediaPlayer = null;

	public static String audioFilePath = null;

	public void setAudioStopUrl(String path) {
		Log.d(TAG,"setAudioStopUrl for "+path);		
		audioFilePath = path;

		// The previous player is stopped and released before being replaced.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

		try {
			// If any later step fails, this new, unprepared player stays assigned, and the other
			// audio methods catch and log the errors it causes.
			mediaPlayer = new MediaPlayer();
			String f = "custom/www/"+path;
			AssetFileDescriptor fd = almGap.getAssets().openFd(f);
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();

			mediaPlayer.prepare();
			
			Log.d(TAG,"media player prepared.  Duration: "+mediaPlayer.getDuration());
			
		} catch (Exception e) {			
			Log.d(TAG,"Exception creating mediaPlayer: "+e.getMessage());
		}

	}	

	public void playAudioStop() {


		try {
		
			// Without a prior setAudioStopUrl, mediaPlayer is null, and the exception is logged
			// here, so nothing plays and no lock is taken.
			mediaPlayer.start();

			final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	        PowerManager pm = (PowerManager)almGap.getSystemService(Context.POWER_SERVICE);

	        // proximity lock: the screen turns off while the phone is held to the ear
	        if (ALMActivity.mWakeLock == null) {
	        	ALMActivity.mWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "foo");
	            ALMActivity.mWakeLock.acquire();
	        }
		}
		catch (Exception e) {
			Log.d(TAG,"playAudioStop exception: "+e.getMessage());			
		}
	}
	
	public void pauseAudioStop() {
		
		try {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			
				if (ALMActivity.mWakeLock != null) {
		            ALMActivity.mWakeLock.release();      
		            // Cleared to null so the next playAudioStop acquires a fresh lock.
		            ALMActivity.mWakeLock = null;
				}
			}
		}
		catch (Exception e) {
			Log.d(TAG,"pauseAudioStop exception: "+e.getMessage());			
		}
		
	}
	
	public void setAudioStopPosition(int percentage) {
		
		if (mediaPlayer == null) {
			Log.d(TAG,"can't set audio position without setting a file");
			return;
		}

		try {			
			Log.d(TAG,"setAudioStopPosition "+percentage);
			int fileDuration = mediaPlayer.getDuration();
			float percFloat = percentage / 100f;
			// The position is taken as a share of the duration: 25 on a 200,000 ms file seeks to
			// 50,000 ms.
			int newDuration = (int)(fileDuration*percFloat);
			Log.d(TAG,"seeking to "+newDuration);
			
			mediaPlayer.seekTo(newDuration);
		}
		catch (Exception e) {			
			Log.d(TAG,"setAudioStopPosition exception: "+e.getMessage());
		}
		
	}
	
	public boolean isPlayingAudio() {
		  boolean result = false;
		  
		  // With no player it reports false, and an exception from the player also leaves false.
		  if (mediaPlayer == null)			  
		      return result;
		  
		  try  {
			  result = mediaPlayer.isPlaying();
		  }
		  catch (Exception e) {
			  Log.d(TAG,"isPlayingAudio exception: "+e.getMessage());			  
		  }
		  
		  return result;		  
	}
	
	public int getAudioStopPosition() {
		int result = 0;
		
		if (mediaPlayer == null) return result;
		
		try {			
			float dur = mediaPlayer.getDuration();
			float cur = mediaPlayer.getCurrentPosition();
			float perc = cur / dur;
			// The result is truncated to a whole percent: 30,000 ms into 120,000 ms gives 0.25, so
			// 25.
			result = (int)(perc*100);
		}
		catch (Exception e) {
			Log.d(TAG,"getAudioStopPosition exception: "+e.getMessage());
		}
		return result;
	}		
}
