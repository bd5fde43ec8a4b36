/*
 * Serves one Source over a minimal HTTP/1.1 server that answers a single receiver address. The
 * constructor validates the source and builds a hard-to-guess path from two random UUIDs. It binds
 * to the given local address on a system-chosen port and starts a daemon accept loop, which drops
 * connections from other hosts and passes the rest to a pool of workers. Each worker reads one
 * request line and its headers under time and size limits, resolves an optional byte range, and
 * sends a Connection: close response. close may be called by the owner, and the loop also calls it
 * when it ends; it stops accepting, closes tracked client sockets and interrupts workers, and the
 * closed flag also stops transfers in progress.
 */
package local.cleartv.mobile;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DlnaMediaServer implements AutoCloseable {
    /**
     * open must return a stream already positioned at offset; the server closes it after each
     * response, and length must be positive.
     */
    interface Source {
        String mime();
        long length();
        InputStream open(long offset) throws Exception;
    }

    /**
     * The complete address to give the receiver: local host, bound port and random path.
     */
    final String url;
    private final Source source;
    private final InetAddress receiver;
    private final String path;
    private final ServerSocket server;
    /**
     * Three threads plus three queue slots allow six connections at once; a seventh is rejected
     * and its socket closed in the accept loop.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(3, 3,
            0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(3));
    /**
     * Tracks open client sockets so close can abort them; both the loop and close hold its monitor
     * while checking closed and while iterating.
     */
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    /**
     * Volatile so the accept thread and the workers see a close made from another thread.
     */
    private volatile boolean closed;

    DlnaMediaServer(InetAddress local, InetAddress receiver, Source source, String suffix) throws Exception {
        this.source = source;
        this.receiver = receiver;
        if (source.length() <= 0 || !source.mime().matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))
            throw new IOException("Choose a local media file with a known size.");
        // This gives "/media/" plus 72 UUID characters, and the suffix is kept only when it is a
        // dot followed by 1 to 8 letters or digits, so ".mkv" stays and ".tar.gz" is dropped.
        path = "/media/" + UUID.randomUUID() + UUID.randomUUID()
                + (suffix.matches("\\.[a-zA-Z0-9]{1,8}") ? suffix : "");
        server = new ServerSocket();
        // Port 0 lets the system choose a free port, and binding to the local address limits
        // listening to that one interface.
        server.bind(new InetSocketAddress(local, 0));
        // The 30-second accept timeout wakes the loop so it can recheck closed and the deadline;
        // those timeouts are ignored.
        server.setSoTimeout(30000);
        url = "http://" + local.getHostAddress() + ':' + server.getLocalPort() + path;
        // The server shuts itself down after six hours at the latest
        long deadline = System.nanoTime() + TimeUnit.HOURS.toNanos(6);
        Thread thread = new Thread(() -> {
            try {
                // The loop ends on close, on the six-hour deadline, or on any other accept
                // IOException, such as the server socket being closed, and the finally block then
                // closes everything.
                while (!closed && System.nanoTime() < deadline) {
                    try {
                        Socket client = server.accept();
                        // Only the selected receiver may fetch the media
                        if (!receiver.equals(client.getInetAddress())) {
                            client.close();
                            continue;
                        }
                        // Holding the set's lock makes adding a client atomic with respect to
                        // close, so a client accepted during shutdown cannot be added after close
                        // has cleared the set.
                        synchronized (clients) {
                            if (closed) { client.close(); return; }
                            clients.add(client);
                        }
                        try {
                            workers.execute(() -> serve(client));
                        } catch (RejectedExecutionException e) {
                            clients.remove(client);
                            client.close();
                        }
                    } catch (SocketTimeoutException ignored) {
                    } catch (IOException ignored) {
                        break;
                    }
                }
            } finally {
                close();
            }
        }, "Morph-DLNA-file");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns an inclusive start and end. For length 1000: no header gives 0-999, "bytes=100-"
     * gives 100-999, "bytes=-200" gives 800-999, "bytes=900-5000" is clamped to 900-999, and
     * "bytes=1000-" throws. Multiple ranges, spaces or other units fail the pattern.
     */
    static long[] range(String header, long length) throws IOException {
        if (header == null) return new long[]{0, length - 1};
        if (!header.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)"))
            throw new IOException("Invalid range");
        try {
            // substring(6) drops "bytes=", and limit -1 keeps a trailing empty part, so "100-"
            // splits into "100" and "".
            String[] parts = header.substring(6).split("-", -1);
            long start;
            long end;
            if (parts[0].isEmpty()) {
                long count = Long.parseLong(parts[1]);
                if (count <= 0) throw new IOException("Invalid range");
                // A suffix longer than the file is clamped to the start, so "bytes=-5000" on 1000
                // bytes gives 0-999.
                start = Math.max(0, length - count);
                end = length - 1;
            } else {
                start = Long.parseLong(parts[0]);
                end = parts[1].isEmpty() ? length - 1 : Math.min(length - 1,
                        Long.parseLong(parts[1]));
            }
            if (start < 0 || start >= length || end < start)
                throw new IOException("Unsatisfied range");
            return new long[]{start, end};
        } catch (NumberFormatException e) {
            throw new IOException("Invalid range");
        }
    }

    /**
     * Reads one byte at a time up to LF and drops CR. It throws once more than 4096 bytes are
     * read, throws EOFException only when EOF comes before any byte, and returns a partial line at
     * EOF.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) != -1 && value != '\n') {
            if (value != '\r') result.write(value);
            if (result.size() > 4096) throw new IOException("Header too large");
        }
        if (value == -1 && result.size() == 0) throw new EOFException();
        return result.toString("US-ASCII");
    }

    /**
     * extra must be empty or end in CRLF, because the final CRLF written here ends the header
     * block.
     */
    private void headers(OutputStream output, int status, long length, String extra)
            throws IOException {
        output.write(("HTTP/1.1 " + status + " Response\r\n"
                + "Content-Type: " + source.mime() + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + "Connection: close\r\n"
                + "Cache-Control: no-store\r\n"
                + "transferMode.dlna.org: Streaming\r\n"
                + extra + "\r\n").getBytes("US-ASCII"));
        output.flush();
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            // Five seconds is the timeout for each read; TimeoutInputStream shortens it as the
            // ten-second header deadline nears.
            client.setSoTimeout(5000);
            long headerDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            TimeoutInputStream input = new TimeoutInputStream(client.getInputStream(),
                    client, headerDeadline);
            OutputStream output = client.getOutputStream();
            String[] request = line(input).split(" ");
            // The target must match the path exactly, so a query string or a different path gets
            // 404.
            if (request.length != 3 || !path.equals(request[1])) {
                headers(output, 404, 0, "");
                return;
            }
            if (!request[0].equals("GET") && !request[0].equals("HEAD")) {
                headers(output, 405, 0, "Allow: GET, HEAD\r\n");
                return;
            }
            // This second budget is checked only between header lines, while the stream's deadline
            // still covers every byte read.
            long requestDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            String rangeHeader = null;
            // total counts header characters without line endings; more than 8192, or a late line,
            // results in 400.
            int total = 0;
            try {
                String current;
                while (!(current = line(input)).isEmpty()) {
                    total += current.length();
                    if (total > 8192 || System.nanoTime() > requestDeadline)
                        throw new IOException("Headers too large or slow");
                    int separator = current.indexOf(':');
                    if (separator > 0 && current.substring(0, separator)
                            .equalsIgnoreCase("Range")) {
                        // A second Range header is rejected instead of choosing between the two.
                        if (rangeHeader != null)
                            throw new IOException("Duplicate range");
                        rangeHeader = current.substring(separator + 1).trim();
                    }
                }
            } catch (IOException e) {
                headers(output, 400, 0, "");
                return;
            }
            long[] range;
            try {
                range = range(rangeHeader, source.length());
            } catch (IOException e) {
                headers(output, 416, 0, "Content-Range: bytes */"
                        + source.length() + "\r\n");
                return;
            }
            // The range is inclusive, so 100-999 gives 900 bytes.
            long responseLength = range[1] - range[0] + 1;
            String rangeResponse = rangeHeader == null ? ""
                    : "Content-Range: bytes " + range[0] + "-" + range[1]
                    + "/" + source.length() + "\r\n";
            if (request[0].equals("HEAD")) {
                headers(output, rangeHeader == null ? 200 : 206, responseLength,
                        rangeResponse);
                return;
            }
            // The source is opened before any headers are written, so if opening fails the
            // connection is dropped with no response.
            try (InputStream media = source.open(range[0])) {
                headers(output, rangeHeader == null ? 200 : 206, responseLength,
                        rangeResponse);
                byte[] bytes = new byte[65536];
                long left = responseLength;
                // The transfer stops after the declared byte count, at the end of the source, or
                // once the server is closed.
                while (left > 0 && !closed) {
                    // The cast is safe because the value is at most the 65536-byte buffer size.
                    int chunk = media.read(bytes, 0, (int) Math.min(bytes.length, left));
                    if (chunk < 0) break;
                    output.write(bytes, 0, chunk);
                    left -= chunk;
                }
                output.flush();
            }
        } catch (Exception ignored) {
        } finally {
            // Removing the socket here keeps the set limited to live connections whether serving
            // succeeded or failed.
            clients.remove(socket);
        }
    }

    @Override public void close() {
        // Repeated calls return at once; the accept loop's finally block also lands here.
        if (closed) return;
        closed = true;
        // Closing the server socket makes a blocked accept throw, which ends the accept loop.
        try { server.close(); } catch (IOException ignored) { }
        synchronized (clients) {
            for (Socket client : clients) try { client.close(); } catch (IOException ignored) { }
            clients.clear();
        }
        // shutdownNow interrupts running workers and drops queued tasks, whose sockets were
        // already closed above.
        workers.shutdownNow();
    }

    // Limits the total time spent reading the request to a fixed deadline
    private static class TimeoutInputStream extends FilterInputStream {
        private final Socket socket;
        private final long deadline;

        /**
         * deadline is a System.nanoTime value that covers every single-byte read of the request.
         */
        TimeoutInputStream(InputStream input, Socket socket, long deadline) {
            super(input);
            this.socket = socket;
            this.deadline = deadline;
        }

        /**
         * Only single-byte reads are limited, and that is all line uses. With 300 ms left the
         * socket timeout becomes 300; past the deadline it throws before reading, and the floor of
         * 1 avoids 0, which would mean no timeout.
         */
        @Override public int read() throws IOException {
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0) throw new SocketTimeoutException();
            socket.setSoTimeout((int) Math.min(5000, Math.max(1, remaining)));
            return super.read();
        }
    }
}
