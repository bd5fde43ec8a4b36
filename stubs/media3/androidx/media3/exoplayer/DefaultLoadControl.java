package androidx.media3.exoplayer;

/**
 * Stand-in for androidx.media3.exoplayer.DefaultLoadControl: takes the buffer sizes the tree sets.
 * The stand-in player reads only the start of a stream, so it buffers by none of them.
 */
public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        /**
         * Arguments are ignored and never checked, while media3's builder asserts their order,
         * such as bufferForPlaybackMs not above minBufferMs.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) { return this; }
        public Builder setTargetBufferBytes(int targetBufferBytes) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritizeTimeOverSizeThresholds) { return this; }
        public Builder setBackBuffer(int backBufferDurationMs, boolean retainBackBufferFromKeyframe) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
