package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Stand-in for a DLNA MediaRenderer on the LAN at 10.77.0.7, as the phone's DlnaCast finds and
 * drives it: answers SSDP M-SEARCH for MediaRenderer:1 or ssdp:all (sent to the multicast group,
 * which it joins on lan0 where the namespace routes 224.0.0.0/4, or unicast to 10.77.0.7:1900)
 * from 10.77.0.7, serves its description on plain http, and keeps the AVTransport state that the
 * SOAP actions SetAVTransportURI, Play, Pause and Stop change. Other actions get UPnP fault 401, a
 * transition the state does not allow gets 701. Prints each action and what it then holds.
 */
public final class DlnaRenderer implements AutoCloseable {
    public static final String HOST = "10.77.0.7";
    static final String DEVICE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String SERVICE = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String name;
    private final String udn = "uuid:" + UUID.randomUUID();
    private final HttpServer http;
    private final Ssdp ssdp;
    private String uri = "";
    private String metadata = "";
    private String state = "NO_MEDIA_PRESENT";

    public DlnaRenderer(String name) throws IOException {
        this.name = name;
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/description.xml", this::description);
        http.createContext("/AVTransport/control", this::control);
        http.start();
        ssdp = new Ssdp("DlnaRenderer", HOST, 1900, DEVICE, udn, location());
    }

    public String location() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/description.xml";
    }

    public synchronized String uri() { return uri; }

    public synchronized String metadata() { return metadata; }

    public synchronized String state() { return state; }

    private void description(HttpExchange exchange) throws IOException {
        // The service entry has a controlURL only, without the SCPDURL and eventSubURL that a UPnP
        // device description requires, and no other path is served, so a control point that
        // fetches the service description or subscribes to events gets 404.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + DEVICE + "</deviceType>"
                + "<friendlyName>" + name + "</friendlyName>"
                + "<manufacturer>ClearTV stand-ins</manufacturer>"
                + "<modelName>DlnaRenderer</modelName>"
                + "<UDN>" + udn + "</UDN><serviceList><service>"
                + "<serviceType>" + SERVICE + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/AVTransport/control</controlURL>"
                + "</service></serviceList></device></root>";
        reply(exchange, 200, xml);
    }

    private void control(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("SOAPAction");
        String action = header == null ? "" : header.replace("\"", "");
        action = action.startsWith(SERVICE + "#") ? action.substring(SERVICE.length() + 1) : "";
        Document body;
        try {
            body = Soap.body(exchange);
        } catch (Exception e) {
            fault(exchange, action, 402, "Invalid Args");
            return;
        }
        synchronized (this) {
            if (action.equals("SetAVTransportURI")) {
                uri = Soap.value(body, "CurrentURI");
                metadata = Soap.value(body, "CurrentURIMetaData");
                state = "STOPPED";
            } else if (action.equals("Play") && !uri.isEmpty()) {
                state = "PLAYING";
            } else if (action.equals("Pause") && state.equals("PLAYING")) {
                state = "PAUSED_PLAYBACK";
            } else if (action.equals("Stop") && !uri.isEmpty()) {
                state = "STOPPED";
            } else if (action.matches("Play|Pause|Stop")) {
                fault(exchange, action, 701, "Transition not available");
                return;
            } else {
                fault(exchange, action, 401, "Invalid Action");
                return;
            }
            System.out.println("DlnaRenderer: " + action + " -> " + state + " uri=" + uri
                    + (action.equals("SetAVTransportURI") ? " metadata=" + metadata : ""));
        }
        reply(exchange, 200, Soap.envelope("<u:" + action + "Response xmlns:u=\"" + SERVICE + "\"/>"));
    }

    private void fault(HttpExchange exchange, String action, int code, String description) throws IOException {
        System.out.println("DlnaRenderer: " + (action.isEmpty() ? "(no action)" : action) + " refused, UPnP " + code
                + " " + description + "; holds " + state() + " uri=" + uri());
        reply(exchange, 500, Soap.fault(code, description));
    }

    private static void reply(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    @Override public void close() {
        ssdp.close();
        http.stop(0);
    }

    /** Runs until stdin closes: bash stubs/run DlnaRenderer */
    public static void main(String[] args) throws Exception {
        try (DlnaRenderer renderer = new DlnaRenderer("Stand-in renderer")) {
            System.out.println("DlnaRenderer: " + renderer.location());
            while (System.in.read() != -1) { }
        }
    }
}
