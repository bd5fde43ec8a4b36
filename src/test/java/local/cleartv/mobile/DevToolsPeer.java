/*
 * A local server on a free port of a given address, standing in for a DevTools endpoint. A plain
 * HTTP request gets a one-page list whose WebSocket URL points back at this server. A WebSocket
 * upgrade starts a loop that answers each evaluate call. Handshake and frames use the
 * stubs.SamsungTv helpers. Tests script replies with answer and read expressions afterwards, and
 * answer and value synchronize on the peer because connection threads read the map.
 */
package local.cleartv.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import stubs.SamsungTv;

/**
 * Test double of a TV page's DevTools where the page would answer: GET /json names one page on
 * the peer's own address and port, and each Runtime.evaluate over its WebSocket gets the value set
 * for the first key its expression contains (the next of several, the last one staying).
 */
final class DevToolsPeer implements AutoCloseable {
    final List<String> expressions = new CopyOnWriteArrayList<>();
    private final Map<String, Deque<Object>> answers = new LinkedHashMap<>();
    private final ServerSocket server;

    DevToolsPeer(String address) throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports; 50 is the accept
        // backlog.
        server = new ServerSocket(0, 50, InetAddress.getByName(address));
        // Every connection gets its own daemon thread, and neither thread keeps the JVM alive.
        Thread accept = new Thread(() -> {
            // After close, accept throws and isClosed turns true, which ends the loop.
            while (!server.isClosed()) try {
                Socket socket = server.accept();
                Thread link = new Thread(() -> { try (socket) { serve(socket); } catch (Exception ended) {} });
                link.setDaemon(true); link.start();
            } catch (Exception closed) {}
        });
        accept.setDaemon(true); accept.start();
    }

    int port() { return server.getLocalPort(); }

    /**
     * Replaces any queue already set for key. Insertion order decides which key wins when an
     * expression contains several. For example, answer("a","x","y") gives x once and then y for
     * every later match.
     */
    synchronized DevToolsPeer answer(String key, Object... values) { answers.put(key, new ArrayDeque<>(Arrays.asList(values))); return this; }

    private synchronized Object value(String expression) {
        expressions.add(expression);
        for (Map.Entry<String, Deque<Object>> answer : answers.entrySet())
            if (expression.contains(answer.getKey())) return answer.getValue().size() > 1 ? answer.getValue().poll() : answer.getValue().peek();
        // With no matching key, the reply carries JSON null.
        return null;
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream();
        String head = SamsungTv.head(in);
        // Any request without an upgrade header gets the page list, whatever its path.
        if (!head.toLowerCase().contains("upgrade: websocket")) {
            // The URL uses the bound address, so clients connect back to the same interface.
            byte[] body = ("[{\"type\":\"page\",\"webSocketDebuggerUrl\":\"ws://" + server.getInetAddress().getHostAddress() + ":" + port() + "/devtools/page/1\"}]").getBytes(UTF_8);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(body);
            return;
        }
        SamsungTv.accept(head, out);
        // Runs until a read or write fails, for example when the client disconnects; the
        // try-with-resources in the link thread then closes the socket.
        while (true) {
            JSONObject call = new JSONObject(SamsungTv.readText(in, out));
            Object value = value(call.getJSONObject("params").getString("expression"));
            // The reply takes the Runtime.evaluate result shape
            // {"id":N,"result":{"result":{"value":V}}}, echoing the call's id.
            SamsungTv.sendText(out, new JSONObject().put("id", call.getInt("id")).put("result", new JSONObject()
                    .put("result", new JSONObject().put("value", value == null ? JSONObject.NULL : value))).toString());
        }
    }

    /**
     * Closing stops new connections; open links end only when their reads fail.
     */
    @Override public void close() throws Exception { server.close(); }
}
