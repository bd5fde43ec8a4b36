/*
 * Imitates a UPnP MediaServer over a fixed five-object tree built in memory when constructed.
 * Unlike a real server, it implements only the ContentDirectory Browse action and ignores Filter
 * and SortCriteria, so every object always comes back with all its properties. Its description
 * lists no SCPDURL or eventSubURL, although the UPnP device architecture requires both for every
 * service.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.w3c.dom.Document;

/**
 * Stand-in for a DLNA MediaServer on the LAN at 10.77.0.7, as the TV's LAN browser (NetworkActivity,
 * LanSsdp, LanHttpClient) finds and reads it: answers SSDP M-SEARCH for MediaServer:1 or ssdp:all
 * sent to the multicast group (it joins on lan0 with a socket bound to the group address, so it
 * shares port 1900 with DlnaRenderer) from 10.77.0.7, serves its description, answers
 * ContentDirectory Browse (SOAP; BrowseMetadata and BrowseDirectChildren with StartingIndex and
 * RequestedCount) over a small tree - root "0", folder "1" holding a video, an audio and a photo -
 * and serves the media with byte ranges. With a user name, every HTTP request needs that Basic
 * authorization. The photo is a PNG and the audio a WAV tone made here; the video is an MPEG
 * transport stream of null packets (no decoder runs in the LAN). Prints each request it answers.
 */
public final class MediaServer implements AutoCloseable {
    public static final String HOST = "10.77.0.7";
    static final String DEVICE = "urn:schemas-upnp-org:device:MediaServer:1";
    static final String SERVICE = "urn:schemas-upnp-org:service:ContentDirectory:1";

    private static final class Entry {
        final String id, parent, title, kind, mime;
        final byte[] body;
        Entry(String id, String parent, String title, String kind, String mime, byte[] body) {
            this.id = id; this.parent = parent; this.title = title; this.kind = kind; this.mime = mime; this.body = body;
        }
    }

    private final String authorization;
    /**
     * A new random UDN is made on every start, so clients see a different device each run, whereas
     * UPnP expects a device's UDN to stay the same over time.
     */
    private final String udn = "uuid:" + UUID.randomUUID();
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final HttpServer http;
    private final Ssdp ssdp;

    /** An empty user serves without authorization. */
    public MediaServer(int port, String user, String password) throws IOException {
        authorization = user.isEmpty() ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        add(new Entry("0", "-1", "Root", "object.container", null, null));
        add(new Entry("1", "0", "Stand-in media", "object.container.storageFolder", null, null));
        add(new Entry("11", "1", "Clip", "object.item.videoItem", "video/mp2t", transportStream(1000)));
        add(new Entry("12", "1", "Tone", "object.item.audioItem.musicTrack", "audio/wav", audio()));
        add(new Entry("13", "1", "Photo", "object.item.imageItem.photo", "image/png", photo()));
        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        http.createContext("/", this::serve);
        http.start();
        ssdp = new Ssdp("MediaServer", HOST, 0, DEVICE, udn, location());
    }

    private void add(Entry entry) { entries.put(entry.id, entry); }

    public String base() { return "http://" + HOST + ":" + http.getAddress().getPort(); }

    public String location() { return base() + "/description.xml"; }

