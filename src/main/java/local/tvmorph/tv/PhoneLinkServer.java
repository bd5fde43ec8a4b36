/*
 * Shares one LAN HTTP server across successive owners. attach starts it lazily on the first of
 * three ports that binds. Every request is passed to the current handler, or answered with 503 and
 * "{}" while there is none. A later attach only swaps owner and handler and keeps the same port.
 * detach by the current owner closes the server and resets the port to 0.
 */
package local.tvmorph.tv;

import local.cleartv.mobile.LanHttp;

final class PhoneLinkServer {
    static final int[] PORTS = {8787, 8789, 8790};
    private static LanHttp server;
    private static int port;
    private static Object owner;
    private static LanHttp.Handler handler;

    static synchronized int attach(Object newOwner, LanHttp.Handler route) throws Exception {
        if (server == null) {
            Exception last = null;
            for (int candidate : PORTS) {
                try {
                    server = new LanHttp(candidate, (method, path, query, bytes) -> {
                        LanHttp.Handler current;
                        // The handler is read under the class lock, so request threads see swaps
                        // made by attach and detach.
                        synchronized (PhoneLinkServer.class) { current = handler; }
                        return current == null
                            ? new LanHttp.Response(503, "application/json", "{}".getBytes("UTF-8"))
                            : current.handle(method, path, query, bytes);
                    });
                    port = candidate;
                    break;
                } catch (Exception error) { last = error; }
            }
            // If none of the three ports binds, the last failure is rethrown and server stays
            // null.
            if (server == null) throw last;
        }
        owner = newOwner;
        handler = route;
        return port;
    }

    /** Only the object currently owning the route may close its private endpoint. */
    static synchronized void detach(Object oldOwner) {
        if (owner != oldOwner) return;
        owner = null; handler = null;
        if (server != null) server.close();
        server = null; port = 0;
    }

    static synchronized boolean running() { return server != null; }
    static synchronized int port() { return port; }
}
