package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.text.Cue;

import java.util.List;

/** Stand-in for androidx.media3.ui.SubtitleView: a view that takes the subtitle style and cues and draws nothing. */
public final class SubtitleView extends FrameLayout {
    public SubtitleView(Context context) { super(context); }

    /**
     * Ignored, so the system caption settings are never read, as media3 reads them.
     */
    public void setUserDefaultStyle() {}
    public void setUserDefaultTextSize() {}
    public void setFractionalTextSize(float fractionOfHeight) {}
    public void setBottomPaddingFraction(float bottomPaddingFraction) {}
    public void setStyle(CaptionStyleCompat style) {}
    public void setCues(List<Cue> cues) {}
}
