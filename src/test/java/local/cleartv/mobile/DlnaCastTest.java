package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DlnaRenderer;

/** DlnaCast against the renderer stand-in at 10.77.0.7, and DlnaMediaServer serving to one receiver. */
public class DlnaCastTest {
    private static DlnaRenderer renderer;
    private static JSONArray found;
    /**
     * Stays null when discovery misses the renderer; discoverListsTheRenderer asserts on this.
     */
    private static String id;

    @BeforeClass public static void discover() throws Exception {
        renderer = new DlnaRenderer("Test renderer");
        found = DlnaCast.discover();
        for (int i = 0; i < found.length(); i++) {
            // Matched by name; if several entries share it, the last one wins.
            if (found.getJSONObject(i).getString("name").equals("Test renderer")) id = found.getJSONObject(i).getString("id");
        }
    }

    @AfterClass public static void stop() { renderer.close(); }

    @Test public void discoverListsTheRenderer() throws Exception {
        assertTrue(found.toString(), id != null);
        assertTrue(found.toString(), found.toString().contains("\"ip\":\"10.77.0.7\""));
    }

    @Test public void sendMakesTheRendererHoldTheEscapedUrlAndPlay() throws Exception {
        // The '&' and single quotes in the URL exercise escaping at both XML levels.
        String url = "http://10.77.0.7:8000/live/one.m3u8?token=a&b='1'";
        assertTrue(DlnaCast.send(id, url, "video").getBoolean("accepted"));
        // The renderer must hold exactly the unescaped URL.
        assertEquals(url, renderer.uri());
        assertEquals("PLAYING", renderer.state());
        // The envelope's escaping comes off once; the DIDL inside still escapes the URL for itself.
        assertTrue(renderer.metadata(), renderer.metadata().contains("<dc:title>Morph TV media</dc:title>"));
        assertTrue(renderer.metadata(), renderer.metadata().contains(
                "<res protocolInfo=\"http-get:*:application/vnd.apple.mpegurl:*\">"
                        + "http://10.77.0.7:8000/live/one.m3u8?token=a&amp;b=&apos;1&apos;</res>"));
    }

    @Test public void pauseChangesTheStateAndARefusalReportsTheUpnpError() throws Exception {
        // Starts playback first, so Pause has something to act on; this send's result is not
        // checked.
        DlnaCast.send(id, "http://10.77.0.7:8000/radio.aac", "audio");
        assertTrue(DlnaCast.control(id, "Pause").getBoolean("accepted"));
        assertEquals("PAUSED_PLAYBACK", renderer.state());
        // A second Pause on a paused renderer is refused, and the UPnP error code appears in the
        // message.
        assertEquals("Pause rejected by receiver (UPnP 701)",
                assertThrows(IOException.class, () -> DlnaCast.control(id, "Pause")).getMessage());
        assertEquals("Unsupported DLNA control",
                assertThrows(IOException.class, () -> DlnaCast.control(id, "Seek")).getMessage());
        assertEquals("Scan and select the receiver again",
                assertThrows(IOException.class, () -> DlnaCast.control("gone", "Play")).getMessage());
    }

    @Test public void ssdpAnswersCountOnlyFromPrivateAddressesNamingThemselves() throws Exception {
        assertTrue(DlnaCast.privateIP("10.77.0.7") && DlnaCast.privateIP("192.168.1.2") && DlnaCast.privateIP("172.31.0.1"));
        assertFalse(DlnaCast.privateIP("172.32.0.1") || DlnaCast.privateIP("8.8.8.8")
                || DlnaCast.privateIP("127.0.0.1") || DlnaCast.privateIP("tv.local"));
        assertEquals("10.77.0.7", DlnaCast.localURL("http://10.77.0.7:1400/d.xml", "10.77.0.7").getHost());
        // These are refused for a different host than the answering one, for https, for user info,
        // and for a public address.
        for (String location : new String[]{"http://10.77.0.6:1400/d.xml", "https://10.77.0.7/d.xml",
                "http://u:p@10.77.0.7/d.xml", "http://8.8.8.8/d.xml"}) {
            assertThrows(location, IOException.class, () -> DlnaCast.localURL(location, "10.77.0.7"));
        }
    }

