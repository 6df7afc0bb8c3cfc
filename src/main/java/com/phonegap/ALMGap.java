/*
 * Extends the DroidGap web activity. After the parent onCreate runs, it exposes almPlugin to page
 * scripts under the name ALMPlugin. When almShowsNavigationBar is set, it also inserts a
 * horizontal bar at the top of the root layout, holding a left icon, a stretching spacer and a
 * right icon. The alm* fields are read only inside onCreate, so changing them later has no effect.
 */
package com.phonegap;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnemex.androidp_v1.ALMPlugin;

/**
 * DroidGap activity that hands its web view an ALMPlugin and, when asked, shows a navigation bar
 * above the page. Subclasses set the alm* fields before calling onCreate.
 */
public class ALMGap extends DroidGap {
    public ALMPlugin almPlugin = new ALMPlugin(this);
    public boolean almShowsNavigationBar = false;
    /** A colour string such as "#336699". */
    public String almNavigationBarTint = null;
    public String almNavigationBarIconPath = null;
    public String almNavigationBarRightSideIconPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView.addJavascriptInterface(almPlugin, "ALMPlugin");

        if (almShowsNavigationBar) {
            LinearLayout bar = new LinearLayout(this);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            if (almNavigationBarTint != null) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // which aborts onCreate.
                bar.setBackgroundColor(Color.parseColor(almNavigationBarTint));
            }
            bar.addView(iconView(almNavigationBarIconPath));
            // The zero-width spacer with weight 1 takes all spare width, which pushes the second
            // icon to the right edge.
            bar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1.0f));
            bar.addView(iconView(almNavigationBarRightSideIconPath));
            // Index 0 places the bar above every existing child of root, including the web view.
            root.addView(bar, 0, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private ImageView iconView(String path) {
        ImageView icon = new ImageView(this);
        // A null path still yields an ImageView, so the bar always has three children: icon,
        // spacer, icon.
        if (path != null) {
            icon.setImageDrawable(Drawable.createFromPath(path));
        }
        return icon;
    }

    public WebSettings getSettings() {
        return appView.getSettings();
    }
}
