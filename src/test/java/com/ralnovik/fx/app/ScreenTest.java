package com.ralnovik.fx.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Starts the stub server and MainActivity on it; finds views by their text or hint. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    static final String PHONE = "13800000000";
    StubServer server;
    SessionStore session;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        session = new SessionStore(RuntimeEnvironment.getApplication());
        session.setServer(server.url());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Polls the main looper until done holds, for the worker thread's replies. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    TextView view(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    void click(String text) {
        view(text).performClick();
    }

    void type(String hint, String text) {
        view(hint).setText(text);
    }

    /** Logs in through the 账户 page with the code that the stub server texted. */
    void login() throws Exception {
        type("手机号", PHONE);
        click("获取验证码");
        await(() -> server.sentCode(PHONE) != null);
        type("验证码", server.sentCode(PHONE));
        click("登录");
        await(() -> view("已登录：" + PHONE + "（ID 1）") != null);
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (text.contentEquals(textView.getText()) || text.contentEquals(String.valueOf(textView.getHint()))) return textView;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
