/*
 * Draws one row of the player's settings list as a button whose look is painted in onDraw rather
 * than by a background. The constructor fixes the label, text style and padding, and two flags:
 * whether the row is a choice and whether it is the checked one. Each draw paints a gradient fill
 * and an outline, then the label through the button's own drawing, then a right-side marker. The
 * marker is a check disc for a checked choice, a chevron for a non-choice row, and nothing for an
 * unchecked choice.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

final class PlayerSettingRow extends Button {
    private final boolean choice;
    private final boolean checked;
    /**
     * Reused by every draw call, so each step below resets the style, shader, colour and width it
     * depends on.
     */
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    PlayerSettingRow(Context context, String label, boolean choiceRow, boolean selected) {
        super(context);
        choice = choiceRow;
        checked = selected;
        setText(label);
        setTextColor(PlayerPalette.text(context));
        setShadowLayer(2f, 0, 1f, PlayerPalette.alpha(PlayerPalette.surface(context), 210));
        setTextSize(13);
        setAllCaps(false);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        float density = getResources().getDisplayMetrics().density;
        // The 34 dp right padding keeps the ellipsized label clear of the marker, which is centred
        // 18 dp from the right edge and reaches at most 7 dp around that centre.
        setPadding((int) (16 * density), 0, (int) (34 * density), 0);
        // Both minimums are zeroed so the row's height comes from its layout rather than from the
        // button's default minimum height.
        setMinHeight(0);
        setMinimumHeight(0);
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas canvas) {
        int accent = PlayerPalette.accent(getContext());
        int surface = PlayerPalette.surface(getContext());
        float density = getResources().getDisplayMetrics().density;
        // Inset by 1 dp on every side so the outline stroke is not clipped at the view's edges.
        RectF rounded = new RectF(density, density, getWidth() - density, getHeight() - density);
        float radius = 8 * density;
        ink.setStyle(Paint.Style.FILL);
        // An opaque paint, so the alpha left by the last outline or marker colour doesn't fade the
        // gradient.
        ink.setAlpha(255);
        // The gradient runs corner to corner. Its start colour checks focus first, then checked,
        // then falls back to the plain surface, so a focused checked row shows the focus shade.
        ink.setShader(new LinearGradient(0, 0, getWidth(), getHeight(),
                new int[]{
                        PlayerPalette.alpha(isFocused() ? PlayerPalette.shade(accent, .26f)
                                : checked ? PlayerPalette.shade(accent, .17f) : surface, 40),
                        PlayerPalette.alpha(PlayerPalette.shade(surface, .65f), 26)},
                null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rounded, radius, radius, ink);
        ink.clearShadowLayer();
        // The shader must be removed here, or the outline would be painted with the gradient
        // instead of the colour set below.
        ink.setShader(null);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(.7f * density);
        ink.setColor(isFocused() ? PlayerPalette.text(getContext())
                : PlayerPalette.alpha(accent, checked ? 140 : 45));
        canvas.drawRoundRect(rounded, radius, radius, ink);
        // The label is drawn after the fill and outline so it sits on top of them, and before the
        // marker.
        super.onDraw(canvas);
        float x = getWidth() - 18 * density;
        float y = getHeight() / 2f;
        ink.setStrokeWidth(1.4f * density);
        // An unchecked choice row matches neither branch and gets no marker.
        if (choice && checked) {
            ink.setStyle(Paint.Style.FILL);
            ink.setColor(accent);
            canvas.drawCircle(x, y, 7 * density, ink);
            ink.setStyle(Paint.Style.STROKE);
            ink.setColor(PlayerPalette.surface(getContext()));
            Path mark = new Path();
            mark.moveTo(x - 3 * density, y);
            mark.lineTo(x - density, y + 2 * density);
            mark.lineTo(x + 3 * density, y - 3 * density);
            canvas.drawPath(mark, ink);
        } else if (!choice) {
            ink.setColor(PlayerPalette.alpha(PlayerPalette.text(getContext()), 180));
            Path chevron = new Path();
            // Activated rows get a downward V through x-3, x and x+3 with the middle point lowest.
            // Other rows get a right-pointing V with its tip at x+1.
            if (isActivated()) {
                chevron.moveTo(x - 3 * density, y - 2 * density);
                chevron.lineTo(x, y + density);
                chevron.lineTo(x + 3 * density, y - 2 * density);
            } else {
                chevron.moveTo(x - 2 * density, y - 3 * density);
                chevron.lineTo(x + density, y);
                chevron.lineTo(x - 2 * density, y + 3 * density);
            }
            canvas.drawPath(chevron, ink);
        }
    }
}
