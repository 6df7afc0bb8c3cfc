/*
 * Runs the app once under Robolectric as a launcher would, then prints and saves what each screen
 * shows. The content URL is set first. LoadingActivity then starts from the package's launch
 * intent, and ContentServer.await waits until it either hands over an intent or shows its failure
 * dialog. On success, the tab bar activity starts from that intent and each tab is clicked in
 * order. Each screen, with any dialog drawn centred on top, is written as a PNG by save.
 */
package com.jalnemex.androidp_v1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test (surefire runs it only when named): starts the app as Android does, with
 * ALM_PATH_TO_CONTENT pointed at the content stand-in (system property alm.content), prints what
 * shows and saves each screen as a PNG under target/. README: the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The system property overrides the default content URL, so the same start command can
        // point at another server.
        ContentServer.pointContentAt(System.getProperty("alm.content", "http://127.0.0.1:8461/am-8461625274.zip"));
        System.out.println("Push set up at start: " + ALMApplication.UrbanAirshipInitialized);

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcher).setup().get();
        System.out.println("Loading screen, dialog: " + shadowOf(loading.loadingDialog).getMessage());
        save(loading, loading.loadingDialog, "start-1-loading");

        // A null result means loading showed its failure dialog, so that dialog is saved and the
        // run ends without opening the tabs.
        Intent next = ContentServer.await(loading);
        if (next == null) {
            Dialog failure = ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            save(loading, failure, "start-2-failure");
            return;
        }
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, next).setup().get();
        RadioGroup menu = tabs.findViewById(R.id.bottomMenu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            RadioButton tab = (RadioButton) menu.getChildAt(i);
            // A click checks the tab, which makes the tab bar show that tab's activity before the
            // current activity is read.
            tab.performClick();
            Activity shown = tabs.getLocalActivityManager().getCurrentActivity();
            // Module tabs report their loaded page URL; any other tab reports its activity class
            // name.
            String page = shown instanceof ALMActivity ? shadowOf(((ALMActivity) shown).appView).getLastLoadedUrl() : shown.getClass().getSimpleName();
            System.out.println("Tab " + i + " \"" + tab.getText() + "\": " + page);
            // Numbering starts at 2 because image 1 is the loading screen, so tab 0 becomes
            // start-2-tab-<title>.
            save(tabs, null, "start-" + (i + 2) + "-tab-" + tab.getText());
        }
    }

    static void save(Activity activity, Dialog dialog, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be set up.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null) {
            View shown = dialog.getWindow().getDecorView();
            // Offsets the dialog by half the size difference so it is drawn centred, e.g. a
            // 300-wide dialog on a 480-wide screen starts at x = 90.
            canvas.translate((screen.getWidth() - shown.getWidth()) / 2f, (screen.getHeight() - shown.getHeight()) / 2f);
            shown.draw(canvas);
        }
        // The target directory must exist relative to the working directory, or opening the file
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }
}
