package androidx.media3.common;

/** Stand-in for androidx.media3.common.AudioAttributes: usage and content type, built by its Builder. */
public final class AudioAttributes {
    /**
     * These are private here, while media3 makes usage and contentType public fields, alongside
     * flags and capture policy.
     */
    private final int usage;
    private final int contentType;

    private AudioAttributes(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    public static final class Builder {
        private int usage = C.USAGE_MEDIA;
        private int contentType;

        public Builder setUsage(int usage) { this.usage = usage; return this; }
        public Builder setContentType(int contentType) { this.contentType = contentType; return this; }
        public AudioAttributes build() { return new AudioAttributes(usage, contentType); }
    }
}
