package local.cleartv.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns a picked image into the data URL that config() keeps for logoImage and artImage: PNG for
 * a logo, which keeps its transparency, JPEG for art, always under 240,000 characters.
 */
final class ImageAsset {
  static String read(Context context, Uri uri, String role) throws Exception {
    byte[] data = Network.read(context.getContentResolver().openInputStream(uri), 32 * 1024 * 1024);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, options);
    if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Unsupported image");
    boolean logo = role.equals("logo");
    int edge = logo ? 512 : 1280;
    // Power-of-two subsampling decodes at no less than the target edge, so a 4000x3000 photo is
    // decoded at 2000x1500 for art.
    int sample = 1;
    while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= edge) sample *= 2;
    options = new BitmapFactory.Options();
    options.inSampleSize = sample;
    Bitmap source = BitmapFactory.decodeByteArray(data, 0, data.length, options);
    if (source == null) throw new IOException("Unsupported image");
    try {
      // Each pass that is still too long shrinks the longest edge by a quarter; JPEG quality also
      // drops by 10 down to 50.
      for (int quality = 85; ; edge = edge * 3 / 4, quality = Math.max(50, quality - 10)) {
        float scale = Math.min(1f, (float) edge / Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
            Math.max(1, Math.round(source.getHeight() * scale)), true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        scaled.compress(logo ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, logo ? 100 : quality, output);
        if (scaled != source) scaled.recycle();
        String url = "data:image/" + (logo ? "png" : "jpeg") + ";base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        if (url.length() < 240_000) return url;
      }
    } finally { source.recycle(); }
  }
}