    @Test public void descriptionsWithADoctypeOrEntityAreRefused() throws Exception {
        assertEquals("root", DlnaCast.xml("<root><deviceType>x</deviceType></root>").getDocumentElement().getLocalName());
        // The doctype is refused even in lowercase, before anything is fetched.
        assertThrows(IOException.class, () -> DlnaCast.xml("<!doctype root SYSTEM \"http://10.77.0.7/x.dtd\"><root/>"));
        assertThrows(IOException.class, () -> DlnaCast.xml("<root><!ENTITY x \"y\"></root>"));
    }

    private static DlnaMediaServer mediaServer(String receiver) throws Exception {
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        return new DlnaMediaServer(InetAddress.getByName("10.77.0.2"), InetAddress.getByName(receiver), new DlnaMediaServer.Source() {
            @Override public String mime() { return "video/mp4"; }
            @Override public long length() { return data.length; }
            @Override public InputStream open(long offset) throws IOException {
                InputStream input = new ByteArrayInputStream(data);
                // skip on a ByteArrayInputStream moves to the offset at once, so open returns the
                // stream positioned at the requested byte.
                input.skip(offset);
                return input;
            }
        }, ".mp4");
    }

    private static String fetch(DlnaMediaServer server, String from, String range) throws Exception {
        URL url = new URL(server.url);
        try (Socket socket = new Socket()) {
            // Binding the client socket to from sets the source address the server sees.
            socket.bind(new InetSocketAddress(from, 0));
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()));
            OutputStream output = socket.getOutputStream();
            // A bare GET with an optional Range header and a closing blank line; readAllBytes
            // below returns when the server closes the connection.
            output.write(("GET " + url.getPath() + " HTTP/1.1\r\n" + range + "\r\n").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test public void mediaServerAnswersRanges() throws Exception {
        // For length 10: bytes=5- gives 5 to 9, the suffix -3 gives the last three bytes 7 to 9,
        // and an end of 50 is clamped to 9.
        assertEquals("[5, 9]", Arrays.toString(DlnaMediaServer.range("bytes=5-", 10)));
        assertEquals("[7, 9]", Arrays.toString(DlnaMediaServer.range("bytes=-3", 10)));
        assertEquals("[8, 9]", Arrays.toString(DlnaMediaServer.range("bytes=8-50", 10)));
        // Refused: a start at the length, several ranges, an empty suffix and any unit other than
        // bytes.
        for (String bad : new String[]{"bytes=10-", "bytes=0-1,3-4", "bytes=-0", "items=0-1"}) {
            assertThrows(bad, IOException.class, () -> DlnaMediaServer.range(bad, 10));
        }
        try (DlnaMediaServer server = mediaServer("10.77.0.7")) {
            // Range ends are inclusive, so 2-5 returns the four bytes "2345" with status 206.
            String part = fetch(server, "10.77.0.7", "Range: bytes=2-5\r\n");
            assertTrue(part, part.startsWith("HTTP/1.1 206 ") && part.contains("Content-Range: bytes 2-5/10\r\n"));
            assertTrue(part, part.endsWith("\r\n\r\n2345"));
            assertTrue(fetch(server, "10.77.0.7", "").endsWith("\r\n\r\n0123456789"));
            // A start of 20, past the ten bytes, gets 416.
            assertTrue(fetch(server, "10.77.0.7", "Range: bytes=20-\r\n").startsWith("HTTP/1.1 416 "));
        }
    }

    @Test public void mediaServerServesOnlyTheReceiver() throws Exception {
        try (DlnaMediaServer server = mediaServer("10.77.0.7")) {
            // A request from any other address gets no bytes at all, not even a status line.
            assertEquals("", fetch(server, "10.77.0.5", ""));
            assertTrue(fetch(server, "10.77.0.7", "").startsWith("HTTP/1.1 200 "));
        }
    }
}
