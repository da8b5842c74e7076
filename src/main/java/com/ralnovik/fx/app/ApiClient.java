/*
 * Sends GET, JSON POST and multipart upload requests to one index.php endpoint on the server
 * stored in SessionStore, choosing the handler through module and action query parameters. Each
 * public method builds its URL with endpoint and passes it to execute. execute adds the stored
 * bearer token, sends the body, parses the reply as JSON and throws ApiException unless the
 * reply's code is 200. The SessionStore is shared, so a new token or server saved there applies to
 * the next request.
 */
package com.ralnovik.fx.app;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

/** 与服务端 JSON 接口通信；token 保存在 SessionStore 中。 */
public final class ApiClient {
    /**
     * Source of the base server address and the bearer token, both read again on every request.
     */
    private final SessionStore session;

    public ApiClient(SessionStore session) { this.session = session; }

    /**
     * Adds each key of params as another query parameter after module and action. For example,
     * module "user", action "info" and params {"id":5} give ...?module=user&action=info&id=5. A JSON
     * null value is sent as the text "null".
     */
    public JSONObject get(String module, String action, JSONObject params) throws Exception {
        StringBuilder sb = new StringBuilder(endpoint(module, action));
        if (params != null) {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String k = it.next();
                // The leading ampersand relies on endpoint always returning a URL that already has
                // a query string.
                sb.append('&').append(enc(k)).append('=').append(enc(String.valueOf(params.opt(k))));
            }
        }
        return execute("GET", sb.toString(), null, null, null);
    }

    public JSONObject post(String module, String action, JSONObject body) throws Exception {
        // A null body is sent as {}, so the server always receives a JSON object.
        byte[] bytes = (body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
        return execute("POST", endpoint(module, action), "application/json; charset=utf-8", bytes, null);
    }

    public JSONObject upload(ContentResolver resolver, Uri uri, String type) throws Exception {
        // The timestamp makes the boundary differ from one upload to the next.
        String boundary = "AYZ" + System.currentTimeMillis();
        // The whole multipart body is built in memory, because execute sends with a fixed length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String mime = resolver.getType(uri);
        // An unknown or non-image content type is sent as generic binary.
        if (mime == null || !mime.toLowerCase().startsWith("image/")) mime = "application/octet-stream";
        // Keeps only letters, digits, underscore and hyphen so the value can sit inside the quoted
        // filename. For example, "a/b c" becomes "abc", and an empty result falls back to "image".
        String safeType = type == null ? "image" : type.replaceAll("[^A-Za-z0-9_-]", "");
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + (safeType.isEmpty() ? "image" : safeType) + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (InputStream in = new BufferedInputStream(resolver.openInputStream(uri))) {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The target is always module upload, action image; the type argument only shapes the
        // filename.
        return execute("POST", endpoint("upload", "image"), "multipart/form-data; boundary=" + boundary, out.toByteArray(), null);
    }

    private String endpoint(String module, String action) {
        // Both parts are URL-encoded. server() already returns the base without a trailing slash
        // or the index.php path.
        return session.server() + "/api/v1/index.php?module=" + enc(module) + "&action=" + enc(action);
    }

    /**
     * A non-null tokenOverride replaces the stored token, and an empty token sends no
     * Authorization header. Every call in this class passes null.
     */
    private JSONObject execute(String method, String url, String type, byte[] body, String tokenOverride) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(12000);
        c.setReadTimeout(20000);
        c.setUseCaches(true);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Connection", "Keep-Alive");
        String token = tokenOverride != null ? tokenOverride : session.token();
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        int status; String text;
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                // Fixed-length streaming sends a Content-Length header instead of chunked transfer.
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
            }
            status = c.getResponseCode();
            // Statuses of 400 and above are read from the error stream, so JSON error bodies still
            // reach the parser.
            text = readAll(status >= 400 ? c.getErrorStream() : c.getInputStream());
        } finally { c.disconnect(); }
        JSONObject json;
        try { json = new JSONObject(text); }
        catch (Exception ex) { throw new ApiException(status, "服务器返回格式不正确（HTTP " + status + "）"); }
        // Success depends on the JSON code field, with the HTTP status as fallback. HTTP 200 with
        // {"code":401} throws with code 401, and HTTP 500 with no code field throws with 500.
        int code = json.optInt("code", status);
        // The message is taken from message, then msg, then a fixed failure text; the data object
        // travels with the exception.
        if (code != 200) throw new ApiException(code, json.optString("message", json.optString("msg", "请求失败")), json.optJSONObject("data"));
        return json;
    }

    private static String readAll(InputStream in) throws Exception {
        // A null stream yields an empty string, which then fails JSON parsing and becomes the
        // format ApiException.
        if (in == null) return "";
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = r.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    private static String enc(String s) { try { return URLEncoder.encode(s, StandardCharsets.UTF_8.name()); } catch (Exception ex) { return s; } }

    /**
     * Carries the server's code, or the HTTP status, plus an optional data object alongside the
     * message.
     */
    public static final class ApiException extends Exception {
        public final int code; public final JSONObject data;
        public ApiException(int code, String message) { this(code, message, null); }
        public ApiException(int code, String message, JSONObject data) { super(message); this.code = code; this.data = data; }
    }
}
