/*
 * Full-screen video player built on a VideoView: onCreate assembles the view tree and control bar
 * in code, and the prepared listener keeps the MediaPlayer for the track and subtitle features.
 * The time shown on the bar comes from update, which prefers an active key scrub, then a touch
 * drag, then a requested seek, then the real position. Key scrubs go through SeekHoldPolicy, are
 * advanced every 16 ms by scrubFrame and are ended by finishScrub. One main-thread Handler runs
 * the 4 s auto-hide and a once-a-second checkpoint that saves the position through PlaybackMemory.
 * Subclasses plug in previous/next, local files and in-place replacement through the protected
 * hooks.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PlayerActivity extends Activity {
    /**
     * The instance between onResume and onPause, or null; starts from the prepared and
     * seek-complete listeners and from finishScrub only happen while it equals this activity.
     * Being volatile, other threads read the latest value without locking.
     */
    static volatile PlayerActivity active;

    private SizedVideo video;
    /**
     * The MediaPlayer handed over in the prepared listener; it stays null until then and again
     * after replacePlayback, so tracks and SubRip loading do nothing or fail until the new item is
     * prepared.
     */
    private MediaPlayer engine;
    private LinearLayout controls;
    private Button pauseButton, previousButton, nextButton;
    private TextView elapsed, duration, title;
    private ProgressBar loading;
    private SeekBar timeline;
    /**
     * prepared gates every seek and UI update; seeking runs from a seekTo until its completion
     * callback; completed and failed stop remember from overwriting the saved position;
     * resumeAfterSeek restarts playback when a scrub-triggered seek completes.
     */
    private boolean prepared, dragging, seeking, completed, live, failed, resumeAfterSeek;
    /**
     * scrubWasPlaying records whether playback was running when a key scrub began, and scrubPaused
     * whether the scrub has since paused it; finishScrub restarts only when both are true.
     */
    private boolean scrubWasPlaying, scrubPaused;
    /** Set by pauseForAdhan and cleared by endAdhan; while set, SizedVideo refuses to start. */
    private boolean adhanHold;
    private String resumeKey;
    /**
     * requestedSeek is the target in ms of a seek not yet completed, or -1 for none; pendingResume
     * is a saved position in ms applied once in the prepared listener, with 0 meaning start from
     * the beginning.
     */
    private int requestedSeek = -1, pendingResume;
    private final SeekHoldPolicy seekHold = new SeekHoldPolicy();
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Auto-hide: the bar is hidden only while the video plays and no drag or key scrub is in
     * progress; focus goes back to the video so the next D-pad press reaches onKeyDown instead of
     * a hidden button.
     */
    private final Runnable hide = () -> {
        if (prepared && video.isPlaying() && !dragging && !seekHold.active()) {
            controls.setVisibility(View.GONE);
            video.requestFocus();
        }
    };
    /**
     * Reposts itself every second from onResume until onPause removes it, saving the position
     * (remember applies its own skip rules) and refreshing the time labels.
     */
    private final Runnable checkpoint = new Runnable() {
        public void run() {
            remember();
            update();
            timer.postDelayed(this, 1_000);
        }
    };
    /**
     * Animation tick of a key scrub, about 60 per second. It stops once the hold ends; a stale
     * hold is committed as if the key were released. When seekHold reports the hold as held,
     * playback is paused once, and scrubPaused records that so finishScrub can restart it.
     */
    private final Runnable scrubFrame = new Runnable() {
        public void run() {
            if (!seekHold.active() || !prepared || isFinishing()) return;
            long now = SystemClock.uptimeMillis();
            if (seekHold.stale(now)) {
                finishScrub(true, true);
                return;
            }
            seekHold.advance(now);
            if (seekHold.held(now) && !scrubPaused) {
                if (video.isPlaying()) video.pause();
                scrubPaused = true;
            }
            update();
            timer.postDelayed(this, 16);
        }
    };

    /**
     * Converts dp to pixels, rounding to nearest: density 1.5 and 3 dp give 4.5 + 0.5 = 5 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Arabic and English strings come from the caller; French, Chinese and Japanese are looked up
     * by the English text, at index 0, 1 or 2 of each array. Any other language, or an English
     * text missing from the table, returns the English text unchanged.
     */
    private String translate(String ar, String en) {
        String lang = UiSettings.language(this);
        if (lang.equals("ar")) return ar;
        int i = lang.equals("fr") ? 0 : lang.equals("zh") ? 1 : lang.equals("ja") ? 2 : -1;
        if (i < 0) return en;
        Map<String, String[]> values = new HashMap<>();
        values.put("Size", new String[]{"Format", "画面尺寸", "表示サイズ"});
        values.put("Audio", new String[]{"Audio", "音频", "音声"});
        values.put("Back", new String[]{"Retour", "返回", "戻る"});
        values.put("Unable to play", new String[]{"Lecture impossible", "无法播放", "再生できません"});
        values.put("Check your subscription and connection. Some formats are not supported on this device.", new String[]{"Vérifiez votre abonnement et votre connexion. Certains formats ne sont pas pris en charge.", "请检查订阅和网络。此设备可能不支持部分格式。", "契約と接続を確認してください。一部の形式はこの機器に対応していません。"});
        values.put("Video size", new String[]{"Format vidéo", "视频尺寸", "動画サイズ"});
        values.put("Close", new String[]{"Fermer", "关闭", "閉じる"});
        values.put("Subtitles off", new String[]{"Sous-titres désactivés", "关闭字幕", "字幕オフ"});
        values.put("No supported tracks available for this content", new String[]{"Aucune piste compatible disponible", "此内容没有可用的兼容轨道", "このコンテンツに対応するトラックがありません"});
        values.put("Audio track", new String[]{"Piste audio", "音轨", "音声トラック"});
        values.put("Track not supported", new String[]{"Piste non prise en charge", "不支持此轨道", "このトラックは非対応です"});
        values.put("Tracks unavailable", new String[]{"Pistes indisponibles", "轨道不可用", "トラックを利用できません"});
        return values.containsKey(en) ? values.get(en)[i] : en;
    }

    /**
     * A custom card colour takes priority over the named theme, and unknown theme names use the
     * default branch. Only the RGB part of the parsed colour is kept and alpha replaces the top
     * byte, so alpha 0x55 gives 0x55RRGGBB; an unparsable custom value falls back to the default
     * colour.
     */
    private int themeColor(int alpha) {
        String theme = UiSettings.prefs(this).getString("theme", "blue");
        String custom = UiSettings.prefs(this).getString("cardColor", "");
        String hex = custom.isEmpty() ? switch (theme) {
            case "ahly" -> "#691c32";
            case "zamalek" -> "#65404e";
            case "madrid" -> "#655c70";
            case "barcelona" -> "#552747";
            case "egypt" -> "#6a2232";
            case "argentina" -> "#31576b";
            case "portugal" -> "#642c3a";
            case "ismaily" -> "#173665";
            case "king-salman" -> "#063d31";
            case "crown-prince" -> "#064d42";
            case "nassr" -> "#12377a";
            case "hilal" -> "#081d5a";
            case "ittihad" -> "#171714";
            case "ahli-saudi" -> "#073c2e";
            case "montreal" -> "#102343";
            case "toronto" -> "#102956";
            case "basketball" -> "#633222";
            case "baseball" -> "#273a54";
            case "emerald" -> "#28564f";
            case "amber" -> "#674b32";
            case "violet" -> "#573665";
            default -> "#293d60";
        } : custom;
        try { return alpha << 24 | (Color.parseColor(hex) & 0x00ffffff); }
        catch (Exception ignored) { return alpha << 24 | 0x293d60; }
    }

    private TextView label(String text, int size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xfff5f7fa);
        view.setTextSize(size);
        return view;
    }

    /**
     * Focus raises the background alpha from 0x55 to 0xbb, which is the only focus cue on a TV
     * remote. Both focus changes and clicks restart the auto-hide countdown so the bar stays up
     * while the user navigates it.
     */
    private Button button(String text, Runnable action) {
        Button view = new Button(this);
        view.setText(text);
        view.setTextColor(0xfff2f7fc);
        view.setTextSize(14);
        view.setAllCaps(false);
        view.setPadding(dp(10), dp(3), dp(10), dp(3));
        view.setMinHeight(0);
        view.setMinimumHeight(0);
        view.setBackground(draw(themeColor(0x55)));
        view.setOnFocusChangeListener((ignored, focused) -> {
            view.setBackground(draw(themeColor(focused ? 0xbb : 0x55)));
            scheduleHide();
        });
        view.setOnClickListener(ignored -> {
            action.run();
            scheduleHide();
        });
        return view;
    }

    private GradientDrawable draw(int color) {
        // The gradient's second colour masks the alpha byte with 0xcf, so an alpha of 0x55 ends at
        // 0x45 and 0xbb at 0x8b: the box fades slightly from top-left to bottom-right.
        GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{color, color & 0xcfffffff});
        box.setCornerRadius(dp(10));
        box.setStroke(dp(1), 0x66c6e8ef);
        return box;
    }

    private void add(LinearLayout parent, Button item) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(36));
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(item, params);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the screen on for the whole playback and hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff070b14);

        video = new SizedVideo();
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        loading = new ProgressBar(this);
        root.addView(loading, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER));

        live = getIntent().getBooleanExtra("live", false);
        resumeKey = getIntent().getStringExtra("resumeKey");
        // Live streams, or the resume preference switched off, always start from the beginning;
        // otherwise the saved position for resumeKey is applied once the video is prepared.
        pendingResume = live || !UiSettings.prefs(this).getBoolean("resume", true) ? 0 : PlaybackMemory.get(this, resumeKey);

        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(16), dp(7), dp(16), dp(9));
        controls.setBackground(draw(themeColor(0x88)));
        FrameLayout.LayoutParams barLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        barLayout.setMargins(dp(20), 0, dp(20), dp(16));
        root.addView(controls, barLayout);

        LinearLayout timeRow = new LinearLayout(this);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        elapsed = label("00:00", 12);
        duration = label(live ? "LIVE" : "00:00", 12);
        timeRow.addView(elapsed);
        timeline = new SeekBar(this);
        // Progress uses 0..100000 instead of milliseconds so any duration maps to the same scale:
        // 30000 ms of 120000 ms is progress 25000.
        timeline.setMax(100_000);
        // Left and right on the focused timeline are consumed here, both down and up, so the
        // SeekBar's own small step never runs; a held key feeds the same scrub as with the bar
        // hidden, and release commits it.
        timeline.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                beginScrub(keyCode, event.getRepeatCount() > 0);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                finishScrub(true, true);
            }
            return true;
        });
        // Moving focus off the timeline cancels a scrub without seeking and restarts playback if
        // the scrub had paused it.
        timeline.setOnFocusChangeListener((ignored, focused) -> {
            if (!focused) finishScrub(false, true);
        });
        timeline.setEnabled(!live);
        timeRow.addView(timeline, new LinearLayout.LayoutParams(0, dp(28), 1f));
        timeRow.addView(duration);
        controls.addView(timeRow);

        LinearLayout meta = new LinearLayout(this);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        meta.addView(poster, new LinearLayout.LayoutParams(dp(34), dp(46)));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(10), 0, 0, 0);
        title = label(getIntent().getStringExtra("name"), 18);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        text.addView(label("Morph IPTV" + (live ? " · LIVE" : ""), 10));
        meta.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        controls.addView(meta);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Hidden until a subclass reports a previous or next item through adjacentAvailable.
        previousButton = button("⏮", () -> adjacent(-1));
        previousButton.setVisibility(View.GONE);
        add(row, previousButton);
        if (!live) add(row, button("↶ 10s", () -> seek(-10_000)));
        pauseButton = button("Ⅱ", this::toggle);
        add(row, pauseButton);
        if (!live) add(row, button("10s ↷", () -> seek(10_000)));
        nextButton = button("⏭", () -> adjacent(1));
        nextButton.setVisibility(View.GONE);
        add(row, nextButton);
        // The Files and subtitle-file buttons exist only when a subclass returns true from
        // localMedia; the base hooks do nothing.
        if (localMedia()) {
            add(row, button(translate("الملفات", "Files"), this::localFiles));
            add(row, button(translate("ملف ترجمة", "Subtitle file"), this::pickSubtitle));
        }
        add(row, button(translate("المقاس", "Size"), this::settings));
        add(row, button(translate("الصوت", "Audio"), () -> tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)));
        add(row, button("CC", () -> tracks(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)));
        add(row, button(translate("رجوع", "Back"), () -> {
            remember();
            finish();
        }));
        controls.addView(row);
        setContentView(root);

        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes matter. During a touch drag only the elapsed label follows the
            // thumb and the seek waits for onStopTrackingTouch; a user change outside a drag seeks
            // at once. Live streams never seek.
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user && prepared && !live) {
                    elapsed.setText(PlayerActivity.clock((int) (video.getDuration() * (value / 100_000.0))));
                    if (!dragging) commitSeek();
                }
                if (user) scheduleHide();
            }

            // A touch drag takes over from any key scrub without seeking to its position, and the
            // hide timer is stopped so the bar cannot vanish under the finger.
            public void onStartTrackingTouch(SeekBar bar) {
                finishScrub(false, true);
                dragging = true;
                timer.removeCallbacks(hide);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                commitSeek();
                scheduleHide();
            }
        });
        // Runs for each newly prepared source, including after replacePlayback, so the flags,
        // engine and listeners are set afresh each time.
        video.setOnPreparedListener(player -> {
            engine = player;
            loading.setVisibility(View.GONE);
            prepared = true;
            // Ends a seek: clears the pending target so update falls back to the real position,
            // and restarts playback only when a key scrub paused it and this activity is still the
            // resumed, unfinished one.
            player.setOnSeekCompleteListener(ignored -> {
                seeking = false;
                requestedSeek = -1;
                if (resumeAfterSeek && active == PlayerActivity.this && !isFinishing())
                    video.start();
                resumeAfterSeek = false;
                update();
                scheduleHide();
            });
            // The video size is clamped to at least 1 on each side so SizedVideo always passes a
            // non-zero aspect pair to VideoSizing; a later size change triggers a new layout pass.
            video.width = Math.max(1, player.getVideoWidth());
            video.height = Math.max(1, player.getVideoHeight());
            player.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
                video.width = Math.max(1, width);
                video.height = Math.max(1, height);
                video.requestLayout();
            });
            video.requestLayout();
            if (pendingResume > 0) {
                int videoDuration = video.getDuration();
                // A saved position within the last 10 s is dropped: with a 100000 ms duration,
                // 95000 is not resumed and playback starts at 0. An unknown duration (0 or less)
                // resumes anywhere.
                if (videoDuration <= 0 || pendingResume < videoDuration - 10_000) {
                    seeking = true;
                    video.seekTo(pendingResume);
                }
                pendingResume = 0;
            }
            // Playback starts only if the activity is currently resumed; a source prepared in the
            // background waits for onResume.
            if (active == this) video.start();
            loadPoster(poster, getIntent().getStringExtra("poster"));
            update();
            scheduleHide();
        });
        // Reaching the end stores position 0 for the key so the item will not resume near its end,
        // then closes the player.
        video.setOnCompletionListener(player -> {
            completed = true;
            PlaybackMemory.put(this, resumeKey, 0, 0);
            finish();
        });
        // Returning true marks the error as handled, so MediaPlayer does not also report
        // completion; failed stops remember from saving a position for the broken item.
        video.setOnErrorListener((player, what, extra) -> {
            failed = true;
            loading.setVisibility(View.GONE);
            new AlertDialog.Builder(this).setTitle(translate("تعذّر تشغيل المحتوى", "Unable to play"))
                .setMessage(translate("راجع الاشتراك والإنترنت. بعض الصيغ غير مدعومة على الجهاز.", "Check your subscription and connection. Some formats are not supported on this device."))
                .setPositiveButton(translate("رجوع", "Back"), (dialog, value) -> finish()).show();
            return true;
        });
        // A subclass that finishes in onCreate has no url; it gets the screen but no playback.
        if (getIntent().getStringExtra("url") != null) video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        // The pause button starts focused so the first Enter press toggles playback.
        pauseButton.requestFocus();
    }

    /**
     * Only http and https URLs are fetched, on a background thread with 5 s connect and read
     * timeouts. Download stops silently past 1 MiB, and the image is decoded at a quarter of its
     * width and height. Every failure is ignored and the poster stays empty; the bitmap is set on
     * the UI thread only if the activity still exists.
     */
    private void loadPoster(ImageView poster, String url) {
        if (url == null || !url.matches("https?://.+")) return;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Posters larger than 1 MiB are skipped
                        if (output.size() + read > 1_048_576) return;
                        output.write(buffer, 0, read);
                    }
                    byte[] bytes = output.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    runOnUiThread(() -> {
                        if (!isDestroyed()) poster.setImageBitmap(image);
                    });
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "player-poster").start();
    }

    /**
     * Negative input shows as zero. Below one hour the form is mm:ss, otherwise hh:mm:ss: 59999 ms
     * gives 00:59 and 3725000 ms gives 01:02:05. Locale.US keeps the digits ASCII.
     */
    private static String clock(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return seconds >= 3600 ? String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Always cancels the pending hide first, so repeated calls restart the 4 s countdown; nothing
     * is scheduled while paused or scrubbing, which leaves the bar visible.
     */
    private void scheduleHide() {
        timer.removeCallbacks(hide);
        if (prepared && video.isPlaying() && !seekHold.active()) timer.postDelayed(hide, 4_000);
    }

    private void show() {
        controls.setVisibility(View.VISIBLE);
        pauseButton.requestFocus();
        scheduleHide();
    }

    /**
     * Labels and the pause icon are only set when their text differs, and the progress is left
     * alone during a drag so it does not fight the user's thumb. With total 0 the bar shows 0.
     */
    private void update() {
        if (!prepared) return;
        int total = video.getDuration();
        // Priority: the scrub hold's position, then the dragged thumb, then a seek not yet
        // completed, then the player's real position.
        int now = seekHold.active() ? (int) seekHold.position()
            : dragging && total > 0 ? (int) (total * (timeline.getProgress() / 100_000.0))
            : requestedSeek >= 0 ? requestedSeek : video.getCurrentPosition();
        String elapsedText = clock(now);
        String totalText = live ? "LIVE" : clock(total);
        if (!elapsedText.contentEquals(elapsed.getText())) elapsed.setText(elapsedText);
        if (!totalText.contentEquals(duration.getText())) duration.setText(totalText);
        if (!dragging) timeline.setProgress(total > 0 ? (int) (now * 100_000L / total) : 0);
        String icon = video.isPlaying() ? "Ⅱ" : "▶";
        if (!icon.contentEquals(pauseButton.getText())) pauseButton.setText(icon);
    }

    private void toggle() {
        if (!prepared) return;
        if (video.isPlaying()) {
            // The position is saved before pausing, while it is still moving; remember does
            // nothing once completed, failed or mid-seek.
            remember();
            video.pause();
            show();
        } else {
            video.start();
            scheduleHide();
        }
        update();
    }

    /**
     * A repeated key without an active hold is ignored, so a key already held before focus arrived
     * cannot start a scrub. Starting a fresh hold snapshots whether playback should resume; a
     * pending resumeAfterSeek from a previous scrub counts as playing and is handed over to this
     * one. If seekHold.begin refuses, nothing is scheduled.
     */
    private void beginScrub(int keyCode, boolean repeated) {
        if (!prepared || live) return;
        long now = SystemClock.uptimeMillis();
        boolean continuing = seekHold.active();
        if (!continuing && repeated) return;
        int position = continuing ? (int) seekHold.position()
            : requestedSeek >= 0 ? requestedSeek : video.getCurrentPosition();
        if (!continuing) {
            scrubWasPlaying = video.isPlaying() || resumeAfterSeek;
            scrubPaused = resumeAfterSeek && !video.isPlaying();
            resumeAfterSeek = false;
            controls.setVisibility(View.VISIBLE);
            timeline.requestFocus();
        }
        if (!seekHold.begin(keyCode, repeated, now, position, video.getDuration())) return;
        timer.removeCallbacks(hide);
        timer.removeCallbacks(scrubFrame);
        update();
        timer.postDelayed(scrubFrame, 16);
    }

    /**
     * No-op without an active hold. With commit, playback seeks to the hold position and, if the
     * scrub had paused a playing video, restarts when the seek completes. Without commit no seek
     * occurs and the video restarts at once if allowed. Passing resume=false, as onPause does,
     * never restarts.
     */
    private void finishScrub(boolean commit, boolean resume) {
        if (!seekHold.active()) return;
        int target = (int) seekHold.position();
        seekHold.reset();
        timer.removeCallbacks(scrubFrame);
        if (commit && prepared && !live) {
            requestedSeek = target;
            seeking = true;
            resumeAfterSeek = resume && scrubPaused && scrubWasPlaying;
            video.seekTo(target);
        } else if (resume && scrubPaused && scrubWasPlaying && active == this) {
            video.start();
        }
        scrubPaused = false;
        update();
        scheduleHide();
    }

    /**
     * The target builds on a pending seek, so quick presses add up, and is clamped to
     * 0..duration-1000: with duration 60000 at 55000, +10000 gives 59000; at 4000, -10000 gives 0.
     * show moves focus to the pause button, so timeline focus is restored afterwards if it had it.
     */
    private void seek(int amount) {
        if (!prepared || live) return;
        boolean keepFocus = getCurrentFocus() == timeline;
        finishScrub(false, true);
        requestedSeek = Math.max(0, Math.min(Math.max(0, video.getDuration() - 1_000), (requestedSeek >= 0 ? requestedSeek : video.getCurrentPosition()) + amount));
        seeking = true;
        video.seekTo(requestedSeek);
        update();
        show();
        if (keepFocus) timeline.requestFocus();
    }

    /**
     * Maps progress back to milliseconds: progress 50000 of a 200000 ms video seeks to 100000.
     * Skipped while the duration is unknown.
     */
    private void commitSeek() {
        if (prepared && !live && video.getDuration() > 0) {
            requestedSeek = (int) (video.getDuration() * (timeline.getProgress() / 100_000.0));
            seeking = true;
            video.seekTo(requestedSeek);
            update();
        }
    }

    /**
     * Skipped for live streams, after completion or an error, while a seek, drag or key scrub is
     * pending, before prepare, or when resuming is switched off. Storage errors are swallowed so
     * periodic saving cannot crash playback.
     */
    private void remember() {
        if (live || completed || failed || seeking || seekHold.active() || dragging || !prepared
                || !UiSettings.prefs(this).getBoolean("resume", true)) return;
        try { PlaybackMemory.put(this, resumeKey, video.getCurrentPosition(), video.getDuration()); }
        catch (Exception ignored) { }
    }

    /**
     * A stored scale not in values gives index -1, so no item is checked. Choosing one stores it
     * and requests layout, which makes SizedVideo re-measure with the new mode.
     */
    private void settings() {
        finishScrub(false, true);
        String[] labels = {"Fit", "Fill", "Stretch"};
        String[] values = {"fit", "fill", "stretch"};
        new AlertDialog.Builder(this).setTitle(translate("مقاس الفيديو", "Video size"))
            .setSingleChoiceItems(labels, Arrays.asList(values).indexOf(UiSettings.prefs(this).getString("scale", "fit")), (dialog, index) -> {
                UiSettings.prefs(this).edit().putString("scale", values[index]).apply();
                video.requestLayout();
                dialog.dismiss();
                show();
            }).setNegativeButton(translate("إغلاق", "Close"), null).show();
    }

    /**
     * Subtitle lists start with an Off entry mapped to index -1, which deselects the current
     * subtitle track. Labels number entries by list position, so the first audio track reads "lang
     * · 1" but the first subtitle "lang · 2". A list with no real track shows a toast instead of a
     * dialog; track APIs that throw show a toast too.
     */
    private void tracks(int type) {
        if (engine == null) return;
        try {
            MediaPlayer.TrackInfo[] all = engine.getTrackInfo();
            ArrayList<Integer> indexes = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            boolean subtitle = (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
            if (subtitle) {
                indexes.add(-1);
                names.add(translate("إيقاف الترجمة", "Subtitles off"));
            }
            for (int i = 0; i < all.length; i++) {
                if (all[i].getTrackType() != type) continue;
                indexes.add(i);
                names.add(all[i].getLanguage() + " · " + (names.size() + 1));
            }
            if (indexes.size() <= (subtitle ? 1 : 0)) {
                Toast.makeText(this, translate("المسارات غير متاحة لهذا المحتوى على الجهاز", "No supported tracks available for this content"), Toast.LENGTH_LONG).show();
                return;
            }
            new AlertDialog.Builder(this).setTitle(subtitle ? "CC" : translate("مسار الصوت", "Audio track"))
                .setItems(names.toArray(new String[0]), (dialog, index) -> {
                    try {
                        int selected = indexes.get(index);
                        if (selected < 0) {
                            int current = engine.getSelectedTrack(type);
                            if (current >= 0) engine.deselectTrack(current);
                        } else {
                            engine.selectTrack(selected);
                        }
                    } catch (RuntimeException ignored) {
                        Toast.makeText(this, translate("المسار غير مدعوم", "Track not supported"), Toast.LENGTH_LONG).show();
                    }
                    show();
                }).show();
        } catch (RuntimeException unsupported) {
            Toast.makeText(this, translate("المسارات غير متاحة", "Tracks unavailable"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false for unknown commands; for known ones the work is posted to the UI thread, so
     * any thread may call this. PAUSE and PLAY only act when they would change the state, Enter
     * clicks the focused control only while the bar is visible, and UP, DOWN or Enter with the bar
     * hidden just show it.
     */
    boolean key(String command) {
        if (!Arrays.asList("RETURN", "HOME", "LEFT", "RIGHT", "PAUSE", "PLAY", "ENTER", "SETTINGS", "UP", "DOWN").contains(command))
            return false;
        runOnUiThread(() -> {
            if (command.equals("RETURN") || command.equals("HOME")) {
                remember();
                finish();
            } else if (command.equals("SETTINGS")) settings();
            else if (command.equals("LEFT")) seek(-10_000);
            else if (command.equals("RIGHT")) seek(10_000);
            else if (command.equals("PAUSE")) {
                if (video.isPlaying()) toggle();
            } else if (command.equals("PLAY")) {
                if (!video.isPlaying()) toggle();
            } else if (command.equals("ENTER") && controls.getVisibility() == View.VISIBLE && getCurrentFocus() != null)
                getCurrentFocus().performClick();
            else show();
        });
        return true;
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // Each key press restarts the hide countdown.
        scheduleHide();
        // Back first hides a visible bar, cancelling any scrub; only with the bar hidden does it
        // reach the default handling, which finishes the activity.
        if (code == KeyEvent.KEYCODE_BACK && controls.getVisibility() == View.VISIBLE) {
            finishScrub(false, true);
            controls.setVisibility(View.GONE);
            video.requestFocus();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MENU) { settings(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY) { if (!video.isPlaying()) toggle(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) { if (video.isPlaying()) toggle(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            adjacent(code == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
            return true;
        }
        // With the bar hidden, left and right scrub directly; with it visible they move focus
        // between controls, and the timeline's own key listener handles scrubbing there.
        if (!live && controls.getVisibility() != View.VISIBLE && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            beginScrub(code, event.getRepeatCount() > 0);
            return true;
        }
        // The D-pad keys are a contiguous range of key codes, so up, down, left and right plus
        // center all just reveal the bar; on live streams left and right also land here.
        if (controls.getVisibility() != View.VISIBLE && (code == KeyEvent.KEYCODE_DPAD_CENTER || (code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT))) {
            show();
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    public boolean onKeyUp(int code, KeyEvent event) {
        // Releasing left or right commits any key scrub; finishScrub does nothing if no hold is
        // active.
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)
            finishScrub(true, true);
        return super.onKeyUp(code, event);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing window focus, for example to a dialog, cancels a scrub without seeking.
        if (!focused) finishScrub(false, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // active is set before the restart below, so the prepared and seek-complete listeners can
        // start playback again; SizedVideo still refuses while adhanHold is set.
        ParentalTimer.enter(this, "local.tvmorph.tv.play");
        active = this;
        if (prepared) video.start();
        timer.postDelayed(checkpoint, 1_000);
    }

    @Override
    protected void onPause() {
        // The scrub is cancelled without restart before remember, since remember skips while a
        // hold is active. Clearing resumeAfterSeek and active means a seek completing in the
        // background cannot restart the video.
        finishScrub(false, false);
        resumeAfterSeek = false;
        ParentalTimer.leave("local.tvmorph.tv.play");
        remember();
        timer.removeCallbacks(checkpoint);
        timer.removeCallbacks(hide);
        if (active == this) active = null;
        video.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears every posted runnable, including scrubFrame and checkpoint, so none runs against
        // a stopped view.
        timer.removeCallbacksAndMessages(null);
        video.stopPlayback();
        super.onDestroy();
    }

    /** Moves to the item step places away (+1 next, -1 previous); the base player has none. */
    protected void adjacent(int step) { }

    /**
     * Called by subclasses to show or hide the previous and next buttons; both are hidden at
     * creation.
     */
    protected void adjacentAvailable(boolean previous, boolean next) {
        previousButton.setVisibility(previous ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(next ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches to another item in place: the current position is saved, the new intent replaces
     * this one and playback state starts over from its resume key.
     */
    protected boolean replacePlayback(Intent next) {
        // Returns false and changes nothing when finishing or when the new intent has no url. The
        // old item's position is saved under its own key before the key is replaced; afterwards
        // state is cleared and the prepared listener runs again for the new source.
        if (isFinishing() || next.getStringExtra("url") == null) return false;
        finishScrub(false, false);
        remember();
        setIntent(next);
        prepared = completed = failed = seeking = resumeAfterSeek = false;
        requestedSeek = -1;
        engine = null;
        resumeKey = next.getStringExtra("resumeKey");
        pendingResume = live || !UiSettings.prefs(this).getBoolean("resume", true) ? 0 : PlaybackMemory.get(this, resumeKey);
        title.setText(next.getStringExtra("name"));
        loading.setVisibility(View.VISIBLE);
        video.setVideoURI(Uri.parse(next.getStringExtra("url")));
        show();
        return true;
    }

    /** SubRip goes through the engine, WebVTT through the view; SSA is not supported here. */
    protected void attachSubtitle(Uri uri, String mime) {
        // SubRip needs a prepared engine; without one, or for any other mime type, the user gets
        // the unsupported-track toast. After adding SubRip the highest track index is selected,
        // which is taken as the newly added source.
        try {
            if (mime.equals("text/vtt")) {
                video.addSubtitleSource(getContentResolver().openInputStream(uri), MediaFormat.createSubtitleFormat(mime, "und"));
            } else if (mime.equals("application/x-subrip") && engine != null) {
                engine.addTimedTextSource(this, uri, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                engine.selectTrack(engine.getTrackInfo().length - 1);
            } else throw new IllegalArgumentException(mime);
        } catch (Exception unsupported) {
            Toast.makeText(this, translate("المسار غير مدعوم", "Track not supported"), Toast.LENGTH_LONG).show();
        }
    }

    /** True adds the Files and subtitle-file buttons, which call localFiles and pickSubtitle. */
    protected boolean localMedia() { return false; }

    /**
     * Called by the Files button; empty in the base player.
     */
    protected void localFiles() { }

    /**
     * Called by the subtitle-file button; empty in the base player.
     */
    protected void pickSubtitle() { }

    /** Pauses for the adhan and keeps every restart away until endAdhan; returns whether it was playing. */
    boolean pauseForAdhan() {
        // toggle saves the position, pauses and shows the bar. The hold is set after pausing so
        // nothing restarts playback until endAdhan.
        boolean playing = video.isPlaying();
        if (playing) toggle();
        adhanHold = true;
        return playing;
    }

    /**
     * The hold is lifted first, since toggle's start would be refused while it is set. Playback
     * restarts only if the caller passes the value pauseForAdhan returned.
     */
    void endAdhan(boolean resume) {
        adhanHold = false;
        if (resume && !isFinishing() && !video.isPlaying()) toggle();
    }

    /** A TV input takes the screen: the position is saved and playback stops. */
    void leaveForInput() {
        // The position is saved while the player still holds it; stopPlayback releases the player
        // before finishing.
        remember();
        video.stopPlayback();
        finish();
    }

    /** True when the player runs inside the phone app rather than on the TV. */
    boolean inPhoneApp() { return !getPackageName().equals("local.tvmorph.tv"); }

    /**
     * Holds the source's pixel size, 16:9 until the first prepare, and lets VideoSizing choose the
     * measured size.
     */
    final class SizedVideo extends VideoView {
        int width = 16, height = 9;
        SizedVideo() { super(PlayerActivity.this); }

        /**
         * Every start goes through here, from the activity or the framework, so adhanHold blocks
         * all of them.
         */
        @Override public void start() { if (!adhanHold) super.start(); }

        /**
         * Only the size part of each spec is used; the scale mode is read on each measure, so a
         * layout request is enough to apply a new setting.
         */
        protected void onMeasure(int widthSpec, int heightSpec) {
            int[] size = VideoSizing.measure(UiSettings.prefs(PlayerActivity.this).getString("scale", "fit"),
                MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec), width, height);
            setMeasuredDimension(size[0], size[1]);
        }
    }
}
