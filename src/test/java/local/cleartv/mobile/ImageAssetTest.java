package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Picked images come back as data URLs that the TV config keeps. Real encoders and decoders run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageAssetTest {
    private static final String KEPT = "data:image/(png|jpeg);base64,[A-Za-z0-9+/=]+";
    private final Context context = RuntimeEnvironment.getApplication();

    private Uri write(Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        File file = File.createTempFile("picked", ".img");
        file.deleteOnExit();
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(format, 95, output); }
        return Uri.fromFile(file);
    }

    private static Bitmap decode(String url) {
        byte[] data = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test public void largePhotoIsScaledUnderTheLimit() throws Exception {
        int[] pixels = new int[4000 * 3000];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        Bitmap photo = Bitmap.createBitmap(pixels, 4000, 3000, Bitmap.Config.ARGB_8888);
        Uri uri = write(photo, Bitmap.CompressFormat.JPEG);
        String art = ImageAsset.read(context, uri, "art");
        assertTrue(art.startsWith("data:image/jpeg;base64,") && art.matches(KEPT) && art.length() < 240_000);
        Bitmap back = decode(art);
        assertTrue(back.getWidth() <= 1280);
        assertEquals(4 * back.getHeight(), 3 * back.getWidth(), 4);
        String logo = ImageAsset.read(context, uri, "logo");
        assertTrue(logo.startsWith("data:image/png;base64,") && logo.length() < 240_000 && decode(logo) != null);
    }

    @Test public void notAnImageIsRefused() throws Exception {
        File file = File.createTempFile("picked", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "not an image".getBytes("UTF-8"));
        assertThrows(IOException.class, () -> ImageAsset.read(context, Uri.fromFile(file), "art"));
    }
}
