/*
 * Robolectric tests that run a TvActivity and a MainActivity in one JVM, taking the phone's
 * ClearNative bridge from MainActivity's WebView and sending jobs that reach the TV's LAN API. The
 * Page shadow stands in for both WebViews: it records every evaluated script and answers the TV
 * page's JSON.stringify evals from a queue set by pageAnswers. Most tests pair first by reading
 * the six-digit code from the TV's latest dialog. They then use the inherited ok, refused and
 * send, with result idling the main looper until the phone posts window.nativeResult for the
 * request id.
 */
package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.tvmorph.tv.RadioActivity;
import local.tvmorph.tv.TvActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's Android TV jobs, sent as its page sends them (ClearNative.request), against the TV
 * app's own LAN API in the same JVM (the TV binds every address; the phone calls it at 10.77.0.4).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidTvJobsTest.Page.class)
public class AndroidTvJobsTest extends PhonePageRequests {
    /**
     * Job payload that names the TV by the address it is reached at.
     */
    private static final String TV = "{\"ip\":\"10.77.0.4\"}";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<TvActivity> tv;
    /**
     * Built only by the test that opens the radio app, which is why close checks it for null.
     */
    private ActivityController<RadioActivity> radio;

    /**
     * Both apps' WebViews: a page finishes loading as on Android, each script is kept, and the TV
     * page's evals get the next answer (the last one stays).
     */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so shared by every shadowed WebView and every test. start clears scripts, and
         * pageAnswers replaces the answers. The copy-on-write list lets result and last iterate
         * while new scripts are appended.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();
        static final Deque<String> answers = new ConcurrentLinkedDeque<>();
        @RealObject private WebView real;

