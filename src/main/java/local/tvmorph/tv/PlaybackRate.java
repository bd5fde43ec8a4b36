/*
 * Switches a MediaPlayer to one of the fixed speeds in VALUES at unchanged pitch and checks that
 * the player really took it. If it did not, the previous speed is put back and the exception is
 * rethrown. Whether the player was playing is read first, so a paused player stays paused.
 */
package local.tvmorph.tv;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

final class PlaybackRate {
    static final float[] VALUES = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f};

    static float apply(MediaPlayer player, float speed) {
        boolean valid = false;
        // The comparison is exact, so only the literal float values in VALUES pass.
        for (float value : VALUES) valid |= value == speed;
        if (!valid || player == null) throw new IllegalArgumentException("Unsupported playback rate");
        boolean playing = player.isPlaying();
        float previous = player.getPlaybackParams().getSpeed();
        // An unusable reported speed falls back to 1, so the restore path always has a valid rate.
        if (previous <= 0f || Float.isNaN(previous) || Float.isInfinite(previous)) previous = 1f;
        float actual;
        try {
            player.setPlaybackParams(new PlaybackParams().allowDefaults()
                    .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL)
                    .setSpeed(speed).setPitch(1f));
            actual = player.getPlaybackParams().getSpeed();
            // The read-back speed must be finite and within 0.02 of the request; otherwise the
            // change counts as rejected.
            if (Float.isNaN(actual) || Float.isInfinite(actual)
                    || Math.abs(actual - speed) > 0.02f) {
                throw new IllegalStateException("Playback rate was not accepted");
            }
        } catch (RuntimeException exception) {
            // Restore the previous rate before reporting the failure.
            try {
                player.setPlaybackParams(new PlaybackParams().allowDefaults()
                        .setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_FAIL)
                        .setSpeed(previous).setPitch(1f));
            } catch (RuntimeException ignored) {}
            throw exception;
        } finally {
            // Setting a nonzero speed on MediaPlayer starts playback, so a player that was paused
            // is paused again after both success and failure.
            if (!playing) {
                try {
                    player.pause();
                } catch (RuntimeException ignored) {}
            }
        }
        return actual;
    }

    private PlaybackRate() {}
}
