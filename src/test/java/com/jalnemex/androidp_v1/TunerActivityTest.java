/*
 * Drives TunerActivity under Robolectric through its app-code prompt, the error dialog, the
 * previous-apps list and the Switch App tab. The helpers shown, click and go fetch the latest
 * dialog, press its buttons and drain the main looper, so that the next dialog or started activity
 * exists before a test asserts on it. Each test seeds or launches the activity and enters a code
 * built from the ContentServer rule. It then checks the requests the server recorded, the stored
 * previous-apps list and the code sent to LoadingActivity.
 */
package com.jalnemex.androidp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {
    @Rule
    public final ContentServer server = new ContentServer();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the most recent dialog is checked, so calls must follow the order in which the activity
     * shows its dialogs; the test fails if that dialog is hidden or has another title.
     */
    private static AlertDialog shown(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Drains the main looper, so work posted by the click, such as showing the next dialog or
        // starting an activity, has run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the code into the prompt and presses Go!. */
    private static void go(String code) {
        // The cast on the next line relies on the prompt's custom view being the EditText itself.
        AlertDialog prompt = shown("Demo App Visualizer");
        ((EditText) shadowOf(prompt).getView()).setText(code);
        click(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void launcherPromptRejectsABadCodeAndTryAgainAsksAgain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Index 1 picks the second launcher entry of this package; the assertion below confirms
        // that it is the visualizer, so a reordered manifest fails here.
        ResolveInfo visualizer = app.getPackageManager().queryIntentActivities(launcher, 0).get(1);
        assertEquals("Demo App Visualizer", visualizer.loadLabel(app.getPackageManager()).toString());
        launcher.setClassName(app, visualizer.activityInfo.name);
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class, launcher).setup().get();
        // Launched from the launcher with no previous apps seeded, the prompt's negative button is
        // GONE.
        assertEquals(View.GONE, shown("Demo App Visualizer").getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        go(server.url("/none.zip"));

        AlertDialog error = shown("Error");
        assertEquals("There was an error downloading content for that App Code.", shadowOf(error).getMessage().toString());
        click(error, AlertDialog.BUTTON_NEUTRAL);
        shown("Demo App Visualizer");
        // The server saw only a HEAD request, so the bad code was rejected on that check with no
        // download.
        assertEquals(Arrays.asList("HEAD /none.zip"), server.requests);
        // Nothing was started, so a rejected code never reaches LoadingActivity.
        assertEquals(null, shadowOf(tuner).getNextStartedActivity());
    }

    @Test
    public void goodCodeIsRememberedAndLoadsThatAppWithSwitchApp() throws Exception {
        TunerActivity.putPreviousApps(app, new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e")));
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();

        go(server.url("/app.zip"));

        // The list starts as five codes. The new code is put first and the oldest, "e", drops off,
        // so the list stays at five.
        assertEquals(Arrays.asList(server.url("/app.zip"), "a", "b", "c", "d"), TunerActivity.getPreviousApps(app));
        Intent loading = shadowOf(tuner).getNextStartedActivity();
        assertEquals(server.url("/app.zip"), loading.getStringExtra(LoadingActivity.APP_CODE_EXTRA));
        // The tuner finishes itself once it has handed the code over.
        assertTrue(tuner.isFinishing());
        Intent tabs = ContentServer.load(loading);
        TabBarActivity tabBar = Robolectric.buildActivity(TabBarActivity.class, tabs).setup().get();
        RadioGroup menu = tabBar.findViewById(R.id.bottomMenu);
        // The fourth child of bottomMenu must be Switch App, with its icon set as the top compound
        // drawable.
        RadioButton switchApp = (RadioButton) menu.getChildAt(3);
        assertEquals("Switch App", switchApp.getText().toString());
        assertNotNull(switchApp.getCompoundDrawables()[1]);
        switchApp.performClick();
        // Switch App runs TunerActivity inside the tab bar's LocalActivityManager, and the prompt
        // appears again there.
        assertTrue(tabBar.getLocalActivityManager().getCurrentActivity() instanceof TunerActivity);
        shown("Demo App Visualizer");
    }

    @Test
    public void previousAppsListsThemAndBackReturnsToThePrompt() {
        TunerActivity.putPreviousApps(app, new ArrayList<>(Arrays.asList("first", "second")));
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class).setup().get();

        // The prompt's negative button opens the list, which has one row for each stored code.
        click(shown("Demo App Visualizer"), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog list = shown("Previous Apps Visualized");
        assertEquals(2, list.getListView().getCount());
        // The list's negative button goes back to the prompt, so the same path can be taken again.
        click(list, AlertDialog.BUTTON_NEGATIVE);

        click(shown("Demo App Visualizer"), AlertDialog.BUTTON_NEGATIVE);
        // Row 1 is "second", so stored order is kept, and choosing a row starts loading that code
        // without going through the prompt.
        shadowOf(shown("Previous Apps Visualized")).clickOnItem(1);
        assertEquals("second", shadowOf(tuner).getNextStartedActivity().getStringExtra(LoadingActivity.APP_CODE_EXTRA));
    }
}
