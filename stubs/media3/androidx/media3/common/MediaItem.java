package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** Stand-in for androidx.media3.common.MediaItem: a URI with side-loaded subtitle configurations. */
public final class MediaItem {
    public final LocalConfiguration localConfiguration;

    private MediaItem(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
        localConfiguration = new LocalConfiguration(uri, subtitleConfigurations);
    }

    public static MediaItem fromUri(String uri) { return fromUri(Uri.parse(uri)); }
    public static MediaItem fromUri(Uri uri) { return new MediaItem(uri, Collections.emptyList()); }
    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private final Uri uri;
        private List<SubtitleConfiguration> subtitleConfigurations;

        /**
         * In this stub a Builder is reachable only through buildUpon; media3's MediaItem.Builder
         * also has a public no-argument constructor.
         */
        private Builder(MediaItem item) {
            uri = item.localConfiguration.uri;
            subtitleConfigurations = item.localConfiguration.subtitleConfigurations;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            // The caller's list is kept as it is, so later changes to it show in the built item;
            // media3 copies it into an immutable list.
            this.subtitleConfigurations = subtitleConfigurations;
            return this;
        }

        public MediaItem build() { return new MediaItem(uri, subtitleConfigurations); }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        private LocalConfiguration(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.subtitleConfigurations = subtitleConfigurations;
        }
    }

    public static final class SubtitleConfiguration {
        private final Uri uri;
        private final String mimeType;
        private final int selectionFlags;

        private SubtitleConfiguration(Uri uri, String mimeType, int selectionFlags) {
            this.uri = uri;
            this.mimeType = mimeType;
            this.selectionFlags = selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
            public Builder setSelectionFlags(int selectionFlags) { this.selectionFlags = selectionFlags; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(uri, mimeType, selectionFlags); }
        }
    }
}
