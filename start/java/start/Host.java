/*
 * Drives an app under Robolectric from typed commands. A daemon thread copies stdin lines into a
 * queue; run polls it every 20 ms, advances the main looper by the real time that passed, handles
 * the line in command, then calls report. report prints what newly appeared and launches the
 * intents and services the app started for itself. launch, reuse and destroyFinished keep
 * activities, controllers and paused in step with Android's lifecycle, and bridges follow the
 * screens that own them. Bridge calls run on threads of their own and print through the
 * synchronized print; MediaPlayer lookups reach media through a static hook set in the
 * constructor.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.ChromiumWebView;

/**
 * The host's part of a start: runs the app's main looper in step with real time, reads typed lines
 * from stdin and prints what Android would show (dialogs, toasts, started intents). Lines:
 *   Bridge.method [args as JSON array or one JSON value]   call a page bridge of a screen
 *   am start CLASS [{extras}]                               start a component of the app
 *   dialog positive|negative|neutral                        press a button of the last dialog
 *   dialog item N                                           pick item N (from 0) of the last dialog's list
 *   dialog text VALUE [VALUE…]                              type into the last dialog's text fields, in order
 *   service start CLASS                                     start a service of the app; an accessibility
 *                                                           service is also turned on and connected
 *                                                           (any other gets its start command)
 *   service event PACKAGE/CLASS                             a window of that app comes to front (the event
 *                                                           the accessibility services receive)
 *   device app PACKAGE/CLASS [CATEGORY…] [system] [private] [ACTION]
 *                                                           an app installed on the device with an exported
 *                                                           activity (private: not exported) for ACTION (else MAIN)
 *                                                           in those categories (HOME: the chosen Home); system:
 *                                                           part of a system app
 *   device input {"service":"PACKAGE/.CLASS","type":"HDMI","device":5,"label":"HDMI 2"[,"state":0,"parent":ID]}
 *                                                           the TV's input services report this input
 *                                                           (type: a TvInputInfo.TYPE_ name; state 0: connected)
 *   device usb {"uuid":"1A2B-3C4D"[,"label":"SanDisk"][,"folder":DIR]}
 *                                                           a USB drive is mounted (DIR's files its documents)
 *   screenshot FILE.png                                     save the current screen's page as an image
 *   key NAME                                                press a remote key, e.g. key DPAD_CENTER
 *   text                                                    print the text the screen on top shows
 *   pick [FILE|URI…]                                        the system picker's answer to the screen's pending
 *                                                           startActivityForResult: FILE (a file Uri) or URI
 *                                                           picked; nothing named cancels
 *   browse URL [NAME=VALUE…]                                the device's browser opens URL (an intent the app
 *                                                           started); with values it fills and submits the
 *                                                           page's form; redirects are followed, also to the
 *                                                           device's loopback (an app's sign-in callback)
 * and, for the phone, the page's requests (PhoneStart). The app's own services run as Android runs them;
 * MediaPlayer plays the http(s) sources the host can fetch and the app's own mp3 files and assets (media).
 * The host creates no class of the app that the app itself should create.
 */
final class Host {
    /**
     * Filled by the stdin thread and drained only by run, so every command runs on run's thread.
     */
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Created on the first device input line and reused afterwards.
     */
    private stubs.TvInputs tvInputs;
    /**
     * Keyed by JavaScript interface name. A later screen offering the same name replaces the
     * earlier entry, and destroyFinished removes a screen's entries when it is destroyed.
     */
    final Map<String, Object> bridges = new LinkedHashMap<>();
    /**
     * The screen stack in launch order, newest last. Finishing screens stay in it until
     * destroyFinished removes them, which is why top skips them.
     */
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /**
     * Screens the host paused because another came in front. add and remove return whether the set
     * changed, so each screen is paused or resumed only once per change.
     */
    private final Set<Activity> paused = new HashSet<>();
    /**
     * The error text last printed for each dialog field, so an unchanged error is not printed
     * again on every tick.
     */
    private final Map<EditText, String> errors = new HashMap<>();
    /**
     * Maps each bridge to the screen that registered it, so its entry in bridges can be dropped
     * when that screen is destroyed.
     */
    private final Map<Object, Activity> owners = new HashMap<>();
    /**
     * Dialogs already printed. It only grows, and report also walks it to watch the fields of
     * dialogs still showing.
     */
    private final List<Dialog> printedDialogs = new ArrayList<>();
    /**
     * One controller per service class name, shared by startService and start, so a service is
     * created once and then receives every later start.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The start id given with each start command; it is incremented before use, so the first start
     * gets 1.
     */
    private int serviceStarts;
    /**
     * The toast count already reported, compared with Robolectric's running total.
     */
    private int toasts;
    /** Takes the lines that name no bridge, e.g. the phone's page requests. */
    java.util.function.Consumer<String> other = line -> { throw new IllegalArgumentException("Unknown line: " + line); };
    /**
     * Written by the stdin thread and read by run's thread, hence volatile.
     */
    private volatile boolean closed;

