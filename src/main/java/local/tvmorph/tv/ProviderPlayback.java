/*
 * Keeps short-lived playback hints for vod and episode items, keyed as kind:id. Each hint holds a
 * container extension and a direct stream URL. put normalizes both values and stores them with the
 * caller's timestamp. The lookups drop hints that are older than five minutes or dated in the
 * future, and extension falls back to a caller value and then to mp4. All public access is
 * synchronized on the instance, and the private get relies on its synchronized callers.
 */
package local.tvmorph.tv;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

final class ProviderPlayback {
    /**
     * Five minutes in milliseconds, so the now arguments passed to put and to the lookups must be
     * milliseconds on the same clock.
     */
    private static final long TTL = 5 * 60 * 1000L;
    /**
     * At most 512 hints are kept. Beyond that, the oldest-inserted entries are evicted.
     */
    private static final int LIMIT = 512;

    private static final class Hint {
        String ext;
        String direct;
        long at;
        Hint(final String ext, final String direct, final long at) { this.ext = ext; this.direct = direct; this.at = at; }
    }

    /**
     * Insertion-ordered, so the first key is the oldest. Lookups do not reorder entries, but put
     * re-inserts them.
     */
    private final LinkedHashMap<String, Hint> hints = new LinkedHashMap<>();

    /**
     * Trims, lowercases and strips one leading dot, then accepts 1–8 lowercase letters or digits.
     * For example, " .MKV" gives mkv, while "null" or "m3u8?x" give "".
     */
    static String extension(final String value) {
        String ext = value == null ? "" : value.trim().toLowerCase(Locale.US);
        if (ext.startsWith(".")) ext = ext.substring(1);
        return ext.matches("[a-z0-9]{1,8}") && !Arrays.asList("null", "none", "undefined").contains(ext) ? ext : "";
    }

    static String direct(final String server, final String value) {
        if (value == null || value.length() > 4096 || value.trim().isEmpty()
                || Arrays.asList("null", "undefined", "none", "n/a", "false", "0").contains(value.trim().toLowerCase(Locale.US))) return "";
        try {
            final URI uri = new URI(server + "/").resolve(value.trim().replace(" ", "%20"));
            return Arrays.asList("http", "https").contains(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null && uri.getFragment() == null
                    && uri.getRawPath() != null && !uri.getRawPath().isEmpty() ? uri.toASCIIString() : "";
        } catch (Exception ignored) { return ""; }
    }

    synchronized void put(final String server, final String kind, final String id, final String ext, final String directUrl, final long now) {
        if (!Arrays.asList("vod", "episode").contains(kind) || !id.matches("[0-9]{1,14}")) return;
        final String normalizedExt = extension(ext);
        final String normalizedDirect = direct(server, directUrl);
        final String key = kind + ":" + id;
        // Removing first moves an updated key to the newest position. It also means that an update
        // with no usable ext or URL deletes the old hint instead of leaving it.
        hints.remove(key);
        if (normalizedExt.isEmpty() && normalizedDirect.isEmpty()) return;
        hints.put(key, new Hint(normalizedExt, normalizedDirect, now));
        while (hints.size() > LIMIT) hints.remove(hints.keySet().iterator().next());
    }

    private Hint get(final String key, final long now) {
        final Hint hint = hints.get(key);
        if (hint == null) return null;
        // A timestamp later than now, for example after a clock change, is treated as expired, the
        // same as an age of five minutes or more.
        if (now < hint.at || now - hint.at >= TTL) { hints.remove(key); return null; }
        return hint;
    }

    synchronized String direct(final String kind, final String id, final long now) {
        final Hint hint = get(kind + ":" + id, now);
        return hint == null ? "" : hint.direct;
    }

    synchronized String extension(final String kind, final String id, final String fallback, final long now) {
        final Hint hint = get(kind + ":" + id, now);
        final String ext = hint == null ? "" : hint.ext;
        // The stored extension wins, then the normalized fallback, then mp4. With no hint and a
        // fallback of ".TS", the result is ts. With no hint and a fallback of "none", it is mp4.
        return (ext.isEmpty() ? extension(fallback) : ext).isEmpty() ? "mp4" : (ext.isEmpty() ? extension(fallback) : ext);
    }

    synchronized void clear() { hints.clear(); }
}
