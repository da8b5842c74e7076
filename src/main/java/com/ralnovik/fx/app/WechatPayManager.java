/*
 * Starts three WeChat flows from an Activity: an app payment, an OAuth login and a
 * merchant-transfer confirmation page. Each method builds an IWXAPI for the given app id,
 * registers it and checks that WeChat is installed before sending an SDK request. Payment and
 * transfer record a pending entry in SessionStore before sending and clear it if sendReq reports
 * failure. Auth stores the app id through setWechatAppId. Every failure path shows a toast and
 * returns false.
 */
package com.ralnovik.fx.app;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public final class WechatPayManager {
    private WechatPayManager() {
    }

    /**
     * Reads each PayReq field from the server-supplied JSON with optString; only "package" has a
     * fallback, "Sign=WXPay". Returns false when WeChat is missing or sendReq fails.
     */
    public static boolean launch(Activity activity, SessionStore sessionStore, int orderId, JSONObject wechatParams) {
        String appId = wechatParams.optString("appid");
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "未安装微信，无法发起微信支付", Toast.LENGTH_LONG).show();
            return false;
        }

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = wechatParams.optString("partnerid");
        req.prepayId = wechatParams.optString("prepayid");
        req.packageValue = wechatParams.optString("package", "Sign=WXPay");
        req.nonceStr = wechatParams.optString("noncestr");
        req.timeStamp = wechatParams.optString("timestamp");
        req.sign = wechatParams.optString("sign");
        // Recorded before sendReq because the result comes back later through a separate activity;
        // if sending fails it is cleared at once, so no stale pending order survives.
        sessionStore.setPendingWechatOrder(orderId, appId);
        boolean launched = api.sendReq(req);
        if (!launched) {
            sessionStore.clearPendingWechatOrder();
            Toast.makeText(activity, "微信支付拉起失败，请检查AppID、包名和应用签名", Toast.LENGTH_LONG).show();
        }
        return launched;
    }

    /**
     * Unlike the other two methods, nothing is undone when sendReq returns false: the stored app
     * id stays in SessionStore.
     */
    public static boolean launchAuth(Activity activity, SessionStore sessionStore, String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_LONG).show();
            return false;
        }

        sessionStore.setWechatAppId(appId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // Appending the current time in milliseconds gives each auth request a different state
        // string.
        req.state = "ayz_withdraw_" + System.currentTimeMillis();
        return api.sendReq(req);
    }

    /**
     * Blank or null parameters are rejected before any SDK object is created, since appId is also
     * used to create and register the API.
     */
    public static boolean launchTransfer(Activity activity, SessionStore sessionStore, int withdrawalId,
                                         String appId, String mchId, String packageValue) {
        if (appId == null || appId.trim().isEmpty()
                || mchId == null || mchId.trim().isEmpty()
                || packageValue == null || packageValue.trim().isEmpty()) {
            Toast.makeText(activity, "微信确认收款参数不完整，请刷新提现记录后重试", Toast.LENGTH_LONG).show();
            return false;
        }

        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_LONG).show();
            return false;
        }
        // Minimum WeChat API level that supports the merchant transfer confirmation page
        if (api.getWXAppSupportAPI() < 671100211) {
            Toast.makeText(activity, "当前微信版本过低，请升级微信后再确认收款", Toast.LENGTH_LONG).show();
            return false;
        }

        WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
        req.businessType = "requestMerchantTransfer";
        // Each value is URI-encoded so that an '&' or '=' inside, for example, the package string
        // cannot split the key=value pairs.
        req.query = "mchId=" + Uri.encode(mchId)
                + "&appId=" + Uri.encode(appId)
                + "&package=" + Uri.encode(packageValue);
        // Tags the request with its withdrawal, e.g. withdrawalId 42 gives "ayz_withdrawal_42".
        req.extInfo = "ayz_withdrawal_" + withdrawalId;
        // Same order as in launch: record first, send, then clear on failure.
        sessionStore.setPendingWechatTransfer(withdrawalId, appId);
        boolean launched = api.sendReq(req);
        if (!launched) {
            sessionStore.clearPendingWechatTransfer();
            Toast.makeText(activity, "未能打开微信确认收款页，请检查AppID、包名和正式签名", Toast.LENGTH_LONG).show();
        }
        return launched;
    }
}
