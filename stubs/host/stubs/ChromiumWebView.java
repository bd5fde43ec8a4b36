/*
 * Of the WebViewClient only onPageFinished is ever called here: onPageStarted,
 * shouldOverrideUrlLoading and the error callbacks never are, and console messages are printed
 * rather than handed to a WebChromeClient as Android does.
 */
package stubs;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the browser engine inside Android's WebView, for the starts: a Robolectric shadow of
 * android.webkit.WebView (@Config(shadows = ChromiumWebView.class)) that hands each page to Debian's
 * headless Chromium over the DevTools protocol, one tab per WebView, closed by destroy(). Pages under
 * file:///android_asset/ come from the app's own assets, served on loopback (a page loaded as data
 * with such a base URL is served there); on the same origin each
 * addJavascriptInterface object is window[name], whose @JavascriptInterface methods call the Java
 * object synchronously (a synchronous XMLHttpRequest answered on a "JavaBridge" thread). The tab's
 * set-up and each interface are confirmed by Chromium before the WebView goes on, so a page loaded
 * after addJavascriptInterface finds it, as on Android.
 * evaluateJavascript hands the JSON text of the value to its callback on the main looper, and the
 * WebViewClient hears onPageFinished when a page has loaded. Loaded pages, evaluated scripts and the
 * page's console are printed. One Chromium with a fresh profile serves the whole process.
 */
