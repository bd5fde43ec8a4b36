package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.security.SignatureException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.SamsungAccount;
import stubs.SamsungTv;

/**
 * The phone's Samsung jobs, sent as its page sends them, against the Samsung TV and account
 * stand-ins at 10.77.0.5; where the installed page would answer, a DevTools test double does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidTvJobsTest.Page.class)
public class SamsungJobsTest {
    /**
     * TV is the address every server binds to; DUID is the device id the TV reports and that
     * distributor certificates must name.
     */
    static final String TV = "10.77.0.5", DUID = "TESTDUID0001";
    private final Application app = RuntimeEnvironment.getApplication();
    private SamsungTv tv;
    private SamsungAccount account;
    private DevToolsPeer page;
    private MainActivity main;
    private MainActivity.Bridge phone;
    private int next;

    /**
     * Passing the distributor CA as authorCa makes the account issue author certificates that do
     * not chain to the bundled author CA.
     */
    static SamsungAccount account(String authorCa) throws Exception {
        return new SamsungAccount(TV, Paths.get("target/lan/internet.p12"), Paths.get(authorCa), Paths.get("stubs/samsung/ca-distributor.p12"));
    }

    @Before public void start() throws Exception {
        stubs.AndroidKeyStore.install();
        AndroidTvJobsTest.Page.scripts.clear();
        page = new DevToolsPeer(TV);
        // Whenever an app is started, the TV reports the DevToolsPeer's port as its debugging
        // port, which ties each installed page to the peer.
        tv = new SamsungTv(TV, DUID, (on, started) -> page.port());
        account = account("stubs/samsung/ca-author.p12");
        // The TV was selected before (connect), as scanAndConnect… checks.
        app.getSharedPreferences("cleartv", Context.MODE_PRIVATE).edit().putString("tvIp", TV).putString("tvBrand", "samsung").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone = (MainActivity.Bridge) shadowOf((WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("ClearNative");
    }

    @After public void stop() throws Exception {
        tv.close();
        account.close();
        page.close();
    }

    /** Runs the main looper until the phone answers its page. */
    private Object send(String action, String args, boolean ok) throws Exception {
        String id = "r" + (++next), prefix = "window.nativeResult(" + JSONObject.quote(id) + ",";
        phone.request(id, action, args);
        // Idles the main looper every 5 ms for up to 60 seconds so that answers posted from worker
        // threads reach the recorded scripts.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : AndroidTvJobsTest.Page.scripts) if (script.startsWith(prefix)) {
                // Dropping the 20-character "window.nativeResult(" and the closing ");" leaves
                // "id,ok,value", which parses as a three-element array; the value is also the
                // assertion message when the ok flag differs.
                JSONArray answer = new JSONArray("[" + script.substring(20, script.length() - 2) + "]");
                assertEquals(String.valueOf(answer.get(2)), ok, answer.getBoolean(1));
                return answer.get(2);
            }
            // An install may open the account page at any round, so the browser checks for it each
            // time.
            if (action.equals("install")) signIn();
        }
        throw new AssertionError("No answer to " + action);
    }

    private JSONObject ok(String action, String args) throws Exception { return (JSONObject) send(action, args, true); }

    /**
     * The phone's browser, when the app opened the account page: signs in with an e-mail and follows
     * the redirect to the app's loopback callback.
     */
    private void signIn() throws Exception {
        // A null means no page has been opened since the last check, so nothing is signed in.
        Intent view = shadowOf(app).getNextStartedActivity();
        if (view == null) return;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(200, ((HttpURLConnection) new URL(view.getDataString()).openConnection()).getResponseCode());
        HttpURLConnection form = (HttpURLConnection) new URL("https://account.samsung.com/mobile/account/signin.do").openConnection();
        // Redirects are not followed, so the 302 can be checked and its Location, the app's
        // loopback callback, fetched separately to complete the sign-in.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // The redirect_uri is taken from the account URL the app opened and sent back URL-encoded.
        form.getOutputStream().write(("email=viewer%40example.com&redirect_uri=" + URLEncoder.encode(
                Uri.parse(view.getDataString()).getQueryParameter("redirect_uri"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, form.getResponseCode());
        assertEquals(200, ((HttpURLConnection) new URL(form.getHeaderField("Location")).openConnection()).getResponseCode());
    }

    /** Runs job on its own thread while the main looper runs and the browser signs in when asked. */
    private <T> T withBrowser(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        // A job that waits for sign-in would block the test thread, so the test thread keeps
        // idling the looper and signing in until the task ends.
        for (; !task.isDone(); Thread.sleep(5)) { shadowOf(Looper.getMainLooper()).idle(); signIn(); }
        // The job's own exception is rethrown instead of the ExecutionException, so assertThrows
        // sees, for example, a SignatureException.
        try { return task.get(); } catch (ExecutionException error) { throw (Exception) error.getCause(); }
    }

    @Test public void scanAndConnectFindTheTvInDeveloperMode() throws Exception {
        JSONArray rows = (JSONArray) send("scan", "{}", true);
        String found = "";
        for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("ip").equals(TV)) found = rows.getJSONObject(i).getString("name");
        // The scan row's name comes from the TV at TV.
        assertEquals("[TV] Samsung stand-in", found);
        JSONObject row = ok("connect", "{\"ip\":\"" + TV + "\",\"platform\":\"samsung\"}");
        assertEquals("samsung UE55TU8000", row.getString("brand") + " " + row.getString("model"));
        // Connecting reads the model from the TV and reports it ready in developer mode.
        assertTrue(row.getBoolean("developerReady"));
    }

    @Test public void installSignsInOnceSignsTheWidgetAndTheTvRefusesANewAuthor() throws Exception {
        assertTrue(ok("install", "{\"theme\":\"night\",\"customTitle\":\"Salon\"}").getBoolean("installed"));
        SamsungTv.Widget widget = tv.apps.get("ClearMob01.Home");
        assertEquals("ClearMob01 index.html", widget.pkg + " " + widget.content);
        String initial = new String(widget.files.get("initial-config.js"), StandardCharsets.UTF_8);
        // The generated initial-config.js starts with a revision and carries the chosen custom
        // title.
        assertTrue(initial, initial.startsWith("window.ClearTVInitial={\"revision\":") && initial.contains("\"customTitle\":\"Salon\""));
        assertTrue(widget.files.containsKey("clear-tv.js"));
        // One sign-in yields one author certificate and one public-level distributor certificate
        // for DUID.
        assertEquals(Arrays.asList("author 100001", "distributor Public " + DUID), account.issued);
        // The debugging port is kept per TV under "samsungDebugPort:" plus its address.
        assertEquals(page.port(), app.getSharedPreferences("cleartv", Context.MODE_PRIVATE).getInt("samsungDebugPort:" + TV, 0));

        // The kept sign-in and certificates serve the next install; a new author is refused by the TV.
        assertTrue(ok("install", "{}").getBoolean("installed"));
        // The second install issues nothing new, so both certificates came from what was kept.
        assertEquals(2, account.issued.size());
        // Deleting the kept key and certificates forces a new author, whose signature the TV
        // refuses with the same message installError gives for signature errors.
        for (String kept : new String[] {"author-key.bin", "author-cert.bin", "distributor-cert.bin"}) app.deleteFile(kept);
        assertEquals("التوقيع مختلف عن النسخة المثبتة. احتفظ بشهادة المالك الأصلية؛ لم نحذف أي تطبيق.", send("install", "{}", false));
    }

    @Test public void customisingJobsEvaluateOnTheInstalledPage() throws Exception {
        ok("install", "{}");
        // Each answer pairs an expression fragment with the page's replies; ThemePacks gets a
        // progress reply and then a finished one, Catalog.get true then false, and SamsungMedia a
        // success then a failure.
        page.answer("applyRemoteConfig", "{\"applied\":true}").answer("getRemoteState", "{\"apps\":[{\"id\":\"org.tizen.browser\"}]}")
                .answer("setRemotePins", "{\"saved\":true}").answer("Catalog.get", true, false)
                .answer("ThemePacks", "{\"installed\":false,\"percent\":40}", "{\"installed\":true}")
                .answer("SamsungMedia", "{\"ok\":true,\"value\":{\"connected\":true}}", "{\"ok\":false,\"error\":\"The provider refused these details.\"}")
                .answer("familyAction", "{\"active\":\"default\"}").answer("Remote.key", "{\"sent\":true}").answer("!!", true);
        // The card width of 900 is sent as 380, as the first evaluated expression shows.
        assertTrue(ok("apply", "{\"theme\":\"night\",\"cardWidth\":900}").getBoolean("applied"));
        assertEquals("org.tizen.browser", ok("apps", "{}").getJSONArray("apps").getJSONObject(0).getString("id"));
        assertTrue(ok("pins", "{\"pins\":[\"org.tizen.browser\"]}").getBoolean("saved"));
        // The open job checks the catalog first: the first lookup answers true, the second false,
        // so the second open reports the app missing.
        assertEquals("تم إرسال أمر الفتح للتلفزيون.", send("open", "{\"id\":\"org.tizen.browser\"}", true));
        assertEquals("التطبيق غير موجود على التلفزيون.", send("open", "{\"id\":\"gone\"}", false));
        assertTrue(ok("installThemePack", "{\"id\":\"egypt\"}").getBoolean("installed"));
        String profile = "{\"type\":\"xtream\",\"server\":\"http://10.77.0.7:8080\",\"username\":\"u\",\"password\":\"p\"}";
        assertTrue(ok("iptvConnect", profile).getBoolean("connected"));
        // The profile is kept in the Vault under "iptv-profile", with the username unchanged.
        assertEquals("u", new JSONObject(new String(new Vault(app).get("iptv-profile"), StandardCharsets.UTF_8)).getString("username"));
        // A page reply with ok false becomes a refusal carrying the provider's error text.
        assertEquals("The provider refused these details.", send("iptvList", "{\"kind\":\"live\"}", false));
        assertEquals("default", ok("familyProfiles", "{\"operation\":\"list\"}").getString("active"));
        assertTrue(ok("connectionStatus", "{}").getBoolean("ready"));
        // Without mode native, remoteConnect uses the installed page and reports native false.
        assertFalse(ok("remoteConnect", "{}").getBoolean("native"));
        assertTrue(ok("remoteKey", "{\"key\":\"UP\"}").getBoolean("sent"));

        List<String> sent = page.expressions;
        assertTrue(sent.get(0), sent.get(0).startsWith("JSON.stringify(window.ClearTV.applyRemoteConfig({\"theme\":\"night\",\"cardWidth\":380,"));
        assertTrue(sent.contains("(window.ClearTV&&ClearTV.ThemePacks)?JSON.stringify(ClearTV.ThemePacks.command({\"id\":\"egypt\"})):'{\"legacyBundled\":true}'"));
        assertTrue(sent.contains("SamsungMedia.action(\"list\",{\"kind\":\"live\"}).then(function(r){return JSON.stringify({ok:true,value:r});},"
                + "function(e){return JSON.stringify({ok:false,error:e.message});})"));
        assertTrue(sent.contains("JSON.stringify(window.ClearTV.Remote.key(\"UP\") )"));
    }

    @Test public void nativeRemoteSendsKeysAndTextWithTheKeptToken() throws Exception {
        assertTrue(ok("remoteConnect", "{\"mode\":\"native\"}").getBoolean("native"));
        List<String> keys = Arrays.asList("UP", "DOWN", "LEFT", "RIGHT", "ENTER", "RETURN", "HOME", "VOLUP", "VOLDOWN", "MUTE", "PLAY", "PAUSE", "CHUP", "CHDOWN", "SOURCE");
        for (String key : keys) assertTrue(ok("remoteKey", "{\"key\":\"" + key + "\"}").getBoolean("sent"));
        assertTrue(ok("remoteText", "{\"text\":\"أخبار\"}").getBoolean("sent"));
        assertEquals("Unsupported key", send("remoteKey", "{\"key\":\"FAVORITE\"}", false));
        // The pairing token is kept under the TV's address with dots replaced by underscores.
        String token = new String(new Vault(app).get("samsung-remote-10_77_0_5"), StandardCharsets.UTF_8);
        // The TV issued exactly one token, the one the Vault keeps.
        assertEquals(List.of(token), List.copyOf(tv.tokens));

        // The kept token passes without asking the TV's user; a remote the user declines is reported.
        tv.deny = true;
        ok("remoteConnect", "{\"mode\":\"native\"}");
        ok("remoteKey", "{\"key\":\"HOME\"}");
        tv.tokens.clear();
        // Once the TV forgets its tokens, the kept one is rejected and connecting is refused.
        assertTrue(((String) send("remoteConnect", "{\"mode\":\"native\"}", false)).startsWith("الريموت الشبكي مش جاهز"));
        // Waits up to 5 seconds for 17 messages: the 15 keys, the text and HOME.
        for (long end = System.currentTimeMillis() + 5000; tv.received.size() < 17 && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertEquals(keys.size() + 2, tv.received.size());
        for (int i = 0; i < keys.size(); i++) assertEquals("KEY_" + keys.get(i), tv.received.get(i));
        // Indices 15 and 16 hold the text message and the HOME sent with the kept token.
        assertEquals(Arrays.asList("text: أخبار", "KEY_HOME"), tv.received.subList(15, 17));
    }

    @Test public void certificatesMustChainToTheBundledCasAndNameTheTv() throws Exception {
        // The no-op callback drops progress text.
        Certificates certificates = new Certificates(main, text -> {});
        account.close();
        account = account("stubs/samsung/ca-distributor.p12");
        // The issued author certificate does not chain to the bundled author CA, so get throws and
        // nothing is kept.
        assertThrows(SignatureException.class, () -> withBrowser(() -> certificates.get(DUID)));
        assertNull(new Vault(app).get("author-cert.bin"));

        account.close();
        account = account("stubs/samsung/ca-author.p12");
        // Deleting the saved sign-in makes the next get sign in again through the browser.
        app.deleteFile("samsung-auth.bin");
        Certificates.Bundle bundle = withBrowser(() -> certificates.get(DUID));
        // The author chain's second certificate is the bundled ca-author.cer, read with a
        // 100,000-byte limit.
        assertEquals(Certificates.certificate(Network.read(app.getAssets().open("ca-author.cer"), 100000)), bundle.author.get(1));
        assertTrue(String.valueOf(bundle.distributor.get(0).getSubjectAlternativeNames()).contains("URN:tizen:deviceid=" + DUID));
        // Another TV gets its own distributor certificate; the author's is kept.
        certificates.get("OTHERTV0002");
        // The kept sign-in and author certificate serve the new TV, so only one more distributor
        // certificate is issued and no browser is needed.
        assertEquals(Arrays.asList("author 100001", "distributor Public " + DUID, "distributor Public OTHERTV0002"), account.issued);
    }

    @Test public void wgtImportSignsWithThePartnerLevelItDeclares() throws Exception {
        ByteArrayOutputStream wgt = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(wgt)) {
            zip.putNextEntry(new ZipEntry("config.xml"));
            // The drminfo privilege declared in config.xml is what raises the signing level to
            // partner.
            zip.write(("<widget xmlns=\"http://www.w3.org/ns/widgets\" xmlns:tizen=\"http://tizen.org/ns/widgets\"><name>Player</name>"
                    + "<tizen:application id=\"Player0001.Main\" package=\"Player0001\"/>"
                    + "<tizen:privilege name=\"http://developer.samsung.com/privilege/drminfo\"/></widget>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<p>Player</p>".getBytes(StandardCharsets.UTF_8));
        }
        SamsungWidget widget = SamsungWidget.read(new ByteArrayInputStream(wgt.toByteArray()));
        assertEquals("partner", withBrowser(() -> SamsungWgtInstaller.install(main, TV, widget, text -> {})).getString("certificateLevel"));
        assertEquals("Player", tv.apps.get("Player0001.Main").name);
        // The second issued certificate is a partner-level distributor certificate for DUID.
        assertEquals("distributor Partner " + DUID, account.issued.get(1));
        // The partner-level distributor certificate is not kept in the Vault.
        assertNull(new Vault(app).get("distributor-cert.bin"));
        assertTrue(tv.files.isEmpty());
    }
}
