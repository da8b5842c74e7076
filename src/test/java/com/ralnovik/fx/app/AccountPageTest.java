package com.ralnovik.fx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class AccountPageTest extends ScreenTest {
    @Test
    public void savesTheServerAddressNormalised() {
        type("服务器地址", server.url().substring("http://".length()) + "/api/v1/index.php/");
        click("保存");
        assertEquals(server.url(), view("服务器地址").getText().toString());
        assertEquals(server.url(), session.server());
    }

    @Test
    public void sendsOneCodeThenCountsDownUntilTheRetryTime() throws Exception {
        type("手机号", PHONE);
        click("获取验证码");
        await(() -> view("60 秒后重新获取") != null);
        String code = server.sentCode(PHONE);
        click("60 秒后重新获取");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, server.sentCode(PHONE));
        assertTrue(view("60 秒后重新获取") != null || view("59 秒后重新获取") != null);
    }

    @Test
    public void logsInWithTheInviteCodeNormalised() throws Exception {
        type("邀请码（选填）", " ab-c 12");
        login();
        assertTrue(session.loggedIn());
        assertEquals(1, session.userId());
        assertEquals("", session.pendingInviteCode());
        assertEquals("AB-C12", new ApiClient(session).get("user", "info", null).getJSONObject("data").getString("invite_code"));
    }

    @Test
    public void uploadsTheAvatarAndShowsIt() throws Exception {
        login();
        click("上传头像");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File image = new File(activity.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        ViewGroup page = (ViewGroup) view("上传头像").getParent();
        ImageView avatar = (ImageView) page.getChildAt(page.indexOfChild(view("上传头像")) - 1);
        await(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void logsOut() throws Exception {
        login();
        click("退出登录");
        assertFalse(session.loggedIn());
        assertTrue(view("未登录") != null);
    }
}
