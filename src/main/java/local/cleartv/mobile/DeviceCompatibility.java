/*
 * Probes a private LAN address to report its platform and reachable services. inspect queries the
 * /info endpoint and, if the reply names the tv-morph-android service, records it as an Android
 * receiver with its details; for Android, Fire TV or any receiver it also tries TCP port 5555.
 */
package local.cleartv.mobile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

final class DeviceCompatibility {
    static org.json.JSONObject inspect(String ip, String selectedPlatform) throws Exception {
        if (!Network.local(ip)) {
            throw new IOException("Enter a private local IPv4 address");
        }
        org.json.JSONObject result = new org.json.JSONObject()
            .put("ip", ip)
            .put("platform", selectedPlatform)
            .put("receiver", false)
            .put("paired", false)
            .put("adb", false);
        // Any failure of the info request is ignored, so the result keeps the defaults and the
        // selected platform.
        try {
            org.json.JSONObject info = AndroidTv.request(ip, "/info", null, null);
            if (info.optString("service").equals("tv-morph-android")) {
                result.put("platform", "android")
                    .put("receiver", true)
                    .put("model", info.optString("model"))
                    .put("os", info.optString("os"))
                    .put("version", info.optString("version"))
                    .put("selfUpdate", info.optBoolean("selfUpdate"))
                    .put("capabilities", info.optJSONObject("capabilities"));
            }
        } catch (Exception ignored) {}
        if (selectedPlatform.equals("android") ||
            selectedPlatform.equals("firetv") || result.optBoolean("receiver")) {
            // A connect to port 5555 that succeeds within 1.8 seconds sets adb; a refused or
            // timed-out connect leaves it false.
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(ip, 5555), 1800);
                result.put("adb", true);
            } catch (Exception ignored) {}
        }
        return result;
    }
}
