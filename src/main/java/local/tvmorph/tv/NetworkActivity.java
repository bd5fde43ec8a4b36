/*
 * Loads a bundled web page into a WebView and gives it a JavaScript bridge whose request method
 * sends scan, credentials, forget, fetch, photo and play actions to background executors. Scans
 * run on a single-thread discovery executor, and an atomic flag allows only one at a time. The
 * other actions share a two-thread pool, and an eight-permit semaphore caps in-flight requests
 * across both executors. Outcomes go back to the page through result, which posts a
 * window.networkResult call on the UI thread tagged with the caller's id. Pausing cancels
 * discovery and HTTP work and drops the multicast lock; destroying also shuts down both executors
 * and detaches the bridge.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the local network browser page and runs its scan, credential, fetch,
 * photo and playback requests natively on bounded background executors.
 */
public class NetworkActivity extends Activity {
    WebView web;
    final ExecutorService io = Executors.newFixedThreadPool(2);
    final ExecutorService discovery = Executors.newSingleThreadExecutor();
    final LanSsdp ssdp = new LanSsdp();
    final AtomicBoolean scanning = new AtomicBoolean();
    /**
     * Caps concurrent bridge requests at eight; a permit is returned in the task's finally block,
     * on the scan-conflict path, or when the executor rejects the task.
     */
    final Semaphore slots = new Semaphore(8);
    /**
     * Held only while a scan runs; it is assigned and acquired under the activity's monitor, the
     * same one releaseMulticast takes.
     */
    WifiManager.MulticastLock lock;
    /**
     * Set first in onDestroy so new bridge requests and queued result callbacks are dropped once
     * the activity is torn down.
     */
    volatile boolean dead;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Published so NetworkPlayerActivity can reach this page for adjacent-item navigation.
        NetworkOwner.current = this;
        web = new WebView(this); setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setTextZoom(100); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        web.setBackgroundColor(0xFF101C35);
        web.addJavascriptInterface(new Bridge(), "NetworkNative");
        web.setWebViewClient(new WebViewClient(){
            // Any certificate error cancels the load instead of proceeding.
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e){ h.cancel(); }
            // Returning true blocks every navigation the page attempts, so the WebView stays on
            // the bundled page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){ return true; }
        });
        web.loadUrl("file:///android_asset/tv/network/index.html");
    }

    /**
     * Stops discovery and this activity's HTTP work and drops the multicast lock, but leaves the
     * executors running, so requests are still accepted after a pause.
     */
    void cancel(){ ssdp.cancel(); LanHttpClient.cancel(this); releaseMulticast(); }
    /**
     * Synchronized so a release cannot interleave with the scan task's assign-and-acquire;
     * failures from release are ignored and the field is cleared either way.
     */
    synchronized void releaseMulticast(){
        if(lock!=null){ try{ if(lock.isHeld()) lock.release(); }catch(Exception ignored){} lock=null; }
    }
    @Override protected void onResume(){ super.onResume(); if(web!=null) web.evaluateJavascript("window.dispatchEvent(new Event('networkResume'))", null); }
    /**
     * Work is cancelled before the page hears networkSuspend, so results from cancelled requests
     * can still arrive as failures.
     */
    @Override protected void onPause(){ cancel(); if(web!=null) web.evaluateJavascript("window.dispatchEvent(new Event('networkSuspend'))", null); super.onPause(); }
    @Override protected void onDestroy(){
        dead=true;
        // Clears the shared reference only if it still points here, so a newer instance that has
        // already registered is not unset.
        if(NetworkOwner.current==this) NetworkOwner.current=null;
        cancel(); io.shutdownNow(); discovery.shutdownNow(); if(web!=null){ web.removeJavascriptInterface("NetworkNative"); web.destroy(); web=null; }
        super.onDestroy();
    }
    @Override public void onBackPressed(){
        // NetworkUI.back() returns true when the page handled Back itself; any other result,
        // including a page without NetworkUI, finishes the activity.
        if(web!=null) web.evaluateJavascript("window.NetworkUI&&NetworkUI.back()",v->{ if(!"true".equals(v)) finish(); }); else finish();
    }
    /**
     * JSONObject and JSONArray payloads are passed as JSON literals and anything else becomes a
     * quoted JS string; for example, payload "busy" with ok=false yields
     * window.networkResult("id",false,"busy"). Payloads over 250,000 characters are replaced with
     * a failure message.
     */
    void result(String id,boolean ok,Object payload){
        String p = payload instanceof JSONObject || payload instanceof JSONArray ? payload.toString() : JSONObject.quote(String.valueOf(payload));
        if(p.length()>250_000){ ok=false; p=JSONObject.quote("Device response too large for this screen. Use a smaller server page/photo."); }
        boolean outcome=ok; String safe=p;
        runOnUiThread(() -> {
            if(dead || web==null) return;
            try{ web.evaluateJavascript("window.networkResult("+JSONObject.quote(id)+","+outcome+","+safe+")",null); }
            catch(RuntimeException rendering){
                web.evaluateJavascript("window.networkResult("+JSONObject.quote(id)+",false,\"Could not display device response.\")",null);
            }
        });
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, which is why UI work here is
     * posted with runOnUiThread.
     */
    public final class Bridge {
        @JavascriptInterface public boolean isTelevision(){
            UiModeManager mode=(UiModeManager)getSystemService(UI_MODE_SERVICE);
            // Always true for this package name, whatever the device's UI mode.
            return getPackageName().equals("local.tvmorph.tv") || (mode!=null&&mode.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION);
        }
        @JavascriptInterface public void showKeyboard(String id,String kind){
            // Only these five input ids may be focused; any other id is ignored. The keyboard is
            // requested after the focus script has run.
            if(!Arrays.asList("net-url","net-name","net-streambase","net-user","net-password").contains(id))return;
            runOnUiThread(()->{if(web==null)return;web.requestFocus();web.evaluateJavascript("document.getElementById("+JSONObject.quote(id)+").focus()",v->{
                InputMethodManager im=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if(im!=null&&web!=null)im.showSoftInput(web,InputMethodManager.SHOW_IMPLICIT);});});
        }
        /**
         * Adds the phone appearance preference (default "light") to the UiSettings JSON; any
         * exception yields "{}".
         */
        @JavascriptInterface public String settingsJson(){ try{return UiSettings.get(NetworkActivity.this).put("phoneAppearance",getSharedPreferences("cleartv",MODE_PRIVATE).getString("appearance","light")).toString();}catch(Exception e){return "{}";}}
        @JavascriptInterface public String capabilities(){
            return "{\"discovery\":true,\"transport\":true,\"credentials\":true,"+
                "\"playback\":\"Android native HTTP/HLS; codecs device-dependent\",\"rtsp\":false}";
        }
        @JavascriptInterface public void exit(){ runOnUiThread(NetworkActivity.this::finish);} 
        /**
         * Work is cancelled, but permits and the scanning flag are only returned when each task's
         * finally block runs.
         */
        @JavascriptInterface public void cancel(){ NetworkActivity.this.cancel(); }
        @JavascriptInterface public void request(String id,String action,String payload){
            // These requests are dropped with no result at all: after destroy, a null payload, a
            // payload over 131,072 characters, or an id over 80 characters.
            if(dead || payload==null || payload.length()>131_072 || id.length()>80) return;
            // Fails at once instead of queueing when all eight permits are taken.
            if(!slots.tryAcquire()){ result(id,false,"Network is busy. Retry shortly."); return; }
            if(action.equals("scan") && !scanning.compareAndSet(false,true)){
                // The permit is returned here because no task will run to release it.
                slots.release(); result(id,false,"A scan is already running."); return;
            }
            // Resets a cancel flag left over from an earlier cancel so the new scan is not stopped
            // at once.
            if(action.equals("scan")) ssdp.cancelled=false;
            ExecutorService executor=action.equals("scan") ? discovery : io;
            try{executor.execute(() -> {
                try{
                    JSONObject request=new JSONObject(payload); JSONObject out;
                    if(action.equals("scan")){
                        WifiManager wifi=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                        // The lock is not reference counted, so one release frees it; the finally
                        // below releases it even if the scan throws.
                        if(wifi!=null){ WifiManager.MulticastLock created=wifi.createMulticastLock("MorphTV local SSDP"); created.setReferenceCounted(false); synchronized(NetworkActivity.this){ lock=created; created.acquire(); } }
                        try{ out=new JSONObject().put("items",ssdp.scan()); } finally{ releaseMulticast(); }
                    }else if(action.equals("credentials")){
                        URI u=LanPolicy.validate(request.getString("url"));
                        // Credentials are keyed by the origin of the validated URL; a missing
                        // username or password is stored as an empty string.
                        LanVault.save(NetworkActivity.this,LanPolicy.origin(u),request.optString("username"),request.optString("password"));
                        out=new JSONObject().put("saved",true);
                    }else if(action.equals("forget")){
                        URI u=LanPolicy.validate(request.getString("url"));
                        LanVault.remove(NetworkActivity.this,LanPolicy.origin(u));
                        out=new JSONObject().put("removed",true);
                    }else if(action.equals("fetch")){
                        String method=request.optString("method","GET"), body=request.optString("body"), soap=request.optString("soap");
                        // Allows GET, or POST only with a quoted ContentDirectory Browse SOAP
                        // action, e.g. "urn:schemas-upnp-org:service:ContentDirectory:1#Browse" in
                        // quotes passes, while version 0 or a different action throws.
                        if(!method.equals("GET") && (!method.equals("POST") || !soap.matches("\"urn:schemas-upnp-org:service:ContentDirectory:[1-9][0-9]*#Browse\""))) throw new Exception("Only media browsing requests are allowed.");
                        LanHttpClient.Reply reply=LanHttpClient.request(NetworkActivity.this,request.getString("url"),method,body,soap,request.optBoolean("probe"));
                        // Probe requests return empty text but still report content type, byte
                        // count and host.
                        out=new JSONObject().put("text",request.optBoolean("probe")?"":new String(reply.bytes,"UTF-8")).put("type",reply.type).put("bytes",reply.bytes.length).put("host",reply.host);
                    }else if(action.equals("photo")){
                        LanHttpClient.Reply reply=LanHttpClient.request(NetworkActivity.this,request.getString("url"),"GET","","",false);
                        // Accepts JPEG, PNG, WebP and GIF, case-insensitively, with optional
                        // parameters; the data URL keeps only the part before the first semicolon,
                        // so "image/png; q=1" becomes data:image/png;base64,...
                        if(!reply.type.matches("(?i)image/(jpeg|png|webp|gif)(;.*)?")) throw new Exception("Unsupported photo format.");
                        out=new JSONObject().put("data","data:"+reply.type.split(";")[0]+";base64,"+Base64.encodeToString(reply.bytes,Base64.NO_WRAP));
                    }else if(action.equals("play")){
                        URI u=LanPolicy.validate(request.getString("url"));
                        // Titles are cut to 250 characters, defaulting to "Network media".
                        String title=request.optString("name","Network media").substring(0,Math.min(250,request.optString("name","Network media").length()));
                        // The resume key comes from the URL string's hash, e.g. a hash of -1 gives
                        // "network:ffffffff"; different URLs can share a key.
                        boolean live=request.optBoolean("live"); String key="network:"+Integer.toHexString(u.toString().hashCode());
                        Intent play=new Intent(NetworkActivity.this,NetworkPlayerActivity.class).putExtra("url",u.toString()).putExtra("name",title).putExtra("live",live).putExtra("resumeKey",key).putExtra("networkOrigin",LanPolicy.origin(u)).putExtra("itemKind","network");
                        // Success is reported once the start is posted, not when the player opens.
                        runOnUiThread(() -> startActivity(play)); out=new JSONObject().put("sent",true);
                    }else throw new Exception("Unsupported network operation.");
                    result(id,true,out);
                }catch(Exception e){
                    String m=e.getMessage();
                    // Messages that are null, contain "://" or exceed 220 characters are replaced,
                    // so URLs and long errors are not echoed back to the page.
                    if(m==null || m.contains("://") || m.length()>220) m="Local device request failed. Check connection, credentials and device support.";
                    result(id,false,m);
                }finally{ slots.release(); if(action.equals("scan")) scanning.set(false); }
            });}catch(RejectedExecutionException closed){ slots.release(); if(action.equals("scan")) scanning.set(false); result(id,false,"Network view is closed."); }
        }
    }
}
