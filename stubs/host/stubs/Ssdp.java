package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The SSDP side of a UPnP device stand-in (DlnaRenderer, MediaServer, LgTv): joins the group
 * 239.255.255.250:1900 on lan0, where the namespace routes 224.0.0.0/4, with a socket bound to the
 * group address (so stand-ins share the port), and answers each M-SEARCH with MAN "ssdp:discover"
 * and ST its device type or ssdp:all from its own address, with the LOCATION of its description.
 * Bound to port 1900 of that address it also takes M-SEARCH sent there unicast. Prints each answer.
 */
final class Ssdp implements AutoCloseable {
    private final String name;
    private final String device;
    private final String udn;
    private final String location;
    private final DatagramSocket unicast;
    private final MulticastSocket multicast;

    /** Port 1900 also takes unicast M-SEARCH; port 0 only the group's. */
    Ssdp(String name, String host, int port, String device, String udn, String location) throws IOException {
        this.name = name;
        this.device = device;
        this.udn = udn;
        this.location = location;
        // Replies leave from this socket, so their source is the stand-in's own address.
        unicast = new DatagramSocket(new InetSocketAddress(host, port));
        multicast = new MulticastSocket(new InetSocketAddress("239.255.255.250", 1900));
        multicast.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lan0"));
        if (port != 0) listen(unicast);
        listen(multicast);
    }

    private void listen(DatagramSocket socket) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8),
                            packet.getAddress(), packet.getPort());
                } catch (IOException e) {
                    if (!socket.isClosed()) System.out.println(name + ": SSDP " + e);
                }
            }
        }, name + "-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(String request, InetAddress from, int port) throws IOException {
        if (!request.startsWith("M-SEARCH * HTTP/1.1")) return;
        String target = "";
        boolean discover = false;
        for (String line : request.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String header = line.substring(0, colon).trim().toUpperCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (header.equals("ST")) target = value;
            if (header.equals("MAN")) discover = value.equals("\"ssdp:discover\"");
        }
        // Unlike a UPnP device, this stub never answers an ST of upnp:rootdevice or its own uuid,
        // and it gives ssdp:all a single reply for its device type rather than one per target.
        if (!discover || !(target.equals(device) || target.equals("ssdp:all"))) return;
        String reply = "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + location + "\r\n"
                + "SERVER: Linux/1.0 UPnP/1.0 " + name + "/1.0\r\n"
                + "ST: " + device + "\r\n"
                + "USN: " + udn + "::" + device + "\r\n\r\n";
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        // The reply goes out at once, without the random wait up to the request's MX that UPnP
        // devices use.
        unicast.send(new DatagramPacket(body, body.length, from, port));
        System.out.println(name + ": answered M-SEARCH " + target + " from " + from.getHostAddress());
    }

    @Override public void close() {
        multicast.close();
        unicast.close();
    }
}
