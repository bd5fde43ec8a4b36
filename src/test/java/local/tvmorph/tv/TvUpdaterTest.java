/*
 * Tests the update a phone offers over the LAN. TvUpdater.source accepts only one URL shape.
 * TvUpdater.verify refuses a package other than the TV's, a TV package signed with another key,
 * and an unsigned one. TvUpdater.start downloads on a thread named "tv-morph-update", which
 * awaitDownload waits for before running the UI work that thread queued. The download is then
 * either refused with a dialog, or it leads through the install permission prompt to an install
 * intent that reads the staged file through a content URI. without() and signed() build the test
 * packages by stripping zip entries and signing again with v1 JAR signing.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import local.cleartv.mobile.LanHttp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update pushed by the phone: where it may come from, what it must be, and the installer it reaches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.ApkSignatures.class)
public class TvUpdaterTest {
    /**
     * The accepted form: a private LAN address, port 8788, the package path and no query.
     */
    private static final String URL = "http://10.77.0.2:8788/tv-morph.apk";
    /**
     * The keystore used to sign packages with the project key in these tests.
     */
    private static final File PROJECT_KEY = new File("src/tv/signing.p12");
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A LanHttp server exists only in the download test; close() stops it if one was started.
     */
    private LanHttp server;

    @After public void close() { if (server != null) server.close(); }

    @Test public void sourceIsThePhonesPackageOnThePrivateLan() throws Exception {
        // An accepted URL comes back as a value whose host can be read.
        assertEquals("10.77.0.2", TvUpdater.source(URL).getHost());
        // A public address, the loopback address, a host name, and the accepted URL with a query
        // string are each refused with IOException.
        for (String url : new String[] {"http://8.8.8.8:8788/tv-morph.apk", "http://127.0.0.1:8788/tv-morph.apk",
                "http://phone.lan:8788/tv-morph.apk", "http://10.77.0.2:8788/tv-morph.apk?v=2"}) {
            assertThrows(url, IOException.class, () -> TvUpdater.source(url));
        }
    }

    @Test public void verifyRefusesAnotherPackageSignerOrAnUnsignedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File otherKey = new File(folder.getRoot(), "other.p12");
        // keytool creates a fresh RSA key in a PKCS12 store, and an exit code of 0 is required
        // before the key is used.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=Other", "-alias", "other", "-keystore", otherKey.getPath(), "-storetype", "PKCS12",
                "-storepass", "other-pass", "-keypass", "other-pass").inheritIO().start().waitFor());
        // The phone's package, stripped of its signatures and signed with the project key: the
        // right key but another package.
        File otherPackage = signed(without(new File("target/phone.apk"), "META-INF/"), PROJECT_KEY, "tvmorph-signing", "tv");
        // The TV's package signed with the new key instead.
        File otherSigner = signed(without(new File("target/tv.apk"), "META-INF/"), otherKey, "other-pass", "other");
        File unsigned = without(new File("target/tv.apk"), "META-INF/");
        for (File apk : new File[] {otherPackage, otherSigner, unsigned}) {
            // The file name is the failure message, so the package that passed shows in the
            // output.
            assertThrows(apk.getName(), IOException.class, () -> TvUpdater.verify(context, apk));
        }
    }

    @Test public void verifiedDownloadReachesTheInstallerAndASmallOneDoesNot() throws Exception {
        // The TV's own package and key, without its assets: it verifies, but has under 10,000 bytes.
        byte[][] served = {Files.readAllBytes(signed(without(new File("target/tv.apk"), "META-INF/", "assets/"),
                PROJECT_KEY, "tvmorph-signing", "tv").toPath())};
        assertTrue(served[0].length < 10_000);
        server = new LanHttp(8788, (method, path, headers, body) ->
                new LanHttp.Response(200, "application/vnd.android.package-archive", served[0]));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The path where a verified download is staged in the cache directory.
        File staged = new File(activity.getCacheDir(), "verified-update.apk");

        TvUpdater.start(activity, URL);
        awaitDownload();
        assertEquals("Could not receive a verified update. Refresh the phone download link and retry.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused download leaves no staged file behind.
        assertFalse(staged.exists());
        // A screen that closed while the download ran gets no dialog.
        ShadowAlertDialog.reset();
        Activity closed = Robolectric.buildActivity(Activity.class).setup().get();
        TvUpdater.start(closed, URL);
        // The activity is finished before the download ends.
        closed.finish();
        awaitDownload();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The TV's own signed package: without the install permission the TV asks for it first.
        served[0] = Files.readAllBytes(new File("target/tv.apk").toPath());
        TvUpdater.start(activity, URL);
        awaitDownload();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Morph TV updates", shadowOf(ask).getTitle().toString());
        // The positive button opens the settings screen where installs from unknown sources are
        // allowed.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, resume() starts the install.
        TvUpdater.resume(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://local.tvmorph.tv.updates/tv-morph.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets read access to the content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The installer reads the staged package through UpdateProvider.
        try (Cursor row = activity.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The provider's row reports the size of the served package.
            assertEquals(served[0].length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // The staged file holds exactly the served bytes.
        assertArrayEquals(served[0], Files.readAllBytes(staged.toPath()));
    }

    /** Waits for the download thread to end, then runs what it posted to the UI thread. */
    private static void awaitDownload() throws Exception {
        // Polls every 20 ms, up to 500 times (about 10 s), until no thread named "tv-morph-update"
        // is alive; the main looper then runs what that thread queued.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("tv-morph-update")); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A copy of the package without the entries under the given folders. */
    private File without(File apk, String... folders) throws Exception {
        // Every call writes to a new file in the temporary folder, which JUnit deletes after the
        // test.
        File out = folder.newFile();
        try (ZipFile in = new ZipFile(apk); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                // Skips any entry whose name starts with one of the given prefixes.
                if (Arrays.stream(folders).anyMatch(entry.getName()::startsWith)) continue;
                // A new entry copies only the name, so each entry is stored with the stream's
                // default method and fresh metadata.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(in.getInputStream(entry).readAllBytes());
            }
        }
        return out;
    }

    /** The unsigned package signed (v1) with the key under alias in keystore. */
    private File signed(File apk, File keystore, String password, String alias) throws Exception {
        // The same password opens the store and the key.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { store.load(in, password.toCharArray()); }
        // The signer takes the private key and the certificate chain stored under alias, turned
        // into an X.509 path.
        JarSigner signer = new JarSigner.Builder((PrivateKey) store.getKey(alias, password.toCharArray()),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(store.getCertificateChain(alias)))).build();
        File out = folder.newFile();
        // Writes a signed copy of the package to a new temporary file.
        try (ZipFile in = new ZipFile(apk); OutputStream file = new FileOutputStream(out)) { signer.sign(in, file); }
        return out;
    }
}
