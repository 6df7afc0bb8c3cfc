/*
 * Callback base class that receives the zero-based index of each shown tab.
 */
package com.jalnemex.androidp_v1;

/**
 * Told by ScrollableTabActivity which tab the user chose.
 */
public abstract class SliderBarActivityDelegate {
    protected abstract void onTabChanged(int tab);
}
