/*
 * Keeps per-app time allowances in milliseconds in a private preferences file under "budget:" plus
 * app id, where a missing key means no limit and 0 means blocked. Foreground reports from window,
 * enter, leave and sleep move a shared ForegroundAllowance between apps, and that allowance reads
 * and writes the same keys through the store below. While the focused app has a limit, a
 * one-second tick on the main looper settles the allowance and opens TimeUpActivity once the value
 * reaches 0. The allow, configure and permission methods are the UI side: they gate launches and
 * pick limits, and external apps with a limit also need HomeOverrideService to be granted.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import org.json.JSONObject;

/** Saved per-app time allowances. */
final class ParentalTimer {
    /**
     * Application context set by set, enter, window and stop. Until one of them runs, the store
     * reads -1, writes nothing, and schedule never posts a tick.
     */
    private static Context app;
    private static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * True while a tick is pending, so repeated schedule calls never start a second one-second
     * chain.
     */
    private static boolean queued;
    /**
     * Id passed to enter. While it is non-empty, window ignores reports of this package's own
     * name, so an entered internal app keeps focus instead of the host package.
     */
    private static String internalApp = "";
    /**
     * The store reads and writes the same "budget:" keys that remaining and set use, so the
     * allowance and the settings stay in one place.
     */
    private static final ForegroundAllowance allowance = new ForegroundAllowance(new ForegroundAllowance.Store() {
        public long read(String id) { return app == null ? -1 : remaining(app, id); }
        public void write(String id, long value) {
            if (app != null) prefs(app).edit().putLong("budget:" + id, value).apply();
        }
    });

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tvmorph-parental-time", Context.MODE_PRIVATE);
    }

    /** Milliseconds remaining. -1 means no limit; 0 means blocked. */
    static long remaining(Context c, String id) {
        // A default of -1 means an app with no saved key is unlimited.
        return prefs(c).getLong("budget:" + id, -1L);
    }

    static boolean any(Context c) {
        // Only keys with the "budget:" prefix count; any other key in the file is skipped.
        for (String key : prefs(c).getAll().keySet())
            if (key.startsWith("budget:")) return true;
        return false;
    }

    static void clear(Context c) {
        // Clearing the whole file drops every budget. Focus then moves to "" so no app is tracked
        // afterwards.
        prefs(c).edit().clear().apply();
        allowance.focus("", SystemClock.elapsedRealtime());
        internalApp = "";
        HomeOverrideService.refresh();
    }

    static void set(Context c, String id, int minutes) {
        app = c.getApplicationContext();
        // The allowance is settled at the current time before the new budget is written.
        settle();
        SharedPreferences.Editor editor = prefs(c).edit();
        // Zero or negative minutes remove the key, so the app becomes unlimited (-1) rather than
        // blocked (0). For example, 15 gives 15 × 60000 = 900000 ms, multiplied as a long.
        if (minutes <= 0) editor.remove("budget:" + id);
        else editor.putLong("budget:" + id, minutes * 60000L);
        editor.apply();
        HomeOverrideService.refresh();
        schedule();
    }

    /** An internal app with no time left is stopped as soon as it is entered. */
    static void enter(Context c, String id) {
        app = c.getApplicationContext();
        settle();
        internalApp = id;
        allowance.focus(id, SystemClock.elapsedRealtime());
        // An app whose stored value is already 0 is sent to the time-up screen, and focus and
        // internalApp are cleared so nothing is ticking for it.
        if (remaining(app, id) == 0) {
            TimeUpActivity.open(app, id);
            allowance.focus("", SystemClock.elapsedRealtime());
            internalApp = "";
        } else schedule();
    }

    static void leave(String id) {
        if (internalApp.equals(id)) {
            settle();
            internalApp = "";
            allowance.focus("", SystemClock.elapsedRealtime());
        }
    }

    /** Foreground window observations enter here. */
    static void window(Context c, String id) {
        // Skips null, empty and the literal text "null", which would otherwise become a focused
        // id.
        if (id == null || id.isEmpty() || id.equals("null")) return;
        app = c.getApplicationContext();
        // A report is accepted unless it is this package's own name while an internal app is
        // entered.
        if (!id.equals(c.getPackageName()) || internalApp.isEmpty()) {
            settle();
            allowance.focus(id, SystemClock.elapsedRealtime());
            schedule();
        }
    }

    static void sleep() {
        settle();
        allowance.focus("", SystemClock.elapsedRealtime());
        internalApp = "";
    }

    static String current() { return allowance.current(); }

    static JSONObject status(Context c) throws Exception {
        settle();
        String id = allowance.current();
        String name;
        // Label lookup falls back to the raw id on any failure, including when nothing is focused
        // and the id is "".
        try { name = c.getPackageManager().getApplicationLabel(c.getPackageManager().getApplicationInfo(id, 0)).toString(); }
        catch (Exception ignored) { name = id; }
        return new JSONObject().put("id", id).put("name", name).put("remainingMs", remaining(c, id))
            .put("serviceEnabled", HomeOverrideService.granted(c)).put("serviceRunning", HomeOverrideService.running());
    }

    static boolean stop(Context c, String id) {
        app = c.getApplicationContext();
        settle();
        // Writing 0 blocks the app at once. The return value is whatever TimeUpActivity.open
        // reports.
        prefs(c).edit().putLong("budget:" + id, 0).apply();
        HomeOverrideService.refresh();
        return TimeUpActivity.open(c, id);
    }

    private static void settle() { allowance.settle(SystemClock.elapsedRealtime()); }

    private static void schedule() {
        // No tick starts when one is already queued, there is no context, nothing is focused, or
        // the focused app has no limit (remaining < 0). Unlimited apps are therefore never polled.
        if (queued || app == null || allowance.current().isEmpty() || remaining(app, allowance.current()) < 0) return;
        queued = true;
        handler.postDelayed(() -> {
            // queued is cleared first so the schedule call in the else branch can post the next
            // tick. That call re-checks the guards, so the chain stops once focus is empty or the
            // limit is removed.
            queued = false;
            settle();
            if (app != null && !allowance.current().isEmpty() && remaining(app, allowance.current()) == 0) {
                // The id is captured before focus moves to "", then passed to the time-up screen.
                String id = allowance.current();
                allowance.focus("", SystemClock.elapsedRealtime());
                internalApp = "";
                TimeUpActivity.open(app, id);
            } else schedule();
        }, 1000L);
    }

    /**
     * These three internal ids may carry a limit without the accessibility service.
     */
    private static boolean builtIn(String id) {
        return id.equals("local.tvmorph.tv.kids") || id.equals("local.tvmorph.tv.play")
               || id.equals("local.tvmorph.tv.radio");
    }

    /**
     * For example, a stored 0 opens the time-up screen and returns false. A positive limit on an
     * external app without the granted service shows the permission dialog and returns false. A
     * value of -1, or a built-in id, returns true.
     */
    static boolean allow(Activity a, String id) {
        long left = remaining(a, id);
        if (left == 0) {
            TimeUpActivity.open(a, id);
            return false;
        }
        if (left > 0 && !builtIn(id) && !HomeOverrideService.granted(a)) {
            permission(a);
            return false;
        }
        return true;
    }

    private static void permission(Activity a) {
        new AlertDialog.Builder(a)
            .setTitle(FamilyText.t(a, "الرقابة الأبوية", "Parental controls"))
            .setMessage(FamilyText.t(a,
                "توقيت التطبيقات الخارجية يحتاج خدمة التنقل في Morph TV. فعّلها يدويًا من إعدادات التلفزيون ← تسهيلات الاستخدام. الخدمة تتابع اسم التطبيق الظاهر فقط لحساب وقت استخدامه، ولا تقرأ محتوى الشاشة. الوقت رصيد محفوظ لا يتجدد يوميًا تلقائيًا.",
                "Time limits for external apps require the Morph TV navigation service. Enable it manually in TV Settings → Accessibility. The service observes the foreground app package name to count use, without reading screen contents. Time is a saved allowance, not an automatic daily reset."))
            .setPositiveButton(FamilyText.t(a, "فتح تسهيلات الاستخدام", "Open Accessibility settings"), (d, w) -> {
                // A failure to open the accessibility settings is ignored and the dialog simply
                // closes.
                try { a.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); } catch (Exception ignored) {}
            })
            .setNegativeButton(FamilyText.t(a, "رجوع", "Back"), null).show();
    }

    static void configure(Activity a, String id) {
        String[] labels = { FamilyText.t(a, "بدون حد زمني", "No time limit"),
            FamilyText.t(a, "١٥ دقيقة", "15 minutes"), FamilyText.t(a, "٣٠ دقيقة", "30 minutes"),
            FamilyText.t(a, "٦٠ دقيقة", "60 minutes"), FamilyText.t(a, "دقائق مخصّصة", "Custom minutes") };
        new AlertDialog.Builder(a).setTitle(FamilyText.t(a, "وقت التطبيقات المسموح", "App time allowances"))
            .setItems(labels, (dialog, which) -> {
                // Items 0 to 3 map to 0, 15, 30 and 60 minutes, and 0 removes the limit. Item 4
                // opens the custom-minutes dialog.
                if (which < 4) {
                    int[] values = { 0, 15, 30, 60 };
                    set(a, id, values[which]);
                    if (values[which] > 0 && !builtIn(id) && !HomeOverrideService.granted(a)) permission(a);
                    return;
                }
                EditText input = new EditText(a); input.setSingleLine(true);
                input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                input.setHint(FamilyText.t(a, "دقائق من ١ إلى ١٤٤٠", "Minutes (1–1440)"));
                AlertDialog dlg = new AlertDialog.Builder(a).setTitle(labels[4]).setView(input)
                    .setPositiveButton(FamilyText.t(a, "حفظ", "Save"), null)
                    .setNegativeButton(FamilyText.t(a, "إلغاء", "Cancel"), null).create();
                // The save listener is attached after show, replacing the default handler, so
                // invalid input keeps the dialog open with an error. Unparsable text becomes 0 and
                // fails the range check. The maximum of 1440 minutes stores 86400000 ms.
                dlg.setOnShowListener(shown -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    int minutes; try { minutes = Integer.parseInt(input.getText().toString()); } catch (Exception e) { minutes = 0; }
                    if (minutes >= 1 && minutes <= 1440) {
                        set(a, id, minutes); dlg.dismiss();
                        if (!builtIn(id) && !HomeOverrideService.granted(a)) permission(a);
                    } else input.setError(FamilyText.t(a, "اكتب رقمًا من ١ إلى ١٤٤٠.", "Enter a number from 1 to 1440."));
                }));
                dlg.show();
            }).setNegativeButton(FamilyText.t(a, "رجوع", "Back"), null).show();
    }
}
