/*
 * Builds the HTTP response for the TV APK download. Only GET or HEAD on /tv-morph.apk, with any
 * query ignored, succeeds; everything else gets an empty 404. A single "bytes=start-end" range
 * returns 206 with that slice and a Content-Range header, and malformed or reversed ranges return
 * 416.
 */
package local.cleartv.mobile;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves the TV APK, with support for a single byte range. */
public final class ApkDownload {
  public static LanHttp.Response response(byte[] apk, String method, String target,
      Map<String,String> headers) throws Exception {
    if ((!method.equals("GET") && !method.equals("HEAD")) || !target.split("\\?", 2)[0].equals("/tv-morph.apk"))
      return new LanHttp.Response(404, "text/plain", new byte[0]);
    int start = 0, end = apk.length - 1;
    // The lookup uses the lowercase name, so callers must pass lowercase header keys.
    boolean ranged = headers.containsKey("range");
    if (ranged) {
      Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(headers.get("range"));
      if (!m.matches()) return new LanHttp.Response(416, "text/plain", new byte[0]);
      try {
        start = Integer.parseInt(m.group(1));
        // The end is clamped: for a 1000-byte APK, "bytes=900-" and "bytes=900-5000" both serve
        // 900-999, while "bytes=1000-" becomes 1000 > 999 and gets a 416.
        if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
      } catch (NumberFormatException ignored) { return new LanHttp.Response(416, "text/plain", new byte[0]); }
      if (start > end) return new LanHttp.Response(416, "text/plain", new byte[0]);
    }
    LanHttp.Response out = new LanHttp.Response(ranged ? 206 : 200,
        "application/vnd.android.package-archive", ranged ? Arrays.copyOfRange(apk, start, end + 1) : apk);
    out.headers.put("Content-Disposition", "attachment; filename=\"TV-Morph-TV.apk\"");
    out.headers.put("Accept-Ranges", "bytes");
    if (ranged) out.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + apk.length);
    return out;
  }
}
