/*
 * Casts a stream URL to a UPnP/DLNA media renderer on the local network. open shows a spinner and
 * starts a background thread that holds a Wi-Fi multicast lock while it calls discover. discover
 * sends an SSDP search, collects description URLs from private IPv4 responders and turns each into
 * a Receiver through describe. Back on the UI thread the user picks a receiver, and send posts
 * SetAVTransportURI and then Play to its control URL through soap. Failures end as a toast
 * carrying the exception message.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class PlayerCast {
    /**
     * name is shown in the picker. control is the absolute AVTransport control URL. service is the
     * exact service type, used as the SOAP namespace and in the SOAPAction header.
     */
    private static final class Receiver { String name, control, service; }

    static void open(Activity activity, String streamUrl, String title) {
        ProgressDialog loading = ProgressDialog.show(activity, "Cast",
                UiSettings.text(activity, "جاري البحث عن شاشات على نفس الشبكة…",
                        "Searching for receivers on this network…"), true, false);
        new Thread(() -> {
            List<Receiver> found = Collections.emptyList();
            String searchError = null;
            WifiManager.MulticastLock lock = null;
            try {
                WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    lock = wifi.createMulticastLock("morph-player-cast");
                    // The lock is not reference counted, so the single release in finally frees it
                    // however discovery ended.
                    lock.setReferenceCounted(false); lock.acquire();
                }
                found = discover();
            } catch (Exception error) { searchError = error.getMessage(); }
            finally { if (lock != null && lock.isHeld()) lock.release(); }
            // Final copies that the UI lambda can capture.
            List<Receiver> receivers = found; String error = searchError;
            activity.runOnUiThread(() -> {
                // If the activity is finishing, nothing is shown and the spinner is not dismissed.
                if (activity.isFinishing()) return;
                loading.dismiss();
                if (receivers.isEmpty()) {
                    // A discovery exception with a message shows that message; otherwise an empty
                    // result shows the same-network hint.
                    Toast.makeText(activity, error == null ? UiSettings.text(activity,
                            "لم نجد شاشة DLNA. تأكد أن الهاتف والشاشة على نفس الواي فاي وأن المشاركة مفعلة.",
                            "No DLNA receiver found. Put both devices on the same Wi-Fi and enable media sharing.")
                            : error, Toast.LENGTH_LONG).show();
                    return;
                }
                String[] names = new String[receivers.size()];
                for (int i = 0; i < names.length; i++) names[i] = receivers.get(i).name;
                // Picking an entry starts send with the chosen receiver.
                new AlertDialog.Builder(activity).setTitle(UiSettings.text(activity,
                        "اختار شاشة للكاست", "Choose a screen to cast to"))
                        .setItems(names, (dialog, i) -> send(activity, receivers.get(i), streamUrl, title))
                        .setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), null).show();
            });
        }, "morph-cast-discovery").start();
    }

    private static List<Receiver> discover() throws Exception {
        Map<String, String> locations = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The short receive timeout lets the loop recheck the 3200 ms deadline and the
            // 8-location limit between replies.
            socket.setSoTimeout(350);
            // The search asks only for MediaRenderer devices. MX 2 lets devices delay their reply
            // by up to 2 seconds, which is inside the listening window.
            String probe = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
            byte[] bytes = probe.getBytes("UTF-8");
            socket.send(new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName("239.255.255.250"), 1900));
            long stop = System.currentTimeMillis() + 3200;
            // Repeated replies with the same LOCATION overwrite one map entry, so the limit of 8
            // counts distinct URLs.
            while (System.currentTimeMillis() < stop && locations.size() < 8) {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                try { socket.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
                String host = packet.getAddress().getHostAddress();
                // Responses from outside 10/8, 172.16/12 and 192.168/16 are ignored, including any
                // address that is not dotted IPv4.
                if (!privateAddress(host)) continue;
                String response = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (!response.startsWith("HTTP/1.1 200")) continue;
                for (String line : response.split("\\r?\\n")) {
                    // Header names match regardless of letter case, and the value after
                    // "location:" must pass safeHttp.
                    if (line.regionMatches(true, 0, "location:", 0, 9)) {
                        String url = line.substring(9).trim();
                        // The responder's address is kept with the URL so that describe can
                        // require the control URL to be on the same host.
                        if (safeHttp(url)) locations.put(url, host);
                    }
                }
            }
        }
        List<Receiver> receivers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> found : locations.entrySet()) {
            try {
                Receiver receiver = describe(found.getKey(), found.getValue());
                // Descriptions that fail or have no renderer are skipped. A control URL seen
                // before is not added again when one device answers with several locations.
                if (receiver != null && seen.add(receiver.control)) receivers.add(receiver);
            } catch (Exception ignored) {}
        }
        return receivers;
    }

    private static Receiver describe(String location, String host) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
        // Redirects are not followed, so the description comes only from the advertised URL.
        conn.setConnectTimeout(2500); conn.setReadTimeout(4000); conn.setInstanceFollowRedirects(false);
        try {
            if (conn.getResponseCode() != 200) return null;
            // A body over 256 KiB aborts this receiver.
            String xml = read(conn.getInputStream(), 256 * 1024);
            Document doc = xml(xml);
            // Every device element is checked, including embedded ones. The first device with a
            // MediaRenderer type and an AVTransport service of any version wins.
            NodeList devices = doc.getElementsByTagNameNS("*", "device");
            for (int i = 0; i < devices.getLength(); i++) {
                Element device = (Element) devices.item(i);
                if (!child(device, "deviceType").contains(":MediaRenderer:")) continue;
                NodeList services = device.getElementsByTagNameNS("*", "service");
                for (int j = 0; j < services.getLength(); j++) {
                    Element service = (Element) services.item(j);
                    String type = child(service, "serviceType");
                    if (!type.matches("urn:schemas-upnp-org:service:AVTransport:[1-9][0-9]*")) continue;
                    // A relative controlURL is resolved against the description URL.
                    URL control = new URL(new URL(location), child(service, "controlURL"));
                    // The control host must equal the SSDP responder's dotted address exactly, so
                    // a control URL that names the host by hostname is skipped.
                    if (!control.getHost().equals(host) || !safeHttp(control.toString())) continue;
                    Receiver receiver = new Receiver();
                    receiver.name = child(device, "friendlyName");
                    if (receiver.name.isEmpty()) receiver.name = "DLNA · " + host;
                    receiver.service = type; receiver.control = control.toString();
                    return receiver;
                }
            }
        } finally { conn.disconnect(); }
        return null;
    }

    private static void send(Activity activity, Receiver receiver, String rawUrl, String title) {
        ProgressDialog progress = ProgressDialog.show(activity, "Cast",
                UiSettings.text(activity, "جاري إرسال البث إلى الشاشة…",
                        "Sending stream to the selected screen…"), true, false);
        new Thread(() -> {
            String error = null;
            try {
                // A URL that is not http or https fails here, before the receiver is contacted.
                if (!safeHttp(rawUrl)) throw new IOException("Cast needs a direct HTTP/HTTPS stream URL.");
                // DIDL-Lite metadata that announces a video item with the HLS playlist type; the
                // title and URL are escaped inside it.
                String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite\" "
                        + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                        + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                        + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escape(title)
                        + "</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                        + "<res protocolInfo=\"http-get:*:application/vnd.apple.mpegurl:*\">"
                        + escape(rawUrl) + "</res></item></DIDL-Lite>";
                // The metadata is escaped again because it travels as text inside the SOAP
                // argument. SetAVTransportURI must succeed before Play is sent; if it throws, Play
                // is skipped.
                soap(receiver, "SetAVTransportURI", "<CurrentURI>" + escape(rawUrl)
                        + "</CurrentURI><CurrentURIMetaData>" + escape(metadata)
                        + "</CurrentURIMetaData>");
                soap(receiver, "Play", "<Speed>1</Speed>");
            } catch (Exception exception) { error = exception.getMessage(); }
            String result = error;
            activity.runOnUiThread(() -> {
                // As in open, a finishing activity gets no toast and keeps its dialog.
                if (activity.isFinishing()) return;
                progress.dismiss();
                Toast.makeText(activity, result == null ? UiSettings.text(activity,
                        "بدأ البث على الشاشة المختارة.", "Playback started on the selected screen.") : result,
                        Toast.LENGTH_LONG).show();
            });
        }, "morph-cast-send").start();
    }

    private static void soap(Receiver receiver, String action, String arguments) throws Exception {
        // InstanceID 0 addresses the renderer's default transport instance, and the action element
        // takes the service type as its namespace.
        byte[] message = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org"
                + "/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + receiver.service + "\">"
                + "<InstanceID>0</InstanceID>" + arguments + "</u:" + action + "></s:Body></s:Envelope>")
                .getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(receiver.control).openConnection();
        conn.setConnectTimeout(2500); conn.setReadTimeout(7000); conn.setInstanceFollowRedirects(false);
        // Fixed-length streaming sends the exact byte count as Content-Length.
        conn.setRequestMethod("POST"); conn.setDoOutput(true); conn.setFixedLengthStreamingMode(message.length);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Example: service "urn:schemas-upnp-org:service:AVTransport:1" with action "Play" gives
        // the quoted header "urn:schemas-upnp-org:service:AVTransport:1#Play".
        conn.setRequestProperty("SOAPAction", "\"" + receiver.service + "#" + action + "\"");
        try {
            try (OutputStream output = conn.getOutputStream()) { output.write(message); }
            int code = conn.getResponseCode();
            // Any status outside 2xx becomes an IOException naming the action and code, and send
            // shows that message to the user.
            if (code < 200 || code >= 300) throw new IOException(action + " rejected by receiver (HTTP " + code + ").");
        } finally { conn.disconnect(); }
    }

    /**
     * Accepts only parseable http or https URLs with a non-empty host and no user info; anything
     * malformed returns false.
     */
    private static boolean safeHttp(String raw) {
        try {
            URL url = new URL(raw);
            return ("http".equals(url.getProtocol()) || "https".equals(url.getProtocol()))
                    && url.getHost() != null && !url.getHost().isEmpty() && url.getUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }

    private static boolean privateAddress(String address) {
        // The -1 limit keeps trailing empty parts, so "10.0.0." splits into four parts and then
        // fails parsing instead of passing.
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) return false;
        try {
            int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[1]),
                    c = Integer.parseInt(parts[2]), d = Integer.parseInt(parts[3]);
            if (a < 0 || a > 255 || b < 0 || b > 255 || c < 0 || c > 255 || d < 0 || d > 255) return false;
            return a == 10 || (a == 192 && b == 168) || (a == 172 && b >= 16 && b <= 31);
        } catch (Exception ignored) { return false; }
    }

    private static String child(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        // Searches all descendants in any namespace and returns the first match in document order,
        // trimmed, or "" when there is none.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static Document xml(String xml) throws Exception {
        // Documents with a DOCTYPE or entity declaration, in any letter case, are refused before
        // parsing.
        if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY"))
            throw new IOException("Unsupported receiver description");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the "*" namespace lookups in describe and child.
        factory.setNamespaceAware(true); factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any external entity lookup fails the parse.
        builder.setEntityResolver((publicId, systemId) -> { throw new SAXException("External entities disabled"); });
        return builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    private static String read(InputStream input, int max) throws Exception {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int count;
            while ((count = input.read(buffer)) != -1) {
                // The size check runs before each write, so at most max bytes are buffered; the
                // try closes the input stream.
                if (output.size() + count > max) throw new IOException("Receiver response is too large");
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    private static String escape(String value) {
        // "&" is replaced first so the entities added afterwards are not escaped a second time;
        // null becomes "".
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    private PlayerCast() {}
}
