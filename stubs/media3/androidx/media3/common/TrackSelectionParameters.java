package androidx.media3.common;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for androidx.media3.common.TrackSelectionParameters: the constraints, preferences,
 * overrides and disabled types the tree sets. The stand-in player keeps them and selects no tracks by them.
 */
public final class TrackSelectionParameters {
    public final boolean forceLowestBitrate;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;
    /**
     * These are private and never read in this stub, while media3 exposes them as public fields,
     * with the languages held as lists.
     */
    private final int maxVideoWidth, maxVideoHeight, maxVideoBitrate;
    private final String preferredAudioLanguage, preferredTextLanguage;

    private TrackSelectionParameters(Builder builder) {
        forceLowestBitrate = builder.forceLowestBitrate;
        overrides = Collections.unmodifiableMap(new HashMap<>(builder.overrides));
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        maxVideoWidth = builder.maxVideoWidth;
        maxVideoHeight = builder.maxVideoHeight;
        maxVideoBitrate = builder.maxVideoBitrate;
        preferredAudioLanguage = builder.preferredAudioLanguage;
        preferredTextLanguage = builder.preferredTextLanguage;
    }

    public Builder buildUpon() { return new Builder(this); }

    public static final class Builder {
        private boolean forceLowestBitrate;
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new HashMap<>();
        private final Set<Integer> disabledTrackTypes = new HashSet<>();
        private int maxVideoWidth = Integer.MAX_VALUE, maxVideoHeight = Integer.MAX_VALUE, maxVideoBitrate = Integer.MAX_VALUE;
        private String preferredAudioLanguage, preferredTextLanguage;

        /**
         * The context is ignored, so the Builder starts with no preferred text language and no
         * viewport limit; media3's Builder(Context) takes both from the device's captioning
         * settings and display size.
         */
        public Builder(Context context) {}

        private Builder(TrackSelectionParameters parameters) {
            forceLowestBitrate = parameters.forceLowestBitrate;
            overrides.putAll(parameters.overrides);
            disabledTrackTypes.addAll(parameters.disabledTrackTypes);
            maxVideoWidth = parameters.maxVideoWidth;
            maxVideoHeight = parameters.maxVideoHeight;
            maxVideoBitrate = parameters.maxVideoBitrate;
            preferredAudioLanguage = parameters.preferredAudioLanguage;
            preferredTextLanguage = parameters.preferredTextLanguage;
        }

        public Builder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            this.maxVideoWidth = maxVideoWidth;
            this.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public Builder setMaxVideoBitrate(int maxVideoBitrate) { this.maxVideoBitrate = maxVideoBitrate; return this; }
        public Builder setPreferredAudioLanguage(String language) { preferredAudioLanguage = language; return this; }
        public Builder setPreferredTextLanguage(String language) { preferredTextLanguage = language; return this; }
        public Builder setForceLowestBitrate(boolean forceLowestBitrate) { this.forceLowestBitrate = forceLowestBitrate; return this; }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            overrides.values().removeIf(override -> override.mediaTrackGroup.type == trackType);
            return this;
        }

        /** Replaces any override of the same track type, as media3 does. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.mediaTrackGroup.type);
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
