/*
 * Runs the whole official update check against a local stub of the Internet services serving a
 * temporary folder, with APK signature checks handled by a Robolectric shadow. Each round writes a
 * catalog, calls the check, and waits for its worker threads by name. It then reads what the page
 * was told through its last evaluated script and what the latest dialog says. Between rounds the
 * installed version and the install permission are changed through the package manager shadow.
 * This moves the same activity from up to date, to a refused download, to a staged package waiting
 * for permission.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The official update: catalog from updates.example, release download, checksum and version checks, installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.ApkSignatures.class)
public class OfficialUpdateTest {
    /**
     * Created fresh for each test; its root is what the stub services serve, and the folder made
     * inside it holds the catalog and the release file.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void newerReleaseReachesTheInstallerAndAWrongChecksumDoesNot() throws Exception {
        // The release is the TV's own signed package (version 0.8.80), served with a catalog of both shapes.
        byte[] apk = Files.readAllBytes(Paths.get("target/tv.apk"));
        Path updates = folder.newFolder("updates.example").toPath();
        // The release file name carries the version, because the catalog entry for it gives none.
        Files.write(updates.resolve("Morph-TV-Android-TV-0.8.80.apk"), apk);
        ActivityController<TvActivity> controller = Robolectric.buildActivity(TvActivity.class).setup();
        TvActivity tv = controller.get();
        // The launcher page is the content view's first child; its last evaluated script shows the
        // update result it received.
        WebView page = (WebView) ((ViewGroup) tv.findViewById(android.R.id.content)).getChildAt(0);
        // The staged path in the cache directory proves that a refused download leaves nothing
        // behind and a verified one is written in full.
        File staged = new File(tv.getCacheDir(), "verified-update.apk");
        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", folder.getRoot().toPath(), Paths.get("target/lan/internet.p12"))) {
            // The installed app is that version: no update; the page hears "{}".
            catalog(updates, sha256(apk));
            OfficialUpdate.check(tv, true);
            awaitThread("morph-update-check");
            // An empty object tells the page that no update exists.
            assertEquals("if(window.ClearTV&&ClearTV.updateResult)ClearTV.updateResult({})", shadowOf(page).getLastEvaluatedJavascript());
            assertEquals("You have the latest available version.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // An older app installed: the page hears of 0.8.80 (not the other app's 9.9.9); a wrong checksum is refused.
            shadowOf(tv.getPackageManager()).getInternalMutablePackageInfo(tv.getPackageName()).versionName = "0.8.79";
            // The digest of a single byte cannot match the release, so the download must fail
            // verification.
            catalog(updates, sha256(new byte[] {1}));
            OfficialUpdate.check(tv, true);
            awaitThread("morph-update-check");
            awaitThread("morph-update-download");
            // Strips everything but the argument of updateResult(...), leaving the JSON object the
            // page received.
            String result = shadowOf(page).getLastEvaluatedJavascript().replaceAll("^.*updateResult\\((.*)\\)$", "$1");
            // The other app's 9.9.9 release is ignored; the version offered matches this app's
            // release.
            assertEquals("0.8.80", new JSONObject(result).getString("version"));
            assertEquals("Could not download a verified update. Check Internet and free storage, then retry.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(staged.exists());

            // With the published checksum the package is staged for the installer, which first asks for the permission.
            shadowOf(tv.getPackageManager()).setCanRequestPackageInstalls(false);
            // With install permission denied, a verified download ends at the dialog asking for
            // that permission, after the file is already staged.
            catalog(updates, sha256(apk));
            OfficialUpdate.check(tv, true);
            awaitThread("morph-update-check");
            awaitThread("morph-update-download");
            assertEquals("Allow Morph TV updates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertArrayEquals(apk, Files.readAllBytes(staged.toPath()));
        }
        controller.pause().stop().destroy();
    }

    private static void catalog(Path updates, String sha256) throws Exception {
        // The catalog has a platforms list, a latest field and a releases list. One release
        // carries its version only in its file name; the other has an explicit version but belongs
        // to a different app. The check must pick the right entry across both shapes.
        JSONObject catalog = new JSONObject()
                .put("platforms", new JSONArray().put(new JSONObject().put("id", "phone").put("version", "0.8.80")))
                .put("latest", "0.8.80")
                .put("releases", new JSONArray()
                        .put(new JSONObject().put("file", "Morph-TV-Android-TV-0.8.80.apk").put("sha256", sha256))
                        .put(new JSONObject().put("file", "Morph-IPTV-Android-TV-9.9.9.apk").put("version", "9.9.9").put("sha256", sha256)));
        Files.write(updates.resolve("catalog.json"), catalog.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff stops negative bytes from sign-extending, and %02x pads each byte to
        // two lower-case hex digits, giving 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        return hex.toString();
    }

    /** Waits for the named worker thread to end, then runs what it posted to the UI thread. */
    private static void awaitThread(String thread) throws Exception {
        // Polls every 20 ms, up to about 10 s, while a live thread has that name. It never fails
        // on time-out, and the looper is drained afterwards either way.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(running -> running.getName().equals(thread)); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
