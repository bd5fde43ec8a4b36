package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LanHttpTest {
    private static LanHttp server;

    @BeforeClass public static void start() throws Exception {
        server = new LanHttp(18080, (method, path, headers, body) ->
                LanHttp.Response.json("{\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"body\":\""
                        + new String(body, StandardCharsets.UTF_8) + "\"}"));
    }

    @AfterClass public static void stop() { server.close(); }

    private static String exchange(String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 18080)) {
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void requestGetsTheHandlersReply() throws Exception {
        String reply = exchange("POST /pair HTTP/1.1\r\nHost: tv\r\nContent-Length: 5\r\n\r\nhello");
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 "));
        assertTrue(reply, reply.endsWith("{\"method\":\"POST\",\"path\":\"/pair\",\"body\":\"hello\"}"));
    }

    @Test public void browserOriginIsForbidden() throws Exception {
        String reply = exchange("GET /info HTTP/1.1\r\nOrigin: http://evil.example\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 403 "));
    }

    @Test public void oversizedAndChunkedBodiesAreRejected() throws Exception {
        String large = exchange("POST /pair HTTP/1.1\r\nContent-Length: 1048577\r\n\r\n");
        assertTrue(large, large.startsWith("HTTP/1.1 400 "));
        assertTrue(large, large.endsWith("{\"error\":\"Request rejected\"}"));
        String chunked = exchange("POST /pair HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n0\r\n\r\n");
        assertEquals("HTTP/1.1 400 ", chunked.substring(0, 13));
    }
}
