package androidx.media3.common.text;

/** Stand-in for androidx.media3.common.text.Cue: a type only; the stand-in player reads no subtitles. */
public final class Cue {
    private Cue() {}
}
