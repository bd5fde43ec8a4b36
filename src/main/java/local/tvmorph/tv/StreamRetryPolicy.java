/*
 * Chooses whether to reconnect, switch to the alternate source or fail after a playback error,
 * keeping the retry count and the last retried source across calls until reset.
 */
package local.tvmorph.tv;

final class StreamRetryPolicy {
    static final int FAIL = 0;
    static final int RECONNECT = 1;
    static final int ALTERNATE = 2;
    private int attempts;
    private int lastRetriedSource = -1;

    int decide(int currentSource, boolean enabled,
               boolean hasAlternate, int framework, int code) {
        boolean networkCategory =
            "network".equals(StreamFallback.category(framework, code));
        boolean connectionLost = code == -1005;
        // A network error gets at most two reconnects, never twice in a row for the same source
        // index, and only when the connection was lost (-1005) or no alternate exists.
        if (enabled
                && networkCategory
                && attempts < 2
                && lastRetriedSource != currentSource
                && (connectionLost || !hasAlternate)) {
            attempts += 1;
            lastRetriedSource = currentSource;
            return RECONNECT;
        }
        if (enabled && hasAlternate) return ALTERNATE;
        return FAIL;
    }

    /**
     * After the first reconnect this is 1000 ms and after the second 2000 ms.
     */
    int delayMillis() {
        return Math.min(2500, attempts * 1000);
    }

    void reset() {
        attempts = 0;
        lastRetriedSource = -1;
    }
}
