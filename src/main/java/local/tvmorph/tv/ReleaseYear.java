/*
 * Pulls a 19xx or 20xx year out of a JSON item, trying each date key in order and then a bracketed
 * year in the name, or returns an empty string.
 */
package local.tvmorph.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class ReleaseYear {
    private static final String[] KEYS = {
        "year", "releaseDate", "releasedate", "release_date", "released", "premiered"
    };
    /**
     * The year must end the value or be followed by '-', '/' or a space, so "2019-05-01" gives
     * 2019 but "20190501" gives nothing.
     */
    private static final Pattern STRUCTURED = Pattern.compile(
        "^((?:19|20)[0-9]{2})(?:$|[-/ ])");
    private static final Pattern TITLE = Pattern.compile(
        "[\\[(]((?:19|20)[0-9]{2})[\\])](?:\\s|$)");

    static String from(JSONObject item) {
        if (item == null) return "";
        for (String key : KEYS) {
            String value = item.optString(key, "").trim();
            Matcher matcher = STRUCTURED.matcher(value);
            if (matcher.find()) return matcher.group(1);
        }
        Matcher matcher = TITLE.matcher(item.optString("name", ""));
        return matcher.find() ? matcher.group(1) : "";
    }
}
