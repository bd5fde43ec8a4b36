/*
 * Decides which URLs and addresses count as the home network: private IPv4 ranges, plus IPv6
 * unique-local and link-local addresses.
 */
package local.tvmorph.tv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;

final class LanPolicy {
    static boolean local(InetAddress item) {
        byte[] raw = item.getAddress();
        if (item.isLoopbackAddress() || item.isAnyLocalAddress() || item.isMulticastAddress()) return false;
        if (raw.length == 4) {
            int a = raw[0] & 255, b = raw[1] & 255;
            return a == 10 || (a == 192 && b == 168) || (a == 172 && b >= 16 && b <= 31);
        }
        // For IPv6, a first byte of fc or fd is unique-local, and link-local is the only other
        // case accepted.
        return (raw[0] & 254) == 252 || item.isLinkLocalAddress();
    }

    static URI validate(String value) throws IOException {
        try {
            if (value == null || value.length() > 4096) throw new Exception();
            URI uri = new URI(value);
            // Port -1, meaning none was given, is allowed. Any failure, including DNS, ends in the
            // single IOException below.
            if (!Arrays.asList("http", "https").contains(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null || uri.getPort() == 0
                    || uri.getPort() > 65535) throw new Exception();
            for (InetAddress item : InetAddress.getAllByName(uri.getHost()))
                if (!local(item)) throw new Exception();
            return uri;
        } catch (Exception e) {
            throw new IOException("Use a local HTTP/HTTPS address on your home network; credentials belong in the password fields.");
        }
    }

    static String origin(URI uri) { return uri.getScheme() + "://" + uri.getRawAuthority(); }
    static boolean sameHost(URI first, URI second) {
        return first.getHost().equalsIgnoreCase(second.getHost());
    }
}
