/*
 * Names the string keys looked up in the maps that Metadata builds from metadata.json: the first
 * group in the app's "metadata" block, the second in per-section blocks. geoip_url is read when
 * the push tags are built, to choose the GeoIP source.
 */
package com.jalnemex.androidp_v1;

public class MetadataKeys {
	// app metadata keys
	public static final String METADATA_KEY_APP_CODE = "app_code";
	public static final String METADATA_KEY_AUTO_TUNE_DETAIL_PAGE = "auto_tune_detail_page";
	public static final String METADATA_KEY_GEOIP_URL = "geoip_url";
	public static final String METADATA_KEY_GENERATED_AT = "generated_at";
	public static final String METADATA_KEY_UA_KEY = "ua_key";
	public static final String METADATA_KEY_UA_SECRET = "ua_secret";

	// app section metadata keys
	public static final String METADATA_KEY_NAVIGATION_BAR_ICON = "navigationBarIcon";
	public static final String METADATA_KEY_NAVIGATION_BAR_RIGHT_SIDE_ICON = "navigationBarRightSideIcon";
	public static final String METADATA_KEY_NAVIGATION_BAR_TINT = "navigationBarTint";
	public static final String METADATA_KEY_PAGE = "page";
	public static final String METADATA_KEY_SHOWS_NAVIGATION_BAR = "showsNavigationBar";
	public static final String METADATA_KEY_TAB_ICON = "tabIcon";
	public static final String METADATA_KEY_TAB_TITLE = "tabTitle";
}
