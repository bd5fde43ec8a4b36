/*
 * Hosts the phone's web interface in a WebView loaded from bundled assets and exposes a JavaScript
 * bridge named ClearNative to it. The page calls Bridge.request with an id, an action name and a
 * JSON argument. Most actions run through run() on one background thread, and the outcome returns
 * to the page through window.nativeResult, while status() streams progress text through
 * window.nativeProgress. run() chooses its path from the stored TV address and brand:
 * token-authenticated HTTP requests for "android", shell commands or a script inspector for
 * "samsung", and LgActions/LgControl for "lg". Page settings pass through config(), which clamps
 * or blanks every field before it is saved as the draft or sent to a TV.
 */
package local.cleartv.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.tvmorph.tv.PhoneIptvActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * APP is the application id given to the "0 debug" shell command in debugPort(); PACKAGE is the
   * package argument of the vd_appinstall command in the install action.
   */
  private static final String APP = "ClearMob01.Home", PACKAGE = "ClearMob01";
  private SharedPreferences prefs;
  private WebView web;
  /**
   * Single-threaded, so bridge requests run one at a time in arrival order; run() blocks on
   * network calls and changes ip, brand and samsungRemote without overlapping another request.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Written on the UI thread in onCreate and on the worker thread inside run(); volatile makes the
   * latest selection visible across those threads. The "samsung" default matches the preference
   * default read in onCreate.
   */
  private volatile String ip = "", brand = "samsung";
  private LanHttp downloadServer;
  /**
   * imageRequest holds the page's request id while the image picker is open and is null otherwise;
   * this allows only one pending pick at a time. imageRole is the "logo" or "art" role that goes
   * with it.
   */
  private String imageRequest, imageRole;
  /**
   * Native remote session opened by remoteConnect in "native" mode. It is closed and cleared on
   * every remoteConnect and connect, and in onDestroy. While it is set, remoteKey and remoteText
   * send through it instead of the inspector.
   */
  private SamsungRemote samsungRemote;
  private long downloadExpires;

  /**
   * Restores the last selected TV address and brand before any bridge call can run, so the first
   * request already targets the saved TV.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("cleartv", MODE_PRIVATE);
    ip = prefs.getString("tvIp", "");
    brand = prefs.getString("tvBrand", "samsung");
    // Applied before the WebView exists so the status and navigation bars match the saved
    // appearance from the first frame.
    systemAppearance(prefs.getString("appearance", "light"));
    // WebView remote debugging is turned on only when the application info carries
    // FLAG_DEBUGGABLE.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    web = new WebView(this);
    setContentView(web);
    // Same light colour that systemAppearance uses, shown behind the page until it paints.
    web.setBackgroundColor(Color.rgb(252, 250, 246));
    WebSettings settings = web.getSettings();
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // Fixed at 100 so the system font scale does not resize the page layout.
    settings.setTextZoom(100);
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    // An HTTPS page may never load plain HTTP subresources.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.setWebViewClient(new WebViewClient() {
      // Any certificate error cancels that load instead of proceeding.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
      }
      // Keep interaction inside the product interface.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true for every request means the WebView never navigates away from the asset
        // page; external pages open only through the Bridge open* methods, which start a separate
        // viewer activity.
        return true;
      }
    });
    // Only the @JavascriptInterface methods of Bridge are reachable from the page as
    // window.ClearNative.
    web.addJavascriptInterface(new Bridge(), "ClearNative");
    web.loadUrl("file:///android_asset/ui/index.html");
  }

  @Override protected void onResume() {
    super.onResume();
    // Every time the activity returns to the foreground, the page is asked after 300 ms to recheck
    // the TV connection and look for updates. Each call is guarded by a window check, so the
    // script does nothing if the page has not defined those functions.
    if (web != null) web.postDelayed(() -> web.evaluateJavascript("if(window.checkMorphConnection)checkMorphConnection();if(window.MorphUpdates)MorphUpdates.check()", null), 300);
  }

  private void systemAppearance(String mode) {
    // Any mode other than exactly "dark" is treated as light.
    boolean dark = mode.equals("dark");
    int background = dark ? Color.rgb(18, 28, 50) : Color.rgb(252, 250, 246);
    getWindow().setStatusBarColor(background);
    getWindow().setNavigationBarColor(background);
    // The light flags ask the system to draw dark icons on the light bars; 0 clears them, giving
    // light icons on the dark background.
    getWindow().getDecorView().setSystemUiVisibility(dark ? 0
        : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  private void result(String id, boolean ok, Object data) {
    // JSONObject and JSONArray payloads are inserted as literal JSON; anything else becomes a
    // quoted string through String.valueOf. For example, result("7", true, "ok") runs
    // window.nativeResult("7",true,"ok"), and a null payload arrives as the string "null". The
    // call is posted to the UI thread because WebView methods must be called there, so this works
    // from the worker thread.
    runOnUiThread(() -> web.evaluateJavascript("window.nativeResult(" + JSONObject.quote(id) + "," + ok + "," + (data instanceof JSONObject || data instanceof JSONArray ? data.toString() : JSONObject.quote(String.valueOf(data))) + ");", null));
  }

  private void status(String text) {
    // Can be called from any thread; quoting makes arbitrary text a single JavaScript string
    // literal.
    runOnUiThread(() -> web.evaluateJavascript("window.nativeProgress(" + JSONObject.quote(text) + ");", null));
  }

  private JSONObject draft() throws Exception {
    // Returns the saved normalized settings or, when none are saved, a default blue theme with
    // card width 300. It throws if the stored string is not a JSON object.
    return new JSONObject(prefs.getString("draft", "{\"theme\":\"blue\",\"customTitle\":\"\",\"customSubtitle\":\"\",\"cardWidth\":300,\"accent\":\"\",\"showClock\":true,\"showWeather\":true}"));
  }

  private JSONObject config(JSONObject raw) throws Exception {
    // Builds a new object containing only the known keys, so any other key in raw is dropped. An
    // unknown theme is the only case that throws; every other bad value is clamped, cut or
    // blanked.
    JSONObject out = new JSONObject();
    String theme = raw.optString("theme", "blue");
    if (!java.util.Arrays.asList("blue", "night", "emerald", "amber", "violet", "ahly", "zamalek", "barcelona", "madrid", "egypt", "basketball", "baseball",
      "montreal", "toronto", "argentina", "portugal", "ismaily", "king-salman", "crown-prince", "nassr", "hilal", "ittihad", "ahli-saudi").contains(theme))
      throw new java.io.IOException("Unknown theme");
    out.put("theme", theme);
    // Missing values default to 300 and are then kept in 220..380, so 500 becomes 380 and 100
    // becomes 220.
    out.put("cardWidth", Math.max(220, Math.min(380, raw.optInt("cardWidth", 300))));
    // Keeps at most the first 48 UTF-16 characters; a 60-character title keeps its first 48 and a
    // shorter one stays whole. The subtitle below follows the same rule with a limit of 64.
    out.put("customTitle", raw.optString("customTitle", "").substring(0, Math.min(48, raw.optString("customTitle", "").length())));
    String subtitle = raw.optString("customSubtitle", "");
    out.put("customSubtitle", subtitle.substring(0, Math.min(64, subtitle.length())));
    String accent = raw.optString("accent", "");
    // Only '#' followed by exactly six hex digits is kept, for example "#1a2B3c"; "#abc" or "red"
    // becomes an empty string.
    out.put("accent", accent.matches("#[0-9a-fA-F]{6}") ? accent : "");
    for (String key : new String[]{"backgroundStart", "backgroundEnd", "cardColor", "textColor"}) {
      String value = raw.optString(key, "");
      out.put(key, value.matches("#[0-9a-fA-F]{6}") ? value : "");
    }
    for (String key : new String[]{"heroTitleSize", "heroSubtitleSize", "heroArtSize", "heroLogoSize"})
      out.put(key, Math.max(70, Math.min(key.equals("heroTitleSize") || key.equals("heroSubtitleSize") ? 120 : 125, raw.optInt(key, 100))));
    out.put("showClock", raw.optBoolean("showClock", true));
    out.put("showWeather", raw.optBoolean("showWeather", true));
    out.put("showPrayer", raw.optBoolean("showPrayer", true));
    for (String key : new String[]{"logoImage", "artImage"}) {
      String value = raw.optString(key, "");
      // A single image must be a PNG or JPEG base64 data URI shorter than 240000 characters;
      // anything else is replaced by an empty string rather than rejected.
      if (value.length() >= 240_000 || !value.matches("data:image/(png|jpeg);base64,[A-Za-z0-9+/=]+")) value = "";
      out.put(key, value);
    }
    JSONArray background = raw.optJSONArray("backgroundImages"), safeBackground = new JSONArray();
    // Only the first five entries are examined, and an invalid one is skipped rather than blanked.
    // Seven entries with the second one invalid therefore yield four images.
    if (background != null) for (int i = 0; i < Math.min(5, background.length()); i++) {
      String image = background.optString(i, "");
      if (image.length() <= 90_000 && image.matches("data:image/(png|jpeg);base64,[A-Za-z0-9+/=]+")) safeBackground.put(image);
    }
    for (String key : new String[]{"artOffsetX", "artOffsetY", "textOffsetX", "textOffsetY", "logoOffsetX", "logoOffsetY"})
      out.put(key, Math.max(-25, Math.min(25, raw.optInt(key, 0))));
    for (String key : new String[]{"iconTint", "highlightColor"}) {
      String value = raw.optString(key, "");
      out.put(key, value.matches("#[0-9a-fA-F]{6}") ? value : "");
    }
    // Opacity is kept in 10..80 with a default of 18; slideshow seconds below are kept in 8..60
    // with a default of 15.
    out.put("glassOpacity", Math.max(10, Math.min(80, raw.optInt("glassOpacity", 18))));
    out.put("backgroundImages", safeBackground);
    out.put("slideshowEnabled", raw.optBoolean("slideshowEnabled", false));
    out.put("slideshowSeconds", Math.max(8, Math.min(60, raw.optInt("slideshowSeconds", 15))));
    return out;
  }

  /**
   * Opens a shell client only when the brand is "samsung" and the stored address passes
   * Network.local; otherwise it throws a localized instruction. Callers close the client with
   * try-with-resources.
   */
  private SdbClient connect() throws Exception {
    if (!brand.equals("samsung")) throw new java.io.IOException("الخطوة دي لتلفزيونات Samsung بوضع المطوّر. اختار تلفزيون Samsung من صفحة الاتصال، أو استخدم خطوات نظام تلفزيونك.");
    if (!Network.local(ip)) throw new java.io.IOException("اختار تلفزيون من صفحة الاتصال الأول.");
    return new SdbClient(ip);
  }

  private Inspector inspectorAt(int port) throws Exception {
    // Reads the target list from /json on the same address and port with an 1800 timeout and uses
    // the first entry that has a webSocketDebuggerUrl.
    JSONArray pages = new JSONArray(Network.get("http://" + ip + ":" + port + "/json", 1800));
    for (int i = 0; i < pages.length(); i++) {
      String value = pages.getJSONObject(i).optString("webSocketDebuggerUrl");
      if (value.isEmpty()) continue;
      java.net.URI uri = new java.net.URI(value);
      // A debugger URL that points to another host or port ends the search with an error instead
      // of opening a socket there.
      if (!ip.equals(uri.getHost()) || uri.getPort() != port) throw new java.io.IOException("Invalid inspector target");
      return new Inspector(value);
    }
    throw new java.io.IOException("Morph TV inspector is not ready");
  }

  /**
   * Launches the TV app in debug mode and reads the inspector port from the command output. For
   * example, output containing "port: 34567" yields 34567. The port is stored under
   * "samsungDebugPort:" plus the address, so later inspector() calls try it first.
   */
  private int debugPort(SdbClient client) throws Exception {
    // Matches "port" followed by any run of colons or whitespace and then the digits.
    Pattern port = Pattern.compile("port[:\\s]+(\\d+)");
    // The timeout is raised to 7000 only while waiting for the port line; finally restores 20000
    // whether the wait succeeds, times out or fails.
    client.timeout(7000);
    String output;
    try { output = client.shellUntil("0 debug " + APP, port); }
    catch (java.net.SocketTimeoutException error) {
      throw new java.io.IOException("اقفل Morph TV من الشاشة بزر رجوع، وبعدها اضغط تطبيق التعديلات من الموبايل. اتصال التخصيص لم يفتح.", error);
    } finally { client.timeout(20000); }
    Matcher match = port.matcher(output);
    if (!match.find()) throw new java.io.IOException("اقفل Morph TV من الشاشة بزر رجوع ثم جرّب تطبيق التعديلات من الموبايل.");
    int debugPort = Integer.parseInt(match.group(1));
    if (debugPort < 1 || debugPort > 65535) throw new java.io.IOException("Invalid inspector port");
    prefs.edit().putInt("samsungDebugPort:" + ip, debugPort).apply();
    return debugPort;
  }

  /**
   * Allows launching the TV app when no saved inspector port answers.
   */
  private Inspector inspector() throws Exception {
    return inspector(true);
  }

  /**
   * Tries the saved port first and forgets it if it fails. With allowStart false it stops there
   * and never launches the app. Otherwise it runs the debug command, then makes up to six
   * connection attempts 300 ms apart, because the launched page may not be listening yet. The last
   * error becomes the cause of the final failure.
   */
  private Inspector inspector(boolean allowStart) throws Exception {
    status("فتح اتصال التخصيص بوضع المطوّر…");
    int saved = prefs.getInt("samsungDebugPort:" + ip, 0);
    if (saved > 0) try { return inspectorAt(saved); } catch (Exception ignored) {
      prefs.edit().remove("samsungDebugPort:" + ip).apply();
    }
    if (!allowStart) throw new java.io.IOException("Open Morph TV on the TV to reconnect. Connection checks do not launch it.");
    int debugPort;
    // The shell client is closed before the inspector polling starts.
    try (SdbClient client = connect()) {
      debugPort = debugPort(client);
    }
    Exception last = null;
    for (int i = 0; i < 6; i++) try { return inspectorAt(debugPort); } catch (Exception error) {
      last = error;
      Thread.sleep(300);
    }
    throw new java.io.IOException("تعذّر فتح واجهة Morph TV للتخصيص. اقفلها بزر رجوع ثم جرّب من الموبايل.", last);
  }

  /**
   * Changes only devices whose brand is "auto". Choosing the "vidaa" platform is remembered per
   * address under "manualSystem:", so later scans mark that address the same way. JSONObject.put
   * returns the same object, so the device is changed in place; scan relies on this and ignores
   * the return value.
   */
  private JSONObject declaredSystem(JSONObject device, String platform) throws Exception {
    String address = device.optString("ip");
    if (!device.optString("brand").equals("auto")) return device;
    if (platform.equals("vidaa")) prefs.edit().putString("manualSystem:" + address, "vidaa").apply();
    if (platform.equals("vidaa") || prefs.getString("manualSystem:" + address, "").equals("vidaa")) {
      return device.put("brand", "vidaa").put("os", "VIDAA · محدد يدويًا")
        .put("systemSource", "manual").put("developerReady", false)
        .put("hint", "النظام محدد يدويًا بأنه VIDAA. الاكتشاف متاح؛ التثبيت والريموت غير متاحين حاليًا.");
    }
    return device;  }

  /**
   * Dispatches on the action name, and the order of the checks matters: pairing and several
   * brand-neutral actions come first, LG handling takes every action LgActions.handles while the
   * brand is "lg", and later branches are reached only by the remaining actions. The result is a
   * JSONObject, JSONArray or String that Bridge.request passes to result().
   */
  private Object run(String action, JSONObject args) throws Exception {
    if (action.equals("phoneUpdateInfo")) return PhoneUpdates.info(this);
    if (action.equals("pairLG")) {
      String address = args.optString("ip").trim();
      // If pairing throws, the lines below are not reached and the stored selection stays
      // unchanged.
      JSONObject result = LgInstaller.pair(this, address, this::status, false);
      ip = address;
      brand = "lg";
      prefs.edit().putString("tvIp", ip).putString("tvBrand", brand).putString("tvKind", "lg").apply();
      return result;
    }
    if (action.equals("forgetLG")) {
      LgControl.forget(this, args.optString("ip").trim());
      return new JSONObject().put("forgotten", true);
    }
    // An "apply" action is normalized by config() before it reaches LgActions; other actions pass
    // their arguments unchanged.
    if (brand.equals("lg") && LgActions.handles(action)) return LgActions.run(this, ip, action, action.equals("apply") ? config(args) : args);
    if (action.equals("dlnaDiscover")) {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      // A multicast lock lets the Wi-Fi interface receive the multicast replies that discovery
      // waits for; without a WifiManager, discovery runs without it.
      WifiManager.MulticastLock lock = wifi == null ? null : wifi.createMulticastLock("tvmorph-dlna");
      try {
        // Not reference-counted, so the single release in finally frees it even if discovery
        // throws.
        if (lock != null) { lock.setReferenceCounted(false); lock.acquire(); }
        return DlnaCast.discover();
      } finally { if (lock != null && lock.isHeld()) lock.release(); }
    }
    if (action.equals("dlnaSend")) return DlnaCast.send(args.optString("device"), args.optString("url").trim(), args.optString("kind", "video"));
    if (action.equals("dlnaControl")) return DlnaCast.control(args.optString("device"), args.optString("command"));

    if (action.equals("installThemePack")) {
      String pack = args.optString("id");
      // Only the listed pack ids are accepted, on every brand.
      if (!java.util.Arrays.asList("egypt", "europe", "hockey", "sports", "national", "egypt-extra", "saudi-royal", "saudi-clubs").contains(pack)) throw new java.io.IOException("Unknown theme pack");
      if (brand.equals("android")) {
        JSONObject capability = AndroidTv.request(ip, "/info", null, null);
        // The capability check uses no token. A TV without themePacks support is reported as
        // legacyBundled and nothing is downloaded.
        if (!capability.optBoolean("themePacks")) return new JSONObject().put("legacyBundled", true);
        String token = AndroidTv.token(this, ip);
        // The first request carries action "download" to start the download; the polls below send
        // only the id and read progress.
        JSONObject state = AndroidTv.request(ip, "/theme-packs",
          new JSONObject().put("id", pack).put("action", "download"), token);
        // Polling every 500 ms until the pack is installed, an error state appears or 180000 ms
        // (three minutes) pass, with the percent sent to the page on each round.
        long deadline = System.currentTimeMillis() + 180_000;
        while (!state.optBoolean("installed")) {
          if (state.optString("state").equals("error")) throw new java.io.IOException("TV theme pack download failed. Check TV internet and storage, then retry.");
          if (System.currentTimeMillis() > deadline) throw new java.io.IOException("TV theme pack download timed out. Keep Morph TV open and retry.");
          status("TV theme pack: " + state.optInt("percent") + "%");
          Thread.sleep(500);
          state = AndroidTv.request(ip, "/theme-packs",
            new JSONObject().put("id", pack), token);
        }
        return state;
      }
      if (!brand.equals("samsung")) throw new java.io.IOException("Connect a supported TV first.");
      // One inspector stays open for the whole polling loop and is closed by try-with-resources on
      // every exit.
      try (Inspector inspector = inspector()) {
        // When the TV page lacks ClearTV.ThemePacks, the script returns {"legacyBundled":true},
        // which ends the loop on its first check.
        JSONObject state = new JSONObject(String.valueOf(inspector.evaluate(
          "(window.ClearTV&&ClearTV.ThemePacks)?JSON.stringify(ClearTV.ThemePacks.command("
          + new JSONObject().put("id", pack).put("action", "download").toString() + ")):'{\"legacyBundled\":true}'")));
        long deadline = System.currentTimeMillis() + 180_000;
        while (!state.optBoolean("installed") && !state.optBoolean("legacyBundled")) {
          if (state.optString("state").equals("error")) throw new java.io.IOException("TV theme pack download failed. Check TV internet and storage, then retry.");
          if (System.currentTimeMillis() > deadline) throw new java.io.IOException("TV theme pack download timed out. Keep Morph TV open and retry.");
          status("TV theme pack: " + state.optInt("percent") + "%");
          Thread.sleep(500);
          state = new JSONObject(String.valueOf(inspector.evaluate(
            "(window.ClearTV&&ClearTV.ThemePacks)?JSON.stringify(ClearTV.ThemePacks.command("
            + new JSONObject().put("id", pack).toString() + ")):'{\"legacyBundled\":true}'")));
        }
        return state;
      }
    }

    if (action.equals("compatibility")) {
      String address = args.optString("ip").trim();
      String platform = args.optString("platform", "auto");
      JSONObject result = DeviceCompatibility.inspect(address, platform);
      // When a receiver is reported, an authenticated /status call is tried. Success adds paired
      // true, and any failure leaves paired absent without failing the check.
      if (result.optBoolean("receiver")) try {
        AndroidTv.request(address, "/status", null, AndroidTv.token(this, address));
        result.put("paired", true);
      } catch (Exception ignored) {}
      return result;
    }

    if (action.equals("disableTVHome")) return FireTvInstaller.disableHome(this, args.optString("ip").trim());
    if (action.equals("prepareTVHome")) return FireTvInstaller.prepareHome(this, args.optString("ip").trim());

    if (action.equals("installAndroidAdb")) {
      String address = args.optString("ip").trim();
      status("Approve the ADB authorization prompt on your TV.");
      return FireTvInstaller.install(this, address, percent -> {
        // Progress is reported only when percent % 10 is below 4, so with steady progress roughly
        // the first few values of each ten are shown, for example 0 to 3, then 10 to 13. This
        // action does not change the stored TV selection.
        if (percent % 10 < 4) status("Sending TV app: " + percent + "%");
      });
    }

    // Snapshot for the page: the phone and TV addresses, the brand, whether the stored kind is
    // "firetv", the saved draft and the app's version name.
    if (action.equals("info")) return new JSONObject()
      .put("phoneIp", Network.phoneIP()).put("tvIp", ip).put("brand", brand)
      .put("fireTV", prefs.getString("tvKind", "").equals("firetv"))
      .put("draft", draft())
      .put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    if (action.equals("installLG")) return LgInstaller.install(this, args.optString("ip").trim(), this::status);
    if (action.equals("installFireTV")) {
      String address = args.optString("ip").trim();
      status("وافق على طلب Allow USB debugging على Fire TV للسماح للموبايل بالتثبيت…");
      JSONObject result = FireTvInstaller.install(this, address, percent -> {
        if (percent % 10 < 4) status("إرسال تطبيق التلفزيون: " + percent + "٪");
      });
      // Only after a successful install is the TV stored, as brand "android" with kind "firetv".
      ip = address;
      brand = "android";
      prefs.edit().putString("tvIp", ip).putString("tvBrand", brand).putString("tvKind", "firetv").apply();
      return result;
    }
    if (action.equals("maintenance")) {
      if (!brand.equals("android")) throw new java.io.IOException("إدارة التطبيقات متاحة حاليًا على Android TV وFire TV فقط. في Samsung استخدم Apps ثم إدارة التطبيقات من التلفزيون.");
      JSONObject capabilities = AndroidTv.request(ip, "/info", null, null);
      // The capability is read without a token; the token is fetched only when maintenance is
      // supported.
      if (!capabilities.optBoolean("appMaintenance")) throw new java.io.IOException("Update Morph TV on the TV to use Apps & storage.");
      return AndroidTv.request(ip, "/maintenance", new JSONObject(), AndroidTv.token(this, ip));
    }
    if (action.equals("scan")) {
      status("جاري البحث عن Samsung وLG وتطبيقات Morph TV على Android…");
      JSONArray devices = Network.discover(this);
      for (int index = 0; index < devices.length(); index++)
        declaredSystem(devices.getJSONObject(index), "");
      return devices;
    }
    if (action.equals("tvSettings")) {
      if (!brand.equals("android")) throw new java.io.IOException("إعدادات لغة الشاشة متاحة لنسخة Android TV.");
      return AndroidTv.request(ip, "/settings", args, AndroidTv.token(this, ip));
    }

    if (action.equals("phoneIptvOpen")) {
      Vault vault = new Vault(this);
      byte[] bytes = vault.get("iptv-profile");
      // A missing or empty stored profile becomes null; the language defaults to "ar".
      PhoneIptvActivity.prepare(this, bytes == null || bytes.length == 0 ? null :
        new JSONObject(new String(bytes, "UTF-8")), prefs.getString("language", "ar"));
      // Starting an activity is posted to the UI thread because run() executes on the worker
      // thread.
      runOnUiThread(() -> startActivity(new Intent(this, PhoneIptvActivity.class)));
      return new JSONObject().put("opened", true);
    }

    // Checked before the generic "iptv" prefix branch below, so this action never reaches the TV.
    if (action.equals("iptvSavedProfile")) {
      byte[] bytes = new Vault(this).get("iptv-profile");
      return bytes == null || bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, "UTF-8"));
    }

    if (action.startsWith("iptv")) {
      if (brand.equals("samsung")) {
        // Drops the "iptv" prefix and lowercases the next letter, so "iptvConnect" becomes
        // "connect".
        String method = action.substring(4); method = Character.toLowerCase(method.charAt(0)) + method.substring(1);
        try (Inspector inspector = inspector()) {
          // The method name and profile are JSON-encoded into the script.
          String script = "SamsungMedia.action(" + JSONObject.quote(method) + "," + args.toString() +
            ").then(function(r){return JSON.stringify({ok:true,value:r});},function(e){return JSON.stringify({ok:false,error:e.message});})";
          JSONObject result = new JSONObject(String.valueOf(inspector.evaluate(script)));
          if (!result.optBoolean("ok")) throw new java.io.IOException(result.optString("error", "Samsung library request failed."));
          // After a successful connect the arguments are kept in the Vault as the saved profile;
          // clearing stores empty bytes, which the readers above treat as no profile.
          if (action.equals("iptvConnect")) new Vault(this).put("iptv-profile", args.toString().getBytes("UTF-8"));
          if (action.equals("iptvClear")) { new Vault(this).put("iptv-profile", new byte[0]); PhoneIptvActivity.clearSaved(this); }
          return result.getJSONObject("value");
        }
      }
      // The TV's /info must report iptv support before any token is fetched; brands other than
      // "android" are rejected on the next line.
      if (brand.equals("android") && !AndroidTv.request(ip, "/info", null, null).optBoolean("iptv"))
        throw new java.io.IOException("حدّث تطبيق Morph TV على التلفزيون من رابط تحميل نسخة الشاشة؛ النسخة الموجودة لسه مفيهاش Morph TV Play.");
      if (!brand.equals("android")) throw new java.io.IOException("Morph TV Play متاح حاليًا لنسخة Android TV. اربط شاشة Android الأول.");
      String token = AndroidTv.token(this, ip);
      if (action.equals("iptvConnect")) {
        // A server address longer than 1000 characters is rejected before anything is sent.
        if (args.optString("server").length() > 1000) throw new java.io.IOException("رابط المزوّد طويل جدًا.");
        status("جاري التحقق من الاشتراك على التلفزيون…");
        JSONObject result = AndroidTv.request(ip, "/iptv/connect", args, token);
        // A reply without connected true fails with the TV's error text, so the profile is saved
        // only after the TV accepts it.
        if (!result.optBoolean("connected")) throw new java.io.IOException(result.optString("error", "لم يتم تفعيل الاشتراك."));
        new Vault(this).put("iptv-profile", args.toString().getBytes("UTF-8"));
        return result;
      }
      // Maps each supported action to its TV path; any other iptv-prefixed action gives null and
      // throws below.
      String iptvPath = action.equals("iptvRefresh") ? "/iptv/refresh" : action.equals("iptvOpen") ? "/iptv/open" :
        action.equals("iptvList") ? "/iptv/list" : action.equals("iptvCategories") ? "/iptv/categories" : action.equals("iptvPlay") ? "/iptv/play" :
        action.equals("iptvClear") ? "/iptv/clear" : action.equals("iptvSummary") ? "/iptv/summary" : null;
      if (iptvPath == null) throw new java.io.IOException("Unknown IPTV action");
      JSONObject iptvResult = AndroidTv.request(ip, iptvPath, args, token);
      if (action.equals("iptvClear")) { new Vault(this).put("iptv-profile", new byte[0]); PhoneIptvActivity.clearSaved(this); }
      return iptvResult;
    }

    if (action.equals("parentalStatus") || action.equals("parentalAction")) {
      if (!brand.equals("android")) throw new java.io.IOException("Parental remote control requires Android TV / Fire TV.");
      return AndroidTv.request(ip, action.equals("parentalStatus") ? "/parental/status" : "/parental/action", args, AndroidTv.token(this, ip));
    }
    if (action.equals("familyProfiles")) {
      String operation = args.optString("operation", "list");
      // Operations outside list, create and select are rejected for every brand.
      if (!java.util.Arrays.asList("list", "create", "select").contains(operation)) throw new java.io.IOException("Invalid profile operation");
      if (brand.equals("android")) return AndroidTv.request(ip, "/profiles", args, AndroidTv.token(this, ip));
      if (!brand.equals("samsung")) throw new java.io.IOException("Family profiles require Android TV or Samsung");
      // Only creating or selecting a profile may launch Morph TV; listing does not.
      try (Inspector inspector = inspector(!operation.equals("list"))) {
        return new JSONObject(String.valueOf(inspector.evaluate(
          "JSON.stringify(window.ClearTV.familyAction(" + JSONObject.quote(operation) + "," + args.toString() + "))")));
      }
    }

    // Ask the TV directly, and do not launch Morph TV while checking.
    if (action.equals("connectionStatus")) {
      // With no stored address, the TV is reported as neither ready nor selected, and nothing is
      // contacted.
      if (ip.isEmpty()) return new JSONObject().put("ready", false).put("selected", false);
      try {
        if (brand.equals("android")) {
          AndroidTv.request(ip, "/status", null, AndroidTv.token(this, ip));
        } else if (brand.equals("samsung")) {
          try (Inspector inspector = inspector(false)) {
            // Boolean.TRUE.equals treats a null or non-boolean result as false, which counts as
            // the app not running.
            if (!Boolean.TRUE.equals(inspector.evaluate("!!window.ClearTV")))
              throw new java.io.IOException("Open Morph TV on the TV");
          }
        } else if (brand.equals("lg")) {
          try (LgControl control = new LgControl(this, ip)) {
            control.evaluate("!!ClearTV");
          }
        } else {
          // A selected brand with no check here is reported as unsupported rather than as an
          // error.
          return new JSONObject().put("ready", false).put("selected", true).put("unsupported", true);
        }
        return new JSONObject().put("ready", true).put("selected", true);
      } catch (Exception error) {
        // Any failure in the checks above becomes a not-ready reply carrying the error text
        // instead of a failed request.
        return new JSONObject().put("ready", false).put("selected", true).put("message", error.getMessage());
      }
    }

    if (action.equals("remoteConnect")) {
      // Any open native session is always closed first, so at most one exists after this action.
      if (samsungRemote != null) { samsungRemote.close(); samsungRemote = null; }
      if (brand.equals("samsung") && args.optString("mode").equals("native")) {
        status("وافق على طلب الريموت على شاشة التلفزيون لو ظهر…");
        if (samsungRemote != null) samsungRemote.close();
        samsungRemote = new SamsungRemote(this, ip);
        return new JSONObject().put("ready", true).put("scope", "ريموت Samsung الشبكي · تجريبي").put("native", true);
      }
      if (brand.equals("android")) {
        AndroidTv.request(ip, "/status", null, AndroidTv.token(this, ip));
        return new JSONObject().put("ready", true).put("scope", "داخل Morph TV + مستوى الصوت").put("native", false);
      }
      if (!brand.equals("samsung")) throw new java.io.IOException("الريموت غير متاح للنظام ده في النسخة الحالية.");
      try (Inspector inspector = inspector()) {
        // Non-native control requires ClearTV.Remote on the TV page; a null or false result counts
        // as missing.
        if (!Boolean.TRUE.equals(inspector.evaluate("!!(window.ClearTV&&ClearTV.Remote)")))
          throw new java.io.IOException("حدّث نسخة Morph TV على التلفزيون علشان الريموت الداخلي.");
      }
      return new JSONObject().put("ready", true).put("scope", "داخل Morph TV فقط").put("native", false);
    }
    if (action.equals("remoteKey") || action.equals("remoteText")) {
      String key = args.optString("key"), text = args.optString("text");
      // Text over 500 characters is rejected before any path is chosen; keys have no length check
      // here.
      if (text.length() > 500) throw new java.io.IOException("الحد الأقصى ٥٠٠ حرف.");
      // An open native session takes priority over the inspector path for the "samsung" brand.
      if (brand.equals("samsung") && samsungRemote != null) {
        if (action.equals("remoteKey")) samsungRemote.key(key); else samsungRemote.text(text);
        return new JSONObject().put("sent", true);
      }
      JSONObject result;
      if (brand.equals("android")) result = AndroidTv.request(ip, action.equals("remoteKey") ? "/remote/key" : "/remote/text", args, AndroidTv.token(this, ip));
      else if (brand.equals("samsung")) {
        try (Inspector inspector = inspector()) {
          // JSONObject.quote inserts the key or text as one JavaScript string literal, so quotes
          // inside it cannot end the call.
          String script = "JSON.stringify(window.ClearTV.Remote." + (action.equals("remoteKey") ? "key(" + JSONObject.quote(key) : "text(" + JSONObject.quote(text)) + ") )";
          result = new JSONObject(String.valueOf(inspector.evaluate(script)));
        }
      } else throw new java.io.IOException("اربط تلفزيون مدعوم الأول.");
      // For both the HTTP and the inspector paths, the reply must contain sent true or the TV's
      // error text is raised.
      if (!result.optBoolean("sent")) throw new java.io.IOException(result.optString("error", "تعذّر إرسال الأمر."));
      return result;
    }
    if (action.equals("updateAndroid")) {
      if (!brand.equals("android")) throw new java.io.IOException("التحديث ده مخصص لشاشة Android TV مرتبطة.");
      JSONObject capabilities = AndroidTv.request(ip, "/info", null, null);
      // Recursively calls run() on the same worker thread to start the local download and get its
      // URL. TVs without selfUpdate receive that URL with manual true and a reason instead of an
      // update command.
      if (!capabilities.optBoolean("selfUpdate"))
        return ((JSONObject) run("shareAndroid", new JSONObject()))
          .put("manual", true)
          .put("reason", "نسخة التلفزيون الحالية محتاجة تحديث أخير من رابط التحميل؛ بعدها زر التحديث المباشر هيشتغل.");
      JSONObject download = (JSONObject) run("shareAndroid", new JSONObject());
      return AndroidTv.request(ip, "/update", new JSONObject().put("url", download.getString("url")), AndroidTv.token(this, ip));
    }

    if (action.equals("shareAndroid")) {
      String phoneIp = Network.phoneIP();
      if (phoneIp.isEmpty()) throw new java.io.IOException("اتصل بشبكة Wi-Fi الأول.");
      Intent service = new Intent(this, DownloadService.class);
      // Started as a foreground service; the loop below confirms it is serving before the URL is
      // returned.
      startForegroundService(service);
      // Do not publish the LAN URL until the service actually serves the APK.
      // The wait is bounded so a stalled service cannot block forever.
      boolean ready = false;
      // Up to ten HEAD checks on the loopback port, each with 300 ms connect and read timeouts
      // followed by a 150 ms sleep, which bounds the wait at about ten times 750 ms, roughly 7.5
      // seconds. Ready means status 200 and a length over 10000 bytes.
      for (int attempt = 0; attempt < 10; attempt++) {
        try {
          HttpURLConnection check = (HttpURLConnection) new URL("http://127.0.0.1:8788/tv-morph.apk").openConnection();
          check.setRequestMethod("HEAD");
          check.setConnectTimeout(300);
          check.setReadTimeout(300);
          try { ready = check.getResponseCode() == 200 && check.getContentLength() > 10_000; }
          finally { check.disconnect(); }
          if (ready) break;
        } catch (Exception ignored) { /* keep waiting */ }
        Thread.sleep(150);
      }
      if (!ready) throw new java.io.IOException("خدمة التحميل لم تبدأ. اقفل Morph TV وافتحه وجرّب تجهيز التحميل تاني.");
      // The returned URL uses the phone's network address with the same port and path as the local
      // check; minutes is a fixed value for the page.
      return new JSONObject()
        .put("url", "http://" + phoneIp + ":8788/tv-morph.apk")
        .put("minutes", 10);
    }

    if (action.equals("connect")) {
      String target = args.optString("ip").trim();
      String platform = args.optString("platform", "auto");
      JSONObject known = Network.known.get(target);
      // A "vidaa" choice counts as confirmed when discovery already knows the address, and as
      // manual otherwise; a manual one must pass Network.local.
      boolean confirmedVidaa = platform.equals("vidaa") && known != null;
      boolean manualVidaa = platform.equals("vidaa") && known == null;
      if (manualVidaa && !Network.local(target)) throw new java.io.IOException("اكتب عنوان IPv4 محلي صحيح للتلفزيون.");
      // The known entry is copied through toString, so later changes to device leave the discovery
      // map untouched. Unknown platforms fall through to Network.probe.
      JSONObject device = confirmedVidaa ? new JSONObject(known.toString()) :
        manualVidaa ? new JSONObject().put("ip", target).put("brand", "auto").put("name", "VIDAA TV").put("model", "Manually selected") :
        platform.equals("firetv") ? FireTvInstaller.probe(target) :
        platform.equals("lg") && Network.local(target) ? new JSONObject().put("ip", target).put("brand", "lg").put("name", "LG webOS").put("model", "Manually selected") :
        Network.probe(target);
      device = declaredSystem(device, platform);
      if (manualVidaa) device.put("networkObserved", false).put("hint",
        "تم تحديد VIDAA يدويًا؛ لم يتم تأكيد الاكتشاف حاليًا. التثبيت والتحكم غير متاحين لهذا النظام.");
      if (confirmedVidaa) device.put("discoveryOnly", true).put("developerReady", false)
        .put("hint", "تم العثور على الشاشة في البحث، وتم تحديد VIDAA يدويًا. تثبيت Morph TV والريموت غير متاحين لهذا النظام حاليًا؛ هذا ليس اتصال تحكم.");
      if (samsungRemote != null) { samsungRemote.close(); samsungRemote = null; }
      // The selection is stored before readiness is checked, so a TV that is not ready still
      // becomes the current TV.
      ip = target; brand = device.optString("brand", "samsung");
      // The kind is "firetv" when the device carries the fireTV flag and equals the brand
      // otherwise.
      prefs.edit().putString("tvKind", device.optBoolean("fireTV") ? "firetv" : brand).apply();
      prefs.edit().putString("tvIp", ip).putString("tvBrand", brand).apply();
      if (brand.equals("lg")) {
        // Readiness is tested only when a pairing is saved for this address; without one, the
        // device is returned with no developerReady value.
        if (LgControl.saved(this, ip)) try (LgControl control = new LgControl(this, ip)) {
          control.evaluate("!!ClearTV");
          device.put("developerReady", true).put("hint", "LG مرتبط بوضع المطور داخل Morph TV.");
        } catch (Exception error) {
          device.put("developerReady", false).put("hint", error.getMessage());
        }
        return device;
      }
      // Any other brand reaches the shell check below, where connect() throws unless the brand is
      // "samsung"; that error is stored as the hint with developerReady false.
      if (!brand.equals("auto") && !brand.equals("vidaa")) {
        if (brand.equals("android")) {
          // The probe separates "app not answering" from a pairing problem: a failure here returns
          // the installation hint, while a failure on the authenticated /status below only
          // replaces the hint with the error text.
          try { AndroidTv.probe(ip); } catch (Exception error) {
            device.put("developerReady", false)
              .put("hint", "الشاشة موجودة على الشبكة، لكن Morph TV مش بيرد. ثبّت تطبيق التلفزيون وافتحه الأول؛ كود الربط هيظهر بعد فتحه.");
            return device;
          }
          try {
            AndroidTv.request(ip, "/status", null, AndroidTv.token(this, ip));
            device.put("developerReady", true).put("hint", "تم الربط بتطبيق التلفزيون.");
          } catch (Exception error) {
            device.put("hint", error.getMessage());
          }
          return device;
        }
        try (SdbClient client = connect()) {
          // Ready when the device id printed by the TV is 4 to 160 characters from the listed set.
          boolean ready = client.shell("0 getduid").matches("[A-Za-z0-9:#=+/.\\-]{4,160}");
          device.put("developerReady", ready);
          if (!ready) device.put("hint", "فعّل Developer Mode وحط IP الموبايل ثم أعد تشغيل التلفزيون.");
        } catch (Exception error) {
          device.put("developerReady", false).put("hint", error.getMessage());
        }
      }
      return device;
    }
    if (action.equals("pairAndroid")) {
      String target = args.optString("ip").trim();
      JSONObject device = AndroidTv.probe(target);
      if (args.optString("platform").equals("firetv")) device.put("fireTV", true);
      // The kind is stored before pairing, while the address and brand are stored only after
      // pairing and the authenticated /status call both succeed.
      prefs.edit().putString("tvKind", device.optBoolean("fireTV") ? "firetv" : "android").apply();
      AndroidTv.pair(this, target, args.optString("code"));
      AndroidTv.request(target, "/status", null, AndroidTv.token(this, target));
      ip = target; brand = "android";
      prefs.edit().putString("tvIp", ip).putString("tvBrand", brand).apply();
      return device.put("developerReady", true).put("hint", "تم الربط بتطبيق التلفزيون.");
    }
    if (brand.equals("android") && java.util.Arrays.asList("apply", "apps", "pins", "open", "install").contains(action)) {
      // Installation is never done from here for "android"; the error points the user to the
      // manual steps.
      if (action.equals("install")) throw new java.io.IOException("التثبيت الأول من خطوات Android: نزّل APK التلفزيون وافتحه، وبعدها اربط بكود الشاشة.");
      String token = AndroidTv.token(this, ip);
      if (action.equals("apply")) {
        JSONObject settings = config(args);
        // Custom logo or art images require the TV's customAssets capability; settings without
        // images skip that check.
        if (!settings.optString("logoImage").isEmpty() || !settings.optString("artImage").isEmpty()) {
          JSONObject capabilities = AndroidTv.request(ip, "/info", null, null);
          if (!capabilities.optBoolean("customAssets"))
            throw new java.io.IOException("حدّث نسخة Morph TV على التلفزيون الأول علشان تغيير الصور.");
        }
        return AndroidTv.request(ip, "/config", settings, token);
      }
      if (action.equals("apps")) return AndroidTv.request(ip, "/state", null, token);
      if (action.equals("pins")) {
        if (args.getJSONArray("pins").length() > 24) throw new java.io.IOException("الحد الأقصى ٢٤ تطبيقًا.");
        return AndroidTv.request(ip, "/pins", args, token);
      }
      JSONObject reply = AndroidTv.request(ip, "/open", args, token);
      if (!reply.optBoolean("sent")) throw new java.io.IOException("التطبيق غير موجود أو تعذّر فتحه.");
      // A plain String is returned, which result() sends to the page as a quoted string.
      return "تم إرسال أمر فتح التطبيق.";
    }
    // Reached for every brand not handled above, but connect() throws unless the brand is
    // "samsung".
    if (action.equals("install")) {
      JSONObject settings = config(args);
      // The normalized settings are saved as the draft before any TV contact, so they survive a
      // failed install.
      prefs.edit().putString("draft", settings.toString()).apply();
      status("فحص اتصال وضع المطوّر…");
      String duid;
      try (SdbClient client = connect()) { duid = client.shell("0 getduid").trim(); }
      // Without a well-formed device id, no certificates are requested and nothing is built.
      if (!duid.matches("[A-Za-z0-9:#=+/.\\-]{4,160}")) throw new java.io.IOException("تعذّر قراءة معرّف التلفزيون. راجع وضع المطوّر.");
      Certificates.Bundle certificates = new Certificates(this, this::status).get(duid);
      status("تجهيز الواجهة وتوقيعها على الموبايل…");
      // A random revision makes each built manifest different even when the settings are
      // unchanged.
      JSONObject manifest = new JSONObject().put("revision", UUID.randomUUID().toString()).put("settings", settings);
      // U+2028 and U+2029 are valid inside JSON but end a line inside string literals in older
      // JavaScript engines, so they are written as escape sequences.
      byte[] wgt = WidgetSigner.build(getAssets().open("tv-app.zip"), manifest.toString()
        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        .getBytes("UTF-8"), certificates.key, certificates.author, certificates.key, certificates.distributor);
      JSONObject done;
      try (SdbClient client = connect()) {
        status("نقل الواجهة للتلفزيون…");
        client.push(wgt, "/home/owner/share/tmp/sdk_tools/ClearMobile.wgt",
          percent -> { if (percent % 10 < 4) status("نقل الواجهة: " + percent + "٪"); });
        status("جاري التثبيت على التلفزيون…");
        String result = client.shell("0 vd_appinstall " + PACKAGE + " /home/owner/share/tmp/sdk_tools/ClearMobile.wgt");
        // Success is recognized only by the substring "install completed"; any other output is
        // turned into a message by installError.
        if (!result.contains("install completed")) throw new java.io.IOException(installError(result));
        status("تم التثبيت. جاري فتح الواجهة…");
        // Launches the installed app in debug mode and stores its inspector port, so the next
        // inspector() call can try that port first.
        debugPort(client);
        done = new JSONObject().put("installed", true).put("launched", true)
          .put("message", "تم تثبيت Morph TV على التلفزيون.");
      }
      return done;
    }
    if (action.equals("apply")) {
      JSONObject settings = config(args);
      // The draft is saved before the inspector opens, so the settings are kept even if the TV
      // cannot be reached.
      prefs.edit().putString("draft", settings.toString()).apply();
      try (Inspector inspector = inspector()) {
        return new JSONObject(String.valueOf(inspector.evaluate("JSON.stringify(window.ClearTV.applyRemoteConfig(" + settings.toString() + "))")));
      }
    }
    if (action.equals("apps")) {
      try (Inspector inspector = inspector()) {
        return new JSONObject(String.valueOf(inspector.evaluate("JSON.stringify(window.ClearTV.getRemoteState())")));
      }
    }
    if (action.equals("pins")) {
      JSONArray pins = args.getJSONArray("pins");
      if (pins.length() > 24) throw new java.io.IOException("الحد الأقصى ٢٤ تطبيقًا في المفضلة.");
      // At most 24 pins, each 1 to 150 characters of letters, digits, '_', '.' or '-'; one bad id
      // rejects the whole list.
      for (int i = 0; i < pins.length(); i++) if (!pins.getString(i).matches("[A-Za-z0-9_.-]{1,150}")) throw new java.io.IOException("Invalid application identifier");
      try (Inspector inspector = inspector()) {
        return new JSONObject(String.valueOf(inspector.evaluate("JSON.stringify(window.ClearTV.setRemotePins(" + pins.toString() + "))")));
      }
    }
    if (action.equals("open")) {
      String id = args.optString("id");
      if (!id.matches("[A-Za-z0-9_.-]{1,150}")) throw new java.io.IOException("Invalid application identifier");
      try (Inspector inspector = inspector()) {
        // The script returns false when the catalog has no such id, and that result becomes a
        // localized failure.
        if (!Boolean.TRUE.equals(inspector.evaluate("(function(){var a=ClearTV.Catalog.get(" + JSONObject.quote(id) + ");if(!a)return false;ClearTV.Catalog.launch(a);return true;})()")))
          throw new java.io.IOException("التطبيق غير موجود على التلفزيون.");
      }
      return "تم إرسال أمر الفتح للتلفزيون.";
    }
    // Reached by any action that no branch above accepted for the current brand.
    throw new java.io.IOException("Unknown action");
  }

  /**
   * Checked in order, so output containing both "author" and "cert" gets the signature-mismatch
   * message. Locale.US keeps the lowercasing independent of the device language.
   */
  static String installError(String result) {
    if (result.contains("download failed[116]") || result.contains("download failed [116]"))
      return "Samsung could not stage the installation (116). The lighter update may help. Free TV storage, fully restart the TV and retry; keep your existing Morph TV app and certificate. " + tail(result);
    if (result.toLowerCase(Locale.US).contains("author") || result.contains("118022"))
      return "التوقيع مختلف عن النسخة المثبتة. احتفظ بشهادة المالك الأصلية؛ لم نحذف أي تطبيق.";
    if (result.toLowerCase(Locale.US).contains("cert"))
      return "التلفزيون رفض شهادة التوقيع. لم يتم تأكيد التثبيت. " + tail(result);
    return "التثبيت لم ينجح: " + tail(result);
  }

  /**
   * Keeps the last 500 characters; for an 800-character output that is characters 300 to 799, and
   * shorter output is returned whole.
   */
  static String tail(String value) { return value.substring(Math.max(0, value.length() - 500)); }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Ignores other request codes and results that arrive with no pick pending.
    if (requestCode != 31 || imageRequest == null) return;
    // Clearing imageRequest first frees the slot for a new pick whatever happens next.
    String id = imageRequest, role = imageRole; imageRequest = null;
    if (resultCode != RESULT_OK || data == null) { result(id, false, "تم إلغاء اختيار الصورة."); return; }
    Uri uri = data.getData();
    // Reading the image is queued on the worker executor behind any running request; any failure
    // returns a generic localized message to the same request id.
    worker.execute(() -> { try {
      result(id, true, new JSONObject().put("role", role).put("data", ImageAsset.read(this, uri, role)));
    } catch (Exception error) { result(id, false, "تعذّر قراءة الصورة. جرّب PNG أو JPEG أصغر."); } });
  }

  @Override protected void onDestroy() {
    // Closes what is open; shutdown lets already queued tasks finish but accepts no new ones.
    if (downloadServer != null) downloadServer.close();
    if (samsungRemote != null) samsungRemote.close();
    worker.shutdown();
    super.onDestroy();
  }

  @Override public void onBackPressed() {
    // The page decides what Back does; super is not called, so Back never closes the activity
    // directly.
    web.evaluateJavascript("window.handleBack&&window.handleBack();", null);
  }

  public final class Bridge {
    @JavascriptInterface public void setAppearance(String theme) {
      // Only exactly "dark" is stored as dark; any other value, null included, is stored as light.
      String value = "dark".equals(theme) ? "dark" : "light";
      prefs.edit().putString("appearance", value).apply();
      runOnUiThread(() -> systemAppearance(value));
    }
    @JavascriptInterface public String settingsJson() {
      return "{\"language\":\"" + prefs.getString("language", "ar") + "\"}";
    }
    @JavascriptInterface public void setLanguage(String language) {
      // Codes outside the five listed are ignored without an error, keeping the previous language.
      if (java.util.Arrays.asList("ar", "en", "fr", "zh", "ja").contains(language))
        prefs.edit().putString("language", language).apply();
    }
    @JavascriptInterface public void openSupport() {
      runOnUiThread(() -> { try {
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://donate.stripe.com/DONATION_LINK_ID")));
      } catch (Exception error) { status("افتح رابط الدعم من موقع Morph TV."); } });
    }
    @JavascriptInterface public void openPayPalSupport() {
      runOnUiThread(() -> { try {
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.paypal.com/donate/?business=donations%40tvapp.example&currency_code=CAD")));
      } catch (Exception error) { status("Open support from the Morph TV website."); } });
    }
    @JavascriptInterface public void openPhoneUpdate() {
      runOnUiThread(() -> { try {
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://tvapp.example/download/phone")));
      } catch (Exception error) { status("افتح مركز التنزيل في متصفح الموبايل."); } });
    }
    @JavascriptInterface public void openTVDownload() {
      runOnUiThread(() -> { try {
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://tvapp.example/download/android")));
      } catch (Exception error) { status("افتح رابط التنزيل في متصفح الموبايل."); } });
    }
    @JavascriptInterface public void openDownloadCenter(String platform) {
      // Unknown platforms fall back to "all".
      String destination = java.util.Arrays.asList("android", "firetv", "samsung", "lg", "vidaa").contains(platform) ? platform : "all";
      runOnUiThread(() -> { try {
        startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://tvapp.example/?platform=" + destination)));
      } catch (Exception error) { status("افتح مركز تنزيل Morph TV في المتصفح."); } });
    }
    @JavascriptInterface public void saveDraft(String json) {
      // Normalized through config(); invalid JSON or an unknown theme leaves the previous draft
      // unchanged, with no error sent to the page.
      try { prefs.edit().putString("draft", config(new JSONObject(json)).toString()).apply(); } catch (Exception ignored) {}
    }
    /**
     * Cast settings and image picking are handled on the UI thread; every other action is queued
     * on the worker. Each path reports back through result() with the same id.
     */
    @JavascriptInterface public void request(String id, String action, String argument) {
      if (action.equals("openCastSettings")) {
        runOnUiThread(() -> { try {
          result(id, true, new JSONObject().put("opened", CastSettings.open(MainActivity.this)));
        } catch (Exception error) { result(id, false, "Could not open Cast settings."); } });
        return;
      }
      if (action.equals("pickImage")) {
        runOnUiThread(() -> { try {
          // A second pick while one is pending fails immediately.
          if (imageRequest != null) throw new java.io.IOException("اختار الصورة الحالية الأول.");
          JSONObject value = new JSONObject(argument);
          String role = value.optString("role");
          if (!java.util.Arrays.asList("logo", "art").contains(role)) throw new java.io.IOException("Invalid image role");
          imageRequest = id; imageRole = role;
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(intent, 31);
        } catch (Exception error) { if (id.equals(imageRequest)) imageRequest = null; result(id, false, error.getMessage()); } });
        return;
      }
      worker.execute(() -> { try {
        // A malformed argument throws during parsing and is reported as a failed request; errors
        // without a message get a generic localized text.
        result(id, true, run(action, new JSONObject(argument)));
      } catch (Exception error) { result(id, false, error.getMessage() == null ? "تعذّر تنفيذ الطلب." : error.getMessage()); } });
    }
  }
}
