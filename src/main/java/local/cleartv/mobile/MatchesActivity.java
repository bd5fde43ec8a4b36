/*
 * Shows the matches screen from a bundled HTML page in a WebView, filling in the language and
 * appearance from preferences. The page calls the MatchesNative bridge. request loads the schedule
 * on a worker thread and answers with window.matchResult(id, success, body), where body is the
 * feed JSON or a quoted error string. The system back key and the bridge's back both ask the
 * page's MorphMatches.back first and finish the activity only when the page does not handle it.
 */
package local.cleartv.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class MatchesActivity extends Activity {
  /**
   * loading is volatile because the bridge thread sets it and the worker thread clears it.
   */
  private WebView web; private volatile boolean loading;
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    SharedPreferences preferences = getSharedPreferences("cleartv", MODE_PRIVATE);
    // Dark applies only when an appearance was explicitly chosen and it is "dark"; otherwise the
    // screen is light.
    boolean dark = preferences.getBoolean("appearanceChosen", false)
      && "dark".equals(preferences.getString("appearance", "light"));
    String language = "ar".equals(preferences.getString("language", "ar")) ? "ar" : "en";
    web = new WebView(this);
    web.setBackgroundColor(dark ? 0xff233650 : 0xfff4f7fb);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    // Force-dark is turned off on API 29 and above so the page's own dark styles are not
    // recoloured.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      web.setForceDarkAllowed(false);
      web.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
    }
    web.getSettings().setAllowFileAccess(true);
    web.addJavascriptInterface(new Bridge(), "MatchesNative");
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true blocks the navigation, so the WebView only follows URLs under the bundled
        // ui asset folder.
        return !request.getUrl().toString().startsWith("file:///android_asset/ui/");
      }
    });
    setContentView(web);
    try {
      String html = new String(Network.read(getAssets().open("ui/matches-screen.html"), 128 * 1024), "UTF-8")
        .replace("{{LANG}}", language).replace("{{APPEARANCE}}", dark ? "dark" : "light");
      web.loadDataWithBaseURL("file:///android_asset/ui/", html, "text/html", "UTF-8", null);
    } catch (Exception error) { finish(); }
  }

  @Override public void onBackPressed() {
    if (web == null) { finish(); return; }
    // The result arrives JSON-encoded, so only the string "true" means the page handled back.
    // Anything else, including "null" when MorphMatches is missing, finishes the activity.
    web.evaluateJavascript("!!(window.MorphMatches&&MorphMatches.back&&MorphMatches.back())",
      value -> { if (!"true".equals(value)) finish(); });
  }

  @Override protected void onDestroy() {
    if (web != null) { web.removeJavascriptInterface("MatchesNative"); web.destroy(); web = null; }
    super.onDestroy();
  }

  private final class Bridge {
    @JavascriptInterface public void back() { runOnUiThread(MatchesActivity.this::onBackPressed); }
    @JavascriptInterface public synchronized void request(String requestId, boolean refresh) {
      // Only one request runs at a time, and an overlapping call is dropped with no reply. The id
      // must be 1 to 10 digits before it is quoted into the reply script.
      if (loading || requestId == null || !requestId.matches("[0-9]{1,10}")) return;
      loading = true;
      new Thread(() -> {
        String body; boolean success;
        try { body = MatchSchedule.load(MatchesActivity.this, refresh).toString(); success = true; }
        catch (Exception ignored) { body = JSONObject.quote("match_schedule_unavailable"); success = false; }
        String script = "window.matchResult(" + JSONObject.quote(requestId) + "," + success + "," + body + ")";
        loading = false;
        // The check skips the reply if the activity was destroyed while the schedule loaded.
        runOnUiThread(() -> { if (!isDestroyed() && web != null) web.evaluateJavascript(script, null); });
      }, "morph-match-schedule").start();
    }
  }
}
