package local.tvmorph.tv;

/**
 * Counts down the saved allowance of the app in focus. Times are elapsed-realtime milliseconds;
 * the store holds milliseconds left, -1 for no limit and 0 for blocked.
 */
final class ForegroundAllowance {
    interface Store {
        long read(String id);
        void write(String id, long value);
    }

    private final Store store;
    /** The focused app, "" when none. */
    private String current = "";
    /** When time for the focused app was last counted. */
    private long mark;

    ForegroundAllowance(Store store) { this.store = store; }

    /** Moves focus without counting; callers settle first when the time so far should count. */
    void focus(String id, long now) {
        current = id;
        mark = now;
    }

    /**
     * Charges the time since the mark to the focused app and moves the mark to now. Apps with no
     * limit (-1) or already blocked (0) are never written. A clock that went backwards charges
     * nothing.
     */
    void settle(long now) {
        if (!current.isEmpty()) {
            long left = store.read(current);
            if (left > 0) store.write(current, Math.max(0, left - Math.max(0, now - mark)));
        }
        mark = now;
    }

    String current() { return current; }
}
