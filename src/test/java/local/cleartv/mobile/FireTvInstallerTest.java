package local.cleartv.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdbDevice;

/** Installs and prepares the TV app on the ADB device stand-in at the Fire TV address. */
@RunWith(RobolectricTestRunner.class)
public class FireTvInstallerTest {
    private static final String TV = "10.77.0.4";
    private static final String SERVICE = "local.tvmorph.tv/local.tvmorph.tv.HomeOverrideService";
    private final Context context = RuntimeEnvironment.getApplication();
    private AdbDevice device;

    @Before public void start() throws Exception {
        stubs.AndroidKeyStore.install();
        device = new AdbDevice(TV, 5555, 28, false);
    }

    @After public void stop() throws Exception { device.close(); }

    @Test public void probeAnswersForAdbOrReportsNone() throws Exception {
        JSONObject row = FireTvInstaller.probe(TV);
        assertEquals("android", row.getString("brand"));
        assertTrue(row.getBoolean("fireTV"));
        device.close();
        IOException error = assertThrows(IOException.class, () -> FireTvInstaller.probe(TV));
        assertTrue(error.getMessage(), error.getMessage().contains("ADB"));
    }

    @Test public void installPushesTheBundledTvAppInstallsAndStartsIt() throws Exception {
        List<Integer> progress = new ArrayList<>();
        JSONObject result = FireTvInstaller.install(context, TV, progress::add);
        assertTrue(result.getBoolean("installed"));
        assertTrue(result.getBoolean("launched"));
        assertEquals(Arrays.asList(100), progress);
        assertArrayEquals(ReceiverApk.read(context.getAssets().open("android-tv.apk")), device.files.get("/data/app/local.tvmorph.tv-1/base.apk"));
        assertFalse(device.files.containsKey("/data/local/tmp/tv-morph.apk"));
        assertEquals("local.tvmorph.tv/.TvActivity", device.started);
    }

    @Test public void failedInstallReportsPmOutputAndRemovesTheFile() {
        device.sdk = 25;
        IOException error = assertThrows(IOException.class, () -> FireTvInstaller.install(context, TV, percent -> {}));
        assertTrue(error.getMessage(), error.getMessage().contains("INSTALL_FAILED_OLDER_SDK"));
        assertFalse(device.packages.containsKey("local.tvmorph.tv"));
        assertTrue(device.files.isEmpty());
    }

    @Test public void prepareHomeAddsTheServiceOnceAndKeepsOthers() throws Exception {
        IOException missing = assertThrows(IOException.class, () -> FireTvInstaller.prepareHome(context, TV));
        assertTrue(missing.getMessage(), missing.getMessage().contains("ثبّت Morph TV"));
        FireTvInstaller.install(context, TV, percent -> {});
        device.settings.put("secure enabled_accessibility_services", "com.example.reader/.Reader");
        assertTrue(((JSONObject) FireTvInstaller.prepareHome(context, TV)).getBoolean("homeOverride"));
        FireTvInstaller.prepareHome(context, TV);
        assertEquals("com.example.reader/.Reader:" + SERVICE, device.settings.get("secure enabled_accessibility_services"));
        assertEquals("1", device.settings.get("secure accessibility_enabled"));
    }

    @Test public void disableHomeDisablesTheStockLauncherNotSettingsFallback() throws Exception {
        FireTvInstaller.install(context, TV, percent -> {});
        assertEquals("com.amazon.tv.launcher", ((JSONObject) FireTvInstaller.disableHome(context, TV)).getString("disabled"));
        assertTrue(device.disabled.contains("com.amazon.tv.launcher"));
        // Only Morph TV and Settings' fallback are left.
        IOException none = assertThrows(IOException.class, () -> FireTvInstaller.disableHome(context, TV));
        assertTrue(none.getMessage(), none.getMessage().contains("مفيش شاشة رئيسية"));
    }

    @Test public void refusedKeyIsReportedAndNothingIsSent() {
        device.refuse = true;
        IOException error = assertThrows(IOException.class, () -> FireTvInstaller.install(context, TV, percent -> {}));
        assertTrue(error.getMessage(), error.getMessage().contains("rejected"));
        assertTrue(device.files.isEmpty());
    }

    /** A new key is offered for approval; once approved it signs the token, even while new keys are refused. */
    @Test public void approvedKeySignsTheTokenWhileNewKeysAreRefused() throws Exception {
        AdbIdentity phone = new AdbIdentity(null);
        new SdbClient(TV, 5555, phone).close();
        device.refuse = true;
        new SdbClient(TV, 5555, phone).close();
    }

    /** Data goes in 64 KB sync records, one progress report each, over WRTE payloads of at most 4 KB. */
    @Test public void pushSendsFourKilobytePayloadsAndReportsPerRecord() throws Exception {
        byte[] data = new byte[200000]; new Random(7).nextBytes(data);
        List<Integer> progress = new ArrayList<>();
        try (SdbClient adb = new SdbClient(TV, 5555, new AdbIdentity(null))) {
            adb.push(data, "/data/local/tmp/big.bin", progress::add);
            adb.push(new byte[0], "/data/local/tmp/empty.bin", progress::add);
        }
        assertArrayEquals(data, device.files.get("/data/local/tmp/big.bin"));
        assertEquals(0, device.files.get("/data/local/tmp/empty.bin").length);
        assertEquals(4096, device.largest);
        assertEquals(Arrays.asList(32, 65, 98, 100), progress);
    }
}
