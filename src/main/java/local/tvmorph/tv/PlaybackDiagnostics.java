/*
 * Keeps a running count and total duration of intervals marked as stalls. begin opens an interval
 * and end closes it; intervals not marked as stalls are tracked but add nothing.
 */
package local.tvmorph.tv;

/** Counts counted intervals and their total duration. */
final class PlaybackDiagnostics {
    private long total;
    private long started;
    private int count;
    private boolean counted;
    private boolean active;

    void begin(long now, boolean stall) {
        // While an interval is open, begin changes nothing, so a repeated call neither restarts
        // the clock nor counts again.
        if (active) return;
        active = true;
        started = now;
        counted = stall;
        if (stall) count++;
    }

    void end(long now) {
        if (!active) return;
        // Math.max(0, …) keeps an earlier end time from lowering the total.
        if (counted) total += Math.max(0, now - started);
        active = false;
        counted = false;
    }

    /**
     * Includes the open stall up to now. For example, a total of 3000 with a start at 10000 and
     * now at 12500 gives 5500.
     */
    long millis(long now) { return total + (active && counted ? Math.max(0, now - started) : 0); }
    int count() { return count; }
    boolean active() { return active; }

    void reset() {
        total = 0;
        started = 0;
        count = 0;
        counted = false;
        active = false;
    }
}
