package local.tvmorph.tv;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds UPnP media servers on the local network: one SSDP M-SEARCH, then replies are gathered for
 * 3 s, or until cancelled, from local addresses only.
 */
final class LanSsdp {
    static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    /**
     * Set by cancel from any thread; NetworkActivity clears it before each scan.
     */
    volatile boolean cancelled;

    void cancel() { cancelled = true; }

    /**
     * Rows {location, host, server, usn, st}, one per LOCATION; replies without one are skipped.
     */
    JSONArray scan() throws Exception {
        Map<String, JSONObject> found = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The short timeout lets the loop see cancel and the deadline while nothing answers.
            socket.setSoTimeout(250);
            byte[] probe = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + MEDIA_SERVER + "\r\n\r\n").getBytes("UTF-8");
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName("239.255.255.250"), 1900));
            long stop = System.currentTimeMillis() + 3000;
            while (!cancelled && System.currentTimeMillis() < stop && found.size() < 32) {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                try { socket.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
                if (!LanPolicy.local(packet.getAddress())) continue;
                String reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (!reply.startsWith("HTTP/1.1 200")) continue;
                JSONObject row = new JSONObject().put("host", packet.getAddress().getHostAddress());
                for (String line : reply.split("\\r?\\n")) {
                    int colon = line.indexOf(':');
                    String name = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    if (name.matches("location|server|usn|st")) row.put(name, line.substring(colon + 1).trim());
                }
                if (row.has("location")) found.put(row.getString("location"), row);
            }
        }
        return new JSONArray(found.values());
    }
}
