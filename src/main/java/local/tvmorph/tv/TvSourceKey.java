/*
 * Routes the remote's TV_INPUT key to InputSources.openPicker, and consumes the repeats and
 * release so that one press opens the picker only once.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.view.KeyEvent;

// The remote's source key (TV_INPUT) opens the TV's own source picker.
final class TvSourceKey {
    private TvSourceKey() {}

    /**
     * The first press opens the preferred system source picker; its repeats and its release are
     * consumed with it. When no picker opens, the press is left to the activity and the system.
     * Every other key returns false.
     */
    static boolean handle(Activity activity, KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_TV_INPUT) return false;
        // This branch also takes any action other than ACTION_DOWN, so the release is consumed
        // even when the press was passed on.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;
        return InputSources.openPicker(activity);
    }
}
