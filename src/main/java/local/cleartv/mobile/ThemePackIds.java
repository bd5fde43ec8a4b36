/*
 * Reads the bundled theme-pack manifest script and returns only if one of its packs has exactly
 * the given id, otherwise throwing IOException.
 */
package local.cleartv.mobile;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rejects theme-pack ids that this APK was not built to ship. */
final class ThemePackIds {
    static void require(Context context, String id) throws Exception {
        String source;
        try (InputStream input = context.getAssets().open("ui/theme-packs-manifest.js");
             Reader reader = new InputStreamReader(input, "UTF-8")) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) builder.append(buffer, 0, count);
            source = builder.toString();
        }
        // The script wraps a JSON object, so the text from the first opening brace to the last
        // closing brace is parsed and its packs array read.
        JSONArray packs = new JSONObject(source.substring(source.indexOf('{'), source.lastIndexOf('}') + 1))
            .getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++)
            if (packs.getJSONObject(i).getString("id").equals(id)) return;
        throw new IOException("Unknown theme pack. Update Morph TV on the phone and TV.");
    }
}
