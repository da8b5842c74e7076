/*
 * Click listener that captures an activity, an int array, an index, a LinearLayout, a
 * HorizontalScrollView and an accent colour. On every click it passes these, plus the clicked view,
 * to MainActivity.selectTab.
 */
package com.ralnovik.fx.app;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public final class TabClickListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The array is held by reference, so element changes made by the handler are seen by every
     * holder of the same array.
     */
    public final int[] selected;
    public final int index;
    public final LinearLayout row;
    public final HorizontalScrollView scroller;
    public final int accent;

    public TabClickListener(MainActivity mainActivity, int[] state, int index, LinearLayout linearLayout, HorizontalScrollView horizontalScrollView, int accent) {
        this.activity = mainActivity;
        this.selected = state;
        this.index = index;
        this.row = linearLayout;
        this.scroller = horizontalScrollView;
        this.accent = accent;
    }

    public final void onClick(View view) {
        MainActivity.selectTab(this.activity, this.selected, this.index, this.row, this.scroller, this.accent, view);
    }
}
