/*
 * Robolectric tests for the module activity. Each test loads the sample content through the
 * ContentServer rule, starts an ALMActivity for a module, and drives it the way its page would,
 * through the ALMPlugin registered on the web view and through the options menu. The tests check
 * the resulting page URLs, navigation bar, share and calendar intents, push preference, popup and
 * audio behaviour. Helpers rebuild the options menu before each use, because the share item comes
 * and goes with the plugin's sharable content.
 */
package com.jalnemex.androidp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.urbanairship.push.PushManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ALMActivityTest {
    @Rule
    public final ContentServer server = new ContentServer();

    /** Loads the sample content as the app does, then starts the module's activity. */
    private ActivityController<ALMActivity> start(String module) throws Exception {
        // Content must be unpacked before the activity starts, since the module page and metadata
        // are read from the files directory.
        ContentServer.load(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ALMActivity.class).putExtra("moduleName", module);
        return Robolectric.buildActivity(ALMActivity.class, intent).setup();
    }

    private static ALMPlugin plugin(ALMActivity activity) {
        // The plugin is fetched from the web view's registered JavaScript interfaces, so the tests
        // use the same instance the page would.
        return (ALMPlugin) shadowOf(activity.appView).getJavascriptInterface("ALMPlugin");
    }

    /** Builds and prepares the options menu as Android does when the menu key is pressed; null when it would not show. */
    private static Menu openMenu(ALMActivity activity) {
        Menu menu = new RoboMenu(activity);
        // Both callbacks must return true for Android to show the menu, so a false from either
        // gives null here.
        return activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu) ? menu : null;
    }

    @Test
    public void modulePageLoadsWithItsNavigationBar() throws Exception {
        ALMActivity news = start("news").get();

        assertTrue(shadowOf(news.appView).getLastLoadedUrl().endsWith("/files/www/news.html?section=top"));
        // The navigation bar is inserted at index 0 of the web view's parent.
        LinearLayout bar = (LinearLayout) ((LinearLayout) news.appView.getParent()).getChildAt(0);
        // The tint string becomes an opaque colour with alpha 0xff.
        assertEquals(0xff336699, ((ColorDrawable) bar.getBackground()).getColor());
        assertTrue(news.almNavigationBarIconPath.endsWith("/www/images/logo@2x.png"));
        assertNotNull(((ImageView) bar.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) bar.getChildAt(2)).getDrawable());
        AudioManager audio = (AudioManager) news.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        ALMActivity events = Robolectric.buildActivity(ALMActivity.class,
                new Intent().putExtra("moduleName", "events")).setup().get();
        // The events module has no navigation bar, so the web view is the only child of its
        // parent.
        assertEquals(1, ((LinearLayout) events.appView.getParent()).getChildCount());
        ALMActivity unknown = Robolectric.buildActivity(ALMActivity.class,
                new Intent().putExtra("moduleName", "unknown")).setup().get();
        // An unknown module loads no page at all.
        assertNull(shadowOf(unknown.appView).getLastLoadedUrl());
        // The query string is kept unchanged after the app path.
        assertEquals("file:///android_asset/custom/www/audio/stop.mp3?x=1",
                Metadata.fileUrlForAppPath(events, "audio/stop.mp3?x=1"));
    }

    @Test
    public void shareSendsTheUrlAsPlainText() throws Exception {
        ALMActivity news = start("news").get();
        // Only the URL and the title matter for a URL share; the time is 0 and the remaining
        // fields are null.
        plugin(news).setupSharableContent(ALMPlugin.ALMSharableURL, "http://news.example/top", "Top story", 0, null, null, null);

        Menu menu = openMenu(news);
        news.onOptionsItemSelected(menu.findItem(ALMActivity.SHAREMENUITEMID));

        // The share goes through a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(news).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Top story", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://news.example/top", send.getStringExtra(Intent.EXTRA_TEXT));

        plugin(news).clearSharabaleContent();
        menu = openMenu(news);
        // Once the content is cleared, a freshly built menu drops the share item but keeps the
        // options item.
        assertNull(menu.findItem(ALMActivity.SHAREMENUITEMID));
        assertNotNull(menu.findItem(ALMActivity.OPTIONMENUITEMID));
    }

    @Test
    public void shareAnEventOffersCalendarOrText() throws Exception {
        ALMActivity events = start("events").get();
        // The event time is given in seconds: 1300000000 s becomes beginTime 1300000000000 ms.
        plugin(events).setupSharableContent(ALMPlugin.ALMSharableEvent, null, "Concert", 1300000000, "Town Hall", "Bring a chair", null);

        events.onOptionsItemSelected(openMenu(events).findItem(ALMActivity.SHAREMENUITEMID));
        // Item 0 of the share dialog is the calendar choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent edit = shadowOf(events).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(1300000000000L, edit.getLongExtra("beginTime", 0));
        // The end is one hour after the start: 1300000000000 + 3600000 ms.
        assertEquals(1300003600000L, edit.getLongExtra("endTime", 0));
        assertEquals("Town Hall", edit.getStringExtra("eventLocation"));

        events.onOptionsItemSelected(openMenu(events).findItem(ALMActivity.SHAREMENUITEMID));
        // Item 1 shares the event as text instead.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String text = ((Intent) shadowOf(events).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getStringExtra(Intent.EXTRA_TEXT);
        // The time format depends on the locale, so the pattern accepts both 24-hour and AM/PM
        // forms.
        assertTrue(text, text.matches("Concert at \\d+:\\d\\d\\W*(AM|PM)? \\.\nTown Hall\nBring a chair"));
    }

    @Test
    public void optionsShowPushStateAndCloseAppliesIt() throws Exception {
        ALMActivity news = start("news").get();

        news.onOptionsItemSelected(openMenu(news).findItem(ALMActivity.OPTIONMENUITEMID));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The options dialog's first child is the push checkbox, which starts checked because
        // loading enabled push.
        CheckBox box = (CheckBox) ((LinearLayout) shadowOf(options).getView()).getChildAt(0);
        assertTrue(box.isChecked());
        box.setChecked(false);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's effect runs through the main looper, so it is drained before
        // reading the preference.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PushManager.shared().getPreferences().isPushEnabled());
    }

    @Test
    public void pagePluginPopsUpNavigatesAndZooms() throws Exception {
        ALMActivity news = start("news").get();
        ALMPlugin plugin = plugin(news);

        plugin.modalPopup("about.html");
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup's web view is looked up by view id 5.
        WebView popupView = popup.findViewById(5);
        assertTrue(shadowOf(popupView).getLastLoadedUrl().endsWith("/files/www/about.html"));
        // Gives the popup three history entries, so two back presses can go back and the third has
        // nowhere left to go.
        shadowOf(popupView).pushEntryToHistory(shadowOf(popupView).getLastLoadedUrl());
        shadowOf(popupView).pushEntryToHistory("file:///page2.html");
        shadowOf(popupView).pushEntryToHistory("file:///page3.html");
        pressBack(popup);
        assertEquals(1, shadowOf(popupView).getGoBackInvocations());
        pressBack(popup);
        assertTrue(popup.isShowing());
        assertEquals(2, shadowOf(popupView).getGoBackInvocations());
        pressBack(popup);
        // With no history left, the third back press closes the popup instead of navigating.
        assertFalse(popup.isShowing());

        // Navigation replaces the page in the main web view rather than opening a popup.
        plugin.navControllerNavigate("events.html", null);
        assertTrue(shadowOf(news.appView).getLastLoadedUrl().endsWith("/files/www/events.html"));

        plugin.enablePinchZoom();
        assertTrue(news.getSettings().supportZoom());
        assertTrue(news.getSettings().getBuiltInZoomControls());

        plugin.launchMoviePlayer("movies/intro.mp4");
        Intent movie = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, movie.getAction());
        assertEquals("video/*", movie.getType());
        assertTrue(movie.getDataString().endsWith("/files/www/movies/intro.mp4"));
    }

    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageDrivesTheAudioStop() throws Exception {
        // Every media source reports a duration of 200000 with no preparation delay, so play and
        // seek calls succeed at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        ActivityController<ALMActivity> controller = start("news");
        ALMPlugin plugin = plugin(controller.get());

        // The audio file is copied to audio.mp3 in the files directory, and the copy's path is
        // returned.
        String copy = plugin.configureAudioForPath("audio/stop.mp3");
        assertEquals(new File(controller.get().getFilesDir(), "audio.mp3").getPath(), copy);
        assertEquals(Files.size(new File("src/main/assets/custom/www/audio/stop.mp3").toPath()), new File(copy).length());
        // The copy is made readable by others.
        assertTrue(Files.getPosixFilePermissions(new File(copy).toPath()).contains(PosixFilePermission.OTHERS_READ));

        plugin.setAudioStopUrl("audio/stop.mp3");
        plugin.playAudioStop();
        assertTrue(plugin.isPlayingAudio());
        // Playing holds a wake lock, and pausing releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        plugin.pauseAudioStop();
        assertFalse(plugin.isPlayingAudio());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        plugin.setAudioStopPosition(40);
        // The seek finishes on the main looper, so the position is only read after the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, plugin.getAudioStopPosition());

        plugin.playAudioStop();
        // Pausing and stopping the activity stops playback.
        controller.pause().stop();
        assertFalse(plugin.isPlayingAudio());
    }
}
