/*
 * Stand-in for the SDK's backend (stubs/: not the vendor's account, pay, exchange and push server).
 * It answers every path the SDK calls from its own in-memory state: apps, e-mail accounts, quick
 * accounts by device id, web sign-in tokens, orders, push messages. Answers are
 * {"code":..., "msg":..., "data":...}: 100000 success, 100010 wrong password, 100012 unknown user,
 * 100011 e-mail taken, 100001 refused. Tests and the example start it in their own process.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * Routes each HTTP request through handle and serve: the query string and the body (a JSON object
 * or a form) merge into one map, with body keys winning, and that map is logged to requests with
 * its path before the request goes to a generated PNG, an HTML web sign-in or pay page, or a JSON
 * answer. Apart from the activity, ping and push-message paths, answer refuses a request whose
 * appId was not registered through addApp or whose appKey, when sent, differs. Quick, e-mail,
 * token and web sign-ins all end in login, which stores a fresh session key for the account.
 */
public class BackendServer {
    public static final int OK = 100000, REFUSED = 100001, WRONG_PASSWORD = 100010, TAKEN = 100011, UNKNOWN_USER = 100012;

    /** An app the server knows, with what it answers for it. */
    public static class App {
        public final String key;
        public String fbId = "fb-app", googleKey = "gp-public-key", exchangePicUrl, exchangeDownloadUrl;
        public int vkId = 1;
        public boolean contentDisplay = true;
        public long pushInterval = 900000;
        public final List<JSONObject> pushMessages = new ArrayList<JSONObject>();

        App(String key) {
            this.key = key;
        }
    }

    /** An account: e-mail, quick (by device) or web sign-in. */
    public static class Account {
        public final String userId, userName;
        public String passwd;

        public Account(String userId, String userName, String passwd) {
            this.userId = userId;
            this.userName = userName;
            this.passwd = passwd;
        }
    }

    public final Map<String, App> apps = new ConcurrentHashMap<String, App>();
    public final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    public final Map<String, Account> quickAccounts = new ConcurrentHashMap<String, Account>();
    public final Map<String, Account> tokens = new ConcurrentHashMap<String, Account>();
    public final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
    /** Every request, newest last: the path and its params. */
    public final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final AtomicInteger ids = new AtomicInteger(10000);
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    public App addApp(String appId, String appKey) {
        App app = new App(appKey);
        apps.put(appId, app);
        return app;
    }

    /** Listens on each port of 127.0.0.1; 0 picks a free one. Returns the first port. */
    public int start(int... ports) throws IOException {
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
        return servers.get(0).getAddress().getPort();
    }

