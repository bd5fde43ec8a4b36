/*
 * Gates TV apps behind a parent PIN or a per-app PIN, and lets a verified parent choose locked
 * apps, set PINs and open per-app time allowances. The entry points are guard, settings, parent,
 * appPin, unlockApp and timerSettings; they go through verify when the needed PIN exists or newPin
 * when it does not, and run their follow-up action only after that dialog succeeds. All state sits
 * in one private preferences file: the parent hash under "verifier", the locked id set under
 * "apps", per-app hashes under "appPin:<id>", and a "failures" counter and "retryAt" deadline
 * shared by every PIN. Hashing and matching run on one background thread, and their results are
 * applied back on the activity's UI thread.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local parental controls: a parent PIN and optional per-app PINs stored in
 * SharedPreferences, checked off the UI thread with a lockout after repeated
 * failures, plus per-app time allowances.
 */
final class AppLocks {
    /**
     * One worker thread, so PIN hashing and checks queue and run one at a time, off the UI thread.
     */
    private static final ExecutorService crypto = Executors.newSingleThreadExecutor();
    /**
     * Marks an activity that already has an unlock prompt open, so a second verify call does not
     * stack another dialog; weak keys let a destroyed activity be collected. Only the key is used;
     * the value is always true.
     */
    private static final Map<Activity, Boolean> prompts = new WeakHashMap<>();

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tvmorph-app-locks", Context.MODE_PRIVATE);
    }

    private static String L(Context c, String ar, String en) {
        return FamilyText.t(c, ar, en);
    }

    /**
     * Copies the stored set because the instance returned by getStringSet must not be modified;
     * callers add or remove ids on the copy and write it back.
     */
    private static Set<String> ids(Context c) {
        return new HashSet<>(prefs(c).getStringSet("apps", Collections.emptySet()));
    }

    /**
     * A non-empty parent verifier means parental controls are set up; the "Remove locks" menu
     * choice clears the file and so resets this to false.
     */
    static boolean configured(Context c) {
        return !prefs(c).getString("verifier", "").isEmpty();
    }

    /**
     * Nothing counts as locked until a parent PIN exists, even an app with its own PIN; after that
     * an app is locked when it is in the "apps" set or has a stored app PIN.
     */
    static boolean locked(Context c, String id) {
        return configured(c)
                && (ids(c).contains(id) || !prefs(c).getString("appPin:" + id, "").isEmpty());
    }

    /**
     * Input is a numeric password capped at 8 characters by the filter; shorter or non-digit input
     * is caught on submit when PinSecret.valid fails and the 4–8 digits error is shown.
     */
    private static EditText field(Activity a, String hint) {
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setImeOptions(EditorInfo.IME_ACTION_DONE);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        // Keep the PIN out of the saved instance state.
        e.setSaveEnabled(false);
        return e;
    }

    /**
     * The time allowance is checked first, so an app out of time never shows a PIN prompt. A
     * locked app is checked against its own PIN when one is stored, otherwise against the parent
     * verifier; a cancelled prompt drops the action.
     */
    static void guard(Activity a, String id, Runnable action) {
        if (!ParentalTimer.allow(a, id))
            return;
        if (locked(a, id))
            verify(a, prefs(a).getString("appPin:" + id, "").isEmpty() ? "verifier"
                    : "appPin:" + id, action);
        else
            action.run();
    }

    private static void verify(Activity a, Runnable onOk) {
        verify(a, "verifier", onOk);
    }

    private static void verify(Activity a, String key, Runnable onOk) {
        // A request made while the activity is closing or a prompt is already open is dropped, not
        // queued, so its action never runs.
        if (a.isFinishing() || a.isDestroyed() || prompts.containsKey(a))
            return;
        prompts.put(a, true);
        EditText pinField = field(a, L(a, "الرقم السري · ٤ إلى ٨ أرقام", "PIN · 4–8 digits"));
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(L(a, "التطبيق مقفول", "App locked"))
                .setView(pinField)
                .setPositiveButton(L(a, "فتح", "Unlock"), null).setNegativeButton(L(a, "إلغاء", "Cancel"), null)
                .create();
        // Runs on unlock, cancel and back alike, clearing the marker so the next verify can open a
        // prompt.
        d.setOnDismissListener(x -> { prompts.remove(a); hideKeyboard(a, pinField); });
        editorSubmit(pinField, d);
        d.setOnShowListener(x -> {
            pinField.requestFocus();
            // The button handler is installed here, with null in the builder, so the dialog is not
            // auto-dismissed on tap and stays open after a wrong PIN.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // retryAt is 0 when no lockout is active, which makes wait negative. Seconds round
                // up: wait 1 ms gives (1+999)/1000 = 1, wait 29001 ms gives 30.
                long wait = prefs(a).getLong("retryAt", 0L) - System.currentTimeMillis();
                if (wait > 0) { pinField.setError(L(a, "محاولات كثيرة. انتظر ", "Too many attempts. Wait ") + (wait + 999) / 1000 + L(a, " ثانية.", " seconds.")); return; }
                String pin = pinField.getText().toString();
                // Cleared before validation, so the typed digits do not stay in the field even
                // when rejected.
                pinField.setText("");
                if (!PinSecret.valid(pin)) {
                    pinField.setError(L(a, "استخدم ٤ إلى ٨ أرقام.", "Use 4–8 digits."));
                    return;
                }
                // Disabled until the result arrives so no second check is queued; editorSubmit
                // also checks isEnabled, so Enter cannot bypass this.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Read now, on the UI thread, so it can be compared with the stored value once the
                // background match returns.
                String expected = prefs(a).getString(key, "");
                crypto.execute(() -> {
                    boolean ok;
                    try {
                        ok = PinSecret.matches(pin, expected);
                    } catch (Exception ex) {
                        // Any exception during matching is treated as a wrong PIN and counts
                        // toward the lockout.
                        ok = false;
                    }
                    final boolean matched = ok;
                    a.runOnUiThread(() -> {
                        // If the activity died or the dialog closed meanwhile, the result is
                        // discarded: no counter change and onOk does not run.
                        if (a.isDestroyed() || !d.isShowing()) return;
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        // A PIN that was changed while this check ran must not
                        // unlock with the old value.
                        String current = prefs(a).getString(key, "");
                        if (matched && expected.equals(current)) {
                            prefs(a).edit().putInt("failures", 0).putLong("retryAt", 0L).apply();
                            d.dismiss();
                            onOk.run();
                        } else {
                            // The counter is shared by parent and app PINs. Failures 1 to 4 are
                            // stored with no deadline; the 5th resets the count to 0 and sets a
                            // 30000 ms deadline, so every five wrong entries give a 30 s lockout.
                            int failures = prefs(a).getInt("failures", 0) + 1;
                            prefs(a).edit().putInt("failures", failures < 5 ? failures : 0)
                                    .putLong("retryAt", failures >= 5 ? System.currentTimeMillis() + 30000L : 0L).apply();
                            pinField.setError(L(a, "الرقم غير صحيح.", "Incorrect PIN."));
                        }
                    });
                });
            });
        });
        d.show();
    }

    private static void newPin(Activity a, Runnable done) { newPin(a, "verifier", done); }

    /**
     * Validates the PIN, checks the confirmation, hashes on the worker thread and stores the
     * result under key, which is "verifier" for the parent PIN or "appPin:<id>" for one app.
     */
    private static void newPin(Activity a, String key, Runnable done) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // Padding is in raw pixels, not dp.
        box.setPadding(28, 12, 28, 12);
        EditText pinField = field(a, L(a, "رقم جديد · ٤ إلى ٨ أرقام", "New PIN · 4–8 digits")),
                confirmField = field(a, L(a, "أعد كتابة الرقم", "Confirm PIN"));
        box.addView(pinField);
        box.addView(confirmField);
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle(key.equals("verifier") ? L(a, "تعيين الرقم السري للأهل", "Set app-lock PIN")
                        : L(a, "تعيين رقم سري لهذا التطبيق", "Set app PIN"))
                .setView(box)
                .setPositiveButton(L(a, "حفظ", "Save"), null).setNegativeButton(L(a, "إلغاء", "Cancel"), null)
                .create();
        // Installed after show for the same reason as in verify: validation errors must keep the
        // dialog open.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = pinField.getText().toString(), confirm = confirmField.getText().toString();
            if (!PinSecret.valid(pin)) {
                pinField.setError(L(a, "استخدم ٤ إلى ٨ أرقام.", "Use 4–8 digits."));
                return;
            }
            if (!pin.equals(confirm)) {
                confirmField.setError(L(a, "الرقمان مختلفان.", "PINs do not match."));
                return;
            }
            pinField.setText("");
            confirmField.setText("");
            d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // The fields are already empty, so after a failure both PINs must be typed again.
            crypto.execute(() -> {
                try {
                    String stored = PinSecret.create(pin);
                    a.runOnUiThread(() -> {
                        // If the dialog was closed while hashing, the new PIN is not saved and
                        // done does not run.
                        if (a.isDestroyed() || !d.isShowing()) return;
                        // Saving a PIN also resets the shared failure counter and lockout
                        // deadline.
                        prefs(a).edit().putString(key, stored).putInt("failures", 0)
                                .putLong("retryAt", 0L).apply();
                        d.dismiss();
                        done.run();
                    });
                } catch (Exception ignored) {
                    a.runOnUiThread(() -> {
                        if (!d.isShowing()) return;
                        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        pinField.setError(L(a, "تعذّر حفظ الرقم. حاول مرة أخرى.", "Could not save PIN. Try again."));
                    });
                }
            });
        }));
        // Both fields share the dialog window, so either one's window token hides the keyboard.
        d.setOnDismissListener(x -> hideKeyboard(a, confirmField));
        // The first field moves focus to the confirmation; only the confirmation field submits.
        pinField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editorSubmit(confirmField, d);
        d.show();
        pinField.requestFocus();
    }

    private static void hideKeyboard(Activity activity, View view) {
        // Any failure here, such as a missing service or window token, is ignored because hiding
        // the keyboard is cosmetic.
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ignored) {}
    }

    private static void editorSubmit(EditText editor, AlertDialog dialog) {
        // Submits on the IME Done action or a hardware Enter key-down, as from a remote or
        // keyboard; other events fall through. The event is consumed even when Save is disabled,
        // so repeated Enter during a pending check does nothing.
        editor.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE
                    && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER
                    || event.getAction() != KeyEvent.ACTION_DOWN)) return false;
            if (dialog.isShowing() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled())
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        });
    }

    /**
     * Once a parent PIN exists the menu opens only after verifying it; otherwise an explanation
     * leads to creating the PIN, then to the menu.
     */
    static void settings(TvActivity a) {
        if (configured(a))
            verify(a, () -> menu(a));
        else
            new AlertDialog.Builder(a)
                    .setTitle(L(a, "الرقابة الأبوية", "Parental controls"))
                    .setMessage(L(a,
                            "عيّن رقمًا سريًا للأهل لإدارة القفل والوقت لكل تطبيق على حدة. كل تطبيق يمكن أن يكون له رقمه الخاص. توقيت التطبيقات الخارجية يحتاج خدمة التنقل الاختيارية. الرقم لا يُحفظ كنص واضح ولا يُرسل للموبايل.",
                            "Set a parent PIN to manage individual app locks and time allowances. Each app can have its own PIN. External app timers need the optional navigation service. Your PIN is not stored as plain text or sent to the phone."))
                    .setPositiveButton(L(a, "تعيين رقم سري", "Set PIN"), (x, y) -> newPin(a, () -> menu(a)))
                    .setNegativeButton(L(a, "رجوع", "Back"), null).show();
    }

    private static void menu(TvActivity a) {
        new AlertDialog.Builder(a)
                .setTitle(L(a, "الرقابة الأبوية", "Parental controls"))
                .setItems(new String[] {L(a, "اختيار التطبيقات المقفولة", "Choose locked apps"), L(a, "وقت التطبيقات المسموح", "App time allowances"), L(a, "تغيير الرقم السري للأهل", "Change PIN"), L(a, "إلغاء الرقم والقفل", "Remove PIN and locks")},
                        (x, i) -> {
                            // Indices follow the item order; any index past 2 reaches the remove
                            // confirmation. Changing the PIN does not ask for the old one, since
                            // the menu is only reached after verify.
                            if (i == 0)
                                choose(a);
                            else if (i == 1)
                                chooseTime(a);
                            else if (i == 2)
                                newPin(a, () -> menu(a));
                            else new AlertDialog.Builder(a)
                                    .setMessage(L(a, "إلغاء قفل كل التطبيقات؟", "Remove all app locks?"))
                                    .setPositiveButton(L(a, "إلغاء القفل", "Remove locks"), (y, j) -> { prefs(a).edit().clear().apply(); ParentalTimer.clear(a); })
                                    .setNegativeButton(L(a, "رجوع", "Back"), null).show();
                        })
                .setNegativeButton(L(a, "رجوع", "Back"), null).show();
    }

    /**
     * Builds parallel id, name and checked arrays from the app list; the checkbox callback updates
     * on in place and Save reads it.
     */
    private static void choose(TvActivity a) {
        try {
            JSONArray list = a.apps();
            String[] names = new String[list.length()];
            String[] ids = new String[list.length()];
            boolean[] on = new boolean[list.length()];
            Set<String> current = ids(a);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                ids[i] = o.getString("id");
                names[i] = o.getString("name");
                on[i] = current.contains(ids[i]);
            }
            new AlertDialog.Builder(a)
                    .setTitle(L(a, "اختيار التطبيقات المقفولة", "Choose locked apps"))
                    .setMultiChoiceItems(names, on, (d, i, v) -> on[i] = v)
                    .setPositiveButton(L(a, "حفظ", "Save"), (d, x) -> {
                        Set<String> chosen = new HashSet<>();
                        for (int i = 0; i < ids.length; i++)
                            if (on[i])
                                chosen.add(ids[i]);
                        // The chosen set replaces the stored set entirely; an unchecked app that
                        // is in the list also loses its app PIN.
                        SharedPreferences.Editor edit = prefs(a).edit().putStringSet("apps", chosen);
                        for (String id : ids) if (!chosen.contains(id)) edit.remove("appPin:" + id);
                        edit.apply();
                    })
                    .setNegativeButton(L(a, "إلغاء", "Cancel"), null).show();
        } catch (Exception e) {
            // Any error reading the list or an entry shows this message and no dialog.
            Toast.makeText(a, L(a, "تعذّر قراءة التطبيقات.", "Could not read TV apps."), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The parent check is either verifying the existing PIN or creating the first one; done runs
     * after either succeeds.
     */
    static void parent(Activity a, Runnable done) {
        if (configured(a)) verify(a, done);
        else newPin(a, done);
    }

    /**
     * The id must be in the current app list. The parent is verified first, then the app PIN is
     * set, and only after it is saved is the id added to the locked set.
     */
    static void appPin(TvActivity a, String id) {
        if (!valid(a, id)) return;
        parent(a, () -> newPin(a, "appPin:" + id, () -> {
            Set<String> lockedApps = ids(a);
            lockedApps.add(id);
            prefs(a).edit().putStringSet("apps", lockedApps).apply();
        }));
    }

    static void unlockApp(TvActivity a, String id) {
        if (!valid(a, id)) return;
        parent(a, () -> {
            Set<String> lockedApps = ids(a);
            lockedApps.remove(id);
            // Set and app PIN are removed in one edit, so locked() becomes false for this id.
            prefs(a).edit().putStringSet("apps", lockedApps).remove("appPin:" + id).apply();
        });
    }

    /**
     * Linear scan over the current list; any exception, such as a malformed entry or a null id,
     * ends it with false even if a later entry would have matched.
     */
    static boolean valid(TvActivity a, String id) {
        try {
            JSONArray apps = a.apps();
            for (int i = 0; i < apps.length(); i++)
                if (id.equals(apps.getJSONObject(i).getString("id")))
                    return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Allowance settings open only after the parent check passes.
     */
    static void timerSettings(Activity a, String id) {
        parent(a, () -> ParentalTimer.configure(a, id));
    }

    private static void chooseTime(TvActivity a) {
        try {
            JSONArray list = a.apps();
            String[] names = new String[list.length()];
            String[] ids = new String[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                ids[i] = o.getString("id");
                // A negative value means no limit. Minutes round up: 60001 ms gives
                // (60001+59999)/60000 = 2, and 0 gives 0.
                long rem = ParentalTimer.remaining(a, ids[i]);
                names[i] = o.getString("name") + " · "
                        + (rem < 0 ? L(a, "بدون حد زمني", "No time limit")
                        : L(a, "الدقائق المتبقية: ", "Remaining minutes: ") + ((rem + 59999L) / 60000L));
            }
            new AlertDialog.Builder(a)
                    .setTitle(L(a, "وقت التطبيقات المسموح", "App time allowances"))
                    .setItems(names, (d, i) -> ParentalTimer.configure(a, ids[i]))
                    .setNegativeButton(L(a, "رجوع", "Back"), null).show();
        } catch (Exception ignored) {
            Toast.makeText(a, L(a, "تعذّر قراءة التطبيقات.", "Could not read TV apps."), Toast.LENGTH_LONG).show();
        }
    }
}
