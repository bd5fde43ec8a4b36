/*
 * Shows one TV input full-screen in a TvView, with a panel along the bottom that holds a status
 * line and four buttons. The input id comes from the launching intent's "inputId" extra, or from
 * the chooser dialog. Each resume posts tune() after 100 ms. tune() checks that the id is a
 * passthrough input, hands audio over through InputAudioHandoff and InputAudioSession, then tunes
 * the view. TvView callbacks set videoAvailable and the status text. While video is available the
 * panel hides itself after 4 s, and a D-pad, Enter or Menu key brings it back. Pausing or
 * destroying cancels pending posts, releases audio and resets the view.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// Plays a passthrough TV input inside the app, with an overlay panel of actions
// that hides itself while video is showing.
public class InputActivity extends Activity {
  private TvView tv;
  private LinearLayout panel;
  private Button primary;
  private TextView message;
  /**
   * Gates auto-hiding: scheduleHide only posts hidePanel while this is true, and hidePanel checks
   * it again when it runs.
   */
  private boolean videoAvailable;
  /**
   * Never null after onCreate. An id that physical() rejects makes tune() open the chooser
   * instead.
   */
  private String inputId = "";
  private InputAudioSession inputAudio;
  /**
   * Key code whose events are being swallowed after it revealed the panel. 0 means none.
   */
  private int revealKey;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Checks again at run time because video may have dropped since the post. It also checks window
   * focus, so the panel stays up while a dialog such as the chooser is open. Focus then moves to
   * the TvView, off the hidden buttons.
   */
  private final Runnable hidePanel = () -> {
    if (videoAvailable && hasWindowFocus()) {
      panel.setVisibility(View.GONE);
      tv.requestFocus();
    }
  };

  /**
   * Arabic returns the ar argument as is. fr, zh and ja pick index 0, 1 or 2 from a table keyed by
   * the exact English text. Any other language, or English text missing from the table, returns
   * en. For example, language "ja" with "Retry" gives i = 2 and the third entry. The table is
   * rebuilt on every call.
   */
  private String translate(String ar, String en) {
    final String lang = UiSettings.language(this);
    if (lang.equals("ar")) return ar;
    final int i =
        lang.equals("fr") ? 0
            : lang.equals("zh") ? 1 : lang.equals("ja") ? 2 : -1;
    if (i >= 0) {
      final Map<String, String[]> values = new HashMap<>();
      values.put("Change input", new String[] {"Changer d’entrée", "切换输入", "入力を変更"});
      values.put("Retry", new String[] {"Réessayer", "重试", "再試行"});
      values.put(
          "TV settings",
          new String[] {"Réglages TV", "电视设置", "テレビ設定"});
      values.put(
          "Back to Morph TV", new String[] {"Retour à Morph TV", "返回 Morph TV", "Morph TV に戻る"});
      values.put(
          "The firmware did not open this input inside the app. Try TV settings.",
          new String[] {
            "Le système ne permet pas cette entrée dans l’application. Essayez les réglages TV.",
            "系统无法在应用内打开此输入。请尝试电视设置。",
            "アプリ内で入力を開けません。テレビ設定をお試しください。"
          });
      values.put(
          "Input disconnected. Try again.",
          new String[] {
            "Entrée déconnectée. Réessayez.",
            "输入已断开，请重试。",
            "入力が切断されました。再試行してください。"
          });
      values.put(
          "Input playing · Back returns to Morph TV",
          new String[] {
            "Entrée en cours · Retour vers Morph TV",
            "输入播放中 · 返回键回到 Morph TV",
            "入力再生中 · 戻るで Morph TV へ"
          });
      values.put(
          "Waiting for input signal. Check the connected device and cable.",
          new String[] {
            "En attente du signal. Vérifiez l’appareil et le câble.",
            "正在等待输入信号。请检查设备和连接线。",
            "入力信号を待っています。機器とケーブルをご確認ください。"
          });
      values.put(
          "Opening input…",
          new String[] {"Ouverture de l’entrée…", "正在打开输入…", "入力を開いています…"});
      values.put(
          "Firmware blocked this input. Use TV settings.",
          new String[] {
            "Le système bloque cette entrée. Utilisez les réglages TV.",
            "系统阻止了此输入。请使用电视设置。",
            "この入力はシステムに拒否されました。テレビ設定をご利用ください。"
          });
      values.put(
          "No TV inputs are exposed to apps. Open TV settings.",
          new String[] {
            "Aucune entrée accessible aux applications. Ouvrez les réglages TV.",
            "应用无法访问电视输入。请打开电视设置。",
            "アプリが利用できる入力がありません。テレビ設定を開いてください。"
          });
      values.put(
          "Choose input",
          new String[] {"Choisir une entrée", "选择输入", "入力を選択"});
      values.put("Back", new String[] {"Retour", "返回", "戻る"});
      // Lookup is by exact string, so editing an English message without editing its key here
      // silently falls back to English.
      if (values.containsKey(en)) return values.get(en)[i];
    }
    return en;
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Keeps the screen from sleeping while an input plays, and hides the status bar.
    getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    FrameLayout root = new FrameLayout(this);
    root.setBackground(new LoadingBackground(this));
    tv = new TvView(this);
    // The session is given this TvView so that it can mute and unmute the view's stream.
    inputAudio = new InputAudioSession(this, tv);
    root.addView(tv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(20, 12, 20, 12);
    // Alpha 230 of 255 leaves the panel nearly opaque over the video.
    panel.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 230));
    message = new TextView(this);
    message.setTextColor(Color.WHITE);
    message.setTextSize(20f);
    panel.addView(message);
    LinearLayout buttons = new LinearLayout(this);
    // The first button added becomes primary, so "Change input" is the button showPanel focuses.
    add(buttons, translate("تبديل المدخل", "Change input"), this::choose);
    add(buttons, translate("إعادة المحاولة", "Retry"), this::tune);
    add(buttons, translate("إعدادات التلفزيون", "TV settings"), () -> SystemSettingsTools.openSystem(this));
    add(buttons, translate("رجوع إلى Morph TV", "Back to Morph TV"), this::finish);
    panel.addView(buttons);
    // Added after the TvView, so the panel is drawn above the video at the bottom edge.
    root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
    setContentView(root);

    // Each callback sets videoAvailable before showPanel, because showPanel's scheduleHide reads
    // it. Only onVideoAvailable leaves a hide timer running.
    tv.setCallback(
        new TvView.TvInputCallback() {
          @Override
          public void onConnectionFailed(String id) {
            videoAvailable = false;
            showPanel();
            message.setText(
                translate("النظام لم يسمح بفتح المدخل داخل التطبيق. جرّب إعدادات التلفزيون.",
                    "The firmware did not open this input inside the app. Try TV settings."));
          }

          @Override
          public void onDisconnected(String id) {
            videoAvailable = false;
            showPanel();
            message.setText(
                translate("انقطع اتصال المدخل. جرّب إعادة المحاولة.", "Input disconnected. Try again."));
          }

          @Override
          public void onVideoAvailable(String id) {
            videoAvailable = true;
            showPanel();
            scheduleHide();
            message.setText(
                translate("المدخل يعمل · رجوع للعودة إلى Morph TV",
                    "Input playing · Back returns to Morph TV"));
          }

          @Override
          public void onVideoUnavailable(String id, int reason) {
            videoAvailable = false;
            showPanel();
            message.setText(
                translate("في انتظار إشارة المدخل. تأكد من تشغيل الجهاز والكابل.",
                    "Waiting for input signal. Check the connected device and cable."));
          }
        });

    // Read only here. A pick from the chooser replaces it, and later resumes of this instance
    // retune that pick.
    inputId = getIntent().getStringExtra("inputId");
    if (inputId == null) inputId = "";
  }

  /**
   * Buttons share the row in equal widths (width 0, weight 1). Focusing or clicking one restarts
   * the 4 s hide timer, so using the panel keeps it visible.
   */
  private void add(LinearLayout row, String label, Runnable action) {
    Button b = new Button(this);
    b.setText(label);
    if (primary == null) primary = b;
    b.setOnFocusChangeListener(
        (v, hasFocus) -> {
          if (hasFocus) scheduleHide();
        });
    b.setOnClickListener(
        v -> {
          // The action runs first, so state it changes decides the hide. For example, Retry clears
          // videoAvailable and no hide is posted.
          action.run();
          scheduleHide();
        });
    row.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
  }

  /**
   * Clears videoAvailable and shows the panel first, so the panel stays until onVideoAvailable
   * arrives. The return of acquire() is not checked: tuning goes ahead without focus, and the
   * session leaves the view muted.
   */
  private void tune() {
    videoAvailable = false;
    showPanel();
    try {
      TvInputManager manager = (TvInputManager) getSystemService(TV_INPUT_SERVICE);
      // A missing TvInputManager or a non-passthrough id sends the user to the chooser rather than
      // tuning.
      if (manager == null || !physical(inputId)) {
        choose();
        return;
      }
      message.setText(translate("جاري فتح المدخل…", "Opening input…"));
      // Stop other playback in the app before this input takes the audio.
      InputAudioHandoff.prepare(this);
      inputAudio.acquire();
      tv.tune(inputId, TvContract.buildChannelUriForPassthroughInput(inputId));
    } catch (RuntimeException e) {
      // Gives back any audio focus taken just before the failing call.
      if (inputAudio != null) inputAudio.release();
      message.setText(
          translate("النظام منع فتح المدخل. استخدم إعدادات التلفزيون.",
              "Firmware blocked this input. Use TV settings."));
    }
  }

  /**
   * True only when AndroidInputs.find gives a non-null object whose "passthrough" flag is true.
   * Any exception counts as false.
   */
  private boolean physical(String id) {
    try {
      JSONObject item = AndroidInputs.find(this, id);
      return item != null && item.optBoolean("passthrough");
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Lists only entries flagged "passthrough", by their "title". Picking one stores its "id" and
   * tunes it. Exceptions from collecting or reading the JSON show the blocked message.
   */
  private void choose() {
    try {
      JSONArray all = AndroidInputs.collect(this);
      List<JSONObject> list = new ArrayList<>();
      for (int i = 0; i < all.length(); i++) {
        if (all.getJSONObject(i).optBoolean("passthrough")) list.add(all.getJSONObject(i));
      }
      // With no passthrough entries, only the status text changes and no dialog opens.
      if (list.isEmpty()) {
        message.setText(
            translate("الشاشة لا تعرض مداخل متاحة للتطبيق. افتح إعدادات التلفزيون.",
                "No TV inputs are exposed to apps. Open TV settings."));
        return;
      }
      String[] names = new String[list.size()];
      for (int i = 0; i < names.length; i++) names[i] = list.get(i).optString("title");
      new AlertDialog.Builder(this)
          .setTitle(translate("اختار المدخل", "Choose input"))
          .setItems(
              names,
              (dialog, index) -> {
                // The dialog index matches list order, because names was filled from the same
                // list.
                inputId = list.get(index).optString("id");
                tune();
              })
          .setNegativeButton(translate("رجوع", "Back"), null)
          .show();
    } catch (Exception e) {
      message.setText(
          translate("النظام منع فتح المدخل. استخدم إعدادات التلفزيون.",
              "Firmware blocked this input. Use TV settings."));
    }
  }

  /**
   * Always cancels a pending hide, but posts a new one only while video is available, so losing
   * video also stops the countdown.
   */
  private void scheduleHide() {
    handler.removeCallbacks(hidePanel);
    if (videoAvailable) handler.postDelayed(hidePanel, 4000);
  }

  /**
   * Moves focus to the primary button only when focus is outside the panel, so a user already
   * moving through the buttons keeps their place.
   */
  private void showPanel() {
    if (panel != null) {
      panel.setVisibility(View.VISIBLE);
      if (primary != null && !panel.hasFocus()) primary.requestFocus();
    }
    scheduleHide();
  }

  /**
   * TvSourceKey gets the first chance at every key. While the panel is hidden, all events of the
   * seven listed keys are consumed. For example, a DPAD_CENTER press sets revealKey, shows the
   * panel and focuses "Change input". Its repeats and release are then swallowed, so that same
   * press does not click the button. The release clears revealKey.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (TvSourceKey.handle(this, event)) return true;
    int key = event.getKeyCode();
    // The key that revealed the panel is swallowed until it is released.
    if (revealKey != 0 && key == revealKey) {
      if (event.getAction() == KeyEvent.ACTION_UP) revealKey = 0;
      return true;
    }
    if (key == KeyEvent.KEYCODE_DPAD_CENTER
        || key == KeyEvent.KEYCODE_ENTER
        || key == KeyEvent.KEYCODE_MENU
        || key == KeyEvent.KEYCODE_DPAD_UP
        || key == KeyEvent.KEYCODE_DPAD_DOWN
        || key == KeyEvent.KEYCODE_DPAD_LEFT
        || key == KeyEvent.KEYCODE_DPAD_RIGHT) {
      if (panel != null) {
        if (panel.getVisibility() != View.VISIBLE) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            revealKey = key;
            showPanel();
          }
          return true;
        }
        // While the panel is visible these keys pass on to normal handling, and each press
        // restarts the hide timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) scheduleHide();
      }
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Losing focus, for example to a dialog, cancels the hide, and regaining focus restarts it.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) scheduleHide();
    else handler.removeCallbacks(hidePanel);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ParentalTimer.window(this, getPackageName());
    // Posting instead of tuning directly lets onPause cancel the tune if the activity leaves
    // within 100 ms.
    handler.postDelayed(this::tune, 100);
  }

  /**
   * Pending posts are dropped first, so no tune or hide runs after this. Release then mutes the
   * view and abandons focus before the view is reset.
   */
  @Override
  protected void onPause() {
    handler.removeCallbacksAndMessages(null);
    if (inputAudio != null) inputAudio.release();
    tv.reset();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Same teardown as onPause. A second release only bumps the epoch and mutes again.
    handler.removeCallbacksAndMessages(null);
    if (inputAudio != null) inputAudio.release();
    tv.reset();
    super.onDestroy();
  }
}