        @Implementation @Override protected void loadUrl(String url) {
            super.loadUrl(url);
            // Posting to the main looper, instead of calling inline, runs onPageFinished only when
            // the looper is idled, after loadUrl has returned.
            new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
        }

        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Only JSON.stringify( evals take a queued answer; all others get "true". The answer
            // is quoted because evaluateJavascript hands back a JSON-encoded value. With queued
            // answers A and B, the first eval polls A, and every later one peeks B.
            if (callback != null) callback.onReceiveValue(!script.startsWith("JSON.stringify(") ? "true"
                    : JSONObject.quote(answers.size() > 1 ? answers.poll() : answers.peek()));
        }
    }

    @Before public void start() {
        stubs.AndroidKeyStore.install();
        // Clearing keeps last and result from matching scripts left by an earlier test.
        Page.scripts.clear();
        tv = Robolectric.buildActivity(TvActivity.class).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // phone is the bridge object the page calls as ClearNative, and the tests call it directly
        // just as the page would.
        phone = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ClearNative");
    }

    @After public void close() {
        if (radio != null) radio.pause().stop().destroy();
        tv.pause().stop().destroy();
    }

    /**
     * Answers go in the order that the TV page's evals will consume them.
     */
    private static void pageAnswers(String... answers) { Page.answers.clear(); for (String answer : answers) Page.answers.add(answer); }

    /** Runs the main looper, as Android does, until the phone answers its page. */
    static Object result(String id, boolean ok) throws Exception {
        // The phone answers with a script of the form window.nativeResult(id,ok,value);. Matching
        // on this prefix ties the answer to one request.
        String prefix = "window.nativeResult(" + JSONObject.quote(id) + ",";
        // Polls every 5 ms for up to 60 seconds, idling the paused main looper on each pass so
        // that posted work runs.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : Page.scripts) if (script.startsWith(prefix)) {
                // substring(20) drops the 20 characters of "window.nativeResult(" and the end
                // drops ");". For example, window.nativeResult("7",true,{"a":1}); becomes the
                // array ["7",true,{"a":1}].
                JSONArray answer = new JSONArray("[" + script.substring(20, script.length() - 2) + "]");
                // The value is the assertion message, so a wrong outcome shows the error text.
                assertEquals(String.valueOf(answer.get(2)), ok, answer.getBoolean(1));
                return answer.get(2);
            }
        }
        throw new AssertionError("No answer to " + id);
    }

    /**
     * Returns the latest script containing call, or "" when none matches.
     */
    private String last(String call) { String found = ""; for (String script : Page.scripts) if (script.contains(call)) found = script; return found; }

    /** Pairs with the code in the TV's pairing dialog, as a user types it. */
    private JSONObject pair() throws Exception {
        // Advances the paused main looper by two seconds so the TV's posted and delayed work runs
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Matcher code = Pattern.compile("([0-9]{6})").matcher(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(code.find());
        return ok("pairAndroid", "{\"ip\":\"10.77.0.4\",\"code\":\"" + code.group(1) + "\"}");
    }

    @Test public void scanFindsTheTvAppByTheSweepAndAndroidTvsByNsd() throws Exception {
        // send returns the request id without waiting, which lets the NSD callbacks below be fed
        // before result is awaited.
        String id = send("scan", "{}");
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Living room"); service.setServiceType("_androidtvremote2._tcp.");
        // The found event carries only the name; the host is set before resolving, as a resolve
        // would fill it in.
        firstListener(() -> nsd.getDiscoveryListeners("_androidtvremote2._tcp.")).onServiceFound(service);
        service.setHost(InetAddress.getByName("10.77.0.9"));
        firstListener(() -> nsd.getResolveListeners(service)).onServiceResolved(service);

        JSONArray rows = (JSONArray) result(id, true);
        String sweep = "", named = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("ip").equals("10.77.0.4")) sweep = row.getString("brand") + " " + row.getString("os");
            if (row.getString("ip").equals("10.77.0.9")) named = row.getString("name");
        }
        assertEquals("android Android " + android.os.Build.VERSION.RELEASE, sweep);
        assertEquals("Living room", named);
    }

    @Test public void pairsWithTheCodeOnTheTvAndLosesTheTvWhenItUnpairs() throws Exception {
        // A wrong code is refused, and the message is checked only by substring.
        assertTrue(refused("pairAndroid", "{\"ip\":\"10.77.0.4\",\"code\":\"000000\"}").contains("كود الربط الجديد"));
        // Pairing returns the same readiness flag that connect reports next.
        assertTrue(pair().getBoolean("developerReady"));
        assertTrue(ok("connect", TV).getBoolean("developerReady"));
        JSONObject compatibility = ok("compatibility", TV);
        assertTrue(compatibility.getBoolean("receiver") && compatibility.getBoolean("paired"));
        assertEquals("0.8.80", compatibility.getString("version"));
        assertTrue(ok("connectionStatus", "{}").getBoolean("ready"));
        JSONObject info = ok("info", "{}");
        assertEquals("10.77.0.4 android", info.getString("tvIp") + " " + info.getString("brand"));

        // "Unpair devices" on the TV gives it a new token; the phone's old one is refused.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the unpair handled on the main thread take effect before the next request.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused("apps", "{}").contains("الربط محتاج يتجدد"));
        assertFalse(ok("connectionStatus", "{}").getBoolean("ready"));
    }

    @Test public void homeScreenJobsCarryTheCleanConfigAndPinsToTheTvPage() throws Exception {
        pair();
        pageAnswers("{\"applied\":true}");
        // Out-of-range values are clamped and unknown ones cleared: cardWidth 500 becomes 380,
        // glassOpacity 5 becomes 10, accent "red" becomes "", and the unknown key "extra" is
        // dropped.
        assertTrue(ok("apply", "{\"theme\":\"night\",\"cardWidth\":500,\"accent\":\"red\",\"glassOpacity\":5,\"extra\":1}").getBoolean("applied"));
        String applied = last("applyRemoteConfig");
        assertTrue(applied, applied.contains("\"cardWidth\":380,") && applied.contains("\"accent\":\"\",")
                && applied.contains("\"glassOpacity\":10,") && !applied.contains("extra"));
        assertEquals("Unknown theme", refused("apply", "{\"theme\":\"gta6\"}"));

        pageAnswers("{\"apps\":[{\"id\":\"local.tvmorph.tv.radio\",\"name\":\"Morph Radio\"}],\"pins\":[]}");
        assertEquals("Morph Radio", ok("apps", "{}").getJSONArray("apps").getJSONObject(0).getString("name"));
        // The app list is read through an eval of getRemoteState.
        assertTrue(last("JSON.stringify(").endsWith("window.ClearTV.getRemoteState())"));

        pageAnswers("{\"saved\":true,\"pins\":[\"local.tvmorph.tv.radio\"]}");
        assertTrue(ok("pins", "{\"pins\":[\"local.tvmorph.tv.radio\"]}").getBoolean("saved"));
        assertEquals("JSON.stringify(window.ClearTV.setRemotePins([\"local.tvmorph.tv.radio\"]))", last("setRemotePins"));
        // Twenty-five pins are refused, with the limit of 24 given in Arabic-Indic digits. The
        // next check shows the refused list never reaches the page.
        assertTrue(refused("pins", "{\"pins\":" + new JSONArray(java.util.Collections.nCopies(25, "a")) + "}").contains("٢٤"));
        assertFalse(last("setRemotePins").contains("\"a\""));

        // The page's draft is kept only as config() cleans it, and an unknown theme keeps the last one.
        phone.saveDraft("{\"theme\":\"emerald\",\"cardWidth\":100,\"customTitle\":\"" + "t".repeat(60) + "\"}");
        // This second draft, with an unknown theme, must not replace the emerald one.
        phone.saveDraft("{\"theme\":\"gta6\"}");
        JSONObject draft = ok("info", "{}").getJSONObject("draft");
        // The saved draft was cleaned as follows: cardWidth 100 raised to 220 and a 60-character
        // title cut to 48.
        assertEquals("emerald 220 48", draft.getString("theme") + " " + draft.getInt("cardWidth") + " " + draft.getString("customTitle").length());
    }

    @Test public void openedRadioHoldsProfileChangesButNotTheList() throws Exception {
        pair();
        pageAnswers("{\"profiles\":[{\"id\":\"default\",\"name\":\"Family\",\"active\":true}],\"active\":\"default\"}");
        assertEquals("default", ok("familyProfiles", "{\"operation\":\"list\"}").getString("active"));
        // open answers with a fixed message once the launch is sent; the started intent is read
        // next.
        assertEquals("تم إرسال أمر فتح التطبيق.", result(send("open", "{\"id\":\"local.tvmorph.tv.radio\"}"), true));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), opened.getComponent().getClassName());
        // The radio activity is built from the intent that open started, so it is running while
        // the profile changes are tried.
        radio = Robolectric.buildActivity(RadioActivity.class, opened).setup();

        // With the radio open, create is refused and never sent to the page, while the list still
        // answers from the last queued answer.
        assertTrue(refused("familyProfiles", "{\"operation\":\"create\",\"name\":\"Kids\"}").contains("لم يقبل"));
        assertFalse(last("familyAction").contains("create"));
        assertEquals("default", ok("familyProfiles", "{\"operation\":\"list\"}").getString("active"));
    }

    @Test public void tvSettingsMaintenanceParentalAndThemePacks() throws Exception {
        pair();
        assertEquals("fr", ok("tvSettings", "{\"language\":\"fr\"}").getString("language"));
        assertTrue(ok("maintenance", "{}").getBoolean("confirmationRequired"));
        assertTrue(ok("parentalStatus", "{}").has("serviceEnabled"));
        // A stop without the Accessibility service comes back as an error inside a successful
        // answer, not as a refusal.
        assertTrue(ok("parentalAction", "{\"id\":\"local.tvmorph.tv.radio\",\"operation\":\"stop\"}").getString("error").contains("Accessibility"));
        assertTrue(refused("parentalAction", "{\"id\":\"local.tvmorph.tv.radio\",\"operation\":\"time\",\"minutes\":0}").contains("لم يقبل"));

        // The first eval gets the 40% downloading state, which the phone page receives through
        // nativeProgress; later evals keep the installed answer.
        pageAnswers("{\"installed\":false,\"state\":\"downloading\",\"percent\":40}", "{\"installed\":true,\"state\":\"installed\",\"percent\":100}");
        assertTrue(ok("installThemePack", "{\"id\":\"egypt\"}").getBoolean("installed"));
        assertTrue(Page.scripts.contains("window.nativeProgress(\"TV theme pack: 40%\");"));
        assertEquals("JSON.stringify(window.ClearTV.ThemePacks.command({\"id\":\"egypt\"}))", last("ThemePacks"));
    }

    @Test public void remoteSetsTheTvVolumeAndSendsOtherKeysAndTextToItsPage() throws Exception {
        pair();
        assertTrue(ok("remoteConnect", "{}").getBoolean("ready"));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // VOLUP is handled natively on the TV: volume 5 becomes 6 without any page eval.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(ok("remoteKey", "{\"key\":\"VOLUP\"}").getBoolean("sent"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        pageAnswers("{\"sent\":true}");
        // Keys other than volume are passed to the page through Remote.key.
        assertTrue(ok("remoteKey", "{\"key\":\"UP\"}").getBoolean("sent"));
        assertEquals("JSON.stringify(window.ClearTV.Remote.key(\"UP\"))", last("Remote.key"));
        pageAnswers("{\"sent\":false,\"error\":\"Select a text field on the TV first.\"}");
        // An answer with sent false becomes a refusal carrying the page's own error text.
        assertEquals("Select a text field on the TV first.", refused("remoteText", "{\"text\":\"news\"}"));
        assertEquals("JSON.stringify(window.ClearTV.Remote.text(\"news\"))", last("Remote.text"));
    }
}
