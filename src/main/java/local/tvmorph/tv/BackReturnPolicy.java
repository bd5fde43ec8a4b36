/*
 * Decides when a double press of Back should be taken over while a launched package is in the
 * foreground. arm() names the package, window() reports the package now shown, and key() is fed
 * each key event. A second Back down within 650 ms consumes that press and the matching up, and
 * clears the target so the rule fires only once.
 */
package local.tvmorph.tv;

import android.view.KeyEvent;

final class BackReturnPolicy {
    private String target = "", foreground = "";
    private long first = -10_000L; private boolean consumeUp;

    void arm(String packageName) { target = packageName == null ? "" : packageName; foreground = ""; first = -10_000L; consumeUp = false; }
    void disarm() { target = ""; first = -10_000L; }
    void window(String activePackage) {
        foreground = activePackage == null ? "" : activePackage;
        if (!foreground.equals(target)) first = -10_000L;
    }

    boolean key(boolean requestActive, int action, int code, int repeats, long now) {
        if (code != KeyEvent.KEYCODE_BACK) return false;
        // After a double press is caught, the matching up event is swallowed as well, so the
        // foreground app never sees half a key press.
        if (action == KeyEvent.ACTION_UP && consumeUp) { consumeUp = false; return true; }
        if (!requestActive || target.isEmpty() || !target.equals(foreground)
            || action != KeyEvent.ACTION_DOWN || repeats != 0) return false;
        // The first press counts from the sentinel -10000. At now 5000 it stores first = 5000, and
        // a second down at 5400 (gap 400 ≤ 650) is consumed. A second down at 5800 (gap 800) only
        // starts a new window.
        if (now - first >= 0 && now - first <= 650) {
            first = -10_000L; target = ""; consumeUp = true; return true;
        }
        first = now; return false;
    }
}
