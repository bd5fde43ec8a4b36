package local.cleartv.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The adhan voice pack: downloaded from app.example, checked against faith-voice-pack.json, installed and removed. */
@RunWith(RobolectricTestRunner.class)
public class FaithVoicePacksTest {
    private static final byte[] MANIFEST = "{\"product\":\"morph-faith-voices\",\"version\":1}".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] makka() throws Exception { return Files.readAllBytes(Paths.get("src/tv/assets/tv/assets/prayer-makka.mp3")); }

    private static ByteArrayInputStream zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private void rejects(String error, ByteArrayInputStream pack) throws Exception {
        try { FaithVoicePacks.install(app, pack); fail(error); }
        catch (IOException expected) { assertEquals(error, expected.getMessage()); }
        assertFalse(FaithVoicePacks.available(app, "makka"));
    }

    @Test public void downloadsThePackInstallsItsVoiceAndRemovesIt() throws Exception {
        assertTrue(FaithVoicePacks.available(app, "egypt"));
        assertFalse(FaithVoicePacks.installed(app));
        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"))) {
            FaithVoicePacks.download(app);
        }
        assertTrue(FaithVoicePacks.installed(app));
        assertArrayEquals(makka(), Files.readAllBytes(new File(FaithVoicePacks.directory(app), "makka.mp3").toPath()));

        FaithVoicePacks.remove(app);
        assertEquals(FaithAdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(FaithVoicePacks.available(app, "makka"));
        assertFalse(FaithVoicePacks.directory(app).exists());

        // A pack the user picks comes back to the activity under request code PICKER.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaithVoicePacks.choose(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FaithVoicePacks.PICKER, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    }

    @Test public void onlyACompletePackOfTheCatalogsVoicesInstalls() throws Exception {
        byte[] voice = makka();
        byte[] tampered = voice.clone();
        tampered[tampered.length - 1] ^= 1;
        rejects("incomplete_voice_pack", zip("makka.mp3", voice));
        rejects("incomplete_voice_pack", zip("manifest.json", "{\"product\":\"other\",\"version\":1}".getBytes(StandardCharsets.UTF_8), "makka.mp3", voice));
        rejects("incomplete_voice_pack", zip("manifest.json", MANIFEST));
        rejects("invalid_voice_pack", zip("manifest.json", MANIFEST, "makka.mp3", voice, "extra.mp3", voice));
        rejects("invalid_voice_pack", zip("manifest.json", MANIFEST, "voices/makka.mp3", voice));
        rejects("unverified_voice", zip("manifest.json", MANIFEST, "makka.mp3", tampered));

        // A good pack replaces the one before it; a name outside FaithPrayer.VOICES is never available.
        FaithVoicePacks.install(app, zip("manifest.json", MANIFEST, "makka.mp3", voice));
        FaithVoicePacks.install(app, zip("makka.mp3", voice, "manifest.json", MANIFEST));
        assertTrue(FaithVoicePacks.installed(app));
        Files.write(new File(FaithVoicePacks.directory(app), "other.mp3").toPath(), voice);
        assertFalse(FaithVoicePacks.available(app, "other"));
    }
}
