/*
 * Shows a full-screen bundled page when ParentalTimer reports no time left for an app, with a
 * JavaScript bridge giving the app's name and language, going home, and opening timer settings.
 * The static showing field holds the app id whose screen is up, so open does not relaunch it.
 * While resumed, check polls every 500 ms and finishes once time becomes available again.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class TimeUpActivity extends Activity {
    /**
     * Shared by every instance; empty when no time-up screen is showing.
     */
    private static String showing = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private String id;

    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (isFinishing()) return;
            // Any nonzero remaining value means time is available again, so the screen closes.
            if (ParentalTimer.remaining(TimeUpActivity.this, id) != 0) finish();
            else handler.postDelayed(this, 500);
        }
    };

    static boolean open(Context context, String appId) {
        // Radio is stopped before the duplicate check, so it stops even when the screen is already
        // up.
        if (appId.equals(RadioPlayback.ID)) RadioPlayback.get(context).stop();
        if (appId.equals(showing)) return true;
        try {
            // Set before launching so a second call during the launch is deduplicated; reset below
            // if the launch throws.
            showing = appId;
            context.startActivity(new Intent(context, TimeUpActivity.class)
                    .putExtra("app", appId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        } catch (RuntimeException error) {
            showing = "";
            return false;
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        id = getIntent().getStringExtra("app");
        // With no id or with time available the activity closes before building any UI, leaving
        // web null for onDestroy.
        if (id == null || ParentalTimer.remaining(this, id) != 0) { finish(); return; }
        showing = id;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        // The bundled page must call the bridge by this name.
        web.addJavascriptInterface(new Bridge(), "ParentPauseNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Block all navigation away from the bundled page.
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("file:///android_asset/tv/parental-pause.html");
    }

    private void home() {
        // Returns to TvActivity as the home screen, clearing the activities above it.
        startActivity(new Intent(this, TvActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    public final class Bridge {
        @JavascriptInterface public String dataJson() {
            try {
                // The two built-in ids get fixed names; any other id uses its package label, and a
                // failed lookup falls back to the "Morph TV" JSON below.
                String name = id.equals("local.tvmorph.tv.play") ? "Morph IPTV" :
                        id.equals(RadioPlayback.ID) ? "Morph Radio" :
                        getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(id, 0)).toString();
                return new JSONObject().put("name", name).put("language", UiSettings.language(TimeUpActivity.this)).toString();
            } catch (Exception ignored) { return "{\"name\":\"Morph TV\",\"language\":\"" + UiSettings.language(TimeUpActivity.this) + "\"}"; }
        }

        /**
         * JavaScript interface calls arrive off the UI thread, so activity work is posted to it.
         */
        @JavascriptInterface public void home() { runOnUiThread(TimeUpActivity.this::home); }

        @JavascriptInterface public void parents() {
            runOnUiThread(() -> AppLocks.timerSettings(TimeUpActivity.this, id));
        }
    }

    @Override public void onBackPressed() {
        // Back goes home rather than returning to the blocked app.
        home();
    }

    @Override protected void onResume() {
        super.onResume();
        // Restored because onPause clears it.
        showing = id;
        handler.postDelayed(check, 500);
    }

    @Override protected void onPause() {
        // Cleared only while it still names this app, so another app's entry is left alone.
        if (id != null && id.equals(showing)) showing = "";
        handler.removeCallbacks(check);
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (id != null && id.equals(showing)) showing = "";
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
