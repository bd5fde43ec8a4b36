/*
 * Exercises the TVNative bridge of TvActivity against a fake TV. Before each test TvInputs
 * installs a tuner and two HDMI inputs, the storage shadow adds one removable mounted volume, and
 * the package manager learns a system activity that answers InputSources.VIEW_INPUTS. The bridge
 * is taken from the activity's WebView. Each test calls inputsJson, input or lastInputJson, then
 * reads the activity Robolectric recorded as started or the latest toast. The activity is torn
 * down after each test.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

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
import org.robolectric.shadows.ShadowToast;

import stubs.TvInputs;

/** The launcher's inputs (TVNative inputsJson, input, lastInputJson) and the source key. */
@RunWith(RobolectricTestRunner.class)
public class InputsTest {
    private static final ComponentName PICKER =
            new ComponentName("com.example.tv.settings", "com.example.tv.settings.SourcePickerActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<TvActivity> tv;
    private TvActivity.Bridge bridge;
    private String tuner, hdmi1, hdmi2;

    /** A TV with a tuner, two HDMI ports, a USB drive and a system source picker. */
    @Before public void device() throws Exception {
        // hdmi2 is added before the tuner and hdmi1, so the listing test shows rows are sorted
        // rather than kept in insertion order; hdmi1 is the only disconnected input.
        TvInputs inputs = TvInputs.install();
        String service = "com.example.tvinput/.HdmiInputService";
        hdmi2 = inputs.add(service, TvInputInfo.TYPE_HDMI, 6, "HDMI 2", TvInputManager.INPUT_STATE_CONNECTED, null);
        tuner = inputs.add("com.example.tvinput/.TunerService", TvInputInfo.TYPE_TUNER, 0, "Tuner",
                TvInputManager.INPUT_STATE_CONNECTED, null);
        hdmi1 = inputs.add(service, TvInputInfo.TYPE_HDMI, 5, "HDMI 1", TvInputManager.INPUT_STATE_DISCONNECTED, null);
        // A public, removable, mounted volume: its UUID becomes the usb: row id and its
        // description the row title.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume.Builder("public:8,1",
                new File("/storage/1A2B-3C4D"), "SanDisk", Process.myUserHandle(), "mounted")
                .setUuid("1A2B-3C4D").setRemovable(true).build());
        // The picker is exported, belongs to a system app and is registered for VIEW_INPUTS in the
        // default category; the tests expect it both as a SOURCE row and as the source key's
        // target.
        ActivityInfo picker = shadowOf(app.getPackageManager()).addActivityIfNotPresent(PICKER);
        picker.exported = true;
        picker.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter viewInputs = new IntentFilter(InputSources.VIEW_INPUTS);
        viewInputs.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PICKER, viewInputs);

        tv = Robolectric.buildActivity(TvActivity.class).setup();
        // Assumes the WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) tv.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = (TvActivity.Bridge) shadowOf(web).getJavascriptInterface("TVNative");
    }

    @After public void close() { tv.pause().stop().destroy(); }

    @Test public void listsTvHdmiUsbAndPickerRows() throws Exception {
        // Expected order: the tuner, HDMI 1, HDMI 2, the USB drive, then the picker. The picker's
        // id is InputSources.PREFIX plus its flattened component name, and its title is not
        // checked.
        JSONArray rows = new JSONArray(bridge.inputsJson());
        assertEquals(5, rows.length());
        String[][] expected = {{tuner, "TV", "Live TV"}, {hdmi1, "HDMI", "HDMI 1"}, {hdmi2, "HDMI", "HDMI 2"},
                {"usb:1A2B-3C4D", "USB", "SanDisk"}, {InputSources.PREFIX + PICKER.flattenToString(), "SOURCE", null}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], rows.getJSONObject(i).getString("id"));
            assertEquals(expected[i][1], rows.getJSONObject(i).getString("type"));
            if (expected[i][2] != null) assertEquals(expected[i][2], rows.getJSONObject(i).getString("title"));
        }
        // HDMI 1 is listed even though it reports connected false.
        assertFalse(rows.getJSONObject(1).getBoolean("connected"));
        assertTrue(rows.getJSONObject(2).getBoolean("connected"));
    }

    @Test public void hdmiOpensInLiveTvAndIsRemembered() throws Exception {
        // With nothing remembered, lastInputJson gives an empty JSON object.
        assertEquals("{}", bridge.lastInputJson());
        bridge.input(hdmi2);
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, live.getAction());
        // With no activity checking, the view intent to the passthrough channel URI counts as
        // started, and that input becomes the remembered one.
        assertEquals(TvContract.buildChannelUriForPassthroughInput(hdmi2), live.getData());
        assertEquals(hdmi2, new JSONObject(bridge.lastInputJson()).getString("id"));
    }

    @Test public void withoutLiveTvAnHdmiInputPlaysInTheAppAndTheTunerFails() throws Exception {
        // checkActivities makes starting an intent that no activity resolves throw, so the Live TV
        // view fails and HDMI falls back to InputActivity with its input id.
        shadowOf(app).checkActivities(true);
        bridge.input(hdmi1);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(InputActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(hdmi1, viewer.getStringExtra("inputId"));

        // The tuner has no in-app fallback, so no activity starts and a toast explains.
        bridge.input(tuner);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not open this input"));
    }

    @Test public void usbDriveOpensItsFiles() {
        // The volume extra is the bare UUID, without the usb: prefix.
        bridge.input("usb:1A2B-3C4D");
        Intent files = shadowOf(app).getNextStartedActivity();
        assertEquals(UsbFilesActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("1A2B-3C4D", files.getStringExtra("volume"));

        // A drive unplugged since the list was shown only gets a message.
        bridge.input("usb:0000-0000");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("USB drive is disconnected or not mounted yet.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void sourceKeyInTheInputViewerOpensTheSystemPicker() {
        InputActivity viewer = Robolectric.buildActivity(InputActivity.class,
                new Intent(app, InputActivity.class).putExtra("inputId", hdmi1)).setup().get();
        // Both key down and key up are consumed, but only one start is recorded: the picker, by
        // component, with the VIEW_INPUTS action.
        assertTrue(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV_INPUT)));
        assertTrue(viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV_INPUT)));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(PICKER, picker.getComponent());
        assertEquals(InputSources.VIEW_INPUTS, picker.getAction());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
