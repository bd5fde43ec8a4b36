/*
 * Exercises TvActivity's "TVNative" bridge and the helpers around it under Robolectric. Tests open
 * dialogs, click items and buttons, and check the intents started, the preferences saved and the
 * toasts shown. launcher() builds a focused TvActivity and fires the page-finished callback by
 * hand before handing back the bridge, and close() tears that activity down after each test.
 * HomeOverrideService, BackReturnPolicy, BootReceiver and UiSettings are driven directly with
 * synthetic events, key timings, broadcasts and JSON. Packages the code must find are registered
 * first through the shadow package manager.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's own jobs: Home override and quick return, startup and Android settings, apps & storage, UI settings, store, browser, exit. */
@RunWith(RobolectricTestRunner.class)
public class LauncherToolsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so close() can pause, stop and destroy the activity a test started; it stays null in
     * tests that never call launcher().
     */
    private ActivityController<TvActivity> tv;

    @After public void close() { if (tv != null) tv.pause().stop().destroy(); }

    /** The launcher in front with its page loaded. */
    private TvActivity.Bridge launcher() {
        // Window focus is set so the activity behaves as the app in front.
        tv = Robolectric.buildActivity(TvActivity.class).setup().windowFocusChanged(true);
        WebView page = (WebView) ((ViewGroup) tv.get().findViewById(android.R.id.content)).getChildAt(0);
        // The shadow WebView never loads the page itself, so the finished callback is fired with
        // the last loaded URL before the bridge is used.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return (TvActivity.Bridge) shadowOf(page).getJavascriptInterface("TVNative");
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Idles first because dialogs may be shown from queued main-looper tasks; returns the most
     * recently shown one.
     */
    private static AlertDialog dialog() { idle(); return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Idles after the click so whatever the button queues (preference writes, intents, follow-up
     * dialogs) has run before assertions.
     */
    private static void press(int button) { dialog().getButton(button).performClick(); idle(); }

    /**
     * Returns null when nothing was started since the last call, which the tests use to prove a
     * step launched nothing.
     */
    private Intent started() { idle(); return shadowOf(app).getNextStartedActivity(); }

    /**
     * Registers a package's ".Main" activity with a MAIN filter plus the given categories, so
     * launcher and Home queries can resolve it.
     */
    private ComponentName install(String pkg, String... categories) {
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) filter.addCategory(category);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        return activity;
    }

    /**
     * Mimics the event sent when the given component's window comes to the front.
     */
    private static AccessibilityEvent window(ComponentName shown) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(shown.getPackageName());
        event.setClassName(shown.getClassName());
        return event;
    }

    @Test public void homeOverrideRelaunchesTheLauncherAndPausesALoop() throws Exception {
        ResolveInfo resolve = new ResolveInfo();
        // Reads the service's declared configuration through its meta-data. The checks below pin
        // window-state events only, a 120 ms notification timeout and key-event filtering.
        resolve.serviceInfo = app.getPackageManager().getServiceInfo(new ComponentName(app, HomeOverrideService.class), PackageManager.GET_META_DATA);
        AccessibilityServiceInfo config = new AccessibilityServiceInfo(resolve, app);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, config.eventTypes);
        assertEquals(120, config.notificationTimeout);
        assertTrue((config.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS) != 0);

        ComponentName stock = install("com.example.tvlauncher", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the other app the preferred Home so pressing Home resolves to it, the case the
        // override has to undo.
        app.getPackageManager().addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, stock);
        UiSettings.prefs(app).edit().putBoolean("overrideHome", true).commit();
        ServiceController<HomeOverrideService> service = Robolectric.buildService(HomeOverrideService.class).create();
        // Connection is signalled by hand; running() reports true only between this and destroy.
        service.get().onServiceConnected();
        assertTrue(HomeOverrideService.running());

        for (int launch = 1; launch <= 3; launch++) {
            service.get().onAccessibilityEvent(window(stock));
            // Advancing the clock 400 ms lets any delayed relaunch fire before started() looks for
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            Intent relaunch = started();
            assertEquals(TvActivity.class.getName(), relaunch.getComponent().getClassName());
            assertTrue(relaunch.hasCategory(Intent.CATEGORY_HOME) && relaunch.getBooleanExtra("homeOverrideLaunch", false));
        }
        // The launcher never kept focus: the fourth Home within 20 s is a loop with another launcher.
        service.get().onAccessibilityEvent(window(stock));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // No relaunch on the fourth event: the override turned itself off in preferences and told
        // the user with a toast.
        assertNull(started());
        assertFalse(UiSettings.prefs(app).getBoolean("overrideHome", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Home override paused"));
        service.destroy();
        assertFalse(HomeOverrideService.running());
    }

    @Test public void doubleBackWithin650MsReturnsFromTheOpenedApp() {
        BackReturnPolicy back = new BackReturnPolicy();
        // In key(), the fourth argument is the repeat count, so 1 at 5700 is a held key, and the
        // last argument is the event time in ms.
        int down = KeyEvent.ACTION_DOWN, up = KeyEvent.ACTION_UP, code = KeyEvent.KEYCODE_BACK;
        back.arm("com.example.app");
        back.window("com.example.app");
        assertFalse(back.key(true, down, code, 0, 1000));
        assertFalse(back.key(true, up, code, 0, 1050));
        // The second down at 1650 is exactly 650 ms after the first at 1000, so it pairs and is
        // consumed, as is its up at 1700.
        assertTrue(back.key(true, down, code, 0, 1650));
        assertTrue(back.key(true, up, code, 0, 1700));
        // A match disarms; a slow second press, a held key, another key or another app never pair.
        assertFalse(back.key(true, down, code, 0, 1800));
        back.arm("com.example.app");
        back.window("com.example.app");
        assertFalse(back.key(true, down, code, 0, 5000));
        // 5651 is 651 ms after 5000, one past the window, so it does not pair.
        assertFalse(back.key(true, down, code, 0, 5651));
        assertFalse(back.key(true, down, code, 1, 5700));
        assertFalse(back.key(true, down, KeyEvent.KEYCODE_DPAD_CENTER, 0, 5750));
        back.window("com.example.other");
        assertFalse(back.key(true, down, code, 0, 5800));
        // The same press with the first argument false never pairs.
        assertFalse(back.key(false, down, code, 0, 5900));
    }

    @Test public void startupAndAndroidSettingsToolsOpenTheirScreens() throws Exception {
        TvActivity.Bridge bridge = launcher();
        bridge.wifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        bridge.deviceSettings();
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());
        bridge.startup();
        // Item 4 leads to a second list, whose item 2 opens accessibility settings without
        // touching preferences.
        assertEquals(5, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(4);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
        bridge.startup();
        shadowOf(dialog()).clickOnItem(1);
        // Confirming item 1 turns on overrideHome and sends the user to accessibility settings,
        // where the service is enabled.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(UiSettings.prefs(app).getBoolean("overrideHome", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());
        bridge.returnSettings();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(UiSettings.prefs(app).getBoolean("returnExternal", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().getAction());

        // Launch when TV starts: the boot broadcast then opens the launcher without the pairing dialog.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // While boot launch is off, the broadcast starts nothing.
        assertNull(started());
        bridge.bootSettings();
        shadowOf(dialog()).clickOnItem(0);
        // Item 0 of the boot dialog turns it on, and deviceInfo reports that to the page as
        // bootEnabled.
        assertTrue(new JSONObject(bridge.deviceInfo()).getBoolean("bootEnabled"));
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent boot = started();
        assertEquals(TvActivity.class.getName(), boot.getComponent().getClassName());
        assertTrue(boot.getBooleanExtra("bootLaunch", false));
    }

    @Test public void appsAndStorageHandsUninstallToTheSystem() {
        install("com.example.game", Intent.CATEGORY_LEANBACK_LAUNCHER);
        TvActivity.Bridge bridge = launcher();
        bridge.maintenance();
        AlertDialog list = dialog();
        // The title carries the free and total storage on a second line.
        assertTrue(String.valueOf(shadowOf(list).getTitle()).matches("Apps & storage\n.+ free of .+"));
        // One entry, the app installed above, which makes it the only thing the list finds.
        assertEquals(1, shadowOf(list).getItems().length);
        shadowOf(list).clickOnItem(0);
        assertEquals(2, shadowOf(dialog()).getItems().length);
        // Item 1 of the app's two actions, confirmed, leads to the delete intent below. The
        // launcher removes nothing itself; it only sends ACTION_DELETE for the package.
        shadowOf(dialog()).clickOnItem(1);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent delete = started();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.game", String.valueOf(delete.getData()));
    }

    @Test public void phoneSavesUiSettingsThePageReads() throws Exception {
        TvActivity.Bridge bridge = launcher();
        HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:8787/settings").openConnection();
        // The request is accepted only with the token the launcher keeps in its activity
        // preferences.
        c.setRequestProperty("X-TV-Morph-Token", tv.get().getPreferences(Activity.MODE_PRIVATE).getString("token", ""));
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write("{\"language\":\"ar\",\"theme\":\"ahly\",\"scale\":\"fill\"}".getBytes(StandardCharsets.UTF_8)); }
        JSONObject saved = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("ar", saved.getString("language"));
        // The page sees exactly the JSON the HTTP reply returned, so both read the same stored
        // settings.
        assertEquals(saved.toString(), bridge.settingsJson());
        JSONObject read = new JSONObject(bridge.settingsJson());
        assertEquals("ahly", read.getString("theme"));
        assertEquals("fill", read.getString("scale"));
    }

    @Test public void uiSettingsClampOrDropInvalidValues() throws Exception {
        JSONObject saved = UiSettings.save(app, new JSONObject("{\"clockOffsetMinutes\":68,\"glassOpacity\":95,"
                + "\"fontScaleAr\":200,\"fontScaleEn\":50,\"theme\":\"unknown\",\"language\":\"de\",\"scale\":\"zoom\","
                + "\"accent\":\"#12345g\",\"cardColor\":\"#A1b2C3\",\"viewerName\":\"abcdefghijklmnopqrstuvwxyz\","
                + "\"viewerId\":\"guest\",\"visualEffects\":{\"blur\":true,\"glow\":\"yes\",\"other\":true}}"));
        // 68 becomes 75, a multiple of 15; at 331, -5000 is held at the -720 floor.
        assertEquals(75, saved.getInt("clockOffsetMinutes"));
        // Out-of-range numbers are pulled to the nearest bound (95 to 80, 200 to 130, 50 to 80);
        // unknown theme, language and scale values fall back to night, en and fit.
        assertEquals(80, saved.getInt("glassOpacity"));
        assertEquals(130, saved.getInt("fontScaleAr"));
        assertEquals(80, saved.getInt("fontScaleEn"));
        assertEquals("night", saved.getString("theme"));
        assertEquals("en", saved.getString("language"));
        assertEquals("fit", saved.getString("scale"));
        // "#12345g" has a non-hex digit, so the accent is emptied, while mixed-case "#A1b2C3" is
        // kept as given.
        assertEquals("", saved.getString("accent"));
        assertEquals("#A1b2C3", saved.getString("cardColor"));
        // The viewer name is cut to its first 24 characters, and the unrecognised viewerId becomes
        // "default".
        assertEquals("abcdefghijklmnopqrstuvwx", saved.getString("viewerName"));
        assertEquals("default", saved.getString("viewerId"));
        // Only blur survives: glow has a string instead of a boolean, and other is also dropped.
        assertEquals("{\"blur\":true}", saved.getJSONObject("visualEffects").toString());
        assertEquals(-720, UiSettings.save(app, new JSONObject("{\"clockOffsetMinutes\":-5000}")).getInt("clockOffsetMinutes"));
        // A non-boolean resume rejects the whole update.
        assertThrows(Exception.class, () -> UiSettings.save(app, new JSONObject("{\"resume\":\"no\",\"language\":\"fr\"}")));
        // The rejected update leaves language reading back as en.
        assertEquals("en", UiSettings.language(app));
    }

    @Test public void launcherSearchesTheStoreOpensTheBrowserAndExits() {
        TvActivity.Bridge bridge = launcher();
        bridge.storeSearch("  cartoons  ");
        // The search waits on a script evaluated in the page; answering its callback with "true"
        // lets it go ahead.
        shadowOf((WebView) ((ViewGroup) tv.get().findViewById(android.R.id.content)).getChildAt(0))
                .getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Intent search = started();
        // The query is trimmed before it goes into the search URI, and the intent is aimed at the
        // store package only.
        assertEquals("market://search?q=cartoons", String.valueOf(search.getData()));
        assertEquals("com.android.vending", search.getPackage());
        bridge.storeSearch(" ");
        // A query that is blank after trimming starts nothing.
        assertNull(started());
        bridge.browser();
        // With no app able to open a web page registered, the bridge shows a toast instead of
        // starting anything.
        assertEquals("No browser is installed. Install a TV browser and try again.", ShadowToast.getTextOfLatestToast());
        bridge.exit();
        assertTrue(tv.get().isFinishing());
    }
}
