/*
 * Robolectric tests of the wallet screen's WeChat top-up, withdrawal and binding flows, run
 * against StubServer through the helpers inherited from ScreenTest. Some tests drive the screen by
 * typing an amount and clicking a button, then wait for a toast or a view. Others feed the main
 * activity callback intents through onNewIntent, carrying the extras that the wxapi screens are
 * shown to forward in wxapiScreensForwardWechatsReplies. The session's pending order and transfer
 * ids are checked afterwards, with 0 meaning none is pending.
 */
package com.ralnovik.fx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.ralnovik.fx.app.wxapi.WXEntryActivity;
import com.ralnovik.fx.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class WalletPageTest extends ScreenTest {
    @Test
    public void payingWithoutWechatSaysSoAndLeavesNoPendingOrder() throws Exception {
        login();
        type("金额（元）", "10");
        click("微信充值");
        // No WeChat package is installed in this test, so the top-up stops at the missing-app
        // toast and no pending order id is recorded.
        await(() -> "未安装微信，无法发起微信支付".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, session.pendingWechatOrder());
    }

    @Test
    public void withdrawingUnboundAsksWechatToAuthorise() throws Exception {
        login();
        type("金额（元）", "5");
        click("提现到微信");
        // The user has no openid yet, so StubServer answers withdraw/apply with 403 and this
        // message. The install toast checked next follows because WeChat is absent.
        await(() -> view("请先绑定微信") != null);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferWithABlankPackageIsRefused() {
        // A whitespace-only package makes launchTransfer return false, and no pending transfer id
        // is left behind.
        assertFalse(WechatPayManager.launchTransfer(activity, session, 7, StubServer.APP_ID, "1900000109", " "));
        assertEquals(0, session.pendingWechatTransfer());
    }

    @Test
    public void wxapiScreensForwardWechatsReplies() {
        PayResp paid = new PayResp();
        // The reply is given to the screen as its launch intent. After create alone, the screen
        // must already have started the next activity and be finishing.
        Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class, fromWechat(paid)).create().get();
        Intent toMain = shadowOf(pay).getNextStartedActivity();
        assertTrue(toMain.getBooleanExtra("wxpay_callback", false));
        // A new PayResp keeps errCode 0. The -1 default tells a missing extra apart from a real 0.
        assertEquals(0, toMain.getIntExtra("wxpay_err_code", -1));
        assertTrue(pay.isFinishing());
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "AUTH1";
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWechat(auth)).create().get();
        toMain = shadowOf(entry).getNextStartedActivity();
        assertTrue(toMain.getBooleanExtra("wechat_auth_callback", false));
        assertEquals("AUTH1", toMain.getStringExtra("wechat_auth_code"));
    }

    @Test
    public void callbacksShowTheStatusAndClearThePendingIds() throws Exception {
        login();
        ApiClient api = new ApiClient(session);
        // A real order is created on the stub so the callback has a record to look up. Because the
        // stub never marks an order paid, its status stays 待支付 even though err code 0 is sent.
        int order = api.post("order", "create", new JSONObject().put("amount", "10")).getJSONObject("data").getInt("order_id");
        session.setPendingWechatOrder(order, StubServer.APP_ID);
        activity.onNewIntent(new Intent().putExtra("wxpay_callback", true).putExtra("wxpay_err_code", 0));
        await(() -> view("订单 #" + order + "（10 元）：待支付") != null);
        assertEquals(0, session.pendingWechatOrder());
        // Binding must come first, since withdraw/apply refuses a user without an openid.
        api.post("withdraw", "bind_wechat", new JSONObject().put("code", "AUTH1"));
        int withdrawal = api.post("withdraw", "apply", new JSONObject().put("amount", "5")).getJSONObject("data").getInt("id");
        session.setPendingWechatTransfer(withdrawal, StubServer.APP_ID);
        activity.onNewIntent(new Intent().putExtra("wechat_transfer_callback", true).putExtra("wechat_transfer_err_code", 0));
        await(() -> view("提现 #" + withdrawal + "（5 元）：待确认收款") != null);
        assertEquals(0, session.pendingWechatTransfer());
    }

    @Test
    public void authCodeBindsWechatSoTheNextWithdrawalReachesTheTransfer() throws Exception {
        login();
        // A stand-in WeChat package with the signature that the SDK checks, so launchTransfer goes past its install check.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The expected signature is read from a private static field of the SDK, so the test keeps
        // matching whatever value the bundled SDK holds.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        wechat.signatures = new Signature[]{new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        // The auth callback carries code AUTH1. The screen is expected to bind with it and then
        // prompt for a second withdrawal attempt.
        activity.onNewIntent(new Intent().putExtra("wechat_auth_callback", true).putExtra("wechat_auth_err_code", 0).putExtra("wechat_auth_code", "AUTH1"));
        await(() -> view("微信已绑定，请再次提现") != null);
        type("金额（元）", "5");
        click("提现到微信");
        // This toast, instead of 请先安装微信, shows that the withdrawal got past the install check that
        // the fake package satisfies.
        await(() -> "当前微信版本过低，请升级微信后再确认收款".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The reply intent that WeChat sends to a wxapi screen. */
    private static Intent fromWechat(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response fields, such as errCode and the auth code, into the bundle
        // that becomes the intent's extras.
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=" + StubServer.APP_ID;
        // The SDK version is taken from the SDK's own constant, so the version and the checksum
        // below agree with what the SDK computes.
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        // The checksum is built with the SDK's own helper from the same content, version and
        // package strings that are put in the extras. If any of the three differed, the checksum
        // would not match them.
        return new Intent().putExtras(bundle).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdk, "com.tencent.mm"));
    }
}
