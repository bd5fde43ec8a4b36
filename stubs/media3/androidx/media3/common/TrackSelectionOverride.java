package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/** Stand-in for androidx.media3.common.TrackSelectionOverride: one chosen track of a group. */
public final class TrackSelectionOverride {
    /**
     * This is package-private here; media3 makes mediaTrackGroup public.
     */
    final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        trackIndices = Collections.singletonList(trackIndex);
    }
}
