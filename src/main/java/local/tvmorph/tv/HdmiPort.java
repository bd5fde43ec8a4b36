package local.tvmorph.tv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HdmiPort {
    /**
     * The word HDMI, an optional separator, then one or two digits, as in "HDMI 2", "HDMI-3" or
     * an id part like "Hdmi1InputService". Digits alone never count, so an id ending in "/HW5"
     * yields no port.
     */
    private static final Pattern PORT = Pattern.compile("(?i)hdmi\\s*[-_:#]?\\s*([0-9]{1,2})(?![0-9])");

    /** The first HDMI port number above 0 in a label or input id, else fallback. */
    static int number(int fallback, String text) {
        Matcher matcher = PORT.matcher(text);
        while (matcher.find()) {
            int port = Integer.parseInt(matcher.group(1));
            if (port > 0) return port;
        }
        return fallback;
    }
}
