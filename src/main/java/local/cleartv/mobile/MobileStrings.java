/*
 * Looks up translated UI strings from a JSON catalog asset that is loaded once and cached under
 * the class lock. It picks the language saved in preferences, then falls back to English, then to
 * the key itself.
 */
package local.cleartv.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

final class MobileStrings {
  private static JSONObject catalog;

  static synchronized String t(Context context, String key) {
    try {
      // If loading fails, catalog stays null, so the next call tries the load again.
      if (catalog == null) {
        try (InputStream input = context.getAssets().open("ui/locale-data.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[8192];
          for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
          catalog = new JSONObject(output.toString("UTF-8"));
        }
      }
      String language = context.getSharedPreferences("cleartv", Context.MODE_PRIVATE).getString("language", "ar");
      JSONObject entry = catalog.optJSONObject(key);
      return entry == null ? key : entry.optString(language, entry.optString("en", key));
    } catch (Exception ignored) { return key; }
  }
}
