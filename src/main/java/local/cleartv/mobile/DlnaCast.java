/*
 * Finds DLNA media renderers on the local network and drives their AVTransport service over UPnP
 * SOAP. discover() sends one SSDP search, collects LOCATION URLs from private-address replies,
 * fetches each device description, and records each renderer under a fresh random id in the shared
 * devices map. send() and control() look a device up by that id, which must come from the latest
 * scan and be under ten minutes old, and post SOAP actions to its control URL. Every URL taken
 * from the network is checked by localURL, so requests go only to plain-HTTP private IPv4 hosts
 * that match the replying address.
 */
package local.cleartv.mobile;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class DlnaCast {
    /**
     * Rebuilt on every discover(), so ids from an earlier scan stop resolving; guarded by the
     * synchronized entry points.
     */
    private static final Map<String, Device> devices = new HashMap<>();

    private static final class Device {
        String id;
        String name;
        String host;
        URL control;
        /**
         * Holds the matched AVTransport serviceType, used as the SOAP namespace and in the
         * SOAPAction header.
         */
        String type;
        /**
         * Wall-clock millis when the description was read; device() rejects entries older than ten
         * minutes.
         */
        long found;
    }

    static synchronized JSONArray discover() throws Exception {
        // Clearing first means a failed or empty scan leaves no selectable devices.
        devices.clear();
        Map<String, URL> locations = new LinkedHashMap<>();
        DatagramSocket socket = new DatagramSocket();
        try {
            // A short receive timeout lets the loop wake up and recheck the three-second deadline
            // even when nobody answers.
            socket.setSoTimeout(350);
            String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
            byte[] body = request.getBytes("UTF-8");
            socket.send(new DatagramPacket(body, body.length,
                    InetAddress.getByName("239.255.255.250"), 1900));
            long until = System.currentTimeMillis() + 3000;
            // Stops at three seconds or eight distinct LOCATION URLs, whichever comes first.
            while (System.currentTimeMillis() < until && locations.size() < 8) {
                DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // The reply's source address is kept so the LOCATION host can be required to match
                // it.
                String host = packet.getAddress().getHostAddress();
                if (!privateIP(host)) continue;
                String reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                // Only successful search responses are parsed; NOTIFY traffic and error replies
                // are skipped.
                if (!reply.startsWith("HTTP/1.1 200")) continue;
                for (String line : reply.split("\r?\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("location:")) {
                        try {
                            // Nine is the length of "location:"; the header name is matched
                            // case-insensitively but the value keeps its case.
                            URL location = localURL(line.substring(9).trim(), host);
                            locations.put(location.toString(), location);
                        } catch (Exception ignored) {
                            // Cast discovery is best-effort; one invalid advertisement must not stop scanning.
                        }
                    }
                }
            }
        } finally {
            socket.close();
        }

        JSONArray output = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (URL location : locations.values()) {
            try {
                Device device = description(location, location.getHost());
                // Two LOCATION URLs that resolve to the same control endpoint produce one entry;
                // the first one wins.
                if (!seen.add(device.control.toString())) continue;
                devices.put(device.id, device);
                output.put(new JSONObject()
                        .put("id", device.id)
                        .put("name", device.name)
                        .put("ip", device.host));
            } catch (Exception ignored) {
                // Not every SSDP responder is a compatible DMR; silently skip it.
            }
        }
        return output;
    }

    static synchronized JSONObject send(String id, String url, String kind) throws Exception {
        // Fails before any network traffic if the id is unknown or the scan is stale.
        Device device = device(id);
        if (url.length() > 8192) throw new IOException("Media URL too long");
        URL media = new URL(url);
        if (!Arrays.asList("http", "https").contains(media.getProtocol())
                || media.getHost().isEmpty() || media.getUserInfo() != null) {
            throw new IOException("Use a direct HTTP/HTTPS media URL without login credentials");
        }
        // The kind sets a default MIME type, but a known path extension overrides it: kind "video"
        // with path "/live/index.m3u8" yields application/vnd.apple.mpegurl.
        String mime = "audio".equals(kind) ? "audio/mpeg" : "video/mp4";
        String path = media.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) mime = "application/vnd.apple.mpegurl";
        else if (path.endsWith(".ts")) mime = "video/mp2t";
        else if (path.endsWith(".aac")) mime = "audio/aac";
        String itemType = "audio".equals(kind) ? "audioItem.musicTrack" : "videoItem";
        String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>Morph TV media</dc:title>"
                + "<upnp:class>object.item." + itemType + "</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">"
                + escape(url) + "</res></item></DIDL-Lite>";
        // The DIDL metadata is sent as text inside CurrentURIMetaData, so it is escaped as a
        // whole. The URL inside res ends up escaped twice: "&" becomes "&amp;amp;" in the
        // envelope.
        soap(device, "SetAVTransportURI", "<CurrentURI>"
                + escape(url) + "</CurrentURI><CurrentURIMetaData>"
                + escape(metadata) + "</CurrentURIMetaData>");
        // Play is sent only after SetAVTransportURI succeeds, because soap throws on any rejection
        // and skips this call.
        soap(device, "Play", "<Speed>1</Speed>");
        return new JSONObject().put("accepted", true);
    }

    static synchronized JSONObject control(String id, String action) throws Exception {
        // Only these three action names are accepted, so arbitrary SOAP actions cannot be sent;
        // only Play carries the Speed argument.
        if (!Arrays.asList("Play", "Pause", "Stop").contains(action)) throw new IOException("Unsupported DLNA control");
        soap(device(id), action, action.equals("Play") ? "<Speed>1</Speed>" : "");
        return new JSONObject().put("accepted", true);
    }

    private static Device device(String id) throws Exception {
        Device device = devices.get(id);
        if (device == null || System.currentTimeMillis() - device.found > 600_000) {
            throw new IOException("Scan and select the receiver again");
        }
        return device;
    }

    static boolean privateIP(String address) {
        return address.matches("10\\.(?:[0-9]{1,3}\\.){2}[0-9]{1,3}")
                || address.matches("192\\.168\\.[0-9]{1,3}\\.[0-9]{1,3}")
                || address.matches("172\\.(?:1[6-9]|2[0-9]|3[01])\\.[0-9]{1,3}\\.[0-9]{1,3}");
    }

    static URL localURL(String location, String sourceHost) throws Exception {
        URL url = new URL(location);
        // LOCATION, URLBase and control URLs must all be plain HTTP, on a private address, on the
        // host that answered SSDP, and without user info.
        if (!"http".equals(url.getProtocol()) || !privateIP(url.getHost())
                || !url.getHost().equals(sourceHost) || url.getUserInfo() != null) {
            throw new IOException("Invalid receiver endpoint");
        }
        return url;
    }

    static Device description(URL location, String host) throws Exception {
        HttpURLConnection http = (HttpURLConnection) location.openConnection();
        http.setConnectTimeout(1000);
        http.setReadTimeout(1000);
        // Redirects are not followed, so a 3xx reply fails the status check below instead of
        // leading to another host.
        http.setInstanceFollowRedirects(false);
        Document document;
        try {
            if (http.getResponseCode() != 200) throw new IOException("Description unavailable");
            // Descriptions larger than 256 KiB are refused by read().
            document = xml(read(http.getInputStream(), 262144));
        } finally {
            http.disconnect();
        }

        // The NodeList covers nested devices as well, so an embedded renderer inside a root device
        // is also checked.
        NodeList deviceElements = document.getElementsByTagNameNS("*", "device");
        for (int i = 0; i < deviceElements.getLength(); i += 1) {
            Element device = (Element) deviceElements.item(i);
            String type = "";
            // deviceType is read only from direct children so a nested device's type is not
            // mistaken for this one; if several appear, the last wins.
            for (Node n = device.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "deviceType".equals(n.getLocalName())) {
                    type = n.getTextContent();
                }
            }
            if (!type.contains(":MediaRenderer:")) continue;
            NodeList services = device.getElementsByTagNameNS("*", "service");
            for (int j = 0; j < services.getLength(); j += 1) {
                Element service = (Element) services.item(j);
                String serviceType = text(service, "serviceType");
                // AVTransport versions 1 to 3 are accepted; the first matching service of the
                // first MediaRenderer is returned.
                if (!serviceType.matches("urn:schemas-upnp-org:service:AVTransport:[1-3]")) continue;
                String base = text(document.getDocumentElement(), "URLBase");
                // A URLBase in the description replaces the LOCATION as the base for resolving
                // controlURL, and must pass the same host checks.
                if (!base.isEmpty()) location = localURL(base, host);
                Device out = new Device();
                out.id = java.util.UUID.randomUUID().toString();
                out.host = host;
                out.name = text(device, "friendlyName");
                if (out.name.isEmpty()) out.name = "DLNA · " + host;
                out.type = serviceType;
                out.control = localURL(new URL(location, text(service, "controlURL")).toString(), host);
                out.found = System.currentTimeMillis();
                return out;
            }
        }
        throw new IOException("No MediaRenderer AVTransport service");
    }

    static Document xml(String text) throws Exception {
        // DOCTYPE and ENTITY are rejected in any letter case before parsing, so no DTD is ever
        // processed.
        if (text.toUpperCase(Locale.ROOT).contains("<!DOCTYPE")
                || text.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
            throw new IOException("Unsupported XML declaration");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because lookups use getElementsByTagNameNS and
        // getLocalName, which return nothing usable from a non-namespace-aware parse.
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> {
            throw new org.xml.sax.SAXException("External entities disabled");
        });
        return builder.parse(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    static String text(Element parent, String local) {
        NodeList nodes = parent.getElementsByTagNameNS("*", local);
        // Returns the first matching descendant anywhere under parent, trimmed, or "" when none
        // exists.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static void soap(Device device, String action, String values) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + device.type + "\"><InstanceID>0</InstanceID>"
                + values + "</u:" + action + "></s:Body></s:Envelope>";
        byte[] body = envelope.getBytes("UTF-8");
        HttpURLConnection http = (HttpURLConnection) device.control.openConnection();
        http.setConnectTimeout(2500);
        http.setReadTimeout(4000);
        http.setInstanceFollowRedirects(false);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The length is the UTF-8 byte count of the body, not its character count, so non-ASCII
        // metadata is still framed correctly.
        http.setFixedLengthStreamingMode(body.length);
        http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        http.setRequestProperty("SOAPAction", "\"" + device.type + "#" + action + "\"");
        try {
            try (OutputStream output = http.getOutputStream()) {
                output.write(body);
            }
            int code = http.getResponseCode();
            // Error bodies come from the error stream; read() turns a missing stream into "".
            String reply = read(code >= 400 ? http.getErrorStream() : http.getInputStream(), 131072);
            // A 2xx reply that still contains a SOAP Fault is treated as failure too.
            if (code < 200 || code >= 300 || reply.contains(":Fault") || reply.contains("<Fault")) {
                String error = "";
                try {
                    error = text(xml(reply).getDocumentElement(), "errorCode");
                } catch (Exception ignored) {
                    // Some DMRs return malformed faults; the HTTP status is enough.
                }
                // Prefers the UPnP errorCode from the fault, e.g. "Play rejected by receiver (UPnP
                // 402)", and falls back to "(HTTP 500)" style when none can be parsed.
                throw new IOException(action + " rejected by receiver"
                        + (error.isEmpty() ? " (HTTP " + code + ")" : " (UPnP " + error + ")"));
            }
        } finally {
            http.disconnect();
        }
    }

    static String read(InputStream input, int maxBytes) throws Exception {
        if (input == null) return "";
        try (input; var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) return output.toString("UTF-8");
                // The limit is checked before writing, so output never exceeds maxBytes: with
                // 130000 bytes held and 4096 more read against 131072, it throws.
                if (output.size() + count > maxBytes) throw new IOException("Receiver response too large");
                output.write(buffer, 0, count);
            }
        }
    }

    static String escape(String value) {
        // Ampersand is replaced first; otherwise the entities produced for the other characters
        // would be escaped again.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
