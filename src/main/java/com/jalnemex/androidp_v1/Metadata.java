package com.jalnemex.androidp_v1;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Metadata {
	public static final String TAG = "Metadata";
	public static final String HOMEDIR = "www";
	public static final String CUSTOMDIR = "custom";
	public static final String METADATA_FILE = HOMEDIR + "/data_feeds/metadata.json";

	/**
	 * Shared by all static getters; it is replaced only when a later init parses successfully, so
	 * a failed reload keeps the previous contents.
	 */
	protected static JSONObject runtimeConfig = null;
	protected static boolean inited = false;
	
	/**
	 * Reads the whole file into an array sized by its length, looping because a single read may
	 * return fewer bytes, and stopping early at end of stream. The bytes are decoded with the
	 * platform default charset.
	 */
	public static void init(Context ctx) {
		File configFile = null;
		try {
			String internalFilesDir = ctx.getFilesDir().getAbsolutePath() + File.separator;
			configFile = new File(internalFilesDir + METADATA_FILE);
			FileInputStream configFis = new FileInputStream(configFile);
			byte[] configBytes = new byte[(int)configFile.length()];
			int need = configBytes.length;
			int have = 0;
			while (have < need) {
				int r = configFis.read(configBytes, have, need - have);
				if (r == -1) break;
				have += r;
			}
			configFis.close();
			String configContents = new String(configBytes);
			runtimeConfig = new JSONObject(configContents);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException getting runtime config file " + configFile.getAbsolutePath() + ": " + e);
		} catch (IOException e) {
			Log.e(TAG, "IOException reading runtime config file " + configFile.getAbsolutePath() + ": " + e);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException reading runtime config file " + configFile.getAbsolutePath() + ": " + e);
		}
		
		// Falls back to an empty object, so after init the getters return null for every lookup
		// instead of throwing.
		if (runtimeConfig == null) {
			try {
				runtimeConfig = new JSONObject("{  }");
			} catch (JSONException e) {
				Log.e(TAG, "Really messed up setting runtime config");
			}
		}
		
		inited = true;
	}

	/**
	 * Returns null when "modules" is absent or is not an array; otherwise returns one string per
	 * element, in array order.
	 */
	public static String[] getModuleList() {
		JSONArray modulesArray = runtimeConfig.optJSONArray("modules");
		String[] retval = null;
		if (modulesArray == null) {
			retval = null;
		} else {
			retval = new String[modulesArray.length()];
			for (int i = 0; i < modulesArray.length(); ++i) {
				retval[i] = modulesArray.optString(i);
			}
		}
		return retval;
	}

	/**
	 * Returns null when moduleName does not map to a JSON object; otherwise copies every key with
	 * its value converted by optString.
	 */
	public static HashMap<String,String> getMetadataForModule(String moduleName) {
		JSONObject moduleMetadata = runtimeConfig.optJSONObject(moduleName);
		HashMap<String,String> retval = null;
		if (moduleMetadata == null) {
			retval = null;
		} else {
			retval = new HashMap<String, String>();
			Iterator<String> keys = moduleMetadata.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				retval.put(k, moduleMetadata.optString(k));
			}
		}
		return retval;
	}

	public static HashMap<String,String> getAppMetadataBlock() {
		return getMetadataForModule("metadata");
	}

	public static String fileUrlForAppPath(Activity activity, String appPath) {
		String retval = null;
		if (appPath != null) {
			Log.d(TAG, "RAW PATH " + appPath);

			String query = "";
			int queryIndex = appPath.indexOf('?');
			if (queryIndex != -1) {
				query = appPath.substring(queryIndex);
				appPath = appPath.substring(0, queryIndex);
				Log.d(TAG, "path: '" + appPath + "' query: '" + query + "'");
			}

			String filePath = filePathForAppPath(activity, appPath);

			retval = "file://" + filePath + query;
		}
		return retval;
	}

	public static String filePathForAppPath(Activity activity, String appPath) {
		String retval = null;
		if (appPath != null) {

			String spuriousString = "file:///android_asset/" + Metadata.CUSTOMDIR + File.separator + Metadata.HOMEDIR + File.separator;
			if (appPath.startsWith(spuriousString)) {
				Log.d(TAG, "Path before hackage: " + appPath);
				appPath = appPath.substring(spuriousString.length());
				Log.d(TAG, "Path after hackage: " + appPath);
			}

			try {
				String pathToTest = Metadata.CUSTOMDIR + File.separator + Metadata.HOMEDIR + File.separator + appPath;
				Log.d(TAG, "Checking path '/android_asset/" + pathToTest);
				activity.getAssets().open(pathToTest).close();
				retval = "/android_asset/" + pathToTest;
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
				// assume file is internal (previously downloaded)
				String internalFilesDir = activity.getFilesDir().getAbsolutePath() + File.separator + Metadata.HOMEDIR + File.separator;
				retval = internalFilesDir + appPath;
			}
		}
		return retval;
	}

	public static String filePathForImagePath(Activity activity, String imgPath) {
		String retval = null;
		String filePath = filePathForAppPath(activity, imgPath);
		if (filePath != null) {
			File checkFile = new File(filePath);
			if (checkFile.canRead()) {
				retval = filePath;
				if (filePath.endsWith(".jpg") || filePath.endsWith(".gif") || filePath.endsWith(".png")) {
					String retinaFilePath = filePath.replaceFirst("\\.jpg$", "@2x.jpg").replaceFirst("\\.gif$", "@2x.gif").replaceFirst("\\.png$", "@2x.png");
					File retinaCheck = new File(retinaFilePath);
					if (retinaCheck.canRead()) {
						retval = retinaFilePath;
					}
				}
			}
		}
		return retval;
	}
}
