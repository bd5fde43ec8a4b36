/*
 * Robolectric tests that drive MainActivity's ClearNative bridge the way the phone page does,
 * reading each answer from the scripts the AndroidTvJobsTest.Page shadow records. Each test builds
 * a fresh activity in start, takes the bridge from its WebView and hands it to the inherited send,
 * ok and refused helpers, which number requests and wait for results. The static Page.scripts list
 * and Network.known are shared across tests, so they are cleared before use. The cases cover
 * version comparison, cast settings, image picking, appearance and language, outgoing links, back
 * and resume, scan merging, draft limits and install error text.
 */
package local.cleartv.mobile;

import static local.cleartv.mobile.AndroidTvJobsTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/** The phone page's own jobs and bridge calls (ClearNative), sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidTvJobsTest.Page.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhonePageJobsTest extends PhonePageRequests {
    /**
     * The Robolectric application: MainActivity reads its package manager for the installed
     * version and its "cleartv" shared preferences for settings, so the tests change and check
     * those directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /**
     * Clearing the recorded scripts first stops an answer left from an earlier test from matching
     * a new request id, because ids restart at r1 in every test instance.
     */
    @Before public void start() {
        AndroidTvJobsTest.Page.scripts.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // setup() runs the activity through create, start and resume; its content view's first
        // child is the page WebView, and the bridge registered on it under "ClearNative" becomes
        // the inherited phone field that send needs.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        phone = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ClearNative");
    }

    @Test public void phoneUpdateComparesTheInstalledVersionWithThePhoneEntryOfTheCatalog() throws Exception {
        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"))) {
            JSONObject update = ok("phoneUpdateInfo", "{}");
            assertEquals("1.0.0 1.0.1", update.getString("installed") + " " + update.getString("latest"));
            // A build suffix after "+" is dropped before comparing, so "1.0.0+7" is reported as
            // installed "1.0.0".
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0.0+7";
            assertEquals("1.0.0", ok("phoneUpdateInfo", "{}").getString("installed"));
            // A two-part "1.0" is not accepted as a release version, and the request is refused
            // rather than compared.
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
            assertEquals("Could not verify the phone release version.", refused("phoneUpdateInfo", "{}"));
        }
    }

    @Test public void castSettingsSayWhetherTheSystemOpenedThem() throws Exception {
        assertTrue(ok("openCastSettings", "{}").getBoolean("opened"));
        // The first call starts an activity for the cast-settings action and reports opened true.
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // With checkActivities(true), the shadow application throws when no activity resolves an
        // intent; the bridge then answers opened false instead of failing the request.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(ok("openCastSettings", "{}").getBoolean("opened"));
    }

    /**
     * Must follow a pickImage request that started the picker: it takes the latest
     * activity-for-result intent, checks that it is an image-only OPEN_DOCUMENT, and delivers the
     * given result back to main as the picker would.
     */
    private void answerPicker(int result, Intent data) {
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", picker.getAction() + " " + picker.getType());
        shadowOf(main).receiveResult(picker, result, data);
    }

    @Test public void pickedImageBecomesTheDataUrlWhileCancelledAndOverlappingPicksAreRefused() throws Exception {
        File file = File.createTempFile("logo", ".png");
        file.deleteOnExit();
        // A freshly created ARGB_8888 bitmap is fully transparent, so the check on pixel (0, 0)
        // below shows that the picked image keeps its alpha and stays PNG.
        Bitmap logo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        try (FileOutputStream output = new FileOutputStream(file)) { logo.compress(Bitmap.CompressFormat.PNG, 100, output); }
        String picked = send("pickImage", "{\"role\":\"logo\"}");
        answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The pick stays pending until answerPicker delivers the file; result then waits for the
        // answer to that id and expects success.
        JSONObject image = (JSONObject) result(picked, true);
        assertTrue(image.getString("role").equals("logo") && image.getString("data").startsWith("data:image/png;base64,"));
        // The 22 characters skipped are exactly "data:image/png;base64,", leaving only the Base64
        // PNG bytes.
        byte[] png = Base64.decode(image.getString("data").substring(22), Base64.DEFAULT);
        assertEquals(0, Color.alpha(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0)));

        String cancelled = send("pickImage", "{\"role\":\"art\"}");
        // A cancelled picker returns no data, and the request is answered as a failure carrying
        // the page's message.
        answerPicker(Activity.RESULT_CANCELED, null);
        assertEquals("تم إلغاء اختيار الصورة.", result(cancelled, false));

        // Only the logo and art roles are accepted; any other role is refused before a picker
        // opens.
        assertEquals("Invalid image role", refused("pickImage", "{\"role\":\"poster\"}"));
        // This pick is never answered, so it stays open and the next pick is refused while it
        // does.
        send("pickImage", "{\"role\":\"art\"}");
        assertEquals("اختار الصورة الحالية الأول.", refused("pickImage", "{\"role\":\"logo\"}"));
    }

    @Test public void bridgeKeepsAppearanceAndLanguageOpensLinksAndLeavesBackAndResumeToThePage() throws Exception {
        // Window colours are applied on the main looper, so it is idled after each change before
        // the bars are read.
        phone.setAppearance("dark");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(18, 28, 50), main.getWindow().getStatusBarColor());
        // An unknown appearance such as "sepia" is stored as "light", which paints the navigation
        // bar rgb(252, 250, 246).
        phone.setAppearance("sepia");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.rgb(252, 250, 246), main.getWindow().getNavigationBarColor());
        assertEquals("light", context.getSharedPreferences("cleartv", Context.MODE_PRIVATE).getString("appearance", ""));

        // Before any setLanguage call the settings report "ar".
        assertEquals("{\"language\":\"ar\"}", phone.settingsJson());
        for (String language : new String[] {"en", "fr", "zh", "ja", "ar"}) {
            phone.setLanguage(language);
            assertEquals("{\"language\":\"" + language + "\"}", phone.settingsJson());
        }
        // Neither an unsupported code nor a quote-and-brace string changes the kept "ar", so no
        // text can break out of the settings JSON.
        phone.setLanguage("de");
        phone.setLanguage("\"}");
        assertEquals("{\"language\":\"ar\"}", phone.settingsJson());

        phone.openSupport();
        phone.openPayPalSupport();
        phone.openPhoneUpdate();
        phone.openTVDownload();
        phone.openDownloadCenter("vidaa");
        phone.openDownloadCenter("webos");
        // The link calls reach the system through the main looper, so it is idled before the
        // started intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> links = new HashSet<>();
        // Every started intent is drained into a set, so the check below does not depend on the
        // order the links were opened.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            links.add(intent.getAction() + " " + intent.getData());
        // Each call opens one VIEW link; the vidaa download centre gets its own platform query,
        // while webos gets the all-platforms page.
        assertEquals(Set.of("android.intent.action.VIEW https://donate.stripe.com/DONATION_LINK_ID",
                "android.intent.action.VIEW https://www.paypal.com/donate/?business=donations%40tvapp.example&currency_code=CAD",
                "android.intent.action.VIEW https://tvapp.example/download/phone",
                "android.intent.action.VIEW https://tvapp.example/download/android",
                "android.intent.action.VIEW https://tvapp.example/?platform=vidaa",
                "android.intent.action.VIEW https://tvapp.example/?platform=all"), links);

        // Back is handed to the page's handleBack script instead of finishing the activity.
        main.onBackPressed();
        assertTrue(AndroidTvJobsTest.Page.scripts.contains("window.handleBack&&window.handleBack();"));
        assertFalse(main.isFinishing());
        // Clearing here makes the resume script the first one recorded.
        AndroidTvJobsTest.Page.scripts.clear();
        controller.pause().resume();
        // After a resume the connection and update checks are sent to the page within 300 ms of
        // main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("if(window.checkMorphConnection)checkMorphConnection();if(window.MorphUpdates)MorphUpdates.check()",
                AndroidTvJobsTest.Page.scripts.get(0));
    }

    /** A Hisense TV (no VIDAA named) that answers SSDP searches from 10.77.0.7 and serves its description there. */
    private static AutoCloseable hisense() throws Exception {
        // Port 0 lets the system choose a free port; the SSDP reply below reads it back with
        // getAddress().getPort().
        HttpServer http = HttpServer.create(new InetSocketAddress("10.77.0.7", 0), 0);
        http.createContext("/tv.xml", exchange -> {
            byte[] xml = ("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>Living room</friendlyName><manufacturer>Hisense</manufacturer><modelName>65A6</modelName></device></root>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        http.start();
        // Binding to the SSDP group address and port and joining on lan0 lets this socket receive
        // the scanner's M-SEARCH datagrams.
        MulticastSocket group = new MulticastSocket(new InetSocketAddress("239.255.255.250", 1900));
        group.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lan0"));
        DatagramSocket reply = new DatagramSocket(new InetSocketAddress("10.77.0.7", 0));
        Thread answer = new Thread(() -> {
            byte[] buffer = new byte[2048], found = ("HTTP/1.1 200 OK\r\nLOCATION: http://10.77.0.7:" + http.getAddress().getPort() + "/tv.xml\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            try {
                while (true) {
                    DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                    group.receive(search);
                    // Only M-SEARCH datagrams get the 200 OK whose LOCATION points at /tv.xml; any
                    // other traffic to the group is ignored.
                    if (new String(buffer, 0, search.getLength(), StandardCharsets.US_ASCII).startsWith("M-SEARCH"))
                        reply.send(new DatagramPacket(found, found.length, search.getSocketAddress()));
                }
            } catch (IOException closed) { }
        });
        // Closing the sockets makes receive throw, which ends the loop through the caught
        // IOException; as a daemon the thread can never keep the JVM running.
        answer.setDaemon(true);
        answer.start();
        return () -> { group.close(); reply.close(); http.stop(0); };
    }

    @Test public void scanMergesSsdpAndNsdRowsAndKeepsVidaaChosenByHand() throws Exception {
        // TVs remembered by earlier tests would otherwise appear in this scan's rows.
        Network.known.clear();
        // A loopback address is refused as not being a local IPv4 TV address.
        assertEquals("اكتب عنوان IPv4 محلي صحيح للتلفزيون.", refused("connect", "{\"ip\":\"127.0.0.1\",\"platform\":\"vidaa\"}"));
        JSONObject manual = ok("connect", "{\"ip\":\"10.77.0.7\",\"platform\":\"vidaa\"}");
        // Chosen by hand before any scan, the TV is recorded with source manual and
        // networkObserved false.
        assertEquals("vidaa manual false", manual.getString("brand") + " " + manual.getString("systemSource") + " " + manual.getBoolean("networkObserved"));

        JSONArray rows;
        try (AutoCloseable tv = hisense()) {
            // The scan answers later, so the test feeds NSD events while it runs.
            String id = send("scan", "{}");
            // The same TV also announces an Android TV remote service.
            ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("Hisense remote");
            service.setServiceType("_androidtvremote2._tcp.");
            firstListener(() -> nsd.getDiscoveryListeners("_androidtvremote2._tcp.")).onServiceFound(service);
            service.setHost(InetAddress.getByName("10.77.0.7"));
            firstListener(() -> nsd.getResolveListeners(service)).onServiceResolved(service);
            rows = (JSONArray) result(id, true);
        }
        String seen = "";
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("ip").equals("10.77.0.7")) seen += row.getString("brand") + " " + row.getString("systemSource") + " " + row.getString("name") + ";";
        }
        // Exactly one row remains for the address: the SSDP and NSD sightings merge, the
        // hand-chosen vidaa brand and manual source survive the description's manufacturer, and
        // the name comes from the SSDP friendly name.
        assertEquals("vidaa manual Living room;", seen);

        // Connecting again after the scan picks up the discovered name, marks the row
        // discoveryOnly and omits networkObserved.
        JSONObject confirmed = ok("connect", "{\"ip\":\"10.77.0.7\",\"platform\":\"vidaa\"}");
        assertEquals("vidaa Living room", confirmed.getString("brand") + " " + confirmed.getString("name"));
        assertTrue(confirmed.getBoolean("discoveryOnly") && !confirmed.has("networkObserved"));
    }

    @Test public void draftKeepsOnlyWhatConfigAllows() throws Exception {
        String png = "data:image/png;base64,";
        // With the 22-character PNG prefix, the B image is 90,000 characters and kept, while the C
        // image at 90,001 is dropped; the javascript: entry is dropped and the JPEG is kept; the
        // sixth, though well formed, is also left out.
        JSONArray backgrounds = new JSONArray().put(png + "AAAA").put("javascript:alert(1)").put(png + "B".repeat(89_978))
                .put(png + "C".repeat(89_979)).put("data:image/jpeg;base64,DDDD").put(png + "EEEE");
        phone.saveDraft(new JSONObject().put("theme", "ahli-saudi").put("customSubtitle", "s".repeat(70))
                .put("heroTitleSize", 125).put("heroLogoSize", 125).put("heroArtSize", 10).put("textOffsetX", -40).put("logoOffsetY", 30)
                .put("slideshowSeconds", 2).put("iconTint", "#00ff0g").put("highlightColor", "#00FF00").put("cardColor", "#123456")
                .put("logoImage", png + "L".repeat(239_977)).put("artImage", png + "A".repeat(239_978)).put("backgroundImages", backgrounds).toString());
        JSONObject draft = ok("info", "{}").getJSONObject("draft");
        // Traced: subtitle 70 is cut to 64, title size 125 to 120, logo size 125 kept, art size 10
        // raised to 70, offsets -40 and 30 held at -25 and 25, slideshow 2 raised to 8, the
        // invalid tint emptied, and the logo (22 + 239,977 = 239,999 characters) kept while the
        // art at 240,000 becomes empty.
        assertEquals("ahli-saudi 64 120 125 70 -25 25 8  #00FF00 #123456 239999 0", draft.getString("theme") + " " + draft.getString("customSubtitle").length()
                + " " + draft.getInt("heroTitleSize") + " " + draft.getInt("heroLogoSize") + " " + draft.getInt("heroArtSize")
                + " " + draft.getInt("textOffsetX") + " " + draft.getInt("logoOffsetY") + " " + draft.getInt("slideshowSeconds")
                + " " + draft.getString("iconTint") + " " + draft.getString("highlightColor") + " " + draft.getString("cardColor")
                + " " + draft.getString("logoImage").length() + " " + draft.getString("artImage").length());
        assertEquals(new JSONArray().put(backgrounds.get(0)).put(backgrounds.get(2)).put(backgrounds.get(4)).toString(),
                draft.getJSONArray("backgroundImages").toString());
    }

    @Test public void installErrorsAreReadInOrderAndKeepTheOutputsTail() {
        // The staging check runs before the signature check: this text also contains "author cert"
        // but is read as error 116.
        assertTrue(MainActivity.installError("download failed [116] author cert").startsWith("Samsung could not stage the installation (116)."));
        String signature = "التوقيع مختلف عن النسخة المثبتة. احتفظ بشهادة المالك الأصلية؛ لم نحذف أي تطبيق.";
        // The signature match ignores case, and the code 118022 alone gives the same message.
        assertEquals(signature, MainActivity.installError("AUTHOR certificate mismatch"));
        assertEquals(signature, MainActivity.installError("error 118022"));
        // A certificate rejection with no known code keeps the TV's own text after the message.
        assertEquals("التلفزيون رفض شهادة التوقيع. لم يتم تأكيد التثبيت. Cert invalid", MainActivity.installError("Cert invalid"));
        // Unrecognised output keeps only its last 500 characters: of the 1,200 given, only the 500
        // "b"s follow the prefix.
        assertEquals("التثبيت لم ينجح: " + "b".repeat(500), MainActivity.installError("a".repeat(700) + "b".repeat(500)));
        assertEquals("short", MainActivity.tail("short"));
    }
}
