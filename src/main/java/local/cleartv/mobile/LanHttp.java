/*
 * Runs a small blocking HTTP/1.1 server: a daemon accept thread hands each connection to a
 * three-thread pool, and each worker runs serve, which parses one request, asks the Handler for a
 * Response, writes it and closes the socket. The Handler receives the method, path, lowercased
 * headers and raw body, and the Response's extra headers go out after the fixed ones. close sets
 * the shared volatile flag before closing the server socket, so the accept thread reads the
 * resulting exception as shutdown and leaves its loop.
 */
package local.cleartv.mobile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LanHttp implements AutoCloseable {
    /**
     * Any exception thrown here is turned into the same 400 JSON reply as a parse failure.
     */
    public interface Handler {
        Response handle(String method, String path, Map<String, String> headers, byte[] body) throws Exception;
    }

    public static final class Response {
        public int code;
        public String type;
        public byte[] data;
        /**
         * Insertion order is kept, and these headers are written after the fixed headers and
         * before Connection: close.
         */
        public Map<String, String> headers = new LinkedHashMap<>();

        public Response(int code, String type, byte[] data) {
            this.code = code;
            this.type = type;
            this.data = data;
        }

        public static Response json(String json) throws Exception {
            return new Response(200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
        }
    }

    private final ServerSocket server;
    /**
     * At most three connections are served at once; further accepted sockets wait in the executor
     * queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    private volatile boolean closed;

    public LanHttp(int port, Handler handler) throws Exception {
        server = new ServerSocket();
        server.setReuseAddress(true);
        // The address has no host part, so the server listens on every interface.
        server.bind(new InetSocketAddress(port));
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket, handler));
                } catch (Exception ignored) {
                    // An accept failure while still open is dropped and the loop tries again.
                    if (closed) {
                        break;
                    }
                }
            }
        }, "tv-morph-lan");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Reads byte by byte up to LF and drops every CR; at end of stream it returns what it has, so
     * EOF yields an empty string that ends the header loop.
     */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                out.write(b);
            }
            // A line is refused once it holds 8193 bytes.
            if (out.size() > 8192) {
                throw new IOException("Header too large");
            }
        }
        return out.toString("US-ASCII");
    }

    private void serve(Socket socket, Handler handler) {
        try (Socket s = socket) {
            // Each blocking read waits at most 5 seconds, so a stalled client frees its worker
            // with a 400 or a dropped connection.
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            Response response;
            boolean head = false;
            try {
                // Splits on single spaces, so "GET / HTTP/1.1" gives three parts, while a double
                // space adds an empty part and is rejected.
                String[] request = line(in).split(" ");
                if (request.length != 3) {
                    throw new IOException("Invalid request");
                }
                // This is set before header parsing, so a HEAD request that later fails still gets
                // its 400 without a body.
                head = request[0].equals("HEAD");
                Map<String, String> headers = new HashMap<>();
                String header;
                int bytesRead = 0;
                while (!(header = line(in)).isEmpty()) {
                    // Only characters left after CR removal are counted, so terminators don't
                    // count toward the 16384 total.
                    bytesRead += header.length();
                    if (bytesRead > 16384) {
                        throw new IOException("Header too large");
                    }
                    int colon = header.indexOf(':');
                    // Lines without a name before the colon are skipped, and a repeated header
                    // name keeps only its last value.
                    if (colon > 0) {
                        headers.put(header.substring(0, colon).toLowerCase(Locale.US), header.substring(colon + 1).trim());
                    }
                }
                // A non-numeric length throws NumberFormatException and ends in the 400 reply.
                int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                // The body is capped at 1048576 bytes, and chunked or other transfer encodings are
                // refused.
                if (length < 0 || length > 1024 * 1024 || headers.containsKey("transfer-encoding")) {
                    throw new IOException("Invalid body");
                }
                byte[] body = new byte[length];
                int offset = 0;
                while (offset < length) {
                    // read may return fewer bytes than asked, so the loop keeps filling from the
                    // current offset.
                    int count = in.read(body, offset, length - offset);
                    if (count < 0) {
                        throw new EOFException();
                    }
                    offset += count;
                }
                // Requests sent by a browser page carry an Origin header and are refused.
                // A page this server served itself posts with its own origin, which is let through.
                response = headers.containsKey("origin") && !headers.get("origin").equals("http://" + headers.get("host"))
                        ? new Response(403, "text/plain", new byte[0])
                        : handler.handle(request[0], request[1], headers, body);
            } catch (Exception error) {
                response = new Response(400, "application/json", "{\"error\":\"Request rejected\"}".getBytes("UTF-8"));
            }
            OutputStream out = s.getOutputStream();
            StringBuilder extra = new StringBuilder();
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                extra.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            // Content-Length is the full data size even for HEAD, matching what the same GET would
            // send.
            String preamble = "HTTP/1.1 " + response.code + " Response\r\n"
                    + "Content-Type: " + response.type + "\r\n"
                    + "Content-Length: " + response.data.length + "\r\n"
                    + "Cache-Control: no-store\r\n"
                    + "X-Content-Type-Options: nosniff\r\n"
                    + extra
                    + "Connection: close\r\n\r\n";
            // getBytes writes unmappable characters as '?', so non-ASCII header values are not
            // sent as given.
            out.write(preamble.getBytes("US-ASCII"));
            if (!head) {
                out.write(response.data);
            }
            out.flush();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        try { server.close(); } catch (Exception ignored) {}
        // shutdownNow stops the pool, and queued connections that have not started are never
        // served.
        workers.shutdownNow();
    }
}
