/*
 * Allows one switch to the alternate engine per reset, only for unsupported or malformed media
 * errors, and only when the alternate engine is not already selected.
 */
package local.tvmorph.tv;

import android.media.MediaPlayer;

/** Tracks the one alternate-engine retry. */
final class PlaybackEngineRecovery {
    private boolean tried;

    boolean tryAlternate(int errorCode, boolean alternateSelected) {
        if (alternateSelected || tried) return false;
        if (errorCode == MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                || errorCode == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            tried = true;
            return true;
        }
        return false;
    }

    void reset() { tried = false; }
}
