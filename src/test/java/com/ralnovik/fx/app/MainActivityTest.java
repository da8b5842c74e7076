package com.ralnovik.fx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void clickOnTabSelectsItAndShowsItsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        LinearLayout row = (LinearLayout) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        ViewGroup pages = (ViewGroup) root.getChildAt(1);
        row.getChildAt(1).performClick();
        for (int i = 0; i < 3; i++) {
            int colour = activity.getColor(i == 1 ? R.color.blue : R.color.text_secondary);
            assertEquals(colour, ((TextView) row.getChildAt(i)).getCurrentTextColor());
        }
        assertTrue(pages.getChildAt(1).isShown());
        assertFalse(pages.getChildAt(0).isShown());
    }
}