    /** Listens with TLS on a port of 127.0.0.1, for the hosts the SDK calls over https. */
    public void startHttps(int port, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    public synchronized Map<String, String> lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (path.equals(requests.get(i).get("path"))) {
                return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            serve(exchange);
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.trim().startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String k = keys.next();
                p.put(k, String.valueOf(json.get(k)));
            }
        } else {
            parseForm(body, p);
        }
        p.put("path", path);
        synchronized (this) {
            requests.add(p);
        }
        if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", picture());
        } else if (path.endsWith("/login.do") && (path.startsWith("/facebook2") || path.startsWith("/google"))) {
            send(exchange, 200, "text/html", webSignIn(path.startsWith("/google"), p).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/p/index.do") || path.endsWith("/p/result.do")) {
            send(exchange, 200, "text/html", payPage(path, p).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json", answer(path, p).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        App app = apps.get(String.valueOf(p.get("appId")));
        switch (path) {
            case "/v1/record_active.do":
            case "/ping":
                return result(OK, "recorded", null);
            case "/v2/message/getMessage.do":
                return pushMessages(app, p);
        }
        if (app == null || (p.containsKey("appKey") && !app.key.equals(p.get("appKey")))) {
            return result(REFUSED, "unknown app or wrong app key", null);
        }
        switch (path) {
            case "/v1/facebookparam.do":
                return result(OK, "ok", new JSONObject().put("fbId", app.fbId).put("vkId", app.vkId));
            case "/quick/reg.do": {
                Account account = quickAccounts.get(p.get("deviceId"));
                if (account == null) {
                    account = new Account(nextId(), "quick" + ids.get(), UUID.randomUUID().toString().substring(0, 8));
                    quickAccounts.put(p.get("deviceId"), account);
                }
                return login(account);
            }
            case "/quick/login.do": {
                Account account = quickAccounts.get(p.get("deviceId"));
                if (account == null) {
                    return result(UNKNOWN_USER, "no quick account for this device", null);
                }
                return account.passwd.equals(p.get("passwd")) ? login(account) : result(WRONG_PASSWORD, "wrong password", null);
            }
            case "/gump/reg.do": {
                String email = p.get("email");
                if (accounts.containsKey(email)) {
                    return result(TAKEN, "This e-mail is already registered", null);
                }
                accounts.put(email, new Account(nextId(), email, p.get("passwd")));
                return result(OK, "registered", null);
            }
            case "/gump/login.do": {
                Account account = accounts.get(p.get("email"));
                if (account == null) {
                    return result(UNKNOWN_USER, "unknown user", null);
                }
                return account.passwd.equals(p.get("passwd")) ? login(account) : result(WRONG_PASSWORD, "wrong password", null);
            }
            case "/v1/user/mod_passwd.do": {
                Account account = accounts.get(p.get("email"));
                if (account == null) {
                    return result(UNKNOWN_USER, "unknown user", null);
                }
                if (!account.passwd.equals(p.get("oldPwd"))) {
                    return result(WRONG_PASSWORD, "wrong password", null);
                }
                account.passwd = p.get("newPwd");
                return result(OK, "changed", null);
            }
            case "/v1/user/reset_passwd.do": {
                Account account = accounts.get(p.get("email"));
                if (account == null) {
                    return result(UNKNOWN_USER, "unknown user", null);
                }
                account.passwd = p.get("newPwd");
                return result(OK, "reset", null);
            }
            case "/facebook2/checklogin.do":
            case "/google/clientChecklogin.do":
            case "/v1/sdk/vk_login.do": {
                Account account = tokens.get(String.valueOf(p.get("token")));
                return account == null ? result(REFUSED, "unknown token", null) : login(account);
            }
            case "/v1/init_google.do":
                return result(OK, "ok", new JSONObject().put("google", app.googleKey));
            case "/content_display_switch.do":
                return new JSONObject().put("code", OK).put("data", app.contentDisplay);
            case "/v1/pay/appExchange.do": {
                JSONObject data = new JSONObject();
                if (app.exchangePicUrl != null) {
                    data.put("app", new JSONObject().put("picUrl", app.exchangePicUrl).put("downloadUrl", app.exchangeDownloadUrl));
                }
                return result(OK, "ok", data);
            }
            case "/v1/order/generate.do": {
                String orderId = "O" + nextId();
                orders.put(orderId, p);
                return result(OK, "ok", new JSONObject().put("orderId", orderId));
            }
            case "/v1/pay/gp.do": {
                JSONObject purchase = new JSONObject(p.get("purchase"));
                Map<String, String> order = orders.get(purchase.optString("developerPayload"));
                if (order == null || p.get("sig") == null) {
                    return result(REFUSED, "unknown order", null);
                }
                order.put("paid", purchase.toString());
                return result(OK, "paid", null);
            }
            default:
                return result(REFUSED, "no such path " + path, null);
        }
    }

    private JSONObject pushMessages(App app, Map<String, String> p) throws JSONException {
        if (app == null) {
            return result(REFUSED, "unknown app", null);
        }
        List<String> seen = Arrays.asList(String.valueOf(p.get("ids")).split(","));
        JSONArray data = new JSONArray();
        for (JSONObject message : app.pushMessages) {
            if (!seen.contains(String.valueOf(message.optInt("id")))) {
                data.put(message);
            }
        }
        return result(OK, "ok", data).put("interval", app.pushInterval);
    }

    /** The web sign-in page: a new account whose token the page hands to the SDK's bridge. */
    private String webSignIn(boolean google, Map<String, String> p) throws JSONException {
        Account account = new Account(nextId(), (google ? "google" : "facebook") + ids.get(), null);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        String session = login(account).getJSONObject("data").getString("sessionKey");
        String handed = token + (google ? "@" : "_") + "3600";
        return "<html><body><script>sdk.closeWin('" + account.userId + "','" + handed + "','" + session + "');</script></body></html>";
    }

    private String payPage(String path, Map<String, String> p) throws JSONException {
        if (path.endsWith("/p/result.do")) {
            Map<String, String> order = orders.get(p.get("oid"));
            String state = order == null ? "unknown order" : order.containsKey("paid") ? "paid" : "not paid";
            return "<html><body><p>Order " + p.get("oid") + ": " + state
                    + "</p><button onclick=\"sdk.closeWin('0','" + p.get("oid") + "','')\">OK</button></body></html>";
        }
        return "<html><body><p>" + p.get("product") + " " + p.get("amount") + "</p>"
                + "<button onclick=\"sdk.payWithGP('" + p.get("product") + "','" + p.get("product") + "','" + p.get("amount")
                + "','')\">Google Play</button><button onclick=\"sdk.closeWin('','','')\">Cancel</button></body></html>";
    }

    private JSONObject login(Account account) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        return result(OK, "ok", new JSONObject().put("userId", account.userId).put("sessionKey", session)
                .put("userName", account.userName).put("passwd", account.passwd == null ? "" : account.passwd));
    }

    private String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private static JSONObject result(int code, String msg, Object data) throws JSONException {
        JSONObject result = new JSONObject().put("code", code).put("msg", msg);
        return data == null ? result : result.put("data", data);
    }

    private static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 140, 60));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
