/*
 * Keeps app session state in a private SharedPreferences file: server address, bearer token, user
 * id, pending WeChat order and transfer, a pending invite code, and SMS retry deadlines for each
 * phone and scene. Writes use apply, so later reads through the same prefs see them at once while
 * the disk write happens in the background. server() both reads and normalizes the base URL, which
 * ApiClient then extends with its fixed path.
 */
package com.ralnovik.fx.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class SessionStore {
    private static final String PREFS = "ayz_app";
    private static final String DEFAULT_SERVER = "https://server.example";
    private final SharedPreferences prefs;

    public SessionStore(Context context) { prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    public String server() {
        String server = prefs.getString("server", DEFAULT_SERVER);
        // 已保存的开发域名自动迁移到默认服务器。
        if ("http://legacy.example".equalsIgnoreCase(server) || "https://legacy.example".equalsIgnoreCase(server)) {
            // The rewrite is saved, so later reads return the default directly.
            prefs.edit().putString("server", DEFAULT_SERVER).apply();
            server = DEFAULT_SERVER;
        }
        return normalize(server == null ? DEFAULT_SERVER : server);
    }
    public void setServer(String server) { prefs.edit().putString("server", normalize(server)).apply(); }
    public String token() { return prefs.getString("token", ""); }
    /**
     * Being logged in means only that the stored token is not empty.
     */
    public boolean loggedIn() { return !token().isEmpty(); }
    public void setToken(String token) { prefs.edit().putString("token", token == null ? "" : token).apply(); }
    /**
     * Only token and user id are removed; the server, WeChat and invite values stay.
     */
    public void logout() { prefs.edit().remove("token").remove("user_id").apply(); }
    public void setUserId(int id) { prefs.edit().putInt("user_id", id).apply(); }
    public int userId() { return prefs.getInt("user_id", 0); }
    public void setPendingWechatOrder(int orderId, String appId) {
        // Order and transfer share the wx_appid key, so the most recent call decides its value.
        prefs.edit().putInt("wx_order_id", orderId).putString("wx_appid", appId).apply();
    }
    public int pendingWechatOrder() { return prefs.getInt("wx_order_id", 0); }
    public String wechatAppId() { return prefs.getString("wx_appid", ""); }
    /**
     * wx_appid is kept when the order is cleared.
     */
    public void clearPendingWechatOrder() { prefs.edit().remove("wx_order_id").apply(); }
    public void setWechatAppId(String appId) { prefs.edit().putString("wx_appid", appId == null ? "" : appId).apply(); }

    public void setPendingWechatTransfer(int transferId, String appId) {
        prefs.edit().putInt("wx_transfer_id", transferId)
                .putString("wx_appid", appId == null ? "" : appId).apply();
    }
    public int pendingWechatTransfer() { return prefs.getInt("wx_transfer_id", 0); }
    public void clearPendingWechatTransfer() { prefs.edit().remove("wx_transfer_id").apply(); }

    /** 规范化后保存待填写的邀请码（最多 20 位）；为空时清除。 */
    public void setPendingInviteCode(String inviteCode) {
        String normalized = inviteCode == null ? "" : inviteCode.trim().toUpperCase(Locale.ROOT)
                .replaceAll("[^A-Z0-9_-]", "");
        // For example, " ab-c 12345678901234567890" becomes "AB-C12345678901234567890" (23
        // characters), which is cut to "AB-C1234567890123456".
        if (normalized.length() > 20) normalized = normalized.substring(0, 20);
        if (normalized.isEmpty()) prefs.edit().remove("pending_invite_code").apply();
        else prefs.edit().putString("pending_invite_code", normalized).apply();
    }
    public String pendingInviteCode() { return prefs.getString("pending_invite_code", ""); }
    public void clearPendingInviteCode() { prefs.edit().remove("pending_invite_code").apply(); }

    public void setSmsRetryAt(String phone, String scene, long endsAt) {
        String key = smsRetryKey(phone, scene);
        // A deadline at or before now removes the key instead of storing it.
        if (endsAt <= System.currentTimeMillis()) prefs.edit().remove(key).apply();
        else prefs.edit().putLong(key, endsAt).apply();
    }

    public long smsRetryAt(String phone, String scene) {
        long endsAt = prefs.getLong(smsRetryKey(phone, scene), 0L);
        // Zero (nothing stored) or a future deadline is returned as is; a past one is deleted
        // here, and 0 is returned.
        if (endsAt <= 0 || endsAt > System.currentTimeMillis()) return endsAt;
        prefs.edit().remove(smsRetryKey(phone, scene)).apply();
        return 0L;
    }

    private static String smsRetryKey(String phone, String scene) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        String type = scene == null ? "register" : scene.replaceAll("[^a-z_]", "");
        // Uses the phone's digits and the scene's lowercase letters and underscores: "138-0000
        // 0000" with "login" gives sms_retry_login_13800000000. A null scene counts as register.
        return "sms_retry_" + type + "_" + digits;
    }

    private static String normalize(String input) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) value = DEFAULT_SERVER;
        if (!value.startsWith("http://") && !value.startsWith("https://")) value = "http://" + value;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        if (value.endsWith("/api/v1/index.php")) value = value.substring(0, value.length() - "/api/v1/index.php".length());
        return value;
    }
}
