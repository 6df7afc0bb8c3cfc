/*
 * Starts push support at application launch, but only when the airshipconfig.properties asset can
 * be opened; the resulting static flag controls the push options in ALMActivity.
 */
package com.jalnemex.androidp_v1;

import android.app.Application;
import android.util.Log;

import com.urbanairship.UAirship;

import java.io.InputStream;

public class ALMApplication extends Application {
	public static final String TAG = "ALMApplication";
	public static boolean UrbanAirshipInitialized = false;
	
	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Opening the asset only checks that it exists; if it is missing, the exception skips
			// takeOff and the flag stays false.
			InputStream is = getAssets().open("airshipconfig.properties");
			UAirship.takeOff(this);
			UrbanAirshipInitialized = true;
			is.close();
		} catch (Exception e) {
			Log.d(TAG,"Error opening airshipconfig.properties, not enabling UA");
		}
	}
}
