/*
 * Turns D-pad left/right presses into a seek target: the first press jumps 10 s from the given
 * position, clamped to 0 through duration minus 1000 ms. Once the key is held 350 ms, advance
 * moves the target continuously at a speed that grows with hold time.
 */
package local.tvmorph.tv;

import android.view.KeyEvent;

final class SeekHoldPolicy {
    private int key;
    private long started;
    private long last;
    private long eventAt;
    private double target;
    private long limit;

    boolean begin(int keyCode, boolean repeat, long now, long position, long duration) {
        // A repeat event with no key active is ignored, so a hold that began elsewhere starts no
        // seek.
        if (key == 0 && repeat) return false;
        // A repeat of the active key only refreshes eventAt, which stale compares against.
        if (key == keyCode) { eventAt = now; return true; }
        key = keyCode;
        started = last = eventAt = now;
        limit = Math.max(0, duration - 1000);
        target = Math.max(0, Math.min(limit, position + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10000 : 10000)));
        return true;
    }

    long advance(long now) {
        if (key == 0) return Math.round(target);
        // Frames are capped at 64 ms and count from 350 ms after the press; at 1350 ms held the
        // speed is 30 + 1000 × .02 = 50 ms of media per ms, capped at 240.
        long frameMs = Math.max(0, Math.min(64, now - Math.max(last, started + 350)));
        double velocity = Math.min(240, 30 + Math.max(0, now - started - 350) * .02);
        int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
        target = Math.max(0, Math.min(limit, target + direction * frameMs * velocity));
        last = now;
        return position();
    }

    boolean active() { return key != 0; }
    boolean held(long now) { return active() && now - started >= 350; }
    long position() { return Math.round(target); }
    boolean stale(long now) { return active() && now - eventAt > 1200; }
    void reset() { key = 0; started = eventAt = last = 0; }
}
