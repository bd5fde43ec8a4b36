/*
 * Reads a provider's top-level JSON array token by token. For each element it builds a small
 * JSONObject holding only whitelisted fields and passes it to a caller-supplied Row mapper. Mapped
 * rows are counted and kept in Result up to a retain limit, and reading stops early once that
 * limit is reached.
 */
package local.tvmorph.tv;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Streams provider JSON arrays so very large Xtream catalogs are never copied as strings. */
final class ProviderCatalog {
    /**
     * total counts every non-null mapped row read. complete is true only when the closing bracket
     * was reached, so an early return leaves it false.
     */
    static final class Result {
        final JSONArray rows = new JSONArray();
        int total;
        boolean complete;
    }

    interface Row {
        /**
         * Returning null drops the row without counting it.
         */
        JSONObject map(JSONObject row) throws JSONException;
    }

    /**
     * Values under any other name are skipped by the reader and never stored, which keeps each row
     * small.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "stream_id", "series_id", "name", "category_id", "added", "last_modified",
            "rating", "rating_5based", "container_extension", "direct_source",
            "cover_big", "cover", "stream_icon", "movie_image", "logo", "logo_url",
            "tvg-logo", "image", "backdrop_path", "backdrop", "year", "releaseDate",
            "releasedate", "release_date", "released", "premiered"));

    static Result read(InputStream source, int retain, Row mapper) throws IOException {
        Result result = new Result();
        try (JsonReader reader = new JsonReader(new InputStreamReader(source, "UTF-8"))) {
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (!FIELDS.contains(name)) {
                        reader.skipValue();
                        continue;
                    }
                    JsonToken peek = reader.peek();
                    // Numbers are read as strings, so every kept scalar is a String. A value
                    // longer than 64 × 1024 characters aborts the whole read.
                    if (peek == JsonToken.STRING || peek == JsonToken.NUMBER) {
                        String value = reader.nextString();
                        if (value.length() > 64 * 1024)
                            throw new IOException("Provider catalog field too large.");
                        object.put(name, value);
                    } else if (name.equals("backdrop_path") && peek == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        String first = "";
                        while (reader.hasNext()) {
                            if (first.isEmpty() && reader.peek() == JsonToken.STRING)
                                first = reader.nextString();
                            else reader.skipValue();
                        }
                        reader.endArray();
                        object.put(name, first);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                JSONObject mapped = mapper.map(object);
                if (mapped == null) continue;
                result.total++;
                // A retain of 0 or less keeps every row. With retain 100 over 5000 items, the call
                // returns right after the 100th kept row, with total 100 and complete false, and
                // the rest of the stream is never read.
                if (retain <= 0 || result.rows.length() < retain) result.rows.put(mapped);
                if (retain > 0 && result.rows.length() >= retain) return result;
            }
            reader.endArray();
            result.complete = true;
            // Anything after the closing bracket makes the whole read fail, even though complete
            // was already set.
            if (reader.peek() != JsonToken.END_DOCUMENT)
                throw new IOException("Provider returned invalid JSON.");
        } catch (IllegalStateException | JSONException e) {
            throw new IOException("Provider returned invalid JSON.", e);
        }
        return result;
    }
}
