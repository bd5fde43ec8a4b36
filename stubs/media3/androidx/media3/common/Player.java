package androidx.media3.common;

import androidx.media3.common.text.CueGroup;

/** Stand-in for androidx.media3.common.Player: the states the tree tests and the Listener it overrides. */
public interface Player {
    /**
     * media3 also defines STATE_IDLE as 1, which this stub lacks.
     */
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPlayerError(PlaybackException error) {}
        default void onRenderedFirstFrame() {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onCues(CueGroup cueGroup) {}
    }
}
