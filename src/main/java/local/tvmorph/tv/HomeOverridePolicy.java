package local.tvmorph.tv;

/**
 * Decides whether a home-window event should start TvActivity, and stops a loop with a competing
 * launcher. A new instance starts unpaused with no launches counted.
 */
final class HomeOverridePolicy {
    /** Launches allowed without settled() before the policy pauses. */
    private static final int UNSETTLED_LIMIT = 3;
    /** Unsettled launches older than this no longer count toward the limit. */
    private static final long WINDOW_MS = 20000;

    /** Set once a loop is detected; every later call returns false until a new instance. */
    boolean paused;
    private int unsettled;
    private long firstLaunch;

    /**
     * False while paused, when override is off, or when the home is this app. True only for the
     * home package's home activity, counting the launch. The launch past the limit within the
     * window pauses the policy instead.
     */
    boolean shouldLaunch(boolean overrideHome, String ownPkg, String homePkg, String homeClass,
            String eventPkg, String eventClass, long elapsedRealtime) {
        if (paused || !overrideHome || ownPkg.equals(homePkg)) return false;
        if (!homePkg.equals(eventPkg) || !homeClass.equals(eventClass)) return false;
        if (unsettled > 0 && elapsedRealtime - firstLaunch > WINDOW_MS) unsettled = 0;
        if (unsettled >= UNSETTLED_LIMIT) {
            paused = true;
            return false;
        }
        if (unsettled == 0) firstLaunch = elapsedRealtime;
        unsettled++;
        return true;
    }

    /** TvActivity kept focus, so the launches so far were not a loop. */
    void settled() { unsettled = 0; }
}
