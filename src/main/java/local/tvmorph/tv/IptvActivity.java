/*
 * Hosts one local HTML page in a WebView and serves its requests through the IptvNative bridge.
 * Each request runs on a three-thread worker pool, or on a single thread for play, and its result
 * or error message is returned to window.iptvResult with the caller's id on the UI thread. remote
 * goes the other way: native code calls IptvUI.remote and blocks up to five seconds for the JSON
 * reply. The static active field points at the resumed instance, so subscriptionConnected can ask
 * the page to reload. When not standalone and TvActivity's server is down, it forwards to
 * TvActivity and finishes; DPAD center and back are turned into page events.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

/** IPTV section host. One WebView is used for every IPTV page. */
public class IptvActivity extends Activity {
    private WebView web;
    /**
     * Three threads let several library requests run in parallel; both executors are shut down in
     * onDestroy.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Keeps play requests in order and out of the queue behind list requests.
     */
    private final ExecutorService playback = Executors.newSingleThreadExecutor();

    /**
     * Set in onResume unless finishing and cleared in onPause only by the same instance.
     */
    static volatile IptvActivity active;
    /**
     * Written by AppVisibility: resumed at least once; reopened on purpose by a new intent; brought
     * back from the background (consumed by the next onResume).
     */
    boolean hasResumed, explicitReentry, returnFromBackground;

