package com.ralnovik.fx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends ScreenTest {
    @Test
    public void clickOnTabSelectsItAndShowsItsPage() {
        click("钱包");
        ViewGroup row = (ViewGroup) view("钱包").getParent();
        for (int i = 0; i < 3; i++) {
            int colour = activity.getColor(i == 1 ? R.color.blue : R.color.text_secondary);
            assertEquals(colour, ((TextView) row.getChildAt(i)).getCurrentTextColor());
        }
        assertTrue(view("微信充值").isShown());
        assertFalse(view("获取验证码").isShown());
    }
}
