/*
 * Runs the TV home screen as a WebView page loaded from the app's assets, and serves a
 * phone-facing endpoint on port 8787 whose handle method routes request paths to the page, the
 * IPTV store, radio, parental timers and settings helpers. The page calls back into native code
 * through the Bridge object registered as TVNative, and launches from either side go through
 * guarded, which asks the page's prayer-break gate and then the app lock before running the
 * action. Pairing shows a six-digit code valid for five minutes; a matching POST /pair returns the
 * stored token, which every later request must send in the x-tv-morph-token header. The ready flag
 * is set once the page has loaded and gates all script evaluation. Requests that need this
 * activity in front, such as maintenance or lock prompts, are parked in pending fields until
 * window focus returns.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import local.cleartv.mobile.LanHttp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TvActivity extends Activity {
    /**
     * Set to true only when a LanHttp server is constructed, and set back to false in onDestroy
     * after closing it; static so other classes can read it without an instance.
     */
    static volatile boolean serverRunning;
    /**
     * ready is written by the WebViewClient when the page finishes loading and read by eval and
     * guarded; volatile so that write is visible to threads other than the one that made it.
     */
    private WebView web; private LanHttp server; private volatile boolean ready;
    /**
     * token is the persisted shared secret; code and expires hold the current pairing code and its
     * deadline; attempts and attemptWindow count /pair tries in the current minute. rotate,
     * pairing and /pair touch these under the activity's monitor.
     */
    private String token, code; private long expires; private int attempts; private long attemptWindow;
    /**
     * Set from the openPlay extra and consumed in onPageFinished, because guarded can only consult
     * the page's prayer gate after the page has loaded.
     */
    private boolean pendingPlay;
    private boolean pendingMaintenance;
    /**
     * pendingLockId and pendingLockAction hold one parked lock request, which onWindowFocusChanged
     * replays; a newer request overwrites an older one.
     */
    private String pendingLockId;
    private Runnable pendingLockAction;

    /**
     * Callers include the phone handler and the JS bridge, so the work is posted to the UI thread.
     * The dialog is shown only when this window has focus; otherwise the activity is brought
     * forward with REORDER_TO_FRONT and the flag makes onWindowFocusChanged show it once focus
     * arrives.
     */
    private void requestMaintenance() {
        runOnUiThread(() -> {
            if (hasWindowFocus()) AppMaintenance.show(this);
            else {
                pendingMaintenance = true;
                startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
    }

    /**
     * Posts to the UI thread, then checks the page's prayer-break gate and after that the app
     * lock. The gate is skipped when the page is not ready, when web is null, or for the prayer
     * app itself, so the prayer screen can always open during a break.
     */
    private void guarded(String id, Runnable action) {
        runOnUiThread(() -> {
            Runnable launch = () -> {
                // A locked app needs this activity in front to show the PIN prompt
                if (AppLocks.locked(this, id) && !hasWindowFocus()) {
                    // The request is parked rather than run so the PIN prompt can appear over this
                    // window once it regains focus.
                    pendingLockId = id;
                    pendingLockAction = action;
                    startActivity(new Intent(this, TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } else AppLocks.guard(this, id, action);
            };
            if (!ready || web == null || id.equals("local.tvmorph.tv.prayer")) { launch.run(); return; }
            // The script yields true whenever the page has no allowLaunch function. The callback
            // receives the result JSON-encoded, so only a literal false from allowLaunch arrives
            // as "false"; "true" or "null" both let the launch go ahead.
            web.evaluateJavascript("!(window.ClearTV&&ClearTV.Prayer&&ClearTV.Prayer.allowLaunch)||ClearTV.Prayer.allowLaunch()", value -> {
                if (!"false".equals(value)) launch.run();
                else Toast.makeText(this, UiSettings.text(this,
                        "استراحة الصلاة مفعّلة. حاول بعد انتهاء العدّ التنازلي.",
                        "Prayer break is active. Retry after the countdown."), Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Focus is the signal that this activity is truly in front: HomeOverrideService is told it has
     * settled, and any parked maintenance or lock request is replayed.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) HomeOverrideService.settled(this);
        if (focused && pendingMaintenance) {
            pendingMaintenance = false;
            AppMaintenance.show(this);
        }
        if (focused && pendingLockAction != null) {
            String id = pendingLockId; Runnable action = pendingLockAction;
            // The fields are cleared before calling guarded. If guarded parks the request again
            // because focus was lost in the meantime, those new values are not wiped out
            // afterwards.
            pendingLockId = null; pendingLockAction = null;
            guarded(id, action);
        }
    }

    /**
     * The boolean returned by open is ignored, so an id that is not found fails silently; only a
     * thrown exception produces the toast.
     */
    private void requestOpen(String id) {
        guarded(id, () -> {
            try { open(id); } catch (Exception e) { Toast.makeText(this,
                    UiSettings.text(this, "تعذّر فتح التطبيق.", "Could not open app."),
                    Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * Turns 32 random bytes into 64 lowercase hex characters. Masking with 255 keeps negative
     * bytes to two digits; for example, byte -1 becomes 255 and prints as "ff".
     */
    private String random() { byte[] b=new byte[32]; new SecureRandom().nextBytes(b); StringBuilder s=new StringBuilder(); for(byte v:b)s.append(String.format(Locale.US,"%02x",v&255)); return s.toString(); }

    @Override public void onCreate(Bundle saved) {
        // RadioPlayback.get is called before anything else, so the radio helper exists for the
        // bridge's radio methods.
        super.onCreate(saved); RadioPlayback.get(this);
        pendingPlay = getIntent().getBooleanExtra("openPlay", false);
        // The token survives restarts, which keeps phones paired. An empty value means this is the
        // first run, so rotate creates one.
        token = getPreferences(MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) rotate();
        web = new WebView(this); setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
        s.setDomStorageEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setAllowUniversalAccessFromFileURLs(true);
        web.addJavascriptInterface(new Bridge(), "TVNative");
        web.setWebViewClient(new WebViewClient(){
            @Override public void onPageFinished(WebView v, String u){
                // Set on every page finish, which lets eval, guarded and onNewIntent act on the
                // page from now on.
                ready=true;
                if(getIntent().getBooleanExtra("showStartup", false)) {
                    // The extra is removed so that a later page load on the same intent does not
                    // show the startup dialog again.
                    getIntent().removeExtra("showStartup");
                    StartupSettings.show(TvActivity.this);
                }
                // A play request that arrived before the page loaded is handled here, through
                // guarded, so the prayer gate and the lock still apply.
                if(pendingPlay) {
                    pendingPlay=false;
                    guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(TvActivity.this, IptvActivity.class)));
                }
            }
            // Any certificate error cancels the load instead of proceeding.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) { h.cancel(); }
            // Returning true blocks every navigation, so the WebView stays on the bundled page and
            // link clicks do nothing.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.loadUrl("file:///android_asset/tv/index.html");
        // If the server fails to start, a dialog is shown and the activity carries on; onResume
        // tries again while server is still null.
        try { server = new LanHttp(8787, this::handle); serverRunning = true; }
        catch (Exception e) { new AlertDialog.Builder(this)
                .setMessage(UiSettings.text(this,
                        "تعذّر فتح اتصال الموبايل. أعد تشغيل Morph TV.",
                        "Phone connection could not start. Restart Morph TV."))
                .setPositiveButton(UiSettings.text(this, "تمام", "OK"), null).show(); }
        // The pairing dialog opens automatically, after 1800 ms, only on the very first open, and
        // never when the activity was started for IPTV or at boot.
        if (!getIntent().getBooleanExtra("openPlay", false)
                && !getIntent().getBooleanExtra("bootLaunch", false)
                && !getPreferences(MODE_PRIVATE).getBoolean("opened", false)) {
            web.postDelayed(this::pairing, 1800);
        }
        // Written on every create, so the check above sees false only once per install, until
        // preferences are cleared.
        getPreferences(MODE_PRIVATE).edit().putBoolean("opened", true).apply();
    }

    /**
     * Synchronized with authorized and /pair so token is never read halfway through a change. A
     * new token invalidates every phone paired with the old one.
     */
    private synchronized void rotate() { token=random(); getPreferences(MODE_PRIVATE).edit().putString("token", token).apply(); }
    /**
     * Each call replaces the previous code. nextInt(1000000) gives 0 to 999999, padded to six
     * digits, so 42 becomes "000042"; the code expires 300000 ms, or five minutes, from now.
     */
    private void pairing() { String ip=""; synchronized(this){ code=String.format(Locale.US,"%06d",new SecureRandom().nextInt(1000000)); expires=System.currentTimeMillis()+300000L; }
        // Takes the first IPv4 site-local address found on an interface that is up and not
        // loopback. If there is none, or the lookup throws, ip stays empty and the dialog shows a
        // blank address.
        try { for (NetworkInterface n: Collections.list(NetworkInterface.getNetworkInterfaces())) { if(!n.isUp()||n.isLoopback())continue; for(InetAddress a:Collections.list(n.getInetAddresses())) if(a instanceof Inet4Address && a.isSiteLocalAddress()){ip=a.getHostAddress(); break;} if(!ip.isEmpty())break; } } catch(Exception ignored) {}
        // The message defaults to Arabic or English; fr, zh and ja replace every string below, and
        // any other language gets English.
        boolean ar=UiSettings.language(this).equals("ar");
        // The model prefix chooses which of two platform labels the phone instructions show.
        String platform=Build.MODEL.startsWith("AFT")?"Amazon Fire TV":"Android / Google TV";
        String msg=ar?
                "افتح Morph TV على الموبايل ← التلفزيون ← "+platform+
                "\nعنوان التلفزيون: "+ip+
                "\nكود الربط: "+code+
                "\nصالح لمدة ٥ دقائق. خلي التطبيق مفتوح أثناء الربط.\nالاتصال على شبكتك المحلية؛ استخدم شبكة موثوقة."
                :"Open Morph TV on your phone → TV → "+platform+
                "\nTV IP address: "+ip+
                "\nPairing code: "+code+
                "\nValid for 5 minutes. Keep the app open while pairing.\nConnection stays on your local network. Use a trusted network.";
        String lang=UiSettings.language(this);
        String title=ar?"Morph TV · ربط الموبايل":"Morph TV · Connect phone";
        String ok=ar?"اكمل للتصميم":"Continue", fresh=ar?"كود جديد":"New code", unpair=ar?"إلغاء الأجهزة المرتبطة":"Unpair devices";
        if(lang.equals("fr")){title="Morph TV · Connecter le téléphone";ok="Continuer";fresh="Nouveau code";unpair="Dissocier les appareils";msg="Ouvrez Morph TV sur votre téléphone → Télévision → "+platform+"\nAdresse IP de la TV : "+ip+"\nCode d’association : "+code+"\nValable 5 minutes. Gardez l’application ouverte pendant l’association.\nLa connexion reste sur votre réseau local. Utilisez un réseau de confiance.";
        } else if(lang.equals("zh")){title="Morph TV · 连接手机";ok="继续";fresh="新配对码";unpair="取消设备配对";msg="在手机上打开 Morph TV → 电视 → "+platform+"\n电视 IP 地址："+ip+"\n配对码："+code+"\n有效期为 5 分钟。配对时请保持应用开启。\n连接仅在本地网络内进行。请使用可信网络。";
        } else if(lang.equals("ja")){title="Morph TV · スマートフォンを接続";ok="続ける";fresh="新しいコード";unpair="ペア設定を解除";msg="スマートフォンで Morph TV を開く → テレビ → "+platform+"\nテレビの IP アドレス："+ip+"\nペア設定コード："+code+"\n有効期限は 5 分です。ペア設定中はアプリを開いたままにしてください。\n接続はローカルネットワーク内で行われます。信頼できるネットワークを使用してください。";}
        // The positive button only closes the dialog. The neutral button issues a fresh code. The
        // negative button rotates the token, which unpairs every phone, and then shows a new code.
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(msg)
                .setPositiveButton(ok, null)
                .setNeutralButton(fresh, (dialog, which) -> pairing())
                .setNegativeButton(unpair, (dialog, which) -> { rotate(); pairing(); }).show();
    }

    /**
     * The three built-in entries come first, followed by packages that have a leanback launcher
     * activity. This app's own package is skipped, and a package with several launcher activities
     * is listed once, using the label and icon of the first one.
     */
    JSONArray apps() throws Exception { JSONArray a=new JSONArray(); a.put(new JSONObject().put("id","local.tvmorph.tv.prayer").put("name","Prayer times")); a.put(new JSONObject().put("id","local.tvmorph.tv.play").put("name","Morph IPTV")); a.put(new JSONObject().put("id","local.tvmorph.tv.radio").put("name","Morph Radio")); PackageManager pm=getPackageManager(); Intent launcher=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER); Set<String> seen=new HashSet<>(); for(ResolveInfo r:pm.queryIntentActivities(launcher,0)){ String id=r.activityInfo.packageName; if(id.equals(getPackageName())||!seen.add(id))continue; a.put(new JSONObject().put("id",id).put("name",String.valueOf(r.loadLabel(pm))).put("icon",appIcon(r,pm))); } return a; }
    /**
     * Renders the icon into a 64×64 ARGB bitmap and returns it as a PNG data URI. It returns ""
     * when the PNG is over 45000 bytes or anything fails, so the page gets an empty icon instead
     * of an error.
     */
    private String appIcon(ResolveInfo resolve, PackageManager pm) { try { Drawable drawable = resolve.loadIcon(pm); Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(bitmap); drawable.setBounds(0, 0, 64, 64); drawable.draw(canvas); ByteArrayOutputStream output = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); bitmap.recycle(); if (output.size() > 45000) return ""; return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP); } catch (Exception ignored) { return ""; } }
    /**
     * Built-in ids are handled directly. The prayer id brings this activity forward and posts a
     * script that opens the prayer screen. Any other id is launched only if it appears in apps();
     * it returns false when the id is not listed or the package has no leanback launch intent.
     */
    private boolean open(String id) throws Exception { if(id.equals("local.tvmorph.tv.prayer")){ startActivity(new Intent(this,TvActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)); web.post(()->web.evaluateJavascript("if(ClearTV.Prayer)ClearTV.Prayer.open()",null)); return true;} if(id.equals("local.tvmorph.tv.radio")){ startActivity(new Intent(this, RadioActivity.class)); return true; } if(id.equals("local.tvmorph.tv.play")){ startActivity(new Intent(this,IptvActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return true; } JSONArray a=apps(); for(int i=0;i<a.length();i++) if(a.getJSONObject(i).getString("id").equals(id)){ Intent launch=getPackageManager().getLeanbackLaunchIntentForPackage(id); if(launch==null)return false; ExternalLaunch.open(this,launch); return true;} return false; }
    /**
     * Keeps tuner inputs and passthrough inputs. Any passthrough input that is not HDMI is
     * labelled AV, and only HDMI rows get a port number from HdmiPort.
     */
    private JSONArray inputs() throws Exception {
        ArrayList<JSONObject> found=new ArrayList<>();
        TvInputManager manager=(TvInputManager)getSystemService(TV_INPUT_SERVICE);
        for(TvInputInfo input:manager.getTvInputList()){
            if(!input.isPassthroughInput()&&input.getType()!=TvInputInfo.TYPE_TUNER)continue;
            String type=input.getType()==TvInputInfo.TYPE_TUNER?"TV":
                    input.getType()==TvInputInfo.TYPE_HDMI?"HDMI":"AV";
            String title=String.valueOf(input.loadLabel(this));
            int port=type.equals("HDMI")?HdmiPort.number(0,title):0;
            found.add(new JSONObject().put("type",type).put("number",port).put("id",input.getId())
                    .put("connected",manager.getInputState(input.getId())==TvInputManager.INPUT_STATE_CONNECTED).put("title",title));
        }
        // Tuner first, then by type and port number
        Collections.sort(found,(a,b)->{
            // For example, a tuner, then AV 0, then HDMI 1 and HDMI 2: types other than TV sort
            // alphabetically, and rows of the same type sort by number.
            String ka=a.optString("type"), kb=b.optString("type");
            if(ka.equals(kb))return Integer.compare(a.optInt("number"),b.optInt("number"));
            if(ka.equals("TV"))return -1; if(kb.equals("TV"))return 1; return ka.compareTo(kb);
        });
        JSONArray array=new JSONArray(); for(JSONObject item:found)array.put(item); return array;
    }
    /**
     * Tuner rows open their channel list URI and passthrough rows their passthrough channel URI;
     * an opened HDMI row is saved as lastHdmi.
     */
    private boolean input(String id) throws Exception{JSONArray rows=inputs();for(int i=0;i<rows.length();i++)if(rows.getJSONObject(i).getString("id").equals(id)){ExternalLaunch.open(this,new Intent(Intent.ACTION_VIEW,rows.getJSONObject(i).optString("type").equals("TV")?TvContract.buildChannelsUriForInput(id):TvContract.buildChannelUriForPassthroughInput(id)));if(rows.getJSONObject(i).optString("type").equals("HDMI"))getPreferences(MODE_PRIVATE).edit().putString("lastHdmi",rows.getJSONObject(i).toString()).apply();return true;}return false;}
    // The launcher's rows: the TV's inputs (AndroidInputs), then USB drives (UsbStorage), then the system source pickers (InputSources)
    private JSONArray sources() throws Exception { JSONArray rows=AndroidInputs.collect(this); for(JSONArray more:new JSONArray[]{UsbStorage.list(this),InputSources.list(this)})for(int i=0;i<more.length();i++)rows.put(more.get(i)); return rows; }
    // A USB row opens its files, a picker row the picker; an input opens in Live TV (InputLaunch falls back to InputActivity) and an HDMI one is remembered
    private boolean source(String id) throws Exception {
        // USB ids are recognised by their "usb:" prefix and picker ids by InputSources.PREFIX, so
        // those checks run before the input lookup.
        if(id.startsWith("usb:")){UsbStorage.open(this,id);return true;}
        if(id.startsWith(InputSources.PREFIX))return InputSources.open(this,id);
        JSONObject row=AndroidInputs.find(this,id); if(row==null)return false;
        InputLaunch.open(this,id,row.optBoolean("passthrough"));
        // The saved row is what Bridge.lastInputJson matches against the current sources later.
        if(row.optString("type").equals("HDMI"))getPreferences(MODE_PRIVATE).edit().putString("lastHdmi",row.toString()).apply();
        return true;
    }
    /**
     * Blocks the caller for up to 8 seconds while the script runs on the UI thread, so it must not
     * be called from the UI thread. Wrapping the script in JSON.stringify makes the callback a
     * JSON string literal: for example, {a:1} arrives as "\"{\\\"a\\\":1}\"", the tokener unwraps
     * it to {"a":1}, and that is parsed. The script must yield an object, or parsing throws.
     */
    private JSONObject eval(String script) throws Exception { if(!ready) throw new Exception("TV interface is loading"); CountDownLatch done=new CountDownLatch(1); String[] result={null}; runOnUiThread(()->web.evaluateJavascript("JSON.stringify("+script+")",v->{result[0]=v;done.countDown();})); if(!done.await(8,TimeUnit.SECONDS)) throw new Exception("TV interface timed out"); return new JSONObject(String.valueOf(new JSONTokener(result[0]).nextValue())); }
    /**
     * Every denial carries the same body; only the status code differs.
     */
    private LanHttp.Response deny(int status) throws Exception { return new LanHttp.Response(status,"application/json","{\"error\":\"Not authorized or unavailable\"}".getBytes("UTF-8")); }
    /**
     * A null header is rejected. Otherwise the UTF-8 bytes are compared with
     * MessageDigest.isEqual, which checks every byte instead of stopping at the first mismatch.
     */
    private synchronized boolean authorized(String value) { return value != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Routes are checked in order. /info needs no token. /pair is rate-limited. Every other route
     * needs the token. Only /status and /state accept GET; all remaining routes need POST with a
     * JSON body, which is parsed before dispatch, so an empty or malformed body throws.
     */
    private LanHttp.Response handle(String method,String path,Map<String,String> headers,byte[] body) throws Exception {
        if(method.equals("GET")&&path.equals("/info"))return LanHttp.Response.json(new JSONObject().put("service","tv-morph-android").put("version","0.8.80").put("capabilities",DeviceCapabilities.info(this)).put("themePacks",true).put("appMaintenance",true).put("selfUpdate",true).put("iptv",true).put("customAssets",true).put("name",Build.MANUFACTURER+" TV").put("model",Build.MODEL).put("os","Android "+Build.VERSION.RELEASE).toString());
        // At most 6 pairing attempts per minute; a code is single-use
        if(method.equals("POST")&&path.equals("/pair")){ synchronized(this){ long now=System.currentTimeMillis(); if(now-attemptWindow>60000){attemptWindow=now;attempts=0;} if(++attempts>6)return deny(429); JSONObject payload=new JSONObject(new String(body,"UTF-8")); if(code!=null&&now<=expires&&code.equals(payload.optString("code"))){code=null;return LanHttp.Response.json(new JSONObject().put("token",token).toString());} return deny(401); }}
        if(!authorized(headers.get("x-tv-morph-token"))) return deny(401);
        if(method.equals("GET")&&path.equals("/status"))return LanHttp.Response.json("{\"connected\":true}");
        if(method.equals("GET")&&path.equals("/state"))return LanHttp.Response.json(eval("window.ClearTV.getRemoteState()").toString());
        if(!method.equals("POST")) return deny(404);
        JSONObject json=new JSONObject(new String(body,"UTF-8"));
        if(path.equals("/parental/status")) {
            // ParentalTimer.status runs on the UI thread, and get waits up to 3 seconds, throwing
            // a TimeoutException if it takes longer.
            FutureTask<String> task = new FutureTask<>(() -> ParentalTimer.status(this).toString());
            runOnUiThread(task); return LanHttp.Response.json(task.get(3, TimeUnit.SECONDS));
        }
        if(path.equals("/parental/action")) {
            String id=json.optString("id"), operation=json.optString("operation");
            int minutes=json.optInt("minutes",-1);
            // The id must pass AppLocks.valid, and the operation must be "stop", or "time" with
            // minutes from 1 to 1440. A missing minutes value defaults to -1 and so is rejected
            // with 400.
            if(!AppLocks.valid(this,id)||(!operation.equals("stop")&&(!operation.equals("time")||minutes<1||minutes>1440)))return deny(400);
            // This refusal is sent with a normal status and an error body, not through deny.
            if(!HomeOverrideService.granted(this))return LanHttp.Response.json("{\"error\":\"Enable Morph TV in TV Settings > Accessibility first.\"}");
            if(operation.equals("stop")) {
                FutureTask<Boolean> task=new FutureTask<>(()->ParentalTimer.stop(this,id));
                runOnUiThread(task); boolean stopped=task.get(3,TimeUnit.SECONDS);
                return LanHttp.Response.json(new JSONObject()
                        .put("applied", stopped)
                        .put("timeUpRequested", stopped)
                        .put("errorCode", stopped ? "" : "time_up_unavailable").toString());
            }
            // A time change is not applied here. ParentRemoteActivity is opened for confirmation
            // on the TV, which is why the response only says confirmation is required.
            runOnUiThread(() -> startActivity(new Intent(this, ParentRemoteActivity.class)
                    .putExtra("app", id).putExtra("operation", operation).putExtra("minutes", minutes)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
            return LanHttp.Response.json("{\"confirmationRequired\":true}");
        }
        if(path.equals("/maintenance")) {
            requestMaintenance();
            return LanHttp.Response.json("{\"sent\":true,\"confirmationRequired\":true}");
        }
        if(path.equals("/theme-packs")) return LanHttp.Response.json(eval("window.ClearTV.ThemePacks.command("+json.toString()+")").toString());
        if(path.equals("/update")) {
            // The URL is handed to TvUpdater.source on the calling thread before start runs on the
            // UI thread; if start throws, a toast is shown.
            String url=json.optString("url"); TvUpdater.source(url);
            runOnUiThread(() -> { try{TvUpdater.start(this,url);}catch(Exception ignored){Toast.makeText(this,"Update unavailable",Toast.LENGTH_LONG).show();}});
            return LanHttp.Response.json("{\"queued\":true,\"confirmationRequired\":true}");
        }
        if(path.equals("/profiles")) {
            String operation=json.optString("operation","list");
            if(!Arrays.asList("list","create","select").contains(operation))return deny(400);
            // Listing is always allowed. Create and select are refused with 409 while the IPTV,
            // radio or player activity is active.
            if(!operation.equals("list")&&(IptvActivity.active!=null||RadioActivity.active!=null||PlayerActivity.active!=null))return deny(409);
            return LanHttp.Response.json(eval("window.ClearTV.familyAction("+JSONObject.quote(operation)+","+json.toString()+")").toString());
        }
        if(path.equals("/settings")) return LanHttp.Response.json(UiSettings.save(this, json).toString());
        if(path.equals("/iptv/refresh")){ IptvStore.get(this).refresh(); return LanHttp.Response.json("{\"refreshed\":true}"); }
        // Store failures from here to /iptv/categories are reported as normal JSON responses with
        // an error field rather than through deny.
        if(path.equals("/iptv/connect")){ try{ return LanHttp.Response.json(IptvStore.get(this).connect(json).toString()); }catch(Exception e){ return LanHttp.Response.json(new JSONObject().put("connected",false).put("error",e.getMessage()).toString()); }}
        if(path.equals("/iptv/open")){ guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(this,IptvActivity.class))); return LanHttp.Response.json("{\"sent\":true}");
        }
        if(path.equals("/iptv/summary")) { try { return LanHttp.Response.json(IptvStore.get(this).summary().toString()); } catch(Exception e) { return LanHttp.Response.json("{\"configured\":false}"); } }
        if(path.equals("/iptv/list")) { try { return LanHttp.Response.json(IptvStore.get(this).list(json).toString()); } catch(Exception e) { return LanHttp.Response.json(new JSONObject().put("error",e.getMessage()).toString()); } }
        if(path.equals("/iptv/categories")) { try { return LanHttp.Response.json(IptvStore.get(this).categories(json.optString("kind","live")).toString()); } catch(Exception e) { return LanHttp.Response.json(new JSONObject().put("error",e.getMessage()).toString()); } }
        // Playback resolves the stream over the network (portal links, stale M3U lists), so it runs off the UI thread.
        if(path.equals("/iptv/play")){ guarded("local.tvmorph.tv.play", () -> new Thread(() -> { try{IptvActivity.play(this,json);}catch(Exception e){runOnUiThread(() -> Toast.makeText(this,UiSettings.text(this,"تعذّر بدء التشغيل.","Could not start playback."),Toast.LENGTH_LONG).show());}}).start()); return LanHttp.Response.json("{\"sent\":true}"); }
        // active is checked again inside the posted runnable, because the IPTV activity may have
        // finished after the first check.
        if(path.equals("/iptv/clear")) { IptvStore.get(this).clear(); if (IptvActivity.active != null) IptvActivity.active.runOnUiThread(() -> { if (IptvActivity.active != null) IptvActivity.active.finish(); }); return LanHttp.Response.json("{\"cleared\":true}"); }
        // Volume keys always go to the music stream and show the system volume UI. Other keys go
        // to the first match: the radio activity, the player, SETTINGS (which opens IPTV settings
        // when IPTV is not running), the IPTV activity, and otherwise the page. radio is copied
        // into a local so the posted runnable uses the instance that was checked.
        if(path.equals("/remote/key")) { String key=json.optString("key"); if(Arrays.asList("VOLUP","VOLDOWN","MUTE").contains(key)){((AudioManager)getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC,key.equals("VOLUP")?AudioManager.ADJUST_RAISE:key.equals("VOLDOWN")?AudioManager.ADJUST_LOWER:AudioManager.ADJUST_TOGGLE_MUTE,AudioManager.FLAG_SHOW_UI);return LanHttp.Response.json("{\"sent\":true}");} if(RadioActivity.active!=null){RadioActivity radio=RadioActivity.active;runOnUiThread(()->{if(!radio.isFinishing())radio.key(key);});return LanHttp.Response.json("{\"sent\":true}");} if(PlayerActivity.active!=null)return LanHttp.Response.json(new JSONObject().put("sent",PlayerActivity.active.key(key)).toString()); if(key.equals("SETTINGS")&&IptvActivity.active==null){guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(this,IptvActivity.class).putExtra("showSettings",true)));return LanHttp.Response.json("{\"sent\":true}");} JSONObject response=IptvActivity.active!=null?IptvActivity.active.remote("key",key):eval("window.ClearTV.Remote.key("+JSONObject.quote(key)+")"); return LanHttp.Response.json(response.toString()); }
        // Text over 500 characters is refused with 400, and text is not sent while the player is
        // active; otherwise it goes to the IPTV activity or the page.
        if(path.equals("/remote/text")) { String text=json.optString("text"); if(text.length()>500)return deny(400); if(PlayerActivity.active!=null)return LanHttp.Response.json("{\"sent\":false,\"error\":\"ارجع للمكتبة وحدد خانة البحث الأول.\"}"); JSONObject response=IptvActivity.active!=null?IptvActivity.active.remote("text",text):eval("window.ClearTV.Remote.text("+JSONObject.quote(text)+")"); return LanHttp.Response.json(response.toString()); }
        if(path.equals("/config")) return LanHttp.Response.json(eval("window.ClearTV.applyRemoteConfig("+json.toString()+")").toString());
        // getJSONArray throws when "pins" is missing or is not an array.
        if(path.equals("/pins")) return LanHttp.Response.json(eval("window.ClearTV.setRemotePins("+json.getJSONArray("pins").toString()+")").toString());
        if(path.equals("/open")){
            String id=json.optString("id");
            requestOpen(id);
            // The launch runs asynchronously, so confirmationRequired only reflects whether the
            // app was locked when the response was built.
            return LanHttp.Response.json(new JSONObject().put("sent",true)
                    .put("confirmationRequired",AppLocks.locked(this,id)).toString());
        }
        return deny(404);
    }

    // OfficialUpdate's result, "{}" or the release {file,version,sha256}, for the page's update notice
    void updateResult(String json) { if(web!=null)web.evaluateJavascript("if(window.ClearTV&&ClearTV.updateResult)ClearTV.updateResult("+json+")",null); }
    /**
     * The prayer view is marked hidden before pausing and shown again in onResume.
     */
    @Override protected void onPause(){ if(web!=null)web.evaluateJavascript("if(window.ClearTV&&ClearTV.Prayer)ClearTV.Prayer.setVisible(false)",null); super.onPause(); }
    /**
     * Restarts the phone server if it could not start earlier, and pushes the current language to
     * the page on every resume.
     */
    @Override protected void onResume(){ super.onResume(); ParentalTimer.window(this, getPackageName()); if(web!=null)web.evaluateJavascript("if(window.ClearTV&&ClearTV.Prayer)ClearTV.Prayer.setVisible(true)",null); if(server==null){try{server=new LanHttp(8787,this::handle);serverRunning=true;}catch(Exception ignored){}} TvUpdater.resume(this); if(web!=null)web.evaluateJavascript("if(window.MorphLocale)MorphLocale.set("+JSONObject.quote(UiSettings.language(this))+")",null); }
    /**
     * setIntent makes onPageFinished read the newest extras. If the page is not ready yet,
     * showStartup is left in place for onPageFinished and openPlay is deferred through
     * pendingPlay. A HOME intent is forwarded to the page as the HOME key.
     */
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); if(intent.getBooleanExtra("showStartup",false)&&ready){ intent.removeExtra("showStartup"); StartupSettings.show(this); } if(intent.hasCategory(Intent.CATEGORY_HOME)&&ready)web.evaluateJavascript("if(window.ClearTV&&ClearTV.Remote)ClearTV.Remote.key('HOME')",null); if(intent.getBooleanExtra("openPlay",false)){ if(ready)guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(this,IptvActivity.class))); else pendingPlay=true; } }
    /**
     * Back is always handed to the page as RETURN, or to ClearTV.back, and never finishes the
     * activity itself.
     */
    @Override public void onBackPressed(){ web.evaluateJavascript("if(window.ClearTV&&ClearTV.Remote)ClearTV.Remote.key('RETURN');else if(window.ClearTV)ClearTV.back()",null); }
    /**
     * The server is closed and the flag cleared before the WebView is destroyed.
     */
    @Override protected void onDestroy(){ if(server!=null){server.close();serverRunning=false;} web.destroy(); super.onDestroy(); }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Forward D-pad center to the page as an Enter key event
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER&&web!=null&&web.hasFocus()){
            // keyCode 13 is Enter. repeat is true for auto-repeated presses. The event goes to the
            // focused element, or to the document when nothing is focused.
            if(event.getAction()==KeyEvent.ACTION_DOWN||event.getAction()==KeyEvent.ACTION_UP)
                web.evaluateJavascript("(function(){var e=new Event('"+(event.getAction()==KeyEvent.ACTION_DOWN?"keydown":"keyup")+"',{bubbles:true,cancelable:true});Object.defineProperty(e,'keyCode',{value:13});Object.defineProperty(e,'repeat',{value:"+(event.getRepeatCount()>0)+"});(document.activeElement||document).dispatchEvent(e);})()",null);
            // The native center key is always consumed, including actions other than down and up,
            // so the page only ever sees the synthetic event.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Methods marked JavascriptInterface are called by the page through TVNative on a WebView
     * background thread, so anything that touches views or starts dialogs is posted to the UI
     * thread. Methods that return JSON return "[]" or "{}" on failure so the page always gets text
     * it can parse.
     */
    public final class Bridge {
        @JavascriptInterface public String appsJson() { try { return apps().toString(); } catch (Exception e) { return "[]"; } }
        @JavascriptInterface public String deviceInfo() { try { return DeviceCapabilities.info(TvActivity.this).toString(); } catch (Exception e) { return "{}"; } }
        @JavascriptInterface public void launch(String id) { requestOpen(id); }
        @JavascriptInterface public void wifiSettings() { runOnUiThread(() -> NetworkSettings.open(TvActivity.this)); }
        @JavascriptInterface public void deviceSettings() { runOnUiThread(() -> SystemSettingsTools.openSystem(TvActivity.this)); }
        @JavascriptInterface public void storeSearch(String query) {
            // A null query is treated as empty. After trimming, an empty query or one longer than
            // 100 characters is ignored.
            if (query == null) query = ""; query = query.trim(); if (query.isEmpty() || query.length() > 100) return;
            // The manufacturer decides which store package and URI scheme are used; the store's
            // package id is passed to guarded, so a lock on the store applies to searches too.
            boolean amazon = "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
            String store = amazon ? "com.amazon.venezia" : "com.android.vending";
            Uri root = Uri.parse(amazon ? "amzn://apps/android" : "market://search");
            Uri uri = root.buildUpon().appendQueryParameter(amazon ? "s" : "q", query).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(store);
            guarded(store, () -> {
                try { startActivity(intent); }
                catch (Exception ignored) {
                    Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this,
                            "متجر التطبيقات غير متاح على الجهاز.",
                            "The app store is unavailable on this device."), Toast.LENGTH_LONG).show();
                }
            });
        }
        @JavascriptInterface public void returnSettings() { runOnUiThread(() -> StartupSettings.showReturn(TvActivity.this)); }
        @JavascriptInterface public void startup() { runOnUiThread(() -> StartupSettings.show(TvActivity.this)); }
        @JavascriptInterface public void bootSettings() { runOnUiThread(() -> StartupSettings.showBoot(TvActivity.this)); }
        /**
         * Returns the current row for the saved HDMI id rather than the stored copy, so fields
         * such as its connection state are up to date. It returns "{}" when nothing is saved or
         * the id is no longer listed.
         */
        @JavascriptInterface public String lastInputJson() { try {
            JSONObject saved=new JSONObject(getPreferences(MODE_PRIVATE).getString("lastHdmi","{}"));
            JSONArray rows=sources(); for(int i=0;i<rows.length();i++)if(rows.getJSONObject(i).optString("id").equals(saved.optString("id")))return rows.getJSONObject(i).toString();
        } catch (Exception ignored) {} return "{}"; }
        @JavascriptInterface public String inputsJson() { try { return sources().toString(); } catch(Exception e){ return "[]"; } }
        /**
         * A false result from source is turned into an exception, so an unknown id shows the same
         * toast as a failure.
         */
        @JavascriptInterface public void input(String id) { runOnUiThread(() -> {
            try { if (!TvActivity.this.source(id)) throw new Exception("Input unavailable"); }
            catch (Exception e) { Toast.makeText(TvActivity.this,
                    UiSettings.text(TvActivity.this,
                            "تعذّر فتح المصدر. تأكد من إعداد قنوات التلفزيون وتوصيل المصدر.",
                            "Could not open this input. Check TV channel setup and the source connection."),
                    Toast.LENGTH_LONG).show(); }
        }); }
        private void inputSource(String id) throws Exception { TvActivity.this.input(id); }
        @JavascriptInterface public String settingsJson() { try { return UiSettings.get(TvActivity.this).toString(); } catch(Exception e){ return "{}"; } }
        /**
         * Text that does not parse as JSON, or a failed save, is silently ignored.
         */
        @JavascriptInterface public void saveSettings(String text) { try { UiSettings.save(TvActivity.this,new JSONObject(text)); } catch(Exception ignored){} }
        @JavascriptInterface public void maintenance() {requestMaintenance();}
        /**
         * Combines the lock flag with the time left from ParentalTimer, which the page uses for
         * one app's parental badge.
         */
        @JavascriptInterface public String appParentalState(String id){try{return new JSONObject().put("locked",AppLocks.locked(TvActivity.this,id)).put("remainingMs",ParentalTimer.remaining(TvActivity.this,id)).toString();}catch(Exception ignored){return "{}";}}
        @JavascriptInterface public void appPin(String id){runOnUiThread(()->AppLocks.appPin(TvActivity.this,id));}
        @JavascriptInterface public void appUnlock(String id){runOnUiThread(()->AppLocks.unlockApp(TvActivity.this,id));}
        /**
         * The timer dialog opens only for ids that AppLocks accepts.
         */
        @JavascriptInterface public void appTime(String id){runOnUiThread(()->{if(AppLocks.valid(TvActivity.this,id))AppLocks.timerSettings(TvActivity.this,id);});}
        @JavascriptInterface public void appLocks() {runOnUiThread(()->AppLocks.settings(TvActivity.this));}
        @JavascriptInterface public String radioStatus(){return RadioPlayback.get(TvActivity.this).status().toString();}
        @JavascriptInterface public void radioToggle(){runOnUiThread(()->RadioPlayback.get(TvActivity.this).toggle());}
        @JavascriptInterface public void radioStop(){runOnUiThread(()->RadioPlayback.get(TvActivity.this).stop());}
        @JavascriptInterface public String radioJson(){try{return RadioActivity.catalog(TvActivity.this).toString();}catch(Exception e){return"[]";}}
        @JavascriptInterface public void radio(String station){guarded("local.tvmorph.tv.radio", () -> startActivity(new Intent(TvActivity.this,RadioActivity.class).putExtra("station",station)));}
        /**
         * Resolving a handler for a web URL finds the default browser. Its package id is then
         * passed to guarded, so a lock on the browser applies.
         */
        @JavascriptInterface public void browser() { runOnUiThread(() -> { try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/"));
            ResolveInfo browser = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (browser == null) {
                Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this,
                        "مفيش متصفح مثبت على التلفزيون. ثبّت متصفح متوافق وجرب تاني.",
                        "No browser is installed. Install a TV browser and try again."), Toast.LENGTH_LONG).show(); return;
            }
            // The launch runs inside guarded, so a browser that cannot start is reported by this
            // inner toast rather than the outer catch.
            guarded(browser.activityInfo.packageName, () -> { try { startActivity(intent); } catch (Exception ignored) {
                Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this,
                        "تعذّر فتح المتصفح.", "Could not open the browser."), Toast.LENGTH_LONG).show(); } });
        } catch (Exception ignored) {
            Toast.makeText(TvActivity.this, UiSettings.text(TvActivity.this,
                    "تعذّر فتح المتصفح.", "Could not open the browser."), Toast.LENGTH_LONG).show();
        } }); }
        @JavascriptInterface public void iptvSettings() { guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(TvActivity.this,IptvActivity.class).putExtra("showSettings",true))); }
        @JavascriptInterface public void iptv(){guarded("local.tvmorph.tv.play", () -> startActivity(new Intent(TvActivity.this,IptvActivity.class)));}
        /**
         * Every call creates a new code, replacing the one shown before.
         */
        @JavascriptInterface public void pairing() { runOnUiThread(TvActivity.this::pairing); }
        /**
         * Finishing leads to onDestroy, which closes the phone server.
         */
        @JavascriptInterface public void exit() { runOnUiThread(TvActivity.this::finish); }
    }
}
