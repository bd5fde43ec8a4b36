/*
 * Extracts the WebSocket debugger path from one inspector target entry. It accepts the entry only
 * when its URL contains the browser key and the socket is plain ws on port 9998 at loopback or
 * localIp; otherwise it returns null.
 */
package local.cleartv.mobile;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONObject;

final class LgInspectorTarget {
  static String socket(JSONObject target, String localIp, String browserKey) throws Exception {
    if (!target.optString("url").contains("/" + browserKey + "/")) return null;
    String value = target.optString("webSocketDebuggerUrl");
    if (value.isEmpty()) for (String key : new String[]{"devtoolsFrontendUrl", "inspectorUrl"}) {
      String url = target.optString(key); int index = url.indexOf("ws=");
      if (index >= 0) {
        value = URLDecoder.decode(url.substring(index + 3).split("&", 2)[0], "UTF-8");
        if (!value.startsWith("ws://")) value = "ws://" + value; break;
      }
    }
    if (value.isEmpty()) return null;
    URI uri = new URI(value);
    if (!"ws".equals(uri.getScheme()) || uri.getPort() != 9998 || uri.getUserInfo() != null
      || !Arrays.asList("127.0.0.1", "localhost", localIp).contains(uri.getHost())) return null;
    return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
  }
}
