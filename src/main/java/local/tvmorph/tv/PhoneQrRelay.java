/*
 * Checks the action against six allowed names, then posts the body as UTF-8 JSON to a fixed HTTPS
 * endpoint and parses the reply as JSON. Any other action, an oversized request or reply, or a
 * non-200 status ends in an IOException.
 */
package local.tvmorph.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Posts QR link requests to the relay service and returns its JSON reply. */
final class PhoneQrRelay {
    static JSONObject request(JSONObject body) throws Exception {
        String action = body.optString("action");
        List<String> allowed = Arrays.asList("create", "poll", "send", "ack", "cancel", "status");
        if (!allowed.contains(action)) throw new IOException("Invalid QR action");
        byte[] payload = body.toString().getBytes("UTF-8");
        // Requests and replies share the same 2,900,000-byte cap.
        if (payload.length > 2_900_000) throw new IOException("QR request too large");
        HttpURLConnection connection = (HttpURLConnection)
            new URL("https://qr-relay.example/api/iptv-link").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(16_000);
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Streams exactly the serialized length without buffering the whole body a second
            // time.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // Any status other than 200 fails before the body is read.
            if (status != 200) throw new IOException("QR unavailable (" + status + ")");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The cap is checked before each write, so an oversized reply fails partway
                    // through instead of being fully buffered.
                    if (output.size() + read > 2_900_000)
                        throw new IOException("QR reply too large");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), "UTF-8"));
            }
        } finally {
            // Runs on success and on every failure, including the thrown size and status errors.
            connection.disconnect();
        }
    }
}
