/*
 * End-to-end tests of LoadingActivity against the ContentServer rule. Each test changes what the
 * server serves, runs loading through ContentServer.load, then checks the started intent or the
 * failure dialog, the unpacked files, the push preferences and the recorded requests. A null
 * result from load means the failure path was taken.
 */
package com.jalnemex.androidp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    @Rule
    public final ContentServer server = new ContentServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsContentAndOpensTheTabBar() throws Exception {
        assertTrue(ALMApplication.UrbanAirshipInitialized);

        // Loading must finish before the metadata and unpacked files below can be checked.
        Intent next = ContentServer.load(new Intent(app, LoadingActivity.class));

        // The first dialog shown is the progress dialog with the update message.
        assertEquals("Updating Content...", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertEquals(TabBarActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(TabBarActivity.TUNER_EXTRA, false));
        assertTrue(new File(app.getFilesDir(), "www/news.html").exists());
        assertEquals("News", Metadata.getMetadataForModule("news").get("tabTitle"));
        assertTrue(PushManager.shared().getPreferences().isPushEnabled());
        // The push tags hold both a place name and a coordinate string; the geoip script served by
        // this rule is the only location source shown.
        assertEquals(new HashSet<>(Arrays.asList("Springfield", "39.7_-89.6")),
                app.getSharedPreferences(PushManager.PREFERENCES, Context.MODE_PRIVATE).getStringSet("tags", null));
    }

    @Test
    public void secondStartKeepsAnUnchangedZipAndDoesNotEnablePushAgain() throws Exception {
        ContentServer.load(new Intent(app, LoadingActivity.class));
        File zip = new File(app.getFilesDir(), LoadingActivity.ZIPFILENAME);
        // The zip's modification time is set to a known value, so a rewrite on the second start
        // would change it.
        assertTrue(zip.setLastModified(1000000L));
        PushManager.shared().disablePush();

        assertNotNull(ContentServer.load(new Intent(app, LoadingActivity.class)));

        assertEquals(1000000L, zip.lastModified());
        // Each start makes one GET for the zip and one for geoip.js; there are no HEAD requests,
        // and the unchanged zip is not written again.
        assertEquals(Arrays.asList("GET /app.zip", "GET /geoip.js", "GET /app.zip", "GET /geoip.js"), server.requests);
        // Push was disabled between the starts and stays off, so enabling happens only on the
        // first successful load.
        assertFalse(PushManager.shared().getPreferences().isPushEnabled());
    }

    @Test
    public void missingContentShowsTheErrorWhoseCloseFinishes() throws Exception {
        // The server answers 404 for this path, which makes the download fail.
        ContentServer.pointContentAt(server.url("/none.zip"));

        assertNull(ContentServer.load(new Intent(app, LoadingActivity.class)));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was an error downloading content for this app.  Please try again later.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the dialog's close button finishes the loading activity.
        assertTrue(LoadingActivity.getCurrentLoadingActivity().isFinishing());
    }

    @Test
    public void chunkedZipWithDirectoriesAfterTheirFilesLoads() throws Exception {
        // Chunked transfer sends no Content-Length, and the directory entries follow their files;
        // loading must handle both.
        server.chunked = true;
        server.files.put("/app.zip", server.sampleZip(true));

        assertNotNull(ContentServer.load(new Intent(app, LoadingActivity.class)));

        assertTrue(new File(app.getFilesDir(), "www/images/logo@2x.png").exists());
    }

    @Test
    public void zipWithAnEntryOutsideTheFilesDirOrNoMetadataBlockShowsTheError() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The entry name climbs out of the files directory; the load fails and nothing is written
        // to the parent directory.
        entries.put("../outside.txt", "x".getBytes());
        server.files.put("/app.zip", ContentServer.zip(entries));

        assertNull(ContentServer.load(new Intent(app, LoadingActivity.class)));

        assertFalse(new File(app.getFilesDir().getParentFile(), "outside.txt").exists());
        entries.clear();
        // A metadata file whose modules list is empty also counts as a failed load.
        entries.put("www/data_feeds/metadata.json", "{\"modules\": []}".getBytes());
        server.files.put("/app.zip", ContentServer.zip(entries));
        assertNull(ContentServer.load(new Intent(app, LoadingActivity.class)));
    }
}
