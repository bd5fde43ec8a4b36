/*
 * Draws the loading wallpaper. The "night" and "blue" themes (the default is "night") get a fixed
 * 1920×1080 scene of a diagonal gradient sky, a soft radial light and two gradient hill shapes,
 * stretched to the bounds. Any other theme fills with the "uiBg" color, falling back to a constant
 * for that theme. The theme is read from preferences on every draw, so a change shows on the next
 * redraw.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/** Natively drawn loading wallpaper; themes other than night and blue use a flat color. */
final class LoadingBackground extends Drawable {
  private final Context context;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  LoadingBackground(Context context) {
    this.context = context;
  }

  /**
   * 640 px at 1920×1080, scaled by the smaller axis ratio so it fits both axes: 1280×720 gives
   * 427, and 3840×1600 gives 640×1.481 ≈ 948.
   */
  static int logoWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return Math.round(640f * Math.min(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f));
  }

  @Override
  public void draw(Canvas canvas) {
    String theme = UiSettings.prefs(context).getString("theme", "night");
    if (!theme.equals("night") && !theme.equals("blue")) {
      canvas.drawColor(UiSettings.color(context, "uiBg", themeFallback(theme)));
      return;
    }
    // From here all coordinates are in 1920×1080 design units; the scale is not uniform, so other
    // aspect ratios stretch the scene.
    int save = canvas.save();
    Rect bounds = getBounds();
    canvas.translate(bounds.left, bounds.top);
    canvas.scale(bounds.width() / 1920f, bounds.height() / 1080f);
    paint.setShader(
        new LinearGradient(
            0f,
            324f,
            1920f,
            432f,
            new int[] {0xFF151629, 0xFF37425F, 0xFF6E6B80},
            new float[] {0f, .56f, 1f},
            Shader.TileMode.CLAMP));
    canvas.drawRect(0f, 0f, 1920f, 1080f, paint);

    // Scaling by 1920×1080 turns the 0.55 unit radius into an ellipse 1056 wide and 594 tall,
    // centred near the top-right at (1516.8, 75.6); the −1..1 rectangle covers the whole screen
    // around it.
    int light = canvas.save();
    canvas.translate(1516.8f, 75.6f);
    canvas.scale(1920f, 1080f);
    paint.setShader(
        new RadialGradient(
            0f,
            0f,
            .55f,
            new int[] {0x669D9CA7, 0x0052617E},
            null,
            Shader.TileMode.CLAMP));
    canvas.drawRect(-1f, -1f, 1f, 1f, paint);
    canvas.restoreToCount(light);

    paint.setShader(
        new LinearGradient(
            0f, 1080f, 1920f, 0f, new int[] {0xFF27344C, 0xFF536075}, null, Shader.TileMode.CLAMP));
    // Each shape is a cubic curve from the bottom edge up to the right edge, closed through the
    // bottom-right corner; the ridge is drawn second and overlaps the hill.
    Path hill = new Path();
    hill.moveTo(810f, 1080f);
    hill.cubicTo(1050f, 803f, 1500f, 637f, 1920f, 372f);
    hill.lineTo(1920f, 1080f);
    hill.close();
    canvas.drawPath(hill, paint);

    paint.setShader(
        new LinearGradient(
            0f, 0f, 1920f, 864f, new int[] {0xFF273149, 0xFF1A263E}, null, Shader.TileMode.CLAMP));
    Path ridge = new Path();
    ridge.moveTo(425f, 1080f);
    ridge.cubicTo(605f, 806f, 1115f, 617f, 1920f, 458f);
    ridge.lineTo(1920f, 1080f);
    ridge.close();
    canvas.drawPath(ridge, paint);
    // The shared paint keeps no gradient between draws.
    paint.setShader(null);
    canvas.restoreToCount(save);
  }

  /**
   * Unknown theme names get the final color.
   */
  private static int themeFallback(String theme) {
    if (theme.equals("ahly")) return 0xFF250B16;
    if (theme.equals("emerald")) return 0xFF091E20;
    if (theme.equals("amber")) return 0xFF221711;
    if (theme.equals("violet")) return 0xFF1B112B;
    return 0xFF101C35;
  }

  /**
   * Alpha and color filters are ignored; both branches paint the full bounds, so the drawable
   * reports itself as opaque.
   */
  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter colorFilter) {}

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}
