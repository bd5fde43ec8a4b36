/*
 * Builds and shows a fullscreen dialog over the given activity for a prayer alert, with text in
 * Arabic, French, Chinese or Japanese, or in English for any other language that UiSettings
 * reports. The view is a background image under a gradient scrim, with a left-side panel holding
 * the brand, a heading, the localized prayer name, a note and a stop button. Both the button and
 * cancelling the dialog run the caller's stop callback, and the caller dismisses the returned
 * dialog. Small screens get a compact layout with full-width panel and smaller text.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

final class AdhanScreen {
    private AdhanScreen() {}

    /**
     * Text slots: 0 is the heading, 1 the note, 2 the button label, and 3–7 the prayer names in
     * the same order as names below. Exceptions from showing the dialog reach the caller.
     */
    static Dialog show(final Activity activity, String name, final Runnable stop) throws Exception {
        String language = UiSettings.language(activity);
        String[] text;
        if (language.equals("ar"))
            text = new String[] { "حان وقت الصلاة", "المشاهدة تستكمل بعد انتهاء الأذان إذا كان الفيديو يعمل.", "إيقاف الأذان والرجوع", "الفجر", "الظهر", "العصر", "المغرب", "العشاء" };
        else if (language.equals("fr"))
            text = new String[] { "C’est l’heure de la prière", "La vidéo reprend après l’Adhan si elle était en cours.", "Arrêter l’Adhan et revenir", "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };
        else if (language.equals("zh"))
            text = new String[] { "礼拜时间到了", "宣礼结束后，之前正在播放的视频将继续。", "停止宣礼并返回", "晨礼", "晌礼", "晡礼", "昏礼", "宵礼" };
        else if (language.equals("ja"))
            text = new String[] { "礼拝の時間です", "再生中だった動画はアザーンの終了後に再開します。", "アザーンを停止して戻る", "ファジュル", "ズフル", "アスル", "マグリブ", "イシャー" };
        else
            text = new String[] { "It is time for prayer", "Video resumes after the Adhan if it was playing.", "Stop Adhan and return", "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Measured in dp: 1920×1080 at density 2 is 960×540 and not compact, while 1280×720 at
        // density 2 is 640×360 and compact.
        boolean compact = metrics.widthPixels / density < 700 || metrics.heightPixels / density < 450;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity); root.setBackgroundColor(0xFF071A2A);
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // RGB_565 uses two bytes per pixel instead of four; if decoding fails only the background
        // colour shows.
        try (InputStream stream = activity.getAssets().open("tv/assets/prayer-pause-v1.webp")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            image.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
        } catch (Exception ignored) {}
        root.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The scrim is dark on the left behind the text and fades toward the right.
        View scrim = new View(activity); scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xDD04101A, 0x3304101A }));
        root.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL); panel.setGravity(Gravity.CENTER_VERTICAL);
        int sidePadding = (int) (40 * density); int padding = (int) (24 * density); panel.setPadding(sidePadding, padding, sidePadding, padding);
        // Arabic lays the panel's content out right to left, while the panel itself stays on the
        // absolute left.
        panel.setLayoutDirection(language.equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Without compact mode the panel takes 68% of the width, e.g. 1305 px of 1920.
        root.addView(panel, new FrameLayout.LayoutParams(compact ? MATCH_PARENT : (int) (metrics.widthPixels * .68), MATCH_PARENT, Gravity.LEFT));
        TextView brand = text(activity, "MORPH TV", compact ? 16 : 22); brand.setTextColor(0xFF9DDFF1); panel.addView(brand);
        panel.addView(text(activity, text[0], compact ? 30 : 48));
        String[] names = { "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha" };
        String prayer = "";
        // Only an exact English key matches; any other name leaves prayer empty and its line is
        // skipped.
        for (int i = 0; i < names.length; i++) if (names[i].equals(name)) prayer = text[i + 3];
        if (!prayer.isEmpty()) panel.addView(text(activity, prayer, compact ? 25 : 36));
        panel.addView(text(activity, text[1], compact ? 16 : 23));
        Button button = new Button(activity); button.setText(text[2]); button.setAllCaps(false); button.setTextColor(0xFFFFFFFF); button.setTextSize(compact ? 16 : 24);
        button.setMinHeight((int) (56 * density)); button.setPadding((int) (22 * density), 0, (int) (22 * density), 0);
        GradientDrawable background = new GradientDrawable(); background.setColor(0xDD163C58); background.setCornerRadius(14 * density); background.setStroke((int) (2 * density), 0xFFB2F1FF);
        button.setBackground(background); button.setOnClickListener(view -> stop.run());
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); buttonLayout.topMargin = padding; panel.addView(button, buttonLayout);
        // Cancelling with Back runs the same stop callback as the button.
        dialog.setContentView(root); dialog.setOnCancelListener(item -> stop.run());
        // Dropping the bitmap on dismiss releases the decoded image.
        dialog.setOnDismissListener(item -> image.setImageDrawable(null)); dialog.show();
        Window window = dialog.getWindow();
        // Applied after show, so the window exists; the screen stays on while the dialog is up.
        if (window != null) { window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); window.setLayout(MATCH_PARENT, MATCH_PARENT); }
        // Focusing the button lets a remote's centre key activate it at once.
        button.requestFocus(); return dialog;
    }

    /**
     * Size is taken in sp, but the 8 px vertical padding is not scaled by density.
     */
    private static TextView text(Activity activity, String value, int size) {
        TextView view = new TextView(activity); view.setText(value); view.setTextColor(0xFFFFFFFF);
        view.setTextSize(size); view.setPadding(0, 8, 0, 8); return view;
    }
}