@Implements(WebView.class)
public class ChromiumWebView extends ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /** The JavaScript interfaces of every WebView, by "view/name". */
    private static final Map<String, Object> INTERFACES = new ConcurrentHashMap<>();
    private static final AtomicInteger VIEWS = new AtomicInteger();
    /** The pages handed over as data (loadDataWithBaseURL), by view. */
    private static final Map<String, String> DATA = new ConcurrentHashMap<>();
    private static AssetManager assets;
    private static String origin;
    private static String devtools;

    @RealObject private WebView real;
    private final int view = VIEWS.incrementAndGet();
    private final AtomicInteger next = new AtomicInteger();
    private final Map<Integer, CompletableFuture<JSONObject>> waiting = new ConcurrentHashMap<>();
    private final Map<String, String> scripts = new ConcurrentHashMap<>();
    private final Object sending = new Object();
    private WebSocket socket;
    private String target;
    private volatile String url = "about:blank";
    private volatile boolean destroyed;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        System.out.println("page: " + url);
        if (destroyed) return;
        tab();
        this.url = url;
        navigate(url.startsWith(ASSETS) ? origin + "/android_asset/" + url.substring(ASSETS.length()) : url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        System.out.println("page: " + baseUrl + " (data)");
        if (destroyed) return;
        tab();
        DATA.put(String.valueOf(view), data);
        this.url = baseUrl;
        // A base URL outside the assets is dropped, so the page runs on the loopback origin under
        // the asset root, whereas Android gives it the base URL's own origin; mimeType, encoding
        // and historyUrl are ignored too, and asset always serves the data as UTF-8 HTML.
        String base = baseUrl != null && baseUrl.startsWith(ASSETS) ? baseUrl.substring(ASSETS.length()) : "";
        navigate(origin + "/android_asset/" + base + "?data=" + view);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        if (destroyed) return;
        tab();
        INTERFACES.put(view + "/" + name, object);
        JSONArray methods = new JSONArray();
        for (Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) methods.put(method.getName());
        }
        // Seen by the next page loaded, as on Android.
        String glue = "(function(){var o={};" + methods + ".forEach(function(m){o[m]=function(){"
                + "var x=new XMLHttpRequest();x.open('POST','/bridge/" + view + "/" + name + "/'+m,false);"
                + "x.send(JSON.stringify(Array.prototype.slice.call(arguments)));"
                + "if(x.status==204)return undefined;if(x.status!=200)throw new Error(x.responseText);"
                + "return JSON.parse(x.responseText);};});window[" + JSONObject.quote(name) + "]=o;})();";
        scripts.put(name, call("Page.addScriptToEvaluateOnNewDocument", object("source", glue)).optString("identifier"));
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        // The Java object goes at once, so a call from the page already shown throws in
        // JavaScript; Android keeps the interface working until the next page load.
        INTERFACES.remove(view + "/" + name);
        String identifier = scripts.remove(name);
        if (identifier != null && !destroyed) send("Page.removeScriptToEvaluateOnNewDocument", object("identifier", identifier));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        System.out.println("eval: " + script);
        if (destroyed) return;
        tab();
        JSONObject params = object("expression", script);
        put(params, "returnByValue", true);
        send("Runtime.evaluate", params).whenComplete((result, error) -> {
            if (callback == null) return;
            String value = error == null ? json(result) : "null";
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        });
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        if (destroyed) return;
        destroyed = true;
        INTERFACES.keySet().removeIf(key -> key.startsWith(view + "/"));
        DATA.remove(String.valueOf(view));
        if (socket == null) return;
        socket.abort();
        HTTP.sendAsync(HttpRequest.newBuilder(URI.create(devtools + "/json/close/" + target)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** Saves this WebView's page as a PNG image (the starts' `screenshot FILE.png` line). */
    public void screenshot(File file) {
        if (destroyed) { System.out.println("error: screenshot: the page is closed"); return; }
        tab();
        send("Page.bringToFront", null);
        send("Page.captureScreenshot", object("format", "png")).whenComplete((result, error) -> {
            try {
                if (error != null) throw error;
                Files.write(file.toPath(), Base64.getDecoder().decode(result.getString("data")));
                System.out.println("screenshot: " + file + " (" + url + ")");
            } catch (Throwable failure) {
                System.out.println("error: screenshot: " + failure);
            }
        });
    }

    /** The JSON text of an evaluated value as Android hands it over: "null" for undefined or a thrown error. */
    private static String json(JSONObject answer) {
        JSONObject result = answer.optJSONObject("result");
        if (answer.has("exceptionDetails") || result == null || !result.has("value")) return "null";
        Object value = result.opt("value");
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /** Opens this WebView's tab on first use. */
    private synchronized void tab() {
        if (socket != null) return;
        try {
            start(real.getContext().getAssets());
            JSONObject created = new JSONObject(HTTP.send(HttpRequest.newBuilder(URI.create(devtools + "/json/new?about:blank"))
                    .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body());
            target = created.getString("id");
            socket = HTTP.newWebSocketBuilder().buildAsync(URI.create(created.getString("webSocketDebuggerUrl")), new Listener()).join();
        } catch (Exception e) {
            throw new IllegalStateException("Chromium: " + e, e);
        }
        call("Page.enable", null);
        call("Runtime.enable", null);
        Configuration configuration = real.getResources().getConfiguration();
        // The page's viewport is the whole screen in dp, not the WebView's own size as on Android.
        JSONObject metrics = object("width", configuration.screenWidthDp);
        put(metrics, "height", configuration.screenHeightDp);
        put(metrics, "deviceScaleFactor", real.getResources().getDisplayMetrics().density);
        put(metrics, "mobile", true);
        call("Emulation.setDeviceMetricsOverride", metrics);
        call("Emulation.setFocusEmulationEnabled", object("enabled", true));
    }

    /** Opens the page in this WebView's tab; a navigation Chromium refuses is printed. */
    private void navigate(String address) {
        send("Page.navigate", object("url", address)).whenComplete((result, error) -> {
            String failure = error != null ? error.toString() : result.optString("errorText", null);
            if (failure != null) System.out.println("error: page: " + address + ": " + failure);
        });
    }

    /** Sends a command and waits for its answer, so that the commands after it find it done. */
    private JSONObject call(String method, JSONObject params) {
        try {
            return send(method, params).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            System.out.println("error: DevTools " + method + ": " + e);
            return new JSONObject();
        }
    }

    private CompletableFuture<JSONObject> send(String method, JSONObject params) {
        int id = next.incrementAndGet();
        CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        waiting.put(id, answer);
        JSONObject command = object("id", id);
        put(command, "method", method);
        put(command, "params", params == null ? new JSONObject() : params);
        synchronized (sending) {
            socket.sendText(command.toString(), true).join();
        }
        return answer;
    }

    private final class Listener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                try { received(new JSONObject(text.toString())); } catch (Exception e) { System.out.println("error: DevTools: " + e); }
                text.setLength(0);
            }
            webSocket.request(1);
            return null;
        }
    }

    private void received(JSONObject message) throws JSONException {
        if (message.has("id")) {
            CompletableFuture<JSONObject> answer = waiting.remove(message.getInt("id"));
            if (answer == null) return;
            if (message.has("error")) answer.completeExceptionally(new IOException(message.get("error").toString()));
            else answer.complete(message.optJSONObject("result") == null ? new JSONObject() : message.getJSONObject("result"));
            return;
        }
        JSONObject params = message.optJSONObject("params");
        switch (message.optString("method")) {
            case "Page.frameNavigated":
                JSONObject frame = params.getJSONObject("frame");
                if (!frame.has("parentId")) url = frame.getString("url").replace(origin + "/android_asset/", ASSETS);
                break;
            case "Page.loadEventFired":
                String loaded = url;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!destroyed && getWebViewClient() != null) getWebViewClient().onPageFinished(real, loaded);
                });
                break;
            case "Runtime.consoleAPICalled":
                StringBuilder line = new StringBuilder("console: ");
                JSONArray args = params.getJSONArray("args");
                for (int i = 0; i < args.length(); i++) {
                    JSONObject arg = args.getJSONObject(i);
                    line.append(i > 0 ? " " : "").append(arg.has("value") ? arg.get("value") : arg.optString("description"));
                }
                System.out.println(line);
                break;
            case "Runtime.exceptionThrown":
                JSONObject details = params.getJSONObject("exceptionDetails");
                JSONObject exception = details.optJSONObject("exception");
                System.out.println("page error: " + (exception != null ? exception.optString("description") : details.optString("text")));
                break;
            case "Inspector.targetCrashed":
                System.out.println("page error: the page crashed (" + url + ")");
                break;
            default:
        }
    }

    /** Starts Chromium with a fresh profile and the loopback server for the app's assets and bridges. */
    private static synchronized void start(AssetManager appAssets) throws IOException {
        if (devtools != null) return;
        assets = appAssets;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "JavaBridge");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/android_asset/", ChromiumWebView::asset);
        server.createContext("/bridge/", ChromiumWebView::bridge);
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        Path profile = Files.createTempDirectory("chromium-profile");
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, "--remote-debugging-address=127.0.0.1", "--remote-debugging-port=0", "about:blank")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            chromium.destroy();
            try {
                chromium.waitFor(5, TimeUnit.SECONDS);
                try (var files = Files.walk(profile)) { files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
            } catch (Exception ignored) {
            }
        }));
        BufferedReader output = new BufferedReader(new InputStreamReader(chromium.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = output.readLine()) != null; ) {
            if (line.startsWith("DevTools listening on ws://")) {
                URI address = URI.create(line.substring("DevTools listening on ".length()));
                devtools = "http://" + address.getHost() + ":" + address.getPort();
                break;
            }
        }
        if (devtools == null) throw new IOException("Chromium did not start (apt-get install chromium)");
        Thread drain = new Thread(() -> {
            try { while (output.readLine() != null) { } } catch (IOException ignored) { }
        }, "chromium output");
        drain.setDaemon(true);
        drain.start();
    }

    private static void asset(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/android_asset/".length());
        byte[] body;
        String query = exchange.getRequestURI().getQuery();
        String data = query != null && query.startsWith("data=") ? DATA.get(query.substring(5)) : null;
        if (data != null) {
            body = data.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        try (InputStream in = assets.open(path)) {
            body = in.readAllBytes();
        } catch (IOException missing) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = path.endsWith(".js") ? "text/javascript" : path.endsWith(".css") ? "text/css"
                : path.endsWith(".json") ? "application/json" : path.endsWith(".svg") ? "image/svg+xml"
                : URLConnection.guessContentTypeFromName(path);
        exchange.getResponseHeaders().set("Content-Type", (type == null ? "application/octet-stream" : type)
                + (type != null && (type.startsWith("text/") || type.endsWith("json")) ? "; charset=utf-8" : ""));
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** POST /bridge/VIEW/NAME/METHOD with the arguments as a JSON array: calls the method, answers its value as JSON. */
    private static void bridge(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String label = parts.length > 4 ? parts[3] + "." + parts[4] : exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            Object bridge = INTERFACES.get(parts[2] + "/" + parts[3]);
            JSONArray args = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Method call = null;
            for (Method candidate : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
                if (candidate.getName().equals(parts[4]) && candidate.getParameterCount() == args.length()
                        && candidate.isAnnotationPresent(JavascriptInterface.class)) call = candidate;
            }
            if (call == null) throw new NoSuchMethodException(label + " with " + args.length() + " arguments");
            Class<?>[] types = call.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < values.length; i++) {
                Object value = args.get(i);
                values[i] = types[i] == String.class ? (value == JSONObject.NULL ? null : value instanceof String ? value : String.valueOf(value))
                        : types[i] == int.class ? args.getInt(i) : types[i] == long.class ? args.getLong(i)
                        : types[i] == double.class ? args.getDouble(i) : types[i] == float.class ? (float) args.getDouble(i)
                        : types[i] == boolean.class ? args.getBoolean(i) : value;
            }
            call.setAccessible(true);
            Object result = call.invoke(bridge, values);
            answer = result == null ? null : result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result);
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            System.out.println("error: " + label + ": " + cause);
            status = 500;
            answer = "Java exception was raised during method invocation: " + cause;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static JSONObject object(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
