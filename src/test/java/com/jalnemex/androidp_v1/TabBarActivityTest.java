/*
 * Tests that the tab bar built from the loaded sample metadata holds one button per module. They
 * check that the first module is shown at start and that clicking another tab swaps the hosted
 * activity's window into the content area. Delegate calls are traced through the Robolectric log,
 * read back by delegateCalls.
 */
package com.jalnemex.androidp_v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TabBarActivityTest {
    @Rule
    public final ContentServer server = new ContentServer();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tabsShowEachModuleButSaved() throws Exception {
        Intent intent = ContentServer.load(new Intent(app, LoadingActivity.class));
        TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class, intent).setup().get();

        RadioGroup menu = tabs.findViewById(R.id.bottomMenu);
        // The sample app's metadata yields three tabs, in metadata order.
        assertEquals(3, menu.getChildCount());
        assertEquals("News", ((RadioButton) menu.getChildAt(0)).getText().toString());
        assertEquals("Events", ((RadioButton) menu.getChildAt(1)).getText().toString());
        assertEquals("About", ((RadioButton) menu.getChildAt(2)).getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, where addTab puts the icon.
        assertNotNull(((RadioButton) menu.getChildAt(0)).getCompoundDrawables()[1]);
        ALMActivity news = (ALMActivity) tabs.getLocalActivityManager().getCurrentActivity();
        assertEquals("news", news.moduleName);
        assertTrue(shadowOf(news.appView).getLastLoadedUrl().endsWith("/files/www/news.html?section=top"));
        // commit checks the first button, which also starts the first module.
        assertTrue(((RadioButton) menu.getChildAt(0)).isChecked());

        // The click checks button 2, which the listener maps to tab index 1.
        menu.getChildAt(1).performClick();

        ALMActivity events = (ALMActivity) tabs.getLocalActivityManager().getCurrentActivity();
        assertTrue(shadowOf(events.appView).getLastLoadedUrl().endsWith("/files/www/events.html"));
        assertTrue(((RadioButton) menu.getChildAt(1)).isChecked());
        // The hosted activity's decor view is the only child of the content area.
        assertEquals(events.getWindow().getDecorView(), tabs.<ViewGroup>findViewById(R.id.contentViewLayout).getChildAt(0));
        // One call for the initial tab and one for the click, with zero-based indexes.
        assertEquals(Arrays.asList("0", "1"), delegateCalls());
    }

    private static List<String> delegateCalls() {
        List<String> calls = new ArrayList<>();
        // Collects the messages logged under the tag onTabChanged, one per delegate call, in
        // order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("onTabChanged")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