    /**
     * Synchronized because bridge threads and run's thread both print. The flush makes each line
     * visible at once to whatever reads stdout.
     */
    static synchronized void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    Host() {
        // Reads until end of input; the thread is a daemon so it never keeps the JVM alive.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            // Set only after the last line is queued, and run keeps looping while lines remain, so
            // nothing typed before the end is lost.
            closed = true;
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        ShadowMediaPlayer.setMediaInfoProvider(Host::media);
        // An asset's descriptor (AssetFileDescriptor) is named by the file it opens and its offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                // FileDescriptor keeps its number in a private field. The name built from it, for
                // example "/proc/self/fd/42#1024" for descriptor 42 at offset 1024, starts with a
                // slash, so media reads it as a file path and the frames after the '#'.
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return "/proc/self/fd/" + number.getInt(descriptor) + "#" + offset;
            } catch (Exception e) { return descriptor + "#" + offset; }
        });
    }

    /**
     * What a device's MediaPlayer finds at an http(s) source: one the host can fetch prepares once
     * it has arrived and plays for as long as its MP3 frames last; one it cannot fetch fails in
     * setDataSource. Other sources stay unknown to the player, as without a host.
     */
    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        String url = "";
        try {
            // The source string is a private field of DataSource, read by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            url = String.valueOf(field.get(source));
            // A path, whether a plain file or a descriptor name from the constructor's transform,
            // is read from disk, and the number after '#' gives where the frames start (0 without
            // one).
            if (url.startsWith("/")) {
                int mark = url.indexOf('#');
                byte[] data = Files.readAllBytes(Paths.get(mark < 0 ? url : url.substring(0, mark)));
                int millis = mp3FrameMillis(data, mark < 0 ? 0 : Integer.parseInt(url.substring(mark + 1)));
                print("media: " + url + " (" + millis + " ms)");
                // Without frames at that offset the player gets no MediaInfo and the source stays
                // unknown.
                return millis > 0 ? new ShadowMediaPlayer.MediaInfo(millis, 0) : null;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) return null;
            long start = System.nanoTime();
            byte[] body;
            // The whole body is fetched here, on the looper's thread, before the player learns
            // anything.
            try (InputStream in = new URL(url).openConnection().getInputStream()) { body = in.readAllBytes(); }
            int millis = mp3Millis(body);
            print("media: " + url + " (" + body.length + " bytes, " + millis + " ms)");
            // The second argument is the fetch time in milliseconds, so preparing takes as long as
            // the download took.
            return new ShadowMediaPlayer.MediaInfo(millis, (int) ((System.nanoTime() - start) / 1000000));
        } catch (Exception e) {
            print("media: " + url + " cannot be fetched: " + e);
            return null;
        }
    }

    /** Length of constant-bitrate MPEG audio layer III from its first frame header; 0 without one. */
    private static int mp3Millis(byte[] data) {
        // Scans for the first byte triple the header test accepts. i + 2 < length keeps the third
        // header byte inside the array.
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) != 0xff || (data[i + 1] & 0xe6) != 0xe2) continue;
            // The top four bits of the third byte index the bitrate table, which is chosen by two
            // bits of the second byte.
            int index = (data[i + 2] & 0xff) >> 4;
            int kbps = ((data[i + 1] >> 3) & 3) == 3 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}[index]
                    : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}[index];
            // Table ends give 0 kbps and the scan moves on. Otherwise kbps equals bits per
            // millisecond, so 160,000 bytes from the header at 128 kbps give 1,280,000 / 128 =
            // 10,000 ms. The long product keeps large files from overflowing.
            if (kbps > 0) return (int) ((data.length - i) * 8L / kbps);
        }
        return 0;
    }

    /**
     * Length of the MPEG audio layer III frames that follow one another from `from` (an asset ends
     * where its package's next entry starts); 0 without a frame there.
     */
    private static int mp3FrameMillis(byte[] data, int from) {
        long samples = 0;
        int rate = 0;
        // Steps from header to header rather than scanning, so the count stops where the frames
        // stop and bytes after them are never counted.
        for (int i = from; i + 2 < data.length; ) {
            if ((data[i] & 0xff) != 0xff || (data[i + 1] & 0xe6) != 0xe2) break;
            int version = (data[i + 1] >> 3) & 3, index = (data[i + 2] & 0xff) >> 4;
            int kbps = version == 3 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0}[index]
                    : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}[index];
            int[] rates = version == 3 ? new int[] {44100, 48000, 32000, 0} : version == 2 ? new int[] {22050, 24000, 16000, 0} : new int[] {11025, 12000, 8000, 0};
            // Stops at a version value of 1, a bitrate of 0 or a sample-rate index of 3, since
            // none of these gives a frame length to step by.
            if (kbps == 0 || version == 1 || rates[(data[i + 2] >> 2) & 3] == 0) break;
            rate = rates[(data[i + 2] >> 2) & 3];
            samples += version == 3 ? 1152 : 576;
            // The step is the frame's size plus the padding bit. With version 3, 128 kbps and
            // 44,100 Hz that is 144000 * 128 / 44100 = 417 bytes, or 418 when padded.
            i += (version == 3 ? 144000 : 72000) * kbps / rate + ((data[i + 2] >> 1) & 1);
        }
        // Uses the rate of the last frame read. For example, 100 frames of 1152 samples at 44,100
        // Hz give 115,200,000 / 44,100 = 2612 ms; if from is past the end, no frame is read and
        // the result is 0.
        return rate == 0 ? 0 : (int) (samples * 1000 / rate);
    }

    /** Builds and resumes an activity as Android would, and registers its page bridges. */
    Activity launch(Intent intent) throws Exception {
        // The class is loaded by name and must be an Activity subclass, or asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // An open screen that takes the intent is returned without building a new one.
        Activity open = reuse(type, intent);
        if (open != null) return open;
        Activity top = top();
        // The screen that is covered loses focus and pauses, unless it is already paused.
        if (top != null && paused.add(top)) controllers.get(top).pause().windowFocusChanged(false);
        // setup runs the screen through create, start and resume and makes it visible; the focus
        // call completes what a newly shown window gets.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        Activity activity = controller.get();
        controllers.put(activity, controller);
        activities.add(activity);
        print("screen: " + type.getName());
        // Searches the whole view tree for WebViews and looks up each known interface name. A name
        // found again replaces the earlier bridge, so calls go to the newest screen offering it.
        for (WebView web : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            for (String name : new String[] {"TVNative", "ClearNative", "IptvNative", "RadioNative", "NetworkNative",
                    "ParentPauseNative", "MatchesNative"}) {
                Object bridge = shadowOf(web).getJavascriptInterface(name);
                if (bridge != null) { bridges.put(name, bridge); owners.put(bridge, activity); }
            }
        }
        return activity;
    }

    private Activity top() {
        // Newest first. Returns null when every screen has finished or none is open.
        for (int i = activities.size() - 1; i >= 0; i--) if (!activities.get(i).isFinishing()) return activities.get(i);
        return null;
    }

    /**
     * The open screen that takes the intent instead of a new one, as Android's launch modes and flags
     * decide (singleTask, singleTop on top, REORDER_TO_FRONT); singleTask and CLEAR_TOP close the screens
     * above it.
     */
    private Activity reuse(Class<? extends Activity> type, Intent intent) {
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        // The launch mode comes from the manifest. A screen the package manager does not know
        // keeps the standard mode.
        try { mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode; }
        catch (PackageManager.NameNotFoundException undeclared) {}
        int flags = intent.getFlags();
        // Only the newest open screen of the same class is considered: the first match either
        // takes the intent or makes the method return null.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity open = activities.get(i);
            if (open.isFinishing() || open.getClass() != type) continue;
            boolean single = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            // Standard mode without REORDER_TO_FRONT, or singleTop when the match is not on top,
            // means a new instance is wanted, signalled by null.
            if (!single && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0
                    && !(mode == ActivityInfo.LAUNCH_SINGLE_TOP && open == top())) return null;
            // Finishes every screen above the match, then destroys them. destroyFinished may
            // already resume the match and give it focus, which the checks below allow for.
            if (single || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (Activity above : activities.subList(i + 1, activities.size())) above.finish();
                destroyFinished();
            }
            Activity top = top();
            // A different screen still on top is paused before the match moves in front of it.
            if (top != open && paused.add(top)) controllers.get(top).pause().windowFocusChanged(false);
            activities.remove(open);
            activities.add(open);
            // Moves the match to the end of the stack, then delivers the intent through
            // onNewIntent before it resumes, as Android orders them.
            controllers.get(open).newIntent(intent);
            if (paused.remove(open)) controllers.get(open).resume();
            if (!open.hasWindowFocus()) controllers.get(open).windowFocusChanged(true);
            print("screen: " + type.getName() + " (new intent)");
            return open;
        }
        return null;
    }

    /** Destroys the screens that finished and resumes the one that comes back to front. */
    private void destroyFinished() {
        // Iterates with an explicit iterator so finished screens can be removed from the stack
        // while walking it.
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            Activity activity = it.next();
            if (!activity.isFinishing()) continue;
            it.remove();
            ActivityController<? extends Activity> controller = controllers.remove(activity);
            // Each controller gets exactly one pause before stop: screens the host already paused
            // are not paused again.
            if (!paused.remove(activity)) controller.pause();
            controller.stop().destroy();
            bridges.values().removeIf(bridge -> owners.get(bridge) == activity);
            print("closed: " + activity.getClass().getName());
        }
        Activity top = top();
        // Only a screen the host paused is resumed and refocused, so calling this while nothing
        // finished changes nothing.
        if (top != null && paused.remove(top)) controllers.get(top).resume().windowFocusChanged(true);
    }

    /** Starts a service of the app; an accessibility service is also turned on, as the user does in
     *  Settings > Accessibility, and connected, as the system does once it has bound it. */
    private void startService(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A name starting with a dot is relative to the app's package; for example ".Watch"
        // becomes the package name followed by ".Watch".
        Class<? extends Service> type = Class.forName(name.startsWith(".") ? app.getPackageName() + name : name).asSubclass(Service.class);
        // Created once per class name. start looks up the same map, so a plain service is not
        // created a second time when its start command arrives.
        Service service = services.computeIfAbsent(type.getName(), key -> Robolectric.buildService(type).create()).get();
        print("service: " + type.getName() + " started");
        if (!(service instanceof AccessibilityService)) { start(new Intent().setComponent(new ComponentName(app, type))); return; }
        ResolveInfo resolve = new ResolveInfo();
        // Fetched with its meta-data, which the AccessibilityServiceInfo constructor reads for the
        // service's configuration.
        resolve.serviceInfo = app.getPackageManager().getServiceInfo(new ComponentName(app, type), PackageManager.GET_META_DATA);
        AccessibilityManager manager = app.getSystemService(AccessibilityManager.class);
        shadowOf(manager).setEnabledAccessibilityServiceList(List.of(new AccessibilityServiceInfo(resolve, app)));
        shadowOf(manager).setEnabled(true);
        // onServiceConnected is protected, so it is called by reflection.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
    }

    /**
     * An app installed on the device, its activity exported (`private`: not), its package a system app with
     * `system`; an action with dots replaces MAIN; with HOME in its categories it becomes the chosen Home.
     */
    private void installApp(String[] words) throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName component = ComponentName.unflattenFromString(words[0]);
        IntentFilter filter = new IntentFilter();
        // For example, "pkg/.Main LAUNCHER system" gives the filter action MAIN and category
        // android.intent.category.LAUNCHER, an exported activity, and a system package. Words
        // containing a dot are actions; system and private are markers, never categories.
        List<String> flags = List.of(words).subList(1, words.length);
        for (String word : flags) {
            if (word.contains(".")) filter.addAction(word);
            else if (!word.equals("system") && !word.equals("private")) filter.addCategory("android.intent.category." + word);
        }
        if (filter.countActions() == 0) filter.addAction(Intent.ACTION_MAIN);
        // Returns the existing entry for a known component, so repeating the line updates the app
        // rather than adding another.
        ActivityInfo activity = shadowOf(packages).addActivityIfNotPresent(component);
        activity.exported = !flags.contains("private");
        shadowOf(packages).addOrUpdateActivity(activity);
        if (flags.contains("system")) {
            // Sets the system flag on the package's application info, which the package manager
            // reports back to the app.
            shadowOf(packages).getInternalMutablePackageInfo(component.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        shadowOf(packages).addIntentFilterForActivity(component, filter);
        if (filter.hasCategory(Intent.CATEGORY_HOME)) {
            // The preferred activity for the HOME filter is what makes this app the chosen Home
            // rather than one of several.
            packages.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, component);
        }
        print("device: " + component.flattenToShortString() + " installed");
    }

    /** A TV input the TV's input services report, through the system's TV input service (stubs.TvInputs). */
    private void addInput(JSONObject spec) throws Exception {
        // The input service is set up lazily, on the first input line.
        if (tvInputs == null) tvInputs = stubs.TvInputs.install();
        // The type name is resolved against TvInputInfo's constants, for example "HDMI" to
        // TYPE_HDMI. An unknown name throws, and run prints it as an error.
        int type = TvInputInfo.class.getField("TYPE_" + spec.optString("type", "HDMI")).getInt(null);
        // state defaults to connected, and parent is null when the spec has none.
        print("device: input " + tvInputs.add(spec.getString("service"), type, spec.optInt("device"), spec.optString("label"),
                spec.optInt("state", TvInputManager.INPUT_STATE_CONNECTED), spec.optString("parent", null)));
    }

    /**
     * A USB drive the system has mounted, as StorageManager lists it; with a folder, each file in it is a
     * document of the drive that the external storage provider opens (its Uri printed, for pick).
     */
    private void mountUsb(JSONObject spec) throws Exception {
        String uuid = spec.getString("uuid");
        // The volume gets the id "public:UUID", the path /storage/UUID, the label "USB drive"
        // unless one is given, the state mounted, and is removable.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolume.Builder("public:" + uuid, new File("/storage/" + uuid), spec.optString("label", "USB drive"),
                        Process.myUserHandle(), "mounted").setUuid(uuid).setRemovable(true).build());
        print("device: usb usb:" + uuid);
        if (spec.has("folder")) try (Stream<Path> files = Files.walk(Paths.get(spec.getString("folder")))) {
            Path root = Paths.get(spec.getString("folder"));
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                // Document ids are the UUID, a colon and the path inside the folder; for example,
                // file music/a.mp3 on drive 1A2B-3C4D gets "1A2B-3C4D:music/a.mp3". Files are
                // registered in sorted order.
                Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", uuid + ":" + root.relativize(file));
                // The file is opened again each time the resolver opens the Uri. The IOException
                // is wrapped because the supplier cannot throw a checked exception.
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(document, () -> {
                    try { return Files.newInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
                });
                print("device: usb document " + document);
            });
        }
    }

    /**
     * Collects depth-first in child order; dialog text fills fields in this order, and report
     * lists field hints in it.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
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
        // The time of the previous tick, so each tick advances the looper by exactly the real time
        // that passed since then.
        long last = System.nanoTime();
        while (!closed || !lines.isEmpty()) {
            // Waits at most 20 ms, so the looper keeps running in real time even when nothing is
            // typed.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            // Runs the main looper's tasks that fall due within the elapsed time, so delays the
            // app posts play out as they would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (line != null && !line.isBlank()) {
                // A failing command is printed and the loop goes on with the next line.
                try { command(line.trim()); } catch (Exception e) { print("error: " + e); }
            }
            // Runs on every tick, with or without a line, so what the app does by itself still
            // shows.
            report();
        }
        // After input ends, open screens are finished and the looper runs what that posts.
        for (Activity activity : activities) if (!activity.isFinishing()) activity.finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String line) throws Exception {
        if (line.startsWith("am start ")) {
            // Splits once, so the extras JSON may contain spaces.
            String[] parts = line.substring(9).trim().split("\\s+", 2);
            Application app = RuntimeEnvironment.getApplication();
            String type = parts[0].startsWith(".") ? app.getPackageName() + parts[0] : parts[0];
            Intent intent = new Intent().setComponent(new ComponentName(app, type));
            if (parts.length > 1) {
                JSONObject extras = new JSONObject(parts[1]);
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = extras.get(key);
                    // JSON booleans and integers keep their types; org.json reads numbers too
                    // large for int as Long. Everything else, including decimals, objects and
                    // arrays, becomes a string extra; for example {"id":5,"live":true} gives an
                    // int extra and a boolean extra.
                    if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                    else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                    else if (value instanceof Long) intent.putExtra(key, (Long) value);
                    else intent.putExtra(key, String.valueOf(value));
                }
            }
            launch(intent);
            return;
        }
        if (line.startsWith("service start ")) { startService(line.substring(14).trim()); return; }
        if (line.startsWith("service event ")) {
            // The window-state event goes to every accessibility service started so far, in the
            // order they were started.
            ComponentName window = ComponentName.unflattenFromString(line.substring(14).trim());
            AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(window.getPackageName());
            event.setClassName(window.getClassName());
            for (ServiceController<? extends Service> service : services.values()) {
                if (service.get() instanceof AccessibilityService) ((AccessibilityService) service.get()).onAccessibilityEvent(event);
            }
            return;
        }
        if (line.startsWith("device app ")) { installApp(line.substring(11).trim().split("\\s+")); return; }
        if (line.startsWith("device input ")) { addInput(new JSONObject(line.substring(13).trim())); return; }
        if (line.startsWith("device usb ")) { mountUsb(new JSONObject(line.substring(11).trim())); return; }
        if (line.startsWith("screenshot ")) {
            Activity screen = top();
            // Only the first WebView of the top screen is captured, through the ChromiumWebView
            // shadow.
            List<WebView> pages = screen == null ? new ArrayList<>() : webViews(screen.getWindow().getDecorView(), new ArrayList<>());
            if (pages.isEmpty()) throw new IllegalStateException("The current screen shows no page");
            ((ChromiumWebView) Shadow.extract(pages.get(0))).screenshot(new File(line.substring(11).trim()).getAbsoluteFile());
            return;
        }
        if (line.startsWith("dialog ")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is considered, and it must be an AlertDialog that is still
            // showing.
            if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) throw new IllegalStateException("No dialog is showing");
            String[] words = line.substring(7).trim().split("\\s+");
            if (words[0].equals("item")) { shadowOf((AlertDialog) dialog).clickOnItem(Integer.parseInt(words[1])); return; }
            if (words[0].equals("text")) {
                List<EditText> found = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
                // Values are split on spaces, so none can contain one. Extra values are ignored,
                // and fields beyond the last value keep their text.
                for (int i = 1; i < words.length && i <= found.size(); i++) found.get(i - 1).setText(words[i]);
                return;
            }
            String which = line.substring(7).trim();
            // positive and negative select those buttons; any other word presses the neutral
            // button.
            int button = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            ((AlertDialog) dialog).getButton(button).performClick();
            return;
        }
        if (line.startsWith("key ")) {
            Activity top = top();
            // Names take the KEYCODE_ prefix, so "key DPAD_CENTER" gives KEYCODE_DPAD_CENTER.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + line.substring(4).trim());
            if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Unknown key: " + line.substring(4));
            // Only the down event's result counts as handled; the up event follows so views see a
            // complete press.
            boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            // An arrow key that no view takes moves the focus, as Android's ViewRootImpl does.
            int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                    : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
            View focused = top.getWindow().getDecorView().findFocus();
            // Focus only moves for an arrow key that no view handled, while something has focus.
            View next = handled || direction == 0 || focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
            return;
        }
        // "pick" alone leaves an empty argument, which cancels.
        if (line.equals("pick") || line.startsWith("pick ")) { pick(line.substring(4).trim()); return; }
        if (line.startsWith("browse ")) { browse(line.substring(7).trim().split("\\s+")); return; }
        if (line.equals("text")) {
            texts(top().getWindow().getDecorView());
            return;
        }
        // For example, "TVNative.play [1,\"x\"]" names bridge TVNative, method play and arguments
        // [1,"x"]. A line without a dot, or whose first space comes before its first dot, is
        // passed to other.
        int dot = line.indexOf('.'), space = line.indexOf(' ');
        if (dot < 0 || (space >= 0 && space < dot)) { other.accept(line); return; }
        String name = line.substring(0, dot), method = space < 0 ? line.substring(dot + 1) : line.substring(dot + 1, space);
        Object bridge = bridges.get(name);
        if (bridge == null) throw new IllegalArgumentException("No screen offers " + name);
        bridge(bridge, name + "." + method, method, space < 0 ? new JSONArray() : arguments(line.substring(space + 1).trim()));
    }

    /**
     * Answers the top screen's latest startActivityForResult as a system picker does: the screen
     * pauses while the picker shows, gets the result (one document as data, several as clip items),
     * then resumes.
     */
    private void pick(String picked) {
        Activity top = top();
        ShadowActivity.IntentForResult pending;
        // Entries with a negative request code are skipped, so only a startActivityForResult is
        // answered.
        do pending = shadowOf(top).getNextStartedActivityForResult(); while (pending != null && pending.requestCode < 0);
        if (pending == null) throw new IllegalStateException("No pick is pending");
        String[] names = picked.isEmpty() ? new String[0] : picked.split("\\s+");
        Uri[] uris = new Uri[names.length];
        for (int i = 0; i < names.length; i++) {
            // Text containing ":/" is parsed as a Uri; anything else is a file path made absolute
            // and turned into a file Uri.
            uris[i] = names[i].contains(":/") ? Uri.parse(names[i]) : Uri.fromFile(new File(names[i]).getAbsoluteFile());
        }
        // One Uri goes in the data. Several go only in ClipData, with no data. None gives no
        // intent and RESULT_CANCELED.
        Intent result = uris.length == 0 ? null : new Intent().setData(uris.length == 1 ? uris[0] : null);
        if (uris.length > 1) {
            ClipData clip = ClipData.newRawUri("picked", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        // The screen pauses before the result and resumes after it, as Android delivers
        // onActivityResult between the two.
        controllers.get(top).pause();
        shadowOf(top).receiveResult(pending.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        controllers.get(top).resume();
        print("picked: " + (uris.length == 0 ? "(cancelled)" : java.util.Arrays.toString(uris)));
    }

    /** The device's browser: opens the page, submits its form with the values given, prints where it ends. */
    private static void browse(String[] words) throws Exception {
        // page holds the final URL, the status and the body, as fetch returns them.
        String[] page = fetch(new URL(words[0]), null);
        if (words.length > 1) {
            // Only the first form is used. The flags make the match case-insensitive and let it
            // span lines.
            Matcher form = Pattern.compile("(?is)<form\\b([^>]*)>(.*?)</form>").matcher(page[2]);
            if (!form.find()) throw new IllegalStateException("The page has no form");
            Map<String, String> values = new LinkedHashMap<>();
            // Every named input keeps its own value, hidden ones included, unless a NAME=VALUE
            // word replaces it.
            for (Matcher input = Pattern.compile("(?i)<input\\b([^>]*)>").matcher(form.group(2)); input.find(); ) {
                Map<String, String> field = attributes(input.group(1));
                if (field.containsKey("name")) values.put(field.get("name"), field.getOrDefault("value", ""));
            }
            // Splits at the first '=', so "note=a=b" sets note to "a=b".
            for (int i = 1; i < words.length; i++) values.put(words[i].substring(0, Math.max(0, words[i].indexOf('='))), words[i].substring(words[i].indexOf('=') + 1));
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, String> value : values.entrySet())
                data.append(data.length() > 0 ? "&" : "").append(URLEncoder.encode(value.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value.getValue(), StandardCharsets.UTF_8));
            Map<String, String> attributes = attributes(form.group(1));
            // The action is resolved against the page's final URL; without an action the form goes
            // to that page itself.
            URL action = new URL(new URL(page[0]), attributes.getOrDefault("action", ""));
            // Any method other than post sends a GET, with the encoded values as the query of the
            // action URL.
            page = "post".equalsIgnoreCase(attributes.get("method")) ? fetch(action, data.toString()) : fetch(new URL(action, "?" + data), null);
        }
        // Prints the status, the final URL and the body with its tags replaced by spaces and
        // whitespace collapsed.
        print("browser: " + page[1] + " " + page[0] + "\n  " + page[2].replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
    }

    /** GET, or POST of a form; follows redirects as a browser does (also from https to http). Answers URL, status, body. */
    private static String[] fetch(URL url, String form) throws Exception {
        // Follows at most ten redirects before giving up.
        for (int hop = 0; hop < 10; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed here, not by HttpURLConnection, which does not follow them
            // from one protocol to another.
            connection.setInstanceFollowRedirects(false);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Any 3xx with a Location header moves on. A relative location is resolved against the
            // current URL, and the form is dropped so the next request is a GET.
            if (status / 100 == 3 && location != null) { url = new URL(url, location); form = null; continue; }
            // Error statuses are read from the error stream, which may be null; the body is then
            // empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new String[] {url.toString(), String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
        throw new IllegalStateException("Too many redirects");
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> found = new HashMap<>();
        // Only double-quoted attributes are read, and names are lowercased. &amp; is decoded last,
        // so "&amp;lt;" becomes "&lt;" and not "<".
        for (Matcher m = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"").matcher(tag); m.find(); )
            found.put(m.group(1).toLowerCase(), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&"));
        return found;
    }

    private static void texts(View view) {
        // A view that is not shown hides its whole subtree, so hidden texts are never printed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) print("  text: " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static JSONArray arguments(String text) throws Exception {
        Object value = new JSONTokener(text).nextValue();
        // An array gives the arguments; an object becomes its JSON text as one string argument;
        // any other value is one argument. For example, {"a":1} gives ["{\"a\":1}"], and 5 gives
        // [5].
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value instanceof JSONObject ? value.toString() : value);
    }

    /** Calls a page bridge method on its own thread, as the WebView's JavaBridge thread does. */
    void bridge(Object bridge, String label, String method, JSONArray args) {
        Method target = null;
        // Matches by name and argument count only; when several methods match, the last one
        // getMethods lists is used.
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length()) target = candidate;
        }
        if (target == null) { print("error: no bridge method " + label + " with " + args.length() + " arguments"); return; }
        Method call = target;
        // A separate thread lets run keep advancing the main looper while a bridge method waits.
        Thread thread = new Thread(() -> {
            try {
                Object[] values = new Object[args.length()];
                Class<?>[] types = call.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    Object value = args.get(i);
                    // String parameters receive the text of non-string values (5 becomes "5").
                    // int, long and boolean use JSONArray's getters, which also accept numeric or
                    // boolean strings; other types get the JSON value as it is.
                    values[i] = types[i] == String.class ? (value instanceof String ? value : String.valueOf(value))
                            : types[i] == int.class ? args.getInt(i) : types[i] == long.class ? args.getLong(i)
                            : types[i] == boolean.class ? args.getBoolean(i) : value;
                }
                call.setAccessible(true);
                Object result = call.invoke(bridge, values);
                print(label + " -> " + (call.getReturnType() == void.class ? "(done)" : result));
            } catch (Exception e) {
                // Reflection wraps what the bridge threw, so the cause is printed when there is
                // one.
                print("error: " + label + ": " + (e.getCause() != null ? e.getCause() : e));
            }
        }, "JavaBridge");
        thread.start();
    }

    /** Prints what appeared since the last look, and starts the app's own screens it asked for. */
    private void report() throws Exception {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog is printed once, the first time it is seen showing.
            if (printedDialogs.contains(dialog) || !dialog.isShowing()) continue;
            printedDialogs.add(dialog);
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                print("dialog: " + shadow.getTitle() + "\n" + shadow.getMessage());
                if (((AlertDialog) dialog).getListView() != null) {
                    for (CharSequence item : shadow.getItems()) print("  item: " + item);
                }
                for (EditText field : fields(dialog.getWindow().getDecorView(), new ArrayList<>())) print("  field: " + field.getHint());
                String[] names = {"positive", "negative", "neutral"};
                int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                for (int i = 0; i < 3; i++) {
                    android.widget.Button button = ((AlertDialog) dialog).getButton(buttons[i]);
                    // Only buttons that exist and are visible are listed.
                    if (button != null && button.getVisibility() == View.VISIBLE) print("  [" + names[i] + "] " + button.getText());
                }
            } else {
                print("dialog: " + dialog.getClass().getName());
                texts(dialog.getWindow().getDecorView());
            }
        }
        for (Dialog dialog : printedDialogs) {
            if (!dialog.isShowing()) continue;
            for (EditText field : fields(dialog.getWindow().getDecorView(), new ArrayList<>())) {
                String error = field.getError() == null ? null : field.getError().toString();
                // put returns the previous text, so an error prints only when it appears or
                // changes. Removing a cleared error lets the same text print again if it comes
                // back.
                if (error != null && !error.equals(errors.put(field, error))) print("  error: " + error);
                if (error == null) errors.remove(field);
            }
        }
        // Compares counts, so several toasts shown within one tick print only the latest text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Screens are destroyed before new intents are handled, so a screen that finished and
        // started another gives way first.
        destroyFinished();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            // Only components of the app's own package are launched; implicit intents and other
            // apps' components are printed with their data.
            if (component != null && component.getPackageName().equals(app.getPackageName())) launch(intent);
            else print("intent: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) start(intent);
            else print("service: " + intent);
        }
        // A service that stopped itself is destroyed, as Android does.
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (!shadowOf(service.get()).isStoppedBySelf()) continue;
            it.remove();
            service.destroy();
            print("service stopped: " + service.get().getClass().getName());
        }
    }

    /** Creates the app's own service on its first start, then delivers each start to it, as Android does. */
    private void start(Intent intent) throws Exception {
        String type = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create();
            services.put(type, service);
        }
        // Each start carries flags 0 and the next start id, as Android numbers them.
        service.withIntent(intent).startCommand(0, ++serviceStarts);
        print("service: " + type);
        // The last foreground notification, if any, is printed after every start, not only when it
        // changes.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        if (shown != null) print("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\n" + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
