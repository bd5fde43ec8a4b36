package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import stubs.ChromiumWebView;

/**
 * The host's part of a start: runs the app's main looper in step with real time, reads typed lines
 * from stdin and prints what Android would show (dialogs, toasts, started intents). Lines:
 *   Bridge.method [args as JSON array or one JSON value]   call a page bridge of a screen
 *   am start CLASS [{extras}]                               start a component of the app
 *   dialog positive|negative|neutral                        press a button of the last dialog
 *   screenshot FILE.png                                     save the current screen's page as an image
 *   pick URI [URI...]                                       the document picker last opened returns these
 *   key NAME                                                press a remote key (KEYCODE_NAME) on the front screen
 * and, for the phone, the page's requests (PhoneStart).
 * The host creates no class of the app that the app itself should create.
 */
final class Host {
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    final Map<String, Object> bridges = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<Dialog> printedDialogs = new ArrayList<>();
    private int toasts;
    private Intent picker;
    /** Takes the lines that name no bridge, e.g. the phone's page requests. */
    java.util.function.Consumer<String> other = line -> { throw new IllegalArgumentException("Unknown line: " + line); };
    private volatile boolean closed;

    static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    Host() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            closed = true;
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
    }

    /** Builds and resumes an activity as Android would, and registers its page bridges. */
    Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        activities.add(activity);
        print("screen: " + type.getName());
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            for (String name : new String[] {"TVNative", "ClearNative", "IptvNative", "RadioNative", "NetworkNative",
                    "ParentPauseNative", "MatchesNative"}) {
                Object bridge = shadowOf(web).getJavascriptInterface(name);
                if (bridge != null) bridges.put(name, bridge);
            }
        }
        return activity;
    }

    /** The newest screen that is still open. */
    private Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) if (!activities.get(i).isFinishing()) return activities.get(i);
        throw new IllegalStateException("No screen is open");
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) found.add((WebView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Runs until stdin closes. */
    void run() throws Exception {
        long last = System.nanoTime();
        while (!closed || !lines.isEmpty()) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (line != null && !line.isBlank()) {
                try { command(line.trim()); } catch (Exception e) { print("error: " + e); }
            }
            report();
        }
        for (Activity activity : activities) if (!activity.isFinishing()) activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String line) throws Exception {
        if (line.startsWith("am start ")) {
            String[] parts = line.substring(9).trim().split("\\s+", 2);
            Application app = RuntimeEnvironment.getApplication();
            String type = parts[0].startsWith(".") ? app.getPackageName() + parts[0] : parts[0];
            Intent intent = new Intent().setComponent(new ComponentName(app, type));
            if (parts.length > 1) {
                JSONObject extras = new JSONObject(parts[1]);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                    else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                    else if (value instanceof Long) intent.putExtra(key, (Long) value);
                    else intent.putExtra(key, String.valueOf(value));
                }
            }
            launch(intent);
            return;
        }
        if (line.startsWith("screenshot ")) {
            Activity screen = null;
            for (Activity activity : activities) if (!activity.isFinishing() && !activity.isDestroyed()) screen = activity;
            List<WebView> pages = screen == null ? new ArrayList<>() : webViews(screen.getWindow().getDecorView(), new ArrayList<>());
            if (pages.isEmpty()) throw new IllegalStateException("The current screen shows no page");
            ((ChromiumWebView) Shadow.extract(pages.get(0))).screenshot(new File(line.substring(11).trim()).getAbsoluteFile());
            return;
        }
        if (line.startsWith("pick ")) {
            // As the system picker answers: one document as data, several as clip items.
            String[] uris = line.substring(5).trim().split("\\s+");
            Intent picked = new Intent().setData(uris.length == 1 ? android.net.Uri.parse(uris[0]) : null);
            if (uris.length > 1) {
                android.content.ClipData clip = android.content.ClipData.newRawUri("picked", android.net.Uri.parse(uris[0]));
                for (int i = 1; i < uris.length; i++) clip.addItem(new android.content.ClipData.Item(android.net.Uri.parse(uris[i])));
                picked.setClipData(clip);
            }
            if (picker == null) throw new IllegalStateException("No picker is open");
            shadowOf(front()).receiveResult(picker, Activity.RESULT_OK, picked);
            picker = null;
            return;
        }
        if (line.startsWith("key ")) {
            int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + line.substring(4).trim());
            front().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
            front().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
            return;
        }
        if (line.startsWith("dialog ")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) throw new IllegalStateException("No dialog is showing");
            String which = line.substring(7).trim();
            int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            ((AlertDialog) dialog).getButton(button).performClick();
            return;
        }
        int dot = line.indexOf('.'), space = line.indexOf(' ');
        if (dot < 0 || (space >= 0 && space < dot)) { other.accept(line); return; }
        String name = line.substring(0, dot), method = space < 0 ? line.substring(dot + 1) : line.substring(dot + 1, space);
        Object bridge = bridges.get(name);
        if (bridge == null) throw new IllegalArgumentException("No screen offers " + name);
        bridge(bridge, name + "." + method, method, space < 0 ? new JSONArray() : arguments(line.substring(space + 1).trim()));
    }

    private static JSONArray arguments(String text) throws Exception {
        Object value = new JSONTokener(text).nextValue();
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value instanceof JSONObject ? value.toString() : value);
    }

    /** Calls a page bridge method on its own thread, as the WebView's JavaBridge thread does. */
    void bridge(Object bridge, String label, String method, JSONArray args) {
        Method target = null;
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length()) target = candidate;
        }
        if (target == null) { print("error: no bridge method " + label + " with " + args.length() + " arguments"); return; }
        Method call = target;
        Thread thread = new Thread(() -> {
            try {
                Object[] values = new Object[args.length()];
                Class<?>[] types = call.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    Object value = args.get(i);
                    values[i] = types[i] == String.class ? (value instanceof String ? value : String.valueOf(value))
                            : types[i] == int.class ? args.getInt(i) : types[i] == long.class ? args.getLong(i)
                            : types[i] == boolean.class ? args.getBoolean(i) : value;
                }
                Object result = call.invoke(bridge, values);
                print(label + " -> " + (call.getReturnType() == void.class ? "(done)" : result));
            } catch (Exception e) {
                print("error: " + label + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }, "JavaBridge");
        thread.start();
    }

    /** Prints what appeared since the last look, and starts the app's own screens it asked for. */
    private void report() throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (printedDialogs.contains(dialog) || !dialog.isShowing()) continue;
            printedDialogs.add(dialog);
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                print("dialog: " + shadow.getTitle() + "\n" + shadow.getMessage());
                if (((AlertDialog) dialog).getListView() != null) {
                    for (CharSequence item : shadow.getItems()) print("  item: " + item);
                }
                String[] names = {"positive", "negative", "neutral"};
                int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                for (int i = 0; i < 3; i++) {
                    android.widget.Button button = ((AlertDialog) dialog).getButton(buttons[i]);
                    if (button != null && button.getVisibility() == View.VISIBLE) print("  [" + names[i] + "] " + button.getText());
                }
            } else {
                print("dialog: " + dialog.getClass().getName());
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) launch(intent);
            else print("intent: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction())
                    || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) picker = intent;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) print("service: " + intent);
    }
}
