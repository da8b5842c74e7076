package com.ralnovik.fx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the pages rest on: ApiClient's error paths, SessionStore, ImageLoader's caches. */
public class HelpersTest extends ScreenTest {
    @Test
    public void apiClientThrowsTheServersErrorsAndEncodesParameters() throws Exception {
        ApiClient api = new ApiClient(session);
        login();
        try {
            api.post("withdraw", "apply", new JSONObject().put("amount", "5"));
            fail();
        } catch (ApiClient.ApiException e) {
            assertEquals(403, e.code);
            assertEquals("请先绑定微信", e.getMessage());
            assertEquals(stubserver.StubServer.APP_ID, e.data.getString("appid"));
        }
        // Unencoded, the value would override the action and reach no handler.
        assertEquals(200, api.get("app", "version", new JSONObject().put("x", "a&action=none")).getInt("code"));
        session.setServer(server.url() + "/files");
        try {
            api.get("app", "version", null);
            fail();
        } catch (ApiClient.ApiException e) {
            assertEquals("服务器返回格式不正确（HTTP 404）", e.getMessage());
        }
    }

    @Test
    public void sessionStoreMigratesTheLegacyServerAndDropsExpiredSmsDeadlines() throws Exception {
        android.content.SharedPreferences prefs = activity.getSharedPreferences("ayz_app", Context.MODE_PRIVATE);
        prefs.edit().putString("server", "http://legacy.example").apply();
        assertEquals("https://server.example", session.server());
        assertEquals("https://server.example", prefs.getString("server", null));
        session.setSmsRetryAt("138-0000 0000", "login", System.currentTimeMillis() + 50);
        assertTrue(session.smsRetryAt(PHONE, "login") > 0);
        Thread.sleep(100);
        assertEquals(0L, session.smsRetryAt(PHONE, "login"));
        assertTrue(!prefs.contains("sms_retry_login_" + PHONE));
    }

    @Test
    public void imageLoaderAnswersFromMemoryThenFromDisk() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.publish(158, "1.4.77", png.toByteArray());
        String url = server.url() + "/files/update-158.apk";
        ImageLoader loader = new ImageLoader(activity);
        ImageView first = new ImageView(activity), second = new ImageView(activity);
        loader.load(first, url, 128, 128);
        await(() -> first.getDrawable() != null);
        loader.load(second, url, 128, 128);
        assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) second.getDrawable()).getBitmap());
        server.stop();
        ImageView third = new ImageView(activity);
        new ImageLoader(activity).load(third, url, 128, 128);
        await(() -> third.getDrawable() != null);
    }
}
