/*
 * Drives a Samsung TV's network remote over a local WebSocket channel. The constructor pairs with
 * the TV, reusing a token stored per address in Vault and saving any new token the TV returns; key
 * and text then send remote-control JSON on the open channel. close releases the channel and is
 * also called when pairing fails.
 */
package local.cleartv.mobile;

import android.content.Context;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.json.JSONObject;

final class SamsungRemote implements AutoCloseable {
    private Inspector channel;

    SamsungRemote(Context context, String address) throws Exception {
        if (!Network.local(address)) throw new IOException("Local TV address required");
        String tokenName = "samsung-remote-" + address.replace('.', '_');
        Vault vault = new Vault(context);
        byte[] saved = vault.get(tokenName);
        String token = saved == null ? "" : new String(saved, "UTF-8");
        // The client name is Base64 and then URL-encoded, because Base64 can contain '+', '/' and
        // '='.
        String name = Base64.getEncoder().encodeToString("Morph TV".getBytes("UTF-8"));
        try {
            String url = "ws://" + address + ":8001/api/v2/channels/samsung.remote.control?name="
                    + URLEncoder.encode(name, "UTF-8")
                    + (token.isEmpty() ? "" : "&token=" + URLEncoder.encode(token, "UTF-8"));
            channel = new Inspector(url);
            channel.timeout(30000);
            long deadline = System.currentTimeMillis() + 30000;
            // Wait for the TV to accept or reject the pairing request
            while (System.currentTimeMillis() < deadline) {
                // Events other than unauthorized and connect are skipped; the read timeout and the
                // deadline both bound the wait at 30 seconds.
                JSONObject message = channel.readJson();
                String event = message.optString("event");
                if (event.equals("ms.channel.unauthorized"))
                    throw new IOException("وافق على طلب Morph TV على شاشة التلفزيون، ثم جرّب تاني.");
                if (event.equals("ms.channel.connect")) {
                    JSONObject data = message.optJSONObject("data");
                    // The TV's token replaces the stored one only when it is present and
                    // non-empty.
                    if (data != null && !data.optString("token").isEmpty())
                        vault.put(tokenName, data.getString("token").getBytes("UTF-8"));
                    return;
                }
            }
            throw new IOException("لم يتم تأكيد سماح الريموت.");
        } catch (Exception error) {
            close();
            throw new IOException("الريموت الشبكي مش جاهز. وافق على طلب الشاشة لو ظهر. بعض موديلات Samsung تحتاج اتصال آمن غير مدعوم هنا بعد.", error);
        }
    }

    /**
     * Only listed key names are sent, prefixed with "KEY_", so "VOLUP" goes out as "KEY_VOLUP".
     */
    void key(String key) throws Exception {
        HashSet<String> allowed = new HashSet<>(Arrays.asList(
                "UP", "DOWN", "LEFT", "RIGHT", "ENTER", "RETURN", "HOME",
                "VOLUP", "VOLDOWN", "MUTE", "PLAY", "PAUSE", "CHUP", "CHDOWN",
                "SOURCE"));
        if (!allowed.contains(key)) throw new IOException("Unsupported key");
        channel.sendJson(new JSONObject()
                .put("method", "ms.remote.control")
                .put("params", new JSONObject()
                        .put("Cmd", "Click")
                        .put("DataOfCmd", "KEY_" + key)
                        .put("Option", "false")
                        .put("TypeOfRemote", "SendRemoteKey")));
    }

    void text(String value) throws Exception {
        // The limit counts Java chars; the text is sent as Base64 of its UTF-8 bytes.
        if (value.length() > 500) throw new IOException("الحد الأقصى ٥٠٠ حرف.");
        channel.sendJson(new JSONObject()
                .put("method", "ms.remote.control")
                .put("params", new JSONObject()
                        .put("Cmd", Base64.getEncoder().encodeToString(value.getBytes("UTF-8")))
                        .put("DataOfCmd", "base64")
                        .put("TypeOfRemote", "SendInputString")));
    }

    @Override public void close() { if (channel != null) channel.close(); }
}
