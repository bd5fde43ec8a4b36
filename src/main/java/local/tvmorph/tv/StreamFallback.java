/*
 * Builds the ordered list of stream URLs to try and sorts MediaPlayer errors into categories.
 * sources returns an empty list for anything but an http or https URL that has a host and no user
 * info, or that the URI parser rejects. For /live/ paths ending in a numeric .ts or .m3u8 file, it
 * also adds the same URL with the other extension. StreamRetryPolicy reads category to tell
 * network failures from other errors.
 */
package local.tvmorph.tv;

import android.media.MediaPlayer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class StreamFallback {
    static List<String> sources(String primary, boolean allowAlternate) {
        List<String> sources = new ArrayList<>();
        try {
            URI uri = new URI(primary);
            if (!Arrays.asList("http", "https").contains(uri.getScheme())
                    || uri.getHost() == null || uri.getUserInfo() != null)
                return sources;
            sources.add(primary);
            String path = uri.getRawPath();
            if (allowAlternate && path != null && path.matches(
                    "(?i).*/live/[^/]+/[^/]+/[0-9]{1,14}\\.(ts|m3u8)")) {
                int suffix = primary.indexOf('?');
                int fragment = primary.indexOf('#');
                if (suffix < 0) suffix = fragment >= 0 ? fragment : primary.length();
                String body = primary.substring(0, suffix);
                String tail = primary.substring(suffix);
                int dot = body.lastIndexOf('.');
                String alternate = body.substring(0, dot)
                        + (body.substring(dot).equalsIgnoreCase(".ts")
                        ? ".m3u8" : ".ts") + tail;
                sources.add(alternate);
            }
        } catch (Exception ignored) {
        }
        return sources;
    }

    // Codes are MediaPlayer error extras; framework 100 is a dead media server.
    static String category(int framework, int code) {
        // Extra codes are checked before the framework code, so a server-died error that carries
        // an I/O extra is reported as "network", not "engine".
        if (code == MediaPlayer.MEDIA_ERROR_UNSUPPORTED)
            return "unsupported";
        if (code == MediaPlayer.MEDIA_ERROR_MALFORMED)
            return "malformed";
        if (code == -1001
                || code == -1002
                || code == -1003
                || code == MediaPlayer.MEDIA_ERROR_IO
                || code == -1005
                || code == MediaPlayer.MEDIA_ERROR_TIMED_OUT) return "network";
        if (framework == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            return "engine";
        return "unknown";
    }
}
