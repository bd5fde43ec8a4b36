/*
 * Tests parental controls from the outside: an app locked behind the parent PIN, hashed PIN
 * storage and lockout, per-app time allowances ending on a time-up screen, and the HTTP endpoints
 * a phone uses to read and change them. Tests run real activities under Robolectric. They answer
 * dialogs by filling the EditText fields in order and pressing the positive button, and advance
 * the main looper's clock to make timers fire. Where a result is not there at once, helpers poll
 * with short sleeps and looper idles until a condition holds.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Parent PIN and app locks, time allowances ending in the time-up screen, and the phone's /parental API. */
@RunWith(RobolectricTestRunner.class)
public class ParentalTest {
    /**
     * The shared application context, used for the package manager, preferences and the record of
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TvActivity> tv;

    @After public void close() { if (tv != null) tv.pause().stop().destroy(); }

    /** The launcher in front with its page loaded. */
    private TvActivity.Bridge launcher() {
        // Window focus makes the activity the one in front. onPageFinished is then called by hand,
        // since Robolectric's WebView never finishes a real load.
        tv = Robolectric.buildActivity(TvActivity.class).setup().windowFocusChanged(true);
        WebView page = web(tv.get());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return (TvActivity.Bridge) shadowOf(page).getJavascriptInterface("TVNative");
    }