    public String media(String id) { return base() + "/media/" + id; }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            System.out.println("MediaServer: " + path + " refused, 401");
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"MediaServer\"");
            reply(exchange, 401, "text/plain", new byte[0]);
        } else if (path.equals("/description.xml")) {
            System.out.println("MediaServer: description");
            reply(exchange, 200, "text/xml; charset=\"utf-8\"", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>" + DEVICE + "</deviceType>"
                    + "<friendlyName>Stand-in media server</friendlyName>"
                    + "<manufacturer>ClearTV stand-ins</manufacturer>"
                    + "<modelName>MediaServer</modelName>"
                    + "<UDN>" + udn + "</UDN><serviceList><service>"
                    + "<serviceType>" + SERVICE + "</serviceType>"
                    + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId>"
                    + "<controlURL>/ContentDirectory/control</controlURL>"
                    + "</service></serviceList></device></root>").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ContentDirectory/control") && exchange.getRequestMethod().equals("POST")) {
            browse(exchange);
        } else if (path.startsWith("/media/") && entries.containsKey(path.substring(7))
                && entries.get(path.substring(7)).body != null) {
            media(exchange, entries.get(path.substring(7)));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void browse(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        Document body;
        try {
            body = Soap.body(exchange);
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        if (!action.equals(SERVICE + "#Browse")) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        Entry object = entries.get(Soap.value(body, "ObjectID"));
        String flag = Soap.value(body, "BrowseFlag");
        int start, count;
        try {
            start = Integer.parseInt(Soap.value(body, "StartingIndex"));
            count = Integer.parseInt(Soap.value(body, "RequestedCount"));
        } catch (NumberFormatException e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        if (object == null) {
            fault(exchange, 701, "No such object");
            return;
        }
        List<Entry> matches = new ArrayList<>();
        if (flag.equals("BrowseMetadata")) matches.add(object);
        else if (flag.equals("BrowseDirectChildren")) {
            for (Entry entry : entries.values()) if (entry.parent.equals(object.id)) matches.add(entry);
        } else {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        List<Entry> page = matches.subList(Math.min(start, matches.size()),
                count == 0 ? matches.size() : Math.min(matches.size(), start + count));
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Entry entry : page) {
            String tag = entry.body == null ? "container" : "item";
            int children = 0;
            for (Entry child : entries.values()) if (child.parent.equals(entry.id)) children++;
            didl.append("<").append(tag).append(" id=\"").append(entry.id).append("\" parentID=\"").append(entry.parent)
                    .append("\" restricted=\"1\"").append(entry.body == null ? " childCount=\"" + children + "\"" : "")
                    .append("><dc:title>").append(entry.title).append("</dc:title><upnp:class>").append(entry.kind)
                    .append("</upnp:class>");
            if (entry.body != null) didl.append("<res protocolInfo=\"http-get:*:").append(entry.mime).append(":*\" size=\"")
                    .append(entry.body.length).append("\">").append(media(entry.id)).append("</res>");
            didl.append("</").append(tag).append(">");
        }
        didl.append("</DIDL-Lite>");
        System.out.println("MediaServer: Browse " + object.id + " " + flag + " -> " + page.size() + " of " + matches.size());
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", Soap.envelope("<u:BrowseResponse xmlns:u=\"" + SERVICE + "\"><Result>"
                + didl.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                + "</Result><NumberReturned>" + page.size() + "</NumberReturned><TotalMatches>" + matches.size()
                + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse>").getBytes(StandardCharsets.UTF_8));
    }

    /** One range bytes=a-b, a- or -n gives 206 with Content-Range; one outside the body gives 416. */
    private void media(HttpExchange exchange, Entry entry) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int length = entry.body.length, start = 0, end = length - 1;
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            // Only a single range fits this pattern, so a list such as bytes=0-1,5-9 gets 416
            // here, while HTTP servers may answer such a list with multipart/byteranges or ignore
            // the Range and send the whole body with 200.
            Matcher bytes = Pattern.compile("bytes=([0-9]{0,9})-([0-9]{0,9})").matcher(range.trim());
            boolean valid = bytes.matches() && !(bytes.group(1).isEmpty() && bytes.group(2).isEmpty());
            if (valid && bytes.group(1).isEmpty()) start = Math.max(0, length - Integer.parseInt(bytes.group(2)));
            else if (valid) {
                start = Integer.parseInt(bytes.group(1));
                if (!bytes.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(bytes.group(2)));
            }
            if (!valid || start > end) {
                System.out.println("MediaServer: media " + entry.id + " " + range + " -> 416");
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                reply(exchange, 416, entry.mime, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        System.out.println("MediaServer: media " + entry.id + (range == null ? "" : " " + range) + " -> " + (range == null ? 200 : 206));
        byte[] part = new byte[end - start + 1];
        System.arraycopy(entry.body, start, part, 0, part.length);
        reply(exchange, range == null ? 200 : 206, entry.mime, part);
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        System.out.println("MediaServer: Browse refused, UPnP " + code + " " + description);
        reply(exchange, 500, "text/xml; charset=\"utf-8\"", Soap.fault(code, description).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** MPEG-TS null packets (PID 0x1FFF); also IptvProvider's live channels. */
    static byte[] transportStream(int packets) {
        byte[] stream = new byte[188 * packets];
        for (int packet = 0; packet < stream.length; packet += 188) {
            stream[packet] = 0x47;
            stream[packet + 1] = 0x1f;
            stream[packet + 2] = (byte) 0xff;
            stream[packet + 3] = 0x10;
            Arrays.fill(stream, packet + 4, packet + 188, (byte) 0xff);
        }
        return stream;
    }

    /** One second of a 440 Hz tone, 8 kHz 8-bit mono. */
    private static byte[] audio() throws IOException {
        byte[] pcm = new byte[8000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (100 * Math.sin(2 * Math.PI * 440 * i / 8000));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
                AudioFileFormat.Type.WAVE, output);
        return output.toByteArray();
    }

    /** A 64x48 colour gradient. */
    private static byte[] photo() throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, x * 4 << 16 | y * 5 << 8 | 160);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    @Override public void close() {
        ssdp.close();
        http.stop(0);
    }

    /** Runs until stdin closes: bash stubs/run MediaServer [USER PASSWORD] (HTTP on 10.77.0.7:8200). */
    public static void main(String[] args) throws Exception {
        try (MediaServer server = new MediaServer(8200, args.length > 1 ? args[0] : "", args.length > 1 ? args[1] : "")) {
            System.out.println("MediaServer: " + server.location() + ", media " + server.media("11") + " "
                    + server.media("12") + " " + server.media("13"));
            while (System.in.read() != -1) { }
        }
    }
}
