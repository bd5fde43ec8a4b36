/*
 * Holds every link in one in-memory map and makes answer synchronized, so each request's check of
 * a link's state and its change of that state happen as one step.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the QR relay at https://qr-relay.example/api/iptv-link (PhoneQrRelay), served by
 * InternetServices for POSTs to that host: one JSON API, {"action": …}. "create" opens a link and
 * answers {id, token}; the phone side knows only the id: "send" {id, payload} hands over a payload
 * once and "status" {id} reads the state (waiting, sent, received); the TV side, with the token,
 * "poll"s {id, token} for the payload, "ack"s it, or "cancel"s the link. Unknown link 404, wrong
 * token 403, a second send 409, anything else malformed 400; each answer has "state" where a link is.
 */
final class QrRelay {
    private final Map<String, JSONObject> links = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = answer(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
        } catch (Refused refused) {
            status = refused.status;
            reply = "{\"error\":" + JSONObject.quote(refused.getMessage()) + "}";
        } catch (Exception malformed) {
            status = 400;
            reply = "{\"error\":\"Malformed request\"}";
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }

    private synchronized JSONObject answer(JSONObject request) throws Exception {
        String action = request.optString("action");
        if (action.equals("create")) {
            String id = hex(8), token = hex(16);
            links.put(id, new JSONObject().put("token", token).put("state", "waiting"));
            return new JSONObject().put("id", id).put("token", token).put("state", "waiting");
        }
        JSONObject link = links.get(request.optString("id"));
        if (link == null) throw new Refused(404, "Unknown link");
        if (action.equals("status")) return new JSONObject().put("state", link.getString("state"));
        if (action.equals("send")) {
            if (!link.getString("state").equals("waiting")) throw new Refused(409, "Already sent");
            link.put("payload", request.getJSONObject("payload")).put("state", "sent");
            return new JSONObject().put("state", "sent");
        }
        if (!link.getString("token").equals(request.optString("token"))) throw new Refused(403, "Wrong token");
        if (action.equals("poll")) {
            JSONObject reply = new JSONObject().put("state", link.getString("state"));
            return link.has("payload") ? reply.put("payload", link.getJSONObject("payload")) : reply;
        }
        if (action.equals("ack") && link.getString("state").equals("sent")) {
            link.remove("payload");
            return new JSONObject().put("state", link.put("state", "received").getString("state"));
        }
        if (action.equals("cancel")) {
            links.remove(request.getString("id"));
            return new JSONObject().put("state", "cancelled");
        }
        throw new Refused(400, "Unknown action for this link");
    }

    private String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) text.append(String.format("%02x", random.nextInt(256)));
        return text.toString();
    }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }
}