    private static WebView web(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's answer to the prayer-break check before a launch. */
    private void pageAllows() { shadowOf(web(tv.get())).getLastEvaluatedJavascriptCallback().onReceiveValue("true"); }

    /**
     * Runs everything already due on the main looper without moving its clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void until(BooleanSupplier done) throws Exception {
        // Tries up to 500 times, 10 ms apart (about 5 s), idling each time, then asserts so that a
        // time-out fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * EditTexts are gathered depth first, which is the order submit() fills them in, such as a new
     * PIN and then its confirmation.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** Types the values into the open dialog's fields and presses its positive button. */
    private static AlertDialog submit(String... values) {
        // Idling first lets a dialog that was only posted appear, so the latest dialog is the
        // intended one.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> found = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        // Fields beyond the given values are left as they are; passing more values than there are
        // fields would throw.
        for (int i = 0; i < values.length; i++) found.get(i).setText(values[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private static String error(AlertDialog dialog) {
        // Reads the error set on the dialog's first field, or null when there is none.
        CharSequence error = fields(dialog.getWindow().getDecorView(), new ArrayList<>()).get(0).getError();
        return error == null ? null : error.toString();
    }

    @Test public void lockedAppAsksForThePinBeforeItOpens() throws Exception {
        // A second app with a Leanback launcher filter is registered so it appears among the apps
        // that can be locked.
        ComponentName other = new ComponentName("com.example.tvapp", "com.example.tvapp.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, leanback);
        TvActivity.Bridge bridge = launcher();

        // Parental controls: set the parent PIN, then choose the locked app.
        bridge.appLocks();
        // The opening dialog is accepted; the next one asks for the new PIN twice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog newPin = submit("1234", "1234");
        // The new PIN is set once that dialog closes; the first item of the next dialog leads to
        // the choice of apps.
        until(() -> !newPin.isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Four apps are offered and the registered one is the fourth; pressing positive saves the
        // choice.
        assertEquals(4, shadowOf(choose).getItems().length);
        shadowOf(choose).clickOnItem(3);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The app is locked with no allowance set, so remainingMs is -1.
        assertEquals("{\"locked\":true,\"remainingMs\":-1}", bridge.appParentalState("com.example.tvapp"));

        bridge.launch("com.example.tvapp");
        // The launch first waits for the page's check, answered true here, before the PIN prompt
        // opens.
        pageAllows();
        AlertDialog prompt = submit("9999");
        until(() -> "Incorrect PIN.".equals(error(prompt)));
        // A wrong PIN keeps the prompt open and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        submit("1234");
        until(() -> !prompt.isShowing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(other, opened.getComponent());
        // The app opens in its own task, and that task is reset if it was already running.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0);
    }

    @Test public void pinIsStoredHashedAndFiveFailuresLockOut() throws Exception {
        // Valid PINs are 4 to 8 digits; three digits, nine digits, a letter or null are refused.
        assertTrue(PinSecret.valid("0000") && PinSecret.valid("12345678"));
        assertFalse(PinSecret.valid("123") || PinSecret.valid("123456789") || PinSecret.valid("12a4") || PinSecret.valid(null));
        String stored = PinSecret.create("2468");
        // Stored as version 1, then a 24-character Base64 field and a 44-character one, which
        // decode to 16 and 32 bytes, all separated by $.
        assertTrue(stored.matches("1\\$[A-Za-z0-9+/=]{24}\\$[A-Za-z0-9+/=]{44}"));
        assertFalse(stored.contains("2468"));
        assertTrue(PinSecret.matches("2468", stored));
        assertFalse(PinSecret.matches("2469", stored));
        // A changed version prefix or a malformed record never matches. Two records made from the
        // same PIN also differ, so records cannot be compared to find a PIN.
        assertFalse(PinSecret.matches("2468", "2" + stored.substring(1)));
        assertFalse(PinSecret.matches("2468", "1$AAAA$AAAA"));
        assertFalse(PinSecret.create("2468").equals(stored));

        // commit() writes synchronously, so the prompt below reads this verifier.
        app.getSharedPreferences("tvmorph-app-locks", Context.MODE_PRIVATE).edit().putString("verifier", stored).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        // The callback runs only after a correct PIN, so done must stay false throughout.
        AppLocks.parent(activity, () -> done[0] = true);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 1; i <= 5; i++) {
            submit("1111");
            // Waiting until the confirm button is enabled again and an error is shown makes each
            // of the five wrong tries finish before the next one starts.
            until(() -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled() && error(prompt) != null);
        }
        // Locked out for 30 s: even the right PIN is not checked.
        submit("2468");
        assertEquals("Too many attempts. Wait 30 seconds.", error(prompt));
        // 300 ms of real time and an idle give any late check the chance to accept the right PIN;
        // it must not.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(done[0]);
        assertTrue(prompt.isShowing());
    }

    @Test public void allowanceCountsDownToTheTimeUpScreen() throws Exception {
        ParentalTimer.set(app, "local.tvmorph.tv.play", 1);
        // Entering the app with a one-minute allowance starts its countdown on the main looper's
        // clock.
        ParentalTimer.enter(app, "local.tvmorph.tv.play");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // After 59 s of looper time, 1,000 ms remain and nothing has been started yet.
        assertEquals(1000L, ParentalTimer.remaining(app, "local.tvmorph.tv.play"));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0L, ParentalTimer.remaining(app, "local.tvmorph.tv.play"));
        Intent timeUp = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeUpActivity.class.getName(), timeUp.getComponent().getClassName());
        // When time runs out, current() no longer names the app.
        assertEquals("", ParentalTimer.current());

        ActivityController<TimeUpActivity> screen = Robolectric.buildActivity(TimeUpActivity.class, timeUp).setup();
        WebView page = web(screen.get());
        // The time-up screen is a bundled HTML page whose bridge reports the app name and language
        // as JSON.
        assertEquals("file:///android_asset/tv/parental-pause.html", shadowOf(page).getLastLoadedUrl());
        TimeUpActivity.Bridge pause = (TimeUpActivity.Bridge) shadowOf(page).getJavascriptInterface("ParentPauseNative");
        assertEquals("{\"name\":\"Morph IPTV\",\"language\":\"en\"}", pause.dataJson());
        // At exactly 0 the app is blocked, not unlimited: opening it is refused.
        assertFalse(ParentalTimer.allow(screen.get(), "local.tvmorph.tv.play"));
        // Time given back closes the screen by itself.
        ParentalTimer.set(app, "local.tvmorph.tv.play", 5);
        // After five minutes are set again, one second of looper time is enough for the screen to
        // finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        ParentalTimer.set(app, "local.tvmorph.tv.play", 0);
    }

    private static String post(String path, String body, String token) throws Exception {
        // The request runs on its own thread so this one can keep idling the looper until the call
        // completes.
        FutureTask<String> call = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://10.77.0.2:8787" + path).openConnection();
            // The header carries the token the TV stored in its preferences.
            c.setRequestProperty("X-TV-Morph-Token", token);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // A 200 returns the body; any other status is returned as its number in text, such as
            // "400".
            return code == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : String.valueOf(code);
        });
        new Thread(call).start();
        // The TV answers /parental/* on its main thread.
        while (!call.isDone()) { idle(); Thread.sleep(5); }
        idle();
        return call.get();
    }

    @Test public void phoneReadsAndStopsTheAllowance() throws Exception {
        launcher();
        String token = tv.get().getPreferences(Activity.MODE_PRIVATE).getString("token", "");
        app.getSharedPreferences("tvmorph-app-locks", Context.MODE_PRIVATE).edit().putString("verifier", PinSecret.create("1234")).commit();
        ParentalTimer.set(app, "local.tvmorph.tv.play", 10);
        ParentalTimer.enter(app, "local.tvmorph.tv.play");
        // Ten minutes less five seconds of looper time leaves 595,000 ms, which the status call
        // reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        JSONObject status = new JSONObject(post("/parental/status", "{}", token));
        assertEquals("local.tvmorph.tv.play", status.getString("id"));
        assertEquals(595000L, status.getLong("remainingMs"));
        // Without the home-navigation accessibility service enabled, stop is refused with an error
        // naming Accessibility.
        assertFalse(status.getBoolean("serviceEnabled"));
        String stop = "{\"id\":\"local.tvmorph.tv.play\",\"operation\":\"stop\"}";
        assertTrue(new JSONObject(post("/parental/action", stop, token)).getString("error").contains("Accessibility"));

        // The parent turned on Morph TV · Home navigation in Settings > Accessibility.
        ResolveInfo service = new ResolveInfo();
        // The service's info is read from the package with its meta-data and reported as enabled
        // through the accessibility manager shadow.
        service.serviceInfo = app.getPackageManager().getServiceInfo(new ComponentName(app, HomeOverrideService.class), PackageManager.GET_META_DATA);
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(
                Collections.singletonList(new AccessibilityServiceInfo(service, app)));
        // An unknown id and a zero-minute time change are both rejected with 400.
        assertEquals("400", post("/parental/action", "{\"id\":\"local.tvmorph.tv.nothing\",\"operation\":\"stop\"}", token));
        assertEquals("400", post("/parental/action", "{\"id\":\"local.tvmorph.tv.play\",\"operation\":\"time\",\"minutes\":0}", token));
        // Stop applies at once, sets remaining time to 0 and opens the time-up screen, which is
        // then closed.
        assertEquals("{\"applied\":true,\"timeUpRequested\":true,\"errorCode\":\"\"}", post("/parental/action", stop, token));
        assertEquals(0L, ParentalTimer.remaining(app, "local.tvmorph.tv.play"));
        Intent timeUp = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeUpActivity.class.getName(), timeUp.getComponent().getClassName());
        Robolectric.buildActivity(TimeUpActivity.class, timeUp).setup().pause().stop().destroy();

        // More time from the phone needs the parent PIN on the TV.
        assertEquals("{\"confirmationRequired\":true}", post("/parental/action",
                "{\"id\":\"local.tvmorph.tv.play\",\"operation\":\"time\",\"minutes\":30}", token));
        // Extra time is not applied from the phone alone: the TV opens a PIN confirmation, and the
        // allowance stays 0 until the PIN is entered.
        Intent remote = shadowOf(app).getNextStartedActivity();
        assertEquals(ParentRemoteActivity.class.getName(), remote.getComponent().getClassName());
        ParentRemoteActivity confirm = Robolectric.buildActivity(ParentRemoteActivity.class, remote).setup().get();
        assertEquals(0L, ParentalTimer.remaining(app, "local.tvmorph.tv.play"));
        submit("1234");
        until(confirm::isFinishing);
        // The correct PIN grants 30 minutes (30 × 60,000 = 1,800,000 ms) and closes the
        // confirmation screen.
        assertEquals(1800000L, ParentalTimer.remaining(app, "local.tvmorph.tv.play"));
        // Leaving the app stops its countdown, and the final second of looper time lets any
        // pending timer run.
        ParentalTimer.leave("local.tvmorph.tv.play");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
