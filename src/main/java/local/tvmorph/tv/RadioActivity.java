/*
 * Hosts the radio screen as a WebView page loaded from assets and connects it to native code
 * through the RadioNative JavaScript bridge. The station catalog is read from assets once at
 * creation, and the page pulls it and the other state through bridge getters. Playback commands
 * are forwarded to the shared RadioPlayback. While the activity is resumed it is stored in active
 * and attached as a playback listener, so status changes are pushed into RadioUI.restore and
 * remote keys can be delivered through key. The soft keyboard stays hidden unless the page asks
 * for it for the station search field.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioActivity extends Activity {
    /**
     * Set only while this instance is resumed. startAlternate uses it to ignore requests that
     * arrive after pause.
     */
    static volatile RadioActivity active;
    private WebView web;
    private JSONArray stations;
    private RadioPlayback playback;
    /**
     * Incremented by every show or hide request. A pending show compares against it and gives up
     * if a newer request has arrived.
     */
    private int keyboardRequest;
    /**
     * True after the keyboard was shown through the bridge. While it is set, onKeyPreIme swallows
     * Back.
     */
    private boolean keyboardShown;
    /**
     * Ignores the callback's arguments and sends the full current status JSON to the page.
     */
    private final RadioPlayback.Listener playbackListener = (id, title, status) -> js("if(window.RadioUI)RadioUI.restore("+playback.status().toString()+")");

    /**
     * Reads the whole asset and parses it as an array. A missing or malformed file throws, and
     * onCreate then falls back to an empty catalog.
     */
    static JSONArray catalog(final Context context) throws Exception {
        try (InputStream in = context.getAssets().open("radio/stations.json")) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
            return new JSONArray(out.toString("UTF-8"));
        }
    }
    private String name(final JSONObject station) { return localText(station.optString("name"), station.optString("nameEn")); }
    private String localText(final String ar, final String en) { return UiSettings.text(this, ar, en); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The keyboard starts hidden and never resizes the layout, so it appears only through
        // showKeyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        playback = RadioPlayback.get(this);
        try { stations = catalog(this); } catch (Exception ignored) { stations = new JSONArray(); }
        web = new WebView(this) {
            @Override public boolean onKeyPreIme(final int code, final KeyEvent event) {
                // Back is consumed on both key down and key up while the keyboard is up. Only the
                // up event asks the page to close it, so Back never reaches onBackPressed in that
                // state.
                if (code == KeyEvent.KEYCODE_BACK && keyboardShown) {
                    if (event.getAction() == KeyEvent.ACTION_UP) js("if(window.RadioNavigation)RadioNavigation.closeKeyboard();");
                    return true;
                }
                return super.onKeyPreIme(code, event);
            }
        };
        setContentView(web);
        WebSettings s = web.getSettings();
        // Zoom is fixed at 100% so the page lays out the same on every device. Media may start
        // without a touch, which lets playback begin from remote-control keys.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setUseWideViewPort(true); s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false); s.setTextZoom(100); s.setLoadWithOverviewMode(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowUniversalAccessFromFileURLs(true); s.setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new Bridge(), "RadioNative");
        web.setWebViewClient(new WebViewClient() {
            // Any TLS certificate error cancels that load.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
            // Returning true blocks every navigation the page attempts, which keeps the WebView on
            // index.html.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.loadUrl("file:///android_asset/radio/index.html");
    }
    private void startAlternate(final String id) {
        // Alternate playback starts only if this is still the resumed, non-finishing instance and
        // ParentalTimer.allow permits the radio id.
        if (active == this && !isFinishing() && ParentalTimer.allow(this, "local.tvmorph.tv.radio")) playback.playAlternate(id);
    }
    private void js(final String script) { if (web != null) web.evaluateJavascript(script, null); }
    /**
     * quote turns the key code into a JavaScript string literal, so quotes inside it cannot break
     * the script.
     */
    void key(final String code) { js("if(window.RadioUI)RadioUI.remote("+JSONObject.quote(code)+")"); }
    /**
     * Back is passed to the page as RETURN instead of finishing. The page leaves through the
     * bridge's exit.
     */
    @Override public void onBackPressed() { key("RETURN"); }
    @Override protected void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }
    @Override protected void onResume() { super.onResume(); active = this; playback.attach(playbackListener); }
    /**
     * Clears active only if it still points here, so a newer instance that has already resumed
     * keeps its registration.
     */
    @Override protected void onPause() { if (active == this) active = null; playback.detach(playbackListener); super.onPause(); }

    /**
     * Bridge methods run off the UI thread. Those that change playback, views or volume post to
     * it, and simple getters answer directly.
     */
    public final class Bridge {
        @JavascriptInterface public String catalogJson() { return stations.toString(); }
        @JavascriptInterface public void play(final String id) { runOnUiThread(() -> playback.play(id)); }
        @JavascriptInterface public void alternate(final String id) { runOnUiThread(() -> startAlternate(id)); }
        @JavascriptInterface public String playbackJson() { return playback.status().toString(); }
        @JavascriptInterface public void stop() { runOnUiThread(() -> playback.stop()); }
        @JavascriptInterface public void toggle() { runOnUiThread(() -> playback.toggle()); }
        /**
         * Returns music volume as a percentage. For example, 7 of 15 gives round(46.67) = 47. A
         * maximum of 0 returns 0.
         */
        @JavascriptInterface public int volume() { AudioManager a=(AudioManager)getSystemService(AUDIO_SERVICE); int m=a.getStreamMaxVolume(AudioManager.STREAM_MUSIC); return m == 0 ? 0 : Math.round(100f*a.getStreamVolume(AudioManager.STREAM_MUSIC)/m); }
        /**
         * Clamps the request to 0–100 and scales it to the stream maximum, so 47% of 15 gives
         * round(7.05) = 7. Flags 0 means no system volume UI is shown.
         */
        @JavascriptInterface public void setVolume(final int p) { runOnUiThread(() -> { AudioManager a=(AudioManager)getSystemService(AUDIO_SERVICE); a.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(a.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*Math.max(0,Math.min(100,p))/100f), 0); }); }
        @JavascriptInterface public int sleepMinutes() { return playback.sleepMinutes(); }
        @JavascriptInterface public void sleep(final int minutes) { runOnUiThread(() -> playback.sleep(minutes)); }
        @JavascriptInterface public String deviceInfo() { try { return DeviceCapabilities.info(RadioActivity.this).toString(); } catch (Exception error) { return "{}"; } }
        @JavascriptInterface public String settingsJson() { try { return UiSettings.get(RadioActivity.this).toString(); } catch (Exception error) { return "{}"; } }
        /**
         * Defaults to light when no performanceMode is saved.
         */
        @JavascriptInterface public String performanceMode() { return UiSettings.prefs(RadioActivity.this).getString("performanceMode", "light"); }
        /**
         * Returns the station intent extra, or "" when the activity was started without one.
         */
        @JavascriptInterface public String initialStation() { return getIntent().getStringExtra("station") == null ? "" : getIntent().getStringExtra("station"); }
        /**
         * Favorites live in a preferences file named radio for the default viewer and radio@
         * followed by the viewerId otherwise, under keys fav:<id>. Only ids present in the current
         * catalog are listed, in catalog order.
         */
        @JavascriptInterface public String favoritesJson() { JSONArray out=new JSONArray(); for (int i=0;i<stations.length();i++) { String id=stations.optJSONObject(i).optString("id"); if (getSharedPreferences("radio"+(UiSettings.prefs(RadioActivity.this).getString("viewerId","default").equals("default")?"":"@"+UiSettings.prefs(RadioActivity.this).getString("viewerId","default")),0).getBoolean("fav:"+id,false)) out.put(id); } return out.toString(); }
        /**
         * Writes only when the id matches a catalog station, so unknown ids are ignored. apply
         * saves asynchronously.
         */
        @JavascriptInterface public void favorite(final String id,final boolean on) { for (int i=0;i<stations.length();i++) if (stations.optJSONObject(i).optString("id").equals(id)) getSharedPreferences("radio"+(UiSettings.prefs(RadioActivity.this).getString("viewerId","default").equals("default")?"":"@"+UiSettings.prefs(RadioActivity.this).getString("viewerId","default")),0).edit().putBoolean("fav:"+id,on).apply(); }
        @JavascriptInterface public void exit() { runOnUiThread(RadioActivity.this::finish); }
        /**
         * Only the station-search screen may open the keyboard. The page is asked whether that
         * input is focused and editable. If it is, and no newer request has arrived, the WebView
         * takes focus and the IME is shown 80 ms later after a second check of the request number.
         */
        @JavascriptInterface public void showKeyboard(final String screen, final String value) {
            if (!"station-search".equals(screen)) return;
            runOnUiThread(() -> {
                final WebView v = web; if (v == null || isFinishing()) return;
                final int request = ++keyboardRequest;
                v.evaluateJavascript(
                        "(function(){var e=document.getElementById('station-search');return !!(e&&document.activeElement===e&&!e.readOnly);})()",
                        result -> {
                    if (!"true".equals(result) || request != keyboardRequest || web == null || isFinishing()) return;
                    web.requestFocus();
                    web.postDelayed(() -> {
                        if (request == keyboardRequest && web != null && !isFinishing()) {
                            keyboardShown = true;
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 80);
                });
            });
        }
        @JavascriptInterface public void hideKeyboard() {
            runOnUiThread(() -> {
                // Bumping the counter cancels any show still waiting on the JavaScript check or
                // the 80 ms delay.
                keyboardRequest++;
                keyboardShown = false;
                if (web != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(web.getWindowToken(), 0);
            });
        }
    }
}
