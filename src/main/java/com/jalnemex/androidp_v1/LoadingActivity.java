/*
 * Shows a progress dialog while a background thread fetches a content zip, replaces the previously
 * unpacked files with its contents, loads the metadata from them and then opens TabBarActivity.
 * The zip location comes from the launching intent's app_code extra or, without it, from the
 * manifest meta-data. The worker thread must call downloadZip, deleteLocalFiles and unpackZip in
 * that order, since deletion spares .zip files so the archive survives to be unpacked.
 * Metadata.init must run before generateGeoIPTagsAndRegisterAppWithUA, which reads the app
 * metadata block. Failures are posted to the main thread through mHandler, which shows a dialog
 * whose only button closes the activity.
 */
package com.jalnemex.androidp_v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.urbanairship.push.PushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class LoadingActivity extends Activity {
	/**
	 * Intent extra key; when it is present the activity counts as started by the tuner, and its
	 * value selects the zip.
	 */
	public static final String APP_CODE_EXTRA="app_code";
	final static String TAG="LoadingActivity";
	final static String ZIPFILENAME="app.zip";
	/**
	 * 8 KiB buffer, used both for the download copy and for each entry copy while unpacking.
	 */
	final static int IO_BUFFER_SIZE = 8 * 1024;
	final static int DIALOG_LOADING_ID = 0;
	final static int DIALOG_FAILURE_LOADING_ID = 1;
	/**
	 * Manifest meta-data key for the zip location, read only when the intent carries no app code.
	 */
	final static String METADATA_ALM_PATH_TO_CONTENT="ALM_PATH_TO_CONTENT";
	/**
	 * Created in onCreateDialog when DIALOG_LOADING_ID is first shown; downloadZip and the failure
	 * runnable use it, so they rely on showDialog having run first.
	 */
	ProgressDialog loadingDialog = null;
	public String pathToZip = null;
	/**
	 * Set only when the intent carries an app code, and passed on to TabBarActivity as
	 * TUNER_EXTRA.
	 */
	public boolean calledByTuner = false;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from the worker thread run
	 * on the main thread.
	 */
	public Handler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		setContentView(R.layout.loading);
		
		// Captured so the worker's anonymous Runnable can hand this activity to Metadata.init as
		// its Context.
		final LoadingActivity activity = this;
		
		Intent intent = getIntent();
		String appCode = intent.getStringExtra(APP_CODE_EXTRA);
		if (appCode != null) {
			calledByTuner = true;
			// A bare code such as "abc" is wrapped into the fixed host's "am-abc.zip" URL;
			// anything starting with "http" is taken as a complete URL.
			if (!appCode.startsWith("http")) {
				pathToZip = "https://zips.content.example/am-" + appCode + ".zip";
			} else {
				pathToZip = appCode;
			}
		} else {
			try {
				// If this throws NameNotFoundException, only a log entry is written and pathToZip
				// stays null.
				pathToZip = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(METADATA_ALM_PATH_TO_CONTENT);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Exception getting meta-data: " + e);
			}
		}
		Log.d(TAG, "Path to Zip: " + pathToZip);

		// Shown before the worker starts so that loadingDialog already exists when downloadZip
		// updates its progress.
		showDialog(DIALOG_LOADING_ID);
		
		// Push is enabled on the very first launch, before any content is loaded.
		forceEnablePushIfFTUE();

		// Posted to mHandler so it runs on the main thread; it shows the failure dialog on
		// whichever instance onResume last recorded.
		final Runnable showFailure = new Runnable() {
			public void run() {
				loadingDialog.dismiss();
				getCurrentLoadingActivity().showDialog(DIALOG_FAILURE_LOADING_ID);
			}
		};
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// The boolean result is not checked: when the download fails, the steps go on
					// with whatever app.zip is already stored, and only a failed unpack leads to
					// the failure dialog.
					downloadZip(false);
					// Removes the previously unpacked content but keeps app.zip, which unpackZip
					// reads next.
					deleteLocalFiles();
					boolean success = unpackZip();
					if (success) {
						Metadata.init(activity);
						generateGeoIPTagsAndRegisterAppWithUA();
						Intent intent = new Intent(getApplication(), TabBarActivity.class);
						if (calledByTuner) {
							intent.putExtra(TabBarActivity.TUNER_EXTRA, true);
						}
						// Together with finish() below, this keeps the loading screen out of the
						// back stack, so pressing back in TabBarActivity does not return here.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						mHandler.post(showFailure);
					}
				} catch (Exception e) {
					Log.e(TAG, "Caught exception loading content", e);
					mHandler.post(showFailure);
				}
			}
		});
		t.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the most recently resumed instance in the static field that showFailure reads.
		currentLoadingActivity = LoadingActivity.this;
	}
	
	/**
	 * Static, set only in onResume and never cleared here.
	 */
	protected static LoadingActivity currentLoadingActivity = null;
	
	public static LoadingActivity getCurrentLoadingActivity() {
		 return currentLoadingActivity;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_LOADING_ID) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.setMessage("Updating Content...");
			// Not cancelable, so the user can't dismiss it; it goes away only when the activity
			// finishes or when showFailure dismisses it.
			loadingDialog.setCancelable(false);
			dialog = loadingDialog;
		} else if (id == DIALOG_FAILURE_LOADING_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("There was an error downloading content for this app.  Please try again later.")
			.setCancelable(false)
			.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					LoadingActivity.this.finish();
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_LOADING_ID) {
			loadingDialog.getWindow().setGravity(Gravity.BOTTOM);
			WindowManager.LayoutParams wmlp = loadingDialog.getWindow().getAttributes();
			wmlp.y = 120;
			loadingDialog.getWindow().setAttributes(wmlp);
			((ProgressDialog)dialog).setProgress(0);
		}
	}

	/**
	 * Compares the server's Content-Length with the size of the stored app.zip and skips the
	 * transfer when they match, unless forceDownload is set. A missing local file has length 0, so
	 * it is always fetched. When the server sends no length, getContentLength gives -1, which
	 * never equals a local size. Returns false on a non-200 status or a caught exception; true
	 * after a skip or a finished copy.
	 */
	public boolean downloadZip(boolean forceDownload) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(pathToZip);
		try {
			File localZipFile = new File(getFilesDir().getAbsolutePath() + File.separator + ZIPFILENAME);
			String localLengthString = Long.toString(localZipFile.length(), 10);
			Log.d(TAG, localZipFile.getAbsolutePath() + " length is " + localLengthString);
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.d(TAG, "Error: Got " + response.getStatusLine().getStatusCode() + " for " + pathToZip);
				return false;
			}

			long serverLength = response.getEntity().getContentLength();
			String serverLengthString = Long.toString(serverLength, 10);
			Log.d(TAG, "server length is " + serverLengthString);
			// Compares lengths only: a changed zip of exactly the same size as the stored one is
			// not fetched again.
			if (serverLengthString.equals(localLengthString) && !forceDownload) {
				Log.d(TAG, "skipping download since we seem to have the zip already");
				return true;
			}

			// Mode 0 is MODE_PRIVATE, so the stored app.zip is truncated and overwritten in place.
			FileOutputStream fos = openFileOutput(ZIPFILENAME, 0);
			HttpEntity entity = response.getEntity();
			InputStream input = entity.getContent();
			byte[] b = new byte[IO_BUFFER_SIZE];
			int read = 0;
			float total = 0;
			try {
				while ((read = input.read(b)) != -1) {
					fos.write(b, 0, read);
					total += read;
					// total is a float, so the division is not integer division: 4096 of 16384
					// bytes gives (4096 / 16384) * 100 = 25.
					Log.d(TAG, "downloading zip; total read " + total + "(" + (int)((total / serverLength) * 100) + ")");
					loadingDialog.setProgress((int)((total / serverLength) * 100));
				}
			} finally {
				input.close();
				fos.close();
			}
			return true;
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Caught ClientProtocolException in downloadZip()", e);
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Caught IOException in downloadZip()", e);
			return false;
		} catch (SecurityException e) {
			Log.e(TAG, "Caught Security exception in downloadZip()", e);
			return false;
		} finally {
			// Runs on every exit path, including the skipped download and the error returns, so
			// the bar always ends full.
			loadingDialog.setProgress(100);
		}
	}

	/**
	 * Recursively removes every top-level entry in the files directory whose name does not end in
	 * ".zip"; always returns true.
	 */
	public boolean deleteLocalFiles() {
		String[] files = fileList();
		for (int i = 0; i < files.length; ++i) {
			if (!files[i].endsWith(".zip")) {
				deleteBits(new File(getFilesDir().getAbsolutePath() + File.separator + files[i]));
			}
		}
		return true;
	}

	/**
	 * Deletes depth first so a directory is already empty when its own delete runs; failed deletes
	 * are ignored.
	 */
	public void deleteBits(File path) {
		if (path.isDirectory()) {
			for (File child: path.listFiles()) {
				deleteBits(child);
			}
		}
		path.delete();
	}

	/**
	 * Opens the stored app.zip in the files directory; if opening throws IOException, the result
	 * stays false and nothing is unpacked.
	 */
	public boolean unpackZip() { 
		String basePath = getFilesDir().getAbsolutePath() + File.separator;
		boolean result = false;
		try {
			ZipFile zipFile = new ZipFile(basePath + ZIPFILENAME);
			result = unpackZip(basePath, zipFile);
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Extracts every entry under basePath and closes zipFile in the finally block on all paths.
	 * The first IOException stops extraction and returns false, leaving the files already written
	 * in place.
	 */
	public boolean unpackZip(String basePath, ZipFile zipFile) {
		Log.d(TAG, "unpackZip -- basePath: " + basePath);

		boolean result = false;

		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				String name = basePath + entry.getName();
				File destination = new File(name);
				// reject entries that would be written outside the base directory
				if (!destination.getCanonicalPath().startsWith(new File(basePath).getCanonicalPath() + File.separator)) {
					throw new IOException("Entry outside target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					// mkdirs returns false when the directory already exists, so the isDirectory
					// check is what tells a real failure apart.
					if (!destination.mkdirs() && !destination.isDirectory()) throw new IOException("Cannot create dir" + destination);
					continue;
				}
				// Parent directories are created here as well, because an archive may list a file
				// without a separate entry for its directory.
				destination.getParentFile().mkdirs();

				int size;
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				FileOutputStream dest = new FileOutputStream(destination);
				InputStream is = zipFile.getInputStream(entry);
				try {
					while ((size = is.read(buffer)) != -1) {
						dest.write(buffer, 0, size);
					}
				} finally {
					is.close();
					dest.close();
				}
			}
			result = true;
		} catch (IOException e) {
			Log.e(TAG, "Caught IOException in unpackZip()", e);
		} finally {
			try {
				zipFile.close();
			} catch (IOException e) {
			}
		}
		return result;
	}

	/**
	 * Does nothing unless ALMApplication.UrbanAirshipInitialized is set. It fetches a GeoIP script
	 * from the metadata's geoip_url, or from the built-in default, and pulls the city, latitude
	 * and longitude out of it. These are sent as push tags. Every error is only logged.
	 */
	public void generateGeoIPTagsAndRegisterAppWithUA() {
		if (!ALMApplication.UrbanAirshipInitialized) {
			Log.d(TAG, "Not registering GeoIP tags because UA not initialized.");
			return;
		}

		HttpClient httpClient = new DefaultHttpClient();
		HashMap<String,String> metadata = Metadata.getAppMetadataBlock();
		String geoipURL = metadata.get(MetadataKeys.METADATA_KEY_GEOIP_URL);
		if (geoipURL == null) {
			geoipURL = "http://j.maxmind.com/app/geoip.js";
		}
		HttpGet httpGet = new HttpGet(geoipURL);

		String geoip_city = null;
		String geoip_latitude = null;
		String geoip_longitude = null;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.d(TAG, "Error: Got " + response.getStatusLine().getStatusCode() + " for " + geoipURL);
			} else {
				String responseText = EntityUtils.toString(response.getEntity());
				// Each line starting with "function " is expected to end in " { return 'VALUE';".
				// The text between the last " { return '" and the next "';" is the value, and the
				// function name on the line decides which variable receives it.
				for (String line : responseText.split("\n")) {
					if (line.startsWith("function ")) {
						final String preString = " { return '";
						int valueStart = line.lastIndexOf(preString);
						String value = line.substring(valueStart + preString.length());
						valueStart = value.indexOf("';");
						value = value.substring(0, valueStart);
						if (line.indexOf("geoip_city") != -1) {
							geoip_city = value;
						}
						if (line.indexOf("geoip_latitude") != -1) {
							geoip_latitude = value;
							// Keeps one decimal digit: "37.7749" becomes "37.7", while "37.7" or a
							// value with no dot stays as it is.
							int dot = geoip_latitude.indexOf('.');
							if (dot != -1 && geoip_latitude.length() > dot + 2) {
								geoip_latitude = geoip_latitude.substring(0, dot + 2);
							}
						}
						if (line.indexOf("geoip_longitude") != -1) {
							geoip_longitude = value;
							int dot = geoip_longitude.indexOf('.');
							if (dot != -1 && geoip_longitude.length() > dot + 2) {
								geoip_longitude = geoip_longitude.substring(0, dot + 2);
							}
						}
					}
				}
				Log.d(TAG, "city: " + geoip_city + " lat: " + geoip_latitude + " lon: " + geoip_longitude);
				// Joined with an underscore, for example "37.7_-122.4".
				String latilong = geoip_latitude + "_" + geoip_longitude;
				
				HashSet<String> tags = new HashSet<String>();
				tags.add(geoip_city);
				tags.add(latilong);
				PushManager.shared().setTags(tags);
			}
		} catch (Exception e) {
			Log.d(TAG, "Error fetching from geoip: " + e.getMessage());
		}
	}
	
	/**
	 * Enables push only on the first run. The marker lives in this activity's private preferences,
	 * and only its presence is checked, not its value; commit() writes it synchronously.
	 */
	public void forceEnablePushIfFTUE() {
		if (!ALMApplication.UrbanAirshipInitialized) {
			Log.d(TAG, "Push not enabled at FTUE because UA not initialized.");
			return;
		}

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (!sp.contains("FIRST_RUN_HAPPENED")) {
			PushManager.enablePush();
			sp.edit().putBoolean("FIRST_RUN_HAPPENED", true).commit();				
			Log.d(TAG, "Enabled push on FTUE.");
		}
	}
}
