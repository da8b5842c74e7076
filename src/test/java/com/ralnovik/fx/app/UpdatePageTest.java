package com.ralnovik.fx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class UpdatePageTest extends ScreenTest {
    private final byte[] apk = new byte[100_000];

    @Test
    public void downloadsANewerUpdateAndStartsTheInstaller() throws Exception {
        Arrays.fill(apk, (byte) 7);
        server.publish(158, "1.4.77", apk);
        click("更新");
        click("检查更新");
        await(() -> view("100000/100000") != null);
        ProgressBar bar = (ProgressBar) ((android.view.ViewGroup) view("检查更新").getParent()).getChildAt(1);
        assertEquals(100, bar.getProgress());
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.ralnovik.fx.app.fileprovider/updates/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void deletesAnUpdateWhoseSha256DiffersAndStartsNothing() throws Exception {
        server.publish(158, "1.4.77", apk);
        apk[0] = 1; // the server keeps this array, so what it serves no longer matches its SHA-256
        click("检查更新");
        await(() -> view("安装包校验失败，已删除") != null);
        assertFalse(new File(activity.getCacheDir(), "updates/update.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saysSoWhenNoNewerVersionIsPublished() throws Exception {
        server.publish(157, "1.4.76", apk);
        click("检查更新");
        await(() -> view("已是最新版本") != null);
    }
}
