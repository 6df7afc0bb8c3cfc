/*
 * Hosts several activities behind one scrollable bar of tab buttons. addTab stores each button and
 * its intent at the same index of two lists. commit adds the buttons to the bottomMenu group
 * inflated into the bottom bar, then checks the first one. Every later check maps the button id
 * back to an intent, starts or resumes that activity through the LocalActivityManager and swaps
 * its window into the content area. onCreate must run before commit, because showTab uses the
 * content layout found there. All addTab calls must come before commit, because buttons added
 * later never reach the bar.
 */
package com.jalnemex.androidp_v1;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * Activity group with a scrollable bar of tab buttons at the bottom; each tab hosts the activity
 * of its intent above the bar. Tabs are recorded with addTab and shown by commit.
 */
public class ScrollableTabActivity extends ActivityGroup {
    /** The tab backgrounds that addTab's background arguments index. */
    private static final int[] TAB_BACKGROUNDS = {R.drawable.bottom_bar, R.drawable.bottom_bar_highlight};

    /**
     * Parallel to intents: index i of both lists describes the same tab, and the button's id is i
     * + 1.
     */
    private final ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
    private final ArrayList<Intent> intents = new ArrayList<Intent>();
    /**
     * Optional; while it is null, tab changes are shown but reported to no one.
     */
    private SliderBarActivityDelegate delegate;
    private LinearLayout contentViewLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customslidingtabhost);
        contentViewLayout = (LinearLayout) findViewById(R.id.contentViewLayout);
    }

    public void setDelegate(SliderBarActivityDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Records a tab. iconPath is an image file and may be null; the two backgrounds index
     * TAB_BACKGROUNDS, one for the tab and one for the chosen tab.
     */
    public void addTab(String title, String iconPath, int background, int chosenBackground, Intent intent) {
        RadioButton button = new RadioButton(this);
        // Ids are list index plus one, so the first tab gets id 1 and the check listener subtracts
        // one to find its intent again.
        button.setId(buttons.size() + 1);
        // Clearing the button drawable removes the radio circle, so only the background, icon and
        // text show.
        button.setButtonDrawable(null);
        button.setGravity(Gravity.CENTER);
        button.setText(title);
        if (iconPath != null) {
            // The icon goes in the top slot, above the title.
            button.setCompoundDrawablesWithIntrinsicBounds(null, Drawable.createFromPath(iconPath), null, null);
        }
        StateListDrawable backgrounds = new StateListDrawable();
        // The checked state must be added before the empty state set, because a StateListDrawable
        // uses the first entry that matches and an empty set matches every state. For example,
        // addTab(..., 0, 1, ...) shows bottom_bar normally and bottom_bar_highlight while checked.
        // An index outside 0..1 throws when the tab is added.
        backgrounds.addState(new int[] {android.R.attr.state_checked}, getResources().getDrawable(TAB_BACKGROUNDS[chosenBackground]));
        backgrounds.addState(new int[0], getResources().getDrawable(TAB_BACKGROUNDS[background]));
        button.setBackgroundDrawable(backgrounds);
        buttons.add(button);
        intents.add(intent);
    }

    /** Builds the tab bar from the recorded tabs and shows the first one. */
    public void commit() {
        ViewGroup bottomBar = (ViewGroup) findViewById(R.id.bottomBar);
        // Inflating with bottomBar as parent attaches the layout, so bottomMenu can be found
        // through the activity afterwards.
        getLayoutInflater().inflate(R.layout.scrollgroupradiobuttonview, bottomBar);
        RadioGroup bottomMenu = (RadioGroup) findViewById(R.id.bottomMenu);
        for (RadioButton button : buttons) {
            // Each button gets weight 1, so the free width is split evenly among the tabs.
            bottomMenu.addView(button, new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.FILL_PARENT, 1.0f));
        }

        bottomMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reverses the id scheme from addTab: checked id 2 shows the tab at index 1.
                showTab(checkedId - 1);
            }
        });
        // With no tabs recorded, nothing is checked and the content area stays empty.
        if (!buttons.isEmpty()) {
            // Checking the button itself tells the listener once; RadioGroup.check tells it twice.
            buttons.get(0).setChecked(true);
        }
    }

    /** Starts or resumes the tab's activity in the content area and tells the delegate. */
    private void showTab(int index) {
        // The id "tab" + index is the same on every visit, so returning to a tab lets the
        // LocalActivityManager work with that tab's existing activity.
        Window window = getLocalActivityManager().startActivity("tab" + index, intents.get(index));
        // Only one tab window may sit in the content area, so the previous one is removed before
        // the new one is added.
        contentViewLayout.removeAllViews();
        contentViewLayout.addView(window.getDecorView(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        if (delegate != null) {
            delegate.onTabChanged(index);
        }
    }
}
