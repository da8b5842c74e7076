/*
 * Stand-in for the app's server, used by the tests and the start command only: the index.php API
 * that ApiClient calls, on the JDK's HTTP server, with users, SMS codes, tokens, files, orders and
 * withdrawals kept in memory. SMS codes are printed, as a gateway would send them, and kept in an
 * inbox that sentCode reads. WeChat itself is not rebuilt: the pay parameters are made and signed
 * here, and no order is ever paid.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class StubServer {
    public static final String APP_ID = "wx5f0c1a2b3d4e5f60";
    private static final String MCH_ID = "1900000109";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final String payKey = hex(16);
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, JSONObject> orders = new HashMap<>();
    private final Map<Integer, JSONObject> withdrawals = new HashMap<>();
    private JSONObject update = new JSONObject(Map.of("version_code", 0));
    private int nextId = 1;

    public StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/v1/index.php", this::api);
        http.createContext("/files/", this::file);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The last code texted to phone, or null. */
    public synchronized String sentCode(String phone) { return codes.get(phone); }

    /** Publishes an update: app/version then answers it, with the SHA-256 of apk's bytes. */
    public synchronized void publish(int versionCode, String versionName, byte[] apk) throws Exception {
        String name = "update-" + versionCode + ".apk";
        files.put(name, apk);
        update = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("url", url() + "/files/" + name).put("sha256", digest("SHA-256", apk));
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject in = type.startsWith("application/json") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject(query);
            reply = new JSONObject(Map.of("code", 200, "data", handle(query.get("module") + "/" + query.get("action"), in, ex, body, type)));
        } catch (Failure f) {
            reply = new JSONObject(Map.of("code", f.code, "message", f.getMessage(), "data", f.data));
        } catch (Exception e) {
            reply = new JSONObject(Map.of("code", 500, "message", "服务器错误：" + e, "data", new JSONObject()));
        }
        send(ex, reply.optInt("code"), reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject handle(String route, JSONObject in, HttpExchange ex, byte[] body, String type) throws Exception {
        switch (route) {
            case "sms/send": {
                String phone = in.optString("phone");
                if (!phone.matches("1\\d{10}")) throw new Failure(400, "手机号格式不正确");
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
                return new JSONObject().put("retry_after", 60);
            }
            case "user/login": {
                String phone = in.optString("phone");
                if (!in.optString("code").equals(codes.get(phone))) throw new Failure(400, "验证码错误");
                codes.remove(phone);
                JSONObject user = users.get(phone);
                if (user == null) {
                    user = new JSONObject().put("id", users.size() + 1).put("phone", phone).put("avatar", "")
                            .put("invite_code", in.optString("invite_code"));
                    users.put(phone, user);
                }
                String token = hex(16);
                tokens.put(token, user);
                return new JSONObject().put("token", token).put("user_id", user.getInt("id"));
            }
            case "user/info":
                return new JSONObject(user(ex), new String[]{"id", "phone", "avatar", "invite_code"});
            case "upload/image": {
                String text = new String(body, StandardCharsets.ISO_8859_1);
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                int start = text.indexOf(boundary), head = text.indexOf("\r\n\r\n", Math.max(start, 0));
                int end = text.indexOf("\r\n" + boundary, Math.max(head, 0));
                if (start < 0 || head < 0 || end < 0) throw new Failure(400, "上传格式不正确");
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, head));
                JSONObject user = filename.find() && filename.group(1).equals("avatar") ? user(ex) : null;
                String name = hex(8) + ".img";
                files.put(name, Arrays.copyOfRange(body, head + 4, end));
                String url = url() + "/files/" + name;
                if (user != null) user.put("avatar", url);
                return new JSONObject().put("url", url);
            }
            case "order/create": {
                JSONObject user = user(ex);
                int id = nextId++;
                orders.put(id, record(id, user, amount(in), "待支付"));
                Map<String, Object> wechat = new TreeMap<>(Map.of("appid", APP_ID, "partnerid", MCH_ID,
                        "prepayid", "wx" + hex(14), "package", "Sign=WXPay", "noncestr", hex(16),
                        "timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
                StringBuilder signed = new StringBuilder();
                for (Map.Entry<String, Object> e : wechat.entrySet()) signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
                wechat.put("sign", digest("MD5", (signed + "key=" + payKey).getBytes(StandardCharsets.UTF_8)).toUpperCase());
                return new JSONObject().put("order_id", id).put("wechat", new JSONObject(wechat));
            }
            case "withdraw/apply": {
                JSONObject user = user(ex);
                double amount = amount(in);
                if (!user.has("openid")) throw new Failure(403, "请先绑定微信", new JSONObject().put("appid", APP_ID));
                int id = nextId++;
                withdrawals.put(id, record(id, user, amount, "待确认收款"));
                return new JSONObject().put("id", id).put("appid", APP_ID).put("mch_id", MCH_ID).put("package_info", "ABBQO+" + hex(20));
            }
            case "withdraw/bind_wechat": {
                JSONObject user = user(ex);
                if (in.optString("code").isEmpty()) throw new Failure(400, "缺少微信授权码");
                user.put("openid", "o" + hex(14));
                return new JSONObject();
            }
            case "order/detail":
                return detail(orders, in, user(ex));
            case "withdraw/detail":
                return detail(withdrawals, in, user(ex));
            case "app/version":
                return update;
            default:
                throw new Failure(404, "接口不存在");
        }
    }

    private synchronized void file(HttpExchange ex) throws IOException {
        byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        send(ex, data == null ? 404 : 200, data == null ? "not found".getBytes(StandardCharsets.UTF_8) : data);
    }

    private JSONObject user(HttpExchange ex) {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        JSONObject user = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (user == null) throw new Failure(401, "请先登录");
        return user;
    }

    private static double amount(JSONObject in) {
        double amount = in.optDouble("amount", 0);
        if (!(amount > 0)) throw new Failure(400, "金额不正确");
        return amount;
    }

    private static JSONObject record(int id, JSONObject user, double amount, String status) throws Exception {
        return new JSONObject().put("id", id).put("user_id", user.getInt("id")).put("amount", amount).put("status", status);
    }

    private static JSONObject detail(Map<Integer, JSONObject> records, JSONObject in, JSONObject user) throws Exception {
        JSONObject record = records.get(in.optInt("id"));
        if (record == null || record.optInt("user_id") != user.optInt("id")) throw new Failure(404, "记录不存在");
        return new JSONObject(record, new String[]{"id", "amount", "status"});
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return toHex(data);
    }

    private static String digest(String algorithm, byte[] data) throws Exception {
        return toHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    private static String toHex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static final class Failure extends RuntimeException {
        final int code;
        final JSONObject data;

        Failure(int code, String message) { this(code, message, new JSONObject()); }

        Failure(int code, String message, JSONObject data) { super(message); this.code = code; this.data = data; }
    }
}
