/*
 * Click listener that captures an activity, an int array, an index, a LinearLayout, a
 * HorizontalScrollView and an int value. On every click it passes these, plus the clicked view, to
 * MainActivity.$r8$lambda$yWMPyq_e0nLoc_uQO1KOxUpMdxg.
 */
package com.ralnovik.fx.app;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public final /* synthetic */ class TabClickListener implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    /**
     * The array is held by reference, so element changes made by the handler are seen by every
     * holder of the same array.
     */
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ HorizontalScrollView f$4;
    public final /* synthetic */ int f$5;

    public /* synthetic */ TabClickListener(MainActivity mainActivity, int[] state, int index, LinearLayout linearLayout, HorizontalScrollView horizontalScrollView, int value) {
        this.f$0 = mainActivity;
        this.f$1 = state;
        this.f$2 = index;
        this.f$3 = linearLayout;
        this.f$4 = horizontalScrollView;
        this.f$5 = value;
    }

    public final void onClick(View view) {
        MainActivity.$r8$lambda$yWMPyq_e0nLoc_uQO1KOxUpMdxg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
