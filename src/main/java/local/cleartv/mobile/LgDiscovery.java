/*
 * Finds TVs on the local network by SSDP and turns each device description into at most one JSON
 * row per IP. discover sends M-SEARCH requests for three search targets, either to the multicast
 * group or to one given host, and collects LOCATION URLs from replies for 2.6 seconds. It then
 * fetches and parses up to 24 of those URLs on four worker threads within a shared five-second
 * budget. parse classifies a description into a brand from its manufacturer and keyword text.
 * discover keeps the first row per IP and replaces it only while the held row has the generic
 * "auto" brand.
 */
package local.cleartv.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class LgDiscovery {
    /**
     * Returns the trimmed text of the first descendant element with this tag, or an empty string
     * when there is none, so callers test isEmpty instead of null.
     */
    static String text(Element root, String name) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * Returns the row for the first device element that gets both a brand and a TV-like type, or
     * null when none does; ip is copied into the row unchanged.
     */
    static JSONObject parse(String xml, String ip) throws Exception {
        // A DOCTYPE or ENTITY declaration in any letter case, with optional whitespace after "<!",
        // rejects the whole document before the parser sees it.
        if (Pattern.compile("<!\\s*(?:DOCTYPE|ENTITY)", Pattern.CASE_INSENSITIVE).matcher(xml).find()) {
            throw new IOException("DTD declarations are not allowed");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any external entity or DTD the parser tries to resolve fails with a SAXException instead
        // of being loaded.
        builder.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("External entities are not allowed");
        });
        // Device elements come back in document order, nested embedded devices included, so a root
        // device is tested before its children.
        NodeList nodes = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
                .getElementsByTagName("device");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element device = (Element) nodes.item(i);
            String manufacturer = text(device, "manufacturer").toLowerCase(Locale.US);
            String type = text(device, "deviceType");
            String modelName = text(device, "modelName");
            String name = text(device, "friendlyName");
            String os = text(device, "operatingSystem");
            if (os.isEmpty()) os = text(device, "osName");
            String osVersion = text(device, "osVersion");
            String firmware = text(device, "softwareVersion");
            if (firmware.isEmpty()) firmware = text(device, "firmwareVersion");
            // Model, friendly name, manufacturer, description and OS are joined and lowercased so
            // a brand word in any of them counts; e.g. a modelDescription of "Fire TV Stick" alone
            // sets fireTv.
            String keywords = (modelName + " " + name + " " + manufacturer + " "
                    + text(device, "modelDescription") + " " + os).toLowerCase(Locale.US);
            boolean fireTv = keywords.contains("fire tv") || keywords.contains("firetv")
                    || keywords.contains("fire os") || keywords.contains("fireos");
            // Order matters: Fire TV beats everything, VIDAA beats the manufacturer tests, and an
            // LG manufacturer beats Android keywords, so an LG set mentioning Android stays lg.
            // Hisense, Sony and TCL get the generic auto brand, and any other device keeps an
            // empty brand and is skipped.
            String brand = "";
            if (fireTv) brand = "android";
            else if (keywords.contains("vidaa")) brand = "vidaa";
            else if (manufacturer.equals("lg") || manufacturer.startsWith("lg electronics")) brand = "lg";
            else if (keywords.contains("android") || keywords.contains("google tv")) brand = "android";
            else if (manufacturer.contains("samsung")) brand = "samsung";
            else if (manufacturer.contains("hisense") || manufacturer.contains("sony")
                    || manufacturer.equals("tcl")) brand = "auto";
            // A branded device is accepted only if its deviceType names MediaRenderer or contains
            // tv in any case, or is a Basic type that mentions VIDAA or is a Hisense mentioning
            // tv; e.g. a Samsung reporting urn:schemas-upnp-org:device:Basic:1 is skipped.
            if (!brand.isEmpty()
                    && (type.contains("MediaRenderer") || type.toLowerCase(Locale.US).contains("tv")
                    || (type.contains("Basic") && (keywords.contains("vidaa")
                    || (manufacturer.contains("hisense") && keywords.contains("tv")))))) {
                // Fire TV is tested first because its brand is android, which would otherwise give
                // Android TV.
                String system = fireTv ? "Fire OS" : brand.equals("vidaa") ? "VIDAA"
                        : brand.equals("lg") ? "webOS" : brand.equals("android") ? "Android TV"
                        : brand.equals("samsung") ? "Tizen" : "TV";
                // E.g. webOS with osVersion 6.0 and firmware 03.20 gives "webOS 6.0 · Firmware
                // 03.20"; an empty part is dropped together with its separator.
                String osLabel = system + (osVersion.isEmpty() ? "" : " " + osVersion)
                        + (firmware.isEmpty() ? "" : " · Firmware " + firmware);
                // The user-facing hint is chosen by brand; samsung and auto share the last,
                // generic message.
                String hint = brand.equals("vidaa")
                        ? "تم اكتشاف VIDAA. نسخة Android APK لا تعمل عليه؛ التثبيت والريموت غير متاحين لهذا النظام حاليًا."
                        : brand.equals("lg") ? "تم اكتشاف LG. اربطه بوضع المطوّر من الموبايل علشان التثبيت والتخصيص."
                        : brand.equals("android") ? "تم تحديد Android. نزّل Morph TV وافتحه على الشاشة."
                        : "تم اكتشاف التلفزيون، لكن النظام محتاج تحقق. التطبيق يختار المسار وفق خدمات الجهاز المعلنة.";
                // When friendlyName is empty, the name falls back to the manufacturer in its
                // original case plus " TV".
                return new JSONObject().put("fireTV", fireTv).put("systemSource", "network")
                        .put("osVersion", osVersion).put("firmware", firmware)
                        .put("ip", ip).put("brand", brand)
                        .put("name", name.isEmpty() ? text(device, "manufacturer") + " TV" : name)
                        .put("model", modelName).put("os", osLabel)
                        .put("developerReady", false).put("hint", hint);
            }
        }
        return null;
    }

    /**
     * A non-null specificHost both receives the searches and is the only source whose replies are
     * kept; null uses the standard SSDP multicast group alone.
     */
    static List<JSONObject> discover(String specificHost) throws Exception {
        Map<String, String> locations = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The 350 ms timeout lets receive return regularly, so the collection deadline is
            // checked even when no replies arrive.
            socket.setSoTimeout(350);
            InetAddress group = InetAddress.getByName(specificHost != null ? specificHost : "239.255.255.250");
            // One device may answer all three targets; those answers collapse later through the
            // location keys and the per-IP map.
            String[] targets = {
                "urn:schemas-upnp-org:device:MediaRenderer:1",
                "ssdp:all",
                "urn:dial-multiscreen-org:service:dial:1"
            };
            for (String st : targets) {
                // HOST names the multicast address even for the unicast copy, and MX:2 asks
                // responders to answer within two seconds, inside the 2.6-second window.
                byte[] message = ("M-SEARCH * HTTP/1.1\r\nHOST:239.255.255.250"
                        + ":1900\r\nMAN:\"ssdp:discover\"\r\nMX:2\r\nST:" + st + "\r\n\r\n")
                        .getBytes("US-ASCII");
                socket.send(new DatagramPacket(message, message.length, group, 1900));
                if (specificHost != null) {
                    // Also send to the multicast group when a specific host is targeted.
                    socket.send(new DatagramPacket(message, message.length,
                            InetAddress.getByName("239.255.255.250"), 1900));
                }
            }
            long deadline = System.currentTimeMillis() + 2600;
            byte[] buffer = new byte[8192];
            while (System.currentTimeMillis() < deadline) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String ip = packet.getAddress().getHostAddress();
                    // Replies from addresses Network.local rejects, or from any other host when
                    // one is targeted, are dropped before being decoded.
                    if (!Network.local(ip) || (specificHost != null && !specificHost.equals(ip))) continue;
                    String reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                    for (String line : reply.split("\r?\n")) {
                        if (!line.toLowerCase(Locale.US).startsWith("location:")) continue;
                        // A location that is no URL is skipped like any other refused one.
                        URL url;
                        try { url = new URL(line.substring(9).trim()); } catch (java.net.MalformedURLException malformed) { continue; }
                        // Only plain http locations whose host string equals the replying IP and
                        // that carry no user info are kept, so each fetched URL points back at the
                        // host that answered.
                        if (!url.getProtocol().equals("http") || !url.getHost().equals(ip)
                                || url.getUserInfo() != null) {
                            continue;
                        }
                        // Keys pair IP and URL, so repeated replies with the same location
                        // collapse into one entry; insertion order is kept, and once 24 entries
                        // exist new locations are ignored.
                        if (locations.size() < 24) locations.put(ip + "|" + url.toString(), url.toString());
                    }
                } catch (SocketTimeoutException ignored) {}
            }
        }

        List<JSONObject> result = new ArrayList<>();
        Map<String, JSONObject> byIp = new LinkedHashMap<>();
        // Each job swallows its own errors and yields null, so one failing device does not stop
        // the others.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<JSONObject>> jobs = new ArrayList<>();
        for (Map.Entry<String, String> entry : locations.entrySet()) {
            jobs.add(pool.submit(() -> {
                try {
                    // The IP is taken back from the key prefix before the first "|".
                    String ip = entry.getKey().split("\\|", 2)[0];
                    return parse(Network.get(entry.getValue(), 1200), ip);
                } catch (Exception ignored) {}
                return null;
            }));
        }
        // All futures share one five-second budget measured from here; once it is spent the loop
        // stops and the remaining jobs are abandoned.
        long deviceDeadline = System.currentTimeMillis() + 5000;
        try {
            for (Future<JSONObject> job : jobs) {
                long wait = deviceDeadline - System.currentTimeMillis();
                if (wait <= 0) break;
                try {
                    // Each get waits at most the remaining budget, and a timeout or job failure is
                    // ignored so the next job is tried with what is left.
                    JSONObject device = job.get(wait, TimeUnit.MILLISECONDS);
                    if (device != null) {
                        // One row per IP; prefer a specific brand over the generic fallback.
                        String ip = device.getString("ip");
                        JSONObject old = byIp.get(ip);
                        // An auto row is replaced by any later row for the same IP, including
                        // another auto one, while a specific brand is never replaced.
                        if (old == null || old.optString("brand").equals("auto")) byIp.put(ip, device);
                    }
                } catch (Exception ignored) {}
            }
        } finally {
            // Fetches still running are interrupted and no new ones start, also when the loop
            // exits early.
            pool.shutdownNow();
        }
        // Rows follow the order in which each IP was first stored.
        result.addAll(byIp.values());
        return result;
    }

}
