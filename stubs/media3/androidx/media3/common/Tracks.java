package androidx.media3.common;

import java.util.List;

/**
 * Stand-in for androidx.media3.common.Tracks: the groups the stand-in player read. It decodes
 * nothing, so every track it read counts as supported.
 */
public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] trackSelected;

        /**
         * Media3's constructor also takes adaptive support and a support level per track; this one
         * takes only the selections.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.trackSelected = trackSelected;
            length = mediaTrackGroup.formats.length;
        }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public boolean isTrackSupported(int trackIndex) { return true; }
        public Format getTrackFormat(int trackIndex) { return mediaTrackGroup.formats[trackIndex]; }
        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }

        public boolean isSelected() {
            for (boolean selected : trackSelected) if (selected) return true;
            return false;
        }
    }
}