    /**
     * Subclasses returning true skip the server check in onCreate.
     */
    protected boolean standalone() { return false; }
    /**
     * Subclasses return false when closing must not bring TvActivity back to the front.
     */
    protected boolean returnToHost() { return true; }
    /**
     * Subclasses return true for the phone layout; the page reads it as settingsJson().phoneLayout.
     */
    protected boolean phoneLayout() { return false; }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (!standalone() && !TvActivity.serverRunning) {
            startActivity(new Intent(this, TvActivity.class).putExtra("openPlay", true));
            finish(); return;
        }
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Keyboard is requested explicitly through the bridge after a field is selected.
        // Keep the IME out of fullscreen and extract-UI mode.
        web = new WebView(this) {
            // The flags are added after super has filled EditorInfo, so the keyboard receives
            // them.
            @Override public InputConnection onCreateInputConnection(EditorInfo e) {
                InputConnection c = super.onCreateInputConnection(e);
                e.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                return c;
            }
        };
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setAllowUniversalAccessFromFileURLs(true);
        web.addJavascriptInterface(new Bridge(), "IptvNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // The extra is removed after use so a later page load does not reopen settings.
                if (getIntent().getBooleanExtra("showSettings", false)) {
                    getIntent().removeExtra("showSettings");
                    v.evaluateJavascript("if(window.IptvUI)IptvUI.settings()", null);
                }
            }
            // Any certificate error cancels that load.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h,
                    SslError e) { h.cancel(); }
            // Returning true blocks every navigation the page starts, so the WebView stays on the
            // asset page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.loadUrl("file:///android_asset/iptv/index.html");
    }

    /**
     * Resolves the stream address, records history with failures ignored, and builds the resume
     * key from the profile's account, item kind and id; startOver resets the stored position to
     * zero first. NEW_TASK allows a non-activity context.
     */
    static void play(Context c, JSONObject item) throws Exception {
        String url = IptvStore.get(c).playback(item);
        JSONObject summary = IptvStore.get(c).summary();
        try { PlaybackHistory.remember(c, summary.optString("profileId", "default"), item); } catch (Exception ignored) { }
        String key = PlaybackMemory.key(PlaybackMemory.account(c, summary.optString("profileId", "default")),
            item.optString("kind"), item.optString("id"));
        if (item.optBoolean("startOver", false)) PlaybackMemory.put(c, key, 0, 0);
        c.startActivity(new Intent(c, PlayerActivity.class)
                .putExtra("url", url).putExtra("name", item.optString("name", "Morph IPTV"))
                .putExtra("live", item.optString("kind").equals("live"))
            .putExtra("resumeKey", key)
                .putExtra("poster", item.optString("icon"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Must not run on the UI thread: it waits for the evaluateJavascript callback, which is
     * delivered there, so it would always time out. The callback value is a JavaScript string
     * literal of the stringified JSON, so JSONTokener first unwraps the quotes and the inner text
     * is then parsed as an object.
     */
    JSONObject remote(String command, String payload) throws Exception {
        CountDownLatch done = new CountDownLatch(1); String[] raw = {null};
        runOnUiThread(() -> web.evaluateJavascript("JSON.stringify(IptvUI.remote("
            + JSONObject.quote(command) + "," + JSONObject.quote(payload) + "))", value -> {
                raw[0] = value; done.countDown(); }));
        if (!done.await(5, TimeUnit.SECONDS)) throw new Exception("المكتبة لم تستجب.");
        return new JSONObject(String.valueOf(new JSONTokener(raw[0]).nextValue()));
    }

    @Override protected void onResume() {
        super.onResume();
        ParentalTimer.enter(this, "local.tvmorph.tv.play");
        if (!isFinishing()) active = this;
        if (web != null) web.evaluateJavascript("if(window.IptvUI)IptvUI.resume()", null);
        // Resets the re-entry flags that this resume consumes.
        hasResumed = true; explicitReentry = false; returnFromBackground = false;
    }
    @Override protected void onPause() {
        // Paired with the enter call in onResume under the same section id.
        ParentalTimer.leave("local.tvmorph.tv.play");
        if (active == this) active = null;
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onPageFinished see the new extras as well.
        setIntent(intent);
        explicitReentry = true;
        if (intent.getBooleanExtra("showSettings", false) && web != null) {
            intent.removeExtra("showSettings");
            web.evaluateJavascript("if(window.IptvUI)IptvUI.settings()", null);
        }
    }

    /**
     * Called on the main thread after a phone connected a subscription (SubscriptionSetup): the
     * open library reloads its summary; with none open there is nothing to refresh.
     */
    static void subscriptionConnected() {
        IptvActivity current = active;
        if (current != null && current.web != null) current.web.evaluateJavascript("if(window.IptvUI)IptvUI.resume()", null);
    }

    /**
     * Back is always handed to the page; the activity does not close here.
     */
    @Override public void onBackPressed() { web.evaluateJavascript("IptvUI.back()", null); }
    @Override protected void onDestroy() {
        worker.shutdownNow(); playback.shutdownNow();
        if (web != null) web.destroy(); super.onDestroy();
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // DPAD center is forwarded to the page as a synthetic Enter (keyCode 13) event.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && web != null) {
            // Other actions, such as multiple-key events, are consumed without being forwarded.
            if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
                String type = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";
                // repeat is true for a held key (repeat count above zero); the event is dispatched
                // to the focused element, or to the document when none is focused.
                web.evaluateJavascript("(function(){var e=new Event('" + type
                    + "',{bubbles:true,cancelable:true});Object.defineProperty(e,'keyCode',{value:13});"
                    + "Object.defineProperty(e,'repeat',{value:" + (event.getRepeatCount()>0) + "});"
                    + "(document.activeElement||document).dispatchEvent(e);})()", null);
            }
            // Consuming the key stops native focus handling from acting on it too.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final class Bridge {
        /**
         * The id is echoed back so the page can match each reply; a payload that is not a JSON
         * object fails and is reported as an error.
         */
        @JavascriptInterface public void request(String id, String action, String payload) {
            // Playback requests run on their own single-thread executor.
            (action.equals("play") ? playback : worker).execute(() -> {
                Object data; boolean ok = true;
                try {
                    JSONObject in = new JSONObject(payload); IptvStore store = IptvStore.get(IptvActivity.this);
                    if (action.equals("connect")) data = store.connect(in);
                    else if (action.equals("summary")) data = store.summary();
                    else if (action.equals("categories")) data = store.categories(in.optString("kind", "live"));
                    else if (action.equals("list")) data = store.list(in);
                    else if (action.equals("history")) data = store.history();
                    else if (action.equals("refresh")) { store.refresh(); data = new JSONObject().put("refreshed", true); }
                    else if (action.equals("details")) data = store.details(in);
                    else if (action.equals("play")) { play(IptvActivity.this, in); data = new JSONObject().put("sent", true); }
                    else if (action.equals("progress")) data = store.progress(in.optJSONArray("items"));
                    else if (action.equals("epg")) data = store.epg(in.optString("id"));
                    else if (action.equals("settings")) data = UiSettings.get(IptvActivity.this);
                    else if (action.equals("saveSettings")) data = UiSettings.save(IptvActivity.this, in);
                    else if (action.equals("clearProgress")) { PlaybackMemory.clear(IptvActivity.this); data = new JSONObject().put("cleared", true); }
                    else throw new Exception("Unsupported action");
                } catch (Exception e) { ok = false; data = e.getMessage() == null ? "تعذّر تحميل المكتبة." : e.getMessage(); }
                // Copied to effectively final locals for use in the lambda.
                boolean success = ok; Object result = data;
                // A JSONObject result is inlined as JSON; any other value, error messages
                // included, is sent as a quoted string.
                runOnUiThread(() -> web.evaluateJavascript("window.iptvResult(" + JSONObject.quote(id)
                    + "," + success + "," + (result instanceof JSONObject ? result.toString() : JSONObject.quote(String.valueOf(result))) + ");", null));
            });
        }
        @JavascriptInterface public void showKeyboard(String id, String value) {
            // Only the field with id unified-query opens the keyboard.
            if (!"unified-query".equals(id)) return;
            runOnUiThread(() -> {
                if (isFinishing() || web == null) return;
                web.requestFocus();
                // Show the IME only after the page has focused the field.
                web.evaluateJavascript("document.getElementById('unified-query').focus()",
                    ignored -> {
                        InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (m != null) m.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
                    });
            });
        }
        @JavascriptInterface public void hideKeyboard() {
            runOnUiThread(() -> { InputMethodManager m = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE); if (m != null && web != null) m.hideSoftInputFromWindow(web.getWindowToken(), 0); });
        }
        @JavascriptInterface public String settingsJson() {
            // The page receives "{}" if the settings cannot be read.
            try { return UiSettings.get(IptvActivity.this).put("phoneLayout", phoneLayout()).toString(); } catch (Exception e) { return "{}"; }
        }
        @JavascriptInterface public void radio() {
            // Starts RadioActivity through AppLocks.guard on the UI thread, under the radio
            // section id.
            runOnUiThread(() -> AppLocks.guard(IptvActivity.this, "local.tvmorph.tv.radio",
                () -> startActivity(new Intent(IptvActivity.this, RadioActivity.class))));
        }
        @JavascriptInterface public void exit() { runOnUiThread(() -> {
            // REORDER_TO_FRONT brings an existing TvActivity forward instead of stacking a new
            // one; this activity finishes either way.
            if (returnToHost()) startActivity(new Intent(IptvActivity.this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish(); }); }
    }
}
