/*
 * Shows several live channels at once, each in its own grid cell with an ExoPlayer drawing to a
 * TextureView, and lets a remote-control user fill, pause, mute or resize the cells. A
 * MultiViewPolicy instance decides how many cells are visible, where each sits as fractions of the
 * grid, and which slot is heard; applyLayout and applyAudio turn those decisions into view sizes
 * and player volumes. Channel lists and playback URLs are fetched on a small worker pool and
 * posted back to the main handler. Every asynchronous result carries a per-slot epoch or picker
 * epoch and is dropped once that counter has moved on. Full-screen pickers for channels and
 * layouts are stacked over the grid, and dispatchKeyEvent drives them by hand with cursor fields.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MultiViewActivity extends Activity {
    /**
     * Shared by layout, audio and caption code: its layout mode decides visible() and
     * rectangle(slot), and its muted flag and audible(slot) decide which single player gets sound.
     */
    private final MultiViewPolicy policy = new MultiViewPolicy();
    /**
     * Each of these arrays is indexed by slot, from 0 to COUNT - 1, and they are read together; a
     * slot's player, channel, views and timers always refer to the same cell.
     */
    private final ExoPlayer[] players = new ExoPlayer[MultiViewPolicy.COUNT];
    private final JSONObject[] channels = new JSONObject[MultiViewPolicy.COUNT];
    private final FrameLayout[] cells = new FrameLayout[MultiViewPolicy.COUNT];
    private final TextureView[] textures = new TextureView[MultiViewPolicy.COUNT];
    private final TextView[] captions = new TextView[MultiViewPolicy.COUNT];
    /**
     * Generation counter per slot. release bumps it, and start captures it as a token, so URL
     * lookups, listener callbacks and deadlines from an older player see a mismatch and do
     * nothing.
     */
    private final int[] epochs = new int[MultiViewPolicy.COUNT];
    /**
     * Pending 20-second open timeout for each slot. It is kept so release and the READY callback
     * can cancel it before it calls fail.
     */
    private final Runnable[] deadlines = new Runnable[MultiViewPolicy.COUNT];
    /**
     * True after the user pauses a slot or after fail. start, onResume and applyLayout all skip
     * paused slots, so a failed stream is not retried until the user presses Play.
     */
    private final boolean[] paused = new boolean[MultiViewPolicy.COUNT];
    private final VideoSize[] sizes = new VideoSize[MultiViewPolicy.COUNT];
    /**
     * All view and player work happens on the main looper. Players are built there, so their
     * listener callbacks also arrive on this thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads run the blocking IptvStore calls (category list, channel page, playback URL).
     * onDestroy interrupts them with shutdownNow.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private FrameLayout grid, picker, stage;
    private ListView categoryList, channelList;
    private Button mute;
    private Button[] layoutButtons;
    private LinearLayout backgroundRoot, actionOverlay;
    private AudioManager audio;
    private boolean closed, running, arabic;
    /**
     * The -1 starting values keep the first applyLayout from matching its cache.
     * categoryScrollFirst/Top keep the category list's scroll across picker rebuilds, and
     * pickerEpoch invalidates picker loads that are still in flight.
     */
    private int layoutWidth = -1, layoutHeight = -1, layoutMode = -1, categoryCursor, channelCursor, categoryScrollFirst, categoryScrollTop, activeSlot, pickerSlot, pickerPage, pickerEpoch, layoutCursor;
    /**
     * categoryColumn says which picker column owns the key cursor. pickerMore mirrors the last
     * page's hasMore flag and lets a Down key past the end load the next page.
     */
    private boolean categoryColumn = true, pickerMore;
    private JSONArray favoriteChannels = new JSONArray();
    /**
     * The last category picked in any slot. It becomes the starting category when an empty slot
     * opens the picker.
     */
    private String lastCategory = "", lastCategoryName = "";
    private final String[] selectedCategory = new String[]{"", "", "", ""}, selectedCategoryName = new String[]{"", "", "", ""};
    private final int[] retries = new int[MultiViewPolicy.COUNT];
    /**
     * Last status message for each slot, as written by status.
     */
    private final String[] playbackStatus = new String[]{"", "", "", ""};
    /**
     * Losing focus pauses every player but leaves paused[] alone. On regaining focus, only slots
     * the user had not paused resume, and only while the activity is running.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            for (ExoPlayer player : players) if (player != null) player.pause();
        } else if (change == AudioManager.AUDIOFOCUS_GAIN && running) {
            for (int i = 0; i < MultiViewPolicy.COUNT; i++)
                if (players[i] != null && !paused[i]) players[i].play();
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Full screen and keep-screen-on, together with sticky immersive flags, so the grid can
        // use the whole display while streams play.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Any failure reading the settings leaves arabic false, so every L(...) call returns the
        // English text.
        try { arabic = "ar".equals(UiSettings.get(this).optString("language")); } catch (Exception ignore) {}
        LinearLayout root = new LinearLayout(this);
        backgroundRoot = root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF02050A);
        root.setPadding(0, 0, 0, 0);
        // stage is the content root. The grid column sits in it, and pickers are later added to
        // stage as siblings on top so they cover the whole screen.
        stage = new FrameLayout(this);
        stage.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(stage);
        // The toolbar is built but stays GONE. Its mute button is still kept, because applyAudio
        // updates that button's label.
        LinearLayout toolbar = new LinearLayout(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        toolbar.setVisibility(View.GONE);
        TextView title = new TextView(this);
        title.setText(L("شاشات متعددة", "Multi-view"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.addView(title, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        button(toolbar, L("التقسيمة", "Layout"), this::showLayouts);
        mute = button(toolbar, L("كتم الكل", "Mute all"), () -> {
            policy.muted = !policy.muted;
            applyAudio();
        });
        button(toolbar, L("خروج", "Exit"), () -> finish());
        // Weight 1 with zero height gives the grid all vertical space left after the hidden
        // toolbar and help text.
        grid = new FrameLayout(this);
        root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // One cell per slot, created up front. Cells are added without positions, and applyLayout
        // later gives each visible cell its size and margins.
        for (int i = 0; i < MultiViewPolicy.COUNT; i++) {
            FrameLayout cell = new FrameLayout(this);
            cells[i] = cell;
            cell.setBackgroundColor(PlayerPalette.surface(this));
            cell.setFocusable(true);
            cell.setFocusableInTouchMode(true);
            cell.setClickable(true);
            cell.setContentDescription(L("الشاشة ", "Screen ") + (i + 1));
            TextureView texture = new TextureView(this);
            textures[i] = texture;
            // The texture cannot take focus or clicks, so DPAD focus and OK presses land on the
            // cell, which draws the focus border and opens the actions.
            texture.setFocusable(false);
            texture.setClickable(false);
            cell.addView(texture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            TextView caption = new TextView(this);
            captions[i] = caption;
            caption.setTextSize(14);
            caption.setMaxLines(2);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setTextColor(Color.WHITE);
            caption.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 217));
            caption.setPadding(dp(12), dp(8), dp(12), dp(8));
            caption.setGravity(Gravity.CENTER);
            cell.addView(caption, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            final int slot = i;
            cell.setOnFocusChangeListener((v, hasFocus) -> border(slot, hasFocus));
            cell.setOnClickListener(v -> actions(slot));
            // A new cell size changes the texture size, so the letterbox transform has to be
            // worked out again for the current video.
            cell.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit(slot));
            grid.addView(cell);
            // No channel yet, so status shows "Screen n" as the name above the hint.
            status(i, L("اضغط لإضافة قناة", "Press OK to add a channel"));
            border(i, false);
        }
        TextView help = new TextView(this);
        help.setText(L("حدد شاشة واضغط OK لإضافة قناة أو تغيير الصوت. قد يحتاج اشتراكك السماح بـ٤ اتصالات.",
                "Select a screen and press OK to add a channel or choose its audio. Your subscription may need 4 connections."));
        help.setTextColor(PlayerPalette.alpha(PlayerPalette.text(this), 210));
        help.setTextSize(14);
        help.setPadding(0, dp(7), 0, 0);
        root.addView(help);
        help.setVisibility(View.GONE);
        // Runs on every grid layout pass. applyLayout returns early unless the grid size or the
        // layout mode has changed.
        grid.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyLayout());
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Restores what onSaveInstanceState wrote. A channel string that fails to parse leaves
        // that slot empty, and missing category keys default to the empty string (all channels).
        if (state != null) {
            policy.layout(state.getInt("layout"));
            policy.audio = state.getInt("audio");
            policy.muted = state.getBoolean("muted");
            for (int i = 0; i < MultiViewPolicy.COUNT; i++) {
                try {
                    String raw = state.getString("channel" + i);
                    if (raw != null) channels[i] = new JSONObject(raw);
                } catch (Exception ignore) {}
                paused[i] = state.getBoolean("paused" + i);
                selectedCategory[i] = state.getString("category" + i, "");
                selectedCategoryName[i] = state.getString("categoryName" + i, "");
            }
        }
        // Favorites come from the launching intent as a JSON string. Any exception while parsing
        // it leaves favoriteChannels empty, and at most 300 entries of kind "live" are kept.
        try {
            JSONArray incoming = new JSONArray(getIntent().getStringExtra("favorites"));
            for (int i = 0; i < Math.min(incoming.length(), 300); i++) {
                JSONObject item = incoming.optJSONObject(i);
                if (item != null && "live".equals(item.optString("kind"))) favoriteChannels.put(item);
            }
        } catch (Exception ignore) {}
        cells[0].requestFocus();
    }

    /**
     * Converts density-independent pixels to pixels with rounding; for example, at density 2.0,
     * dp(54) gives 108.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private String L(String arabic, String english) {
        return this.arabic ? arabic : english;
    }

    /**
     * Returns the button so callers can keep a reference, as the mute toggle and the layout
     * picker's close button do.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setBackground(tint());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
        params.setMargins(dp(4), 0, dp(4), 0);
        parent.addView(button, params);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Ripple whose colour is a 1.3× shade of the surface colour while focused and the plain
     * surface colour otherwise, drawn over a rounded surface-coloured shape.
     */
    private Drawable tint() {
        ColorStateList fill = new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                new int[]{PlayerPalette.shade(PlayerPalette.surface(this), 1.3f), PlayerPalette.surface(this)});
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(12));
        shape.setColor(PlayerPalette.surface(this));
        return new RippleDrawable(fill, shape, null);
    }

    /**
     * Set as the cell's foreground so it draws above the video and caption: a 4dp stroke in the
     * text colour when focused, and a faint 1dp stroke otherwise.
     */
    private void border(int slot, boolean focused) {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setCornerRadius(dp(8));
        border.setStroke(dp(focused ? 4 : 1), focused ? PlayerPalette.text(this) : PlayerPalette.alpha(PlayerPalette.text(this), 60));
        cells[slot].setForeground(border);
    }

    /**
     * The caption is always "name\nmessage", with a note prefix when this slot is the audible one
     * and has a channel. applyAudio depends on that newline to get the message back out.
     */
    private void status(int slot, String message) {
        playbackStatus[slot] = message;
        JSONObject item = channels[slot];
        String name = item == null ? L("شاشة ", "Screen ") + (slot + 1) : item.optString("name");
        captions[slot].setText((policy.audible(slot) && channels[slot] != null ? "♫ " : "") + name + "\n" + message);
    }

    /**
     * A stroke is added only for a non-transparent colour, and it is always 2dp wide whatever the
     * radius.
     */
    private GradientDrawable panel(int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        if (stroke != Color.TRANSPARENT) shape.setStroke(dp(2), stroke);
        return shape;
    }

    /**
     * Detaches the overlay from whichever cell holds it and forgets it. It is safe to call when no
     * overlay is shown.
     */
    private void hideActions() {
        if (actionOverlay != null) {
            ViewGroup parent = (ViewGroup) actionOverlay.getParent();
            if (parent != null) parent.removeView(actionOverlay);
            actionOverlay = null;
        }
    }

    /**
     * Adds a weighted column holding a 56dp round ActionButton that draws its own glyph, plus a
     * caption that stays hidden. The label is kept only as the content description. The close
     * button ("×") keeps the brighter fill even when unfocused, and a focused button grows by 8
     * percent with a text-coloured stroke.
     */
    private Button iconButton(LinearLayout parent, String icon, String label, Runnable action) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        itemParams.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(item, itemParams);
        Button button = new ActionButton(icon);
        button.setText("");
        button.setContentDescription(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(25);
        button.setPadding(0, 0, 0, 0);
        button.setBackground(panel("×".equals(icon) ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f)
                : PlayerPalette.surface(this), Color.TRANSPARENT, 40));
        item.addView(button, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView caption = new TextView(this);
        caption.setText(label);
        caption.setTextColor(Color.WHITE);
        caption.setTextSize(11);
        caption.setGravity(Gravity.CENTER);
        caption.setVisibility(View.GONE);
        item.addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        button.setOnFocusChangeListener((v, focused) -> {
            button.setBackground(panel("×".equals(icon) || focused
                    ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f) : PlayerPalette.surface(this),
                    focused ? PlayerPalette.text(this) : Color.TRANSPARENT, 40));
            button.setScaleX(focused ? 1.08f : 1f);
            button.setScaleY(focused ? 1.08f : 1f);
        });
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * An empty slot goes straight to the channel picker. Otherwise an overlay with change, layout,
     * play/pause, listen and close buttons covers the cell.
     */
    private void actions(int slot) {
        activeSlot = slot;
        if (channels[slot] == null) {
            choose(slot, "", 0);
            return;
        }
        hideActions();
        actionOverlay = new LinearLayout(this);
        actionOverlay.setOrientation(LinearLayout.VERTICAL);
        actionOverlay.setGravity(Gravity.CENTER);
        actionOverlay.setPadding(dp(8), dp(8), dp(8), dp(8));
        actionOverlay.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 235));
        TextView name = new TextView(this);
        name.setText(channels[slot].optString("name"));
        name.setTextColor(Color.WHITE);
        name.setTextSize(19);
        name.setGravity(Gravity.CENTER);
        actionOverlay.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        actionOverlay.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Button change = iconButton(row, "+", L("تغيير القناة", "Channel"), () -> choose(slot, "", 0));
        iconButton(row, "▦", L("التقسيمة", "Layout"), this::showLayouts);
        // When a player exists, Pause/Play only flips playWhenReady. With no player, for example
        // after fail released it, the press restarts the stream with paused cleared, whatever the
        // flag was. Calling actions again rebuilds the overlay so the icon and label match the new
        // state.
        iconButton(row, paused[slot] ? "▶" : "Ⅱ", L(paused[slot] ? "تشغيل" : "إيقاف",
                paused[slot] ? "Play" : "Pause"), () -> {
            paused[slot] = !paused[slot];
            ExoPlayer player = players[slot];
            if (player == null) {
                paused[slot] = false;
                retries[slot] = 0;
                start(slot);
            } else {
                player.setPlayWhenReady(!paused[slot]);
                status(slot, L(paused[slot] ? "متوقف مؤقتًا" : "مباشر", paused[slot] ? "Paused" : "Live"));
            }
            actions(slot);
        });
        // If this slot is heard, the button mutes everything. Otherwise policy.sound moves the
        // sound to this slot, and applyAudio pushes the result to every player and caption.
        iconButton(row, policy.audible(slot) ? "♫" : "♪", L(policy.audible(slot) ? "كتم الصوت" : "اسمع هنا",
                policy.audible(slot) ? "Mute" : "Listen"), () -> {
            if (policy.audible(slot)) policy.muted = true;
            else policy.sound(slot);
            applyAudio();
            actions(slot);
        });
        LinearLayout closing = new LinearLayout(this);
        closing.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams closingParams = new LinearLayout.LayoutParams(dp(88), WRAP_CONTENT);
        closingParams.topMargin = dp(12);
        actionOverlay.addView(closing, closingParams);
        iconButton(closing, "×", L("إغلاق", "Close"), () -> {
            hideActions();
            cells[slot].requestFocus();
        });
        // The overlay fills the cell it belongs to, and focus starts on the change-channel button.
        cells[slot].addView(actionOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        change.requestFocus();
    }

    /**
     * Bumping pickerEpoch makes any channel load still in flight drop its result. The category
     * scroll position is saved for the next picker. Clearing layoutButtons and the list references
     * ends the modal key handling in dispatchKeyEvent, and the grid becomes focusable again.
     */
    private void closePicker() {
        pickerEpoch++;
        if (categoryList != null && categoryList.getChildCount() > 0) {
            categoryScrollFirst = categoryList.getFirstVisiblePosition();
            categoryScrollTop = categoryList.getChildAt(0).getTop();
        }
        layoutButtons = null;
        categoryList = channelList = null;
        if (backgroundRoot != null)
            backgroundRoot.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        if (picker != null) {
            stage.removeView(picker);
            picker = null;
        }
    }

    /**
     * Clamps the cursor into the button range, so 7 becomes 4 and -1 becomes 0. It repaints every
     * tile so only the cursor tile has the bright fill and stroke, then moves focus to it.
     */
    private void focusLayout(int position) {
        if (layoutButtons == null) return;
        layoutCursor = Math.max(0, Math.min(layoutButtons.length - 1, position));
        for (int index = 0; index < layoutButtons.length; index++) {
            layoutButtons[index].setBackground(panel(index == layoutCursor
                            ? PlayerPalette.shade(PlayerPalette.surface(this), 1.3f) : PlayerPalette.surface(this),
                    index == layoutCursor ? PlayerPalette.text(this) : PlayerPalette.alpha(PlayerPalette.text(this), 70), 12));
        }
        layoutButtons[layoutCursor].requestFocus();
    }

    /**
     * Opens the layout chooser over the grid. While layoutButtons is non-null, dispatchKeyEvent
     * steers it by hand, so focus on the grid below is blocked.
     */
    private void showLayouts() {
        hideActions();
        closePicker();
        picker = new FrameLayout(this);
        picker.setBackground(new LoadingBackground(this));
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        stage.addView(picker, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        backgroundRoot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout dialog = new LinearLayout(this);
        dialog.setOrientation(LinearLayout.VERTICAL);
        dialog.setGravity(Gravity.CENTER);
        dialog.setPadding(dp(22), dp(20), dp(22), dp(20));
        picker.addView(dialog, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView heading = new TextView(this);
        heading.setText(L("عدد الشاشات والتقسيمة", "Screen count and layout"));
        heading.setTextSize(24);
        heading.setTextColor(Color.WHITE);
        dialog.addView(heading);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        dialog.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The tiles show modes in the order 1, 3, 0, 2, each paired with the label at the same
        // index. Slots 0–3 hold the tiles and slot 4 holds the close button, which is why the
        // array has five entries.
        int[] modes = new int[]{1, 3, 0, 2};
        String[] labels = new String[]{L("شاشتان", "2 screens"), L("٣ شاشات", "3 screens"),
                L("٤ شاشات", "4 screens"), L("كبيرة + ٣", "Large + 3")};
        layoutButtons = new Button[5];
        int initial = 0;
        for (int index = 0; index < modes.length; index++) {
            final int requested = modes[index];
            Button choice = new LayoutTile(requested, labels[index]);
            layoutButtons[index] = choice;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(135), 1);
            params.setMargins(dp(6), 0, dp(6), 0);
            row.addView(choice, params);
            choice.setOnClickListener(v -> {
                policy.layout(requested);
                closePicker();
                applyLayout();
                // The active slot may now be hidden; for example, activeSlot 3 with two visible
                // cells sends focus to cell 1.
                cells[Math.min(activeSlot, policy.visible() - 1)].requestFocus();
            });
            // The tile matching the current mode gets the cursor first. If none matches, tile 0
            // does.
            if (requested == policy.layout) initial = index;
        }
        layoutButtons[4] = button(dialog, L("إغلاق", "Close"), () -> {
            closePicker();
            cells[Math.min(activeSlot, policy.visible() - 1)].requestFocus();
        });
        layoutButtons[4].setLayoutParams(new LinearLayout.LayoutParams(dp(150), dp(48)));
        focusLayout(initial);
    }

    private TextView columnHeading(String label) {
        TextView heading = new TextView(this);
        heading.setText(label);
        heading.setTextSize(18);
        heading.setTextColor(Color.WHITE);
        heading.setGravity(Gravity.CENTER);
        heading.setBackgroundColor(PlayerPalette.shade(PlayerPalette.surface(this), 1.2f));
        heading.setPadding(dp(8), dp(10), dp(8), dp(10));
        return heading;
    }

    /**
     * Rebuilds the two-column channel picker for a slot and loads page page (0-based) of the
     * slot's category, filtered by search, on the worker. It does nothing while the activity is
     * not running.
     */
    private void choose(int slot, String search, int page) {
        if (!running) return;
        // An empty slot with no category of its own starts in whichever category was picked last
        // anywhere.
        if (channels[slot] == null && selectedCategory[slot].isEmpty()) {
            selectedCategory[slot] = lastCategory;
            selectedCategoryName[slot] = lastCategoryName;
        }
        hideActions();
        // Keeps the column that had the cursor before the rebuild, so paging through channels
        // stays in the channel column.
        boolean rememberedColumn = categoryColumn;
        closePicker();
        categoryColumn = rememberedColumn;
        pickerSlot = slot;
        pickerPage = page;
        channelCursor = 0;
        // This load's identity. The posted result is applied only if no other choose, closePicker
        // or onPause has bumped pickerEpoch since.
        int epoch = ++pickerEpoch;
        picker = new FrameLayout(this);
        picker.setBackground(new LoadingBackground(this));
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        // Neither the picker nor its lists take real focus. dispatchKeyEvent moves categoryCursor
        // and channelCursor itself, and the adapter paints the highlight from those fields.
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.requestFocus();
        stage.addView(picker, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        backgroundRoot.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);
        body.setPadding(dp(4), dp(4), dp(4), dp(4));
        picker.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout categoryColumnLayout = new LinearLayout(this);
        LinearLayout channelColumnLayout = new LinearLayout(this);
        categoryColumnLayout.setOrientation(LinearLayout.VERTICAL);
        channelColumnLayout.setOrientation(LinearLayout.VERTICAL);
        body.addView(categoryColumnLayout, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        body.addView(channelColumnLayout, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        categoryColumnLayout.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 215));
        channelColumnLayout.setBackgroundColor(PlayerPalette.alpha(PlayerPalette.surface(this), 205));
        categoryColumnLayout.addView(columnHeading(L("التصنيفات", "CATEGORY")), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        channelColumnLayout.addView(columnHeading(L("قنوات مباشرة", "LIVE TV CHANNEL")), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ListView categoryView = new ListView(this);
        ListView channelView = new ListView(this);
        categoryList = categoryView;
        channelList = channelView;
        ListView[] columns = new ListView[]{categoryView, channelView};
        for (ListView list : columns) {
            list.setFocusable(true);
            list.setFocusableInTouchMode(true);
            list.setItemsCanFocus(false);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setDivider(new ColorDrawable(PlayerPalette.alpha(PlayerPalette.text(this), 45)));
            list.setDividerHeight(dp(1));
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        }
        categoryColumnLayout.addView(categoryView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        channelColumnLayout.addView(channelView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        TextView status = new TextView(this);
        status.setText(L("جارٍ التحميل…", "Loading…"));
        status.setTextColor(Color.WHITE);
        status.setPadding(dp(12), dp(6), dp(12), dp(6));
        channelColumnLayout.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        worker.execute(() -> {
            try {
                JSONObject categoryPayload = IptvStore.get(this).categories("live");
                JSONArray categories = categoryPayload.getJSONArray("items");
                // Two fixed entries come before the store's categories: position 0 is favorites,
                // position 1 is all channels, and position n ≥ 2 maps to categories[n - 2]. The
                // initial selection is all channels unless the slot's stored id matches.
                String[] categoryNames = new String[categories.length() + 2];
                categoryNames[0] = L("المفضلة", "FAVORITES");
                categoryNames[1] = L("كل القنوات", "ALL CHANNELS");
                int initialCategory = "@favorites".equals(selectedCategory[slot]) ? 0 : 1;
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    // Name and id each fall back from the category_* key to the plain key.
                    categoryNames[i + 2] = category.optString("category_name", category.optString("name"));
                    if (category.optString("category_id", category.optString("id")).equals(selectedCategory[slot]))
                        initialCategory = i + 2;
                }
                JSONObject channelPayload;
                if ("@favorites".equals(selectedCategory[slot])) {
                    // Favorites are paged locally, 60 per page.
                    JSONArray pageItems = new JSONArray();
                    // For example, with 130 favorites, page 1 covers indices 60–119 and hasMore is
                    // true (120 < 130), while page 2 covers 120–129 and hasMore is false (180 ≥
                    // 130).
                    for (int i = 60 * page; i < Math.min(favoriteChannels.length(), 60 * page + 60); i++)
                        pageItems.put(favoriteChannels.getJSONObject(i));
                    channelPayload = new JSONObject().put("items", pageItems).put("total", favoriteChannels.length())
                            .put("hasMore", (page + 1) * 60 < favoriteChannels.length());
                } else {
                    // Asks the store for one alphabetical page of live channels in the chosen
                    // category, with the search text cut to 100 characters.
                    channelPayload = IptvStore.get(this).list(new JSONObject().put("kind", "live")
                            .put("category", selectedCategory[slot]).put("scopeCategory", true)
                            .put("page", page).put("search", search.substring(0, Math.min(search.length(), 100)))
                            .put("order", "az"));
                }
                // Channel names are pulled out on the worker so the main thread only builds
                // adapters.
                JSONArray channelItems = channelPayload.getJSONArray("items");
                String[] names = new String[channelItems.length()];
                for (int i = 0; i < names.length; i++) names[i] = channelItems.getJSONObject(i).optString("name");
                int categorySelection = initialCategory;
                main.post(() -> {
                    // Dropped if the activity paused, another picker load started, or the picker
                    // was closed while the worker ran.
                    if (!running || epoch != pickerEpoch || picker == null) return;
                    pickerMore = channelPayload.optBoolean("hasMore");
                    status.setText((selectedCategoryName[slot].isEmpty() ? L("كل القنوات", "All channels") : selectedCategoryName[slot])
                            + " · " + (page + 1) + " · " + channelPayload.optInt("total") + L(" قناة · رجوع للإغلاق", " channels · Back to close"));
                    categoryCursor = categorySelection;
                    categoryView.setAdapter(adapter(categoryNames));
                    channelView.setAdapter(adapter(names));
                    categoryView.setItemChecked(categorySelection, true);
                    // Puts back the scroll position saved by the last closePicker, clamped to the
                    // last category in case the list got shorter.
                    categoryView.setSelectionFromTop(Math.min(categoryScrollFirst, categoryNames.length - 1), categoryScrollTop);
                    // Stores the picked category for this slot and as the global default, then
                    // reloads page 0 with the cursor still on the category column.
                    categoryView.setOnItemClickListener((parent, view, position, id) -> {
                        try {
                            selectedCategory[slot] = position == 0 ? "@favorites"
                                    : position == 1 ? ""
                                    : categories.getJSONObject(position - 2).optString("category_id",
                                    categories.getJSONObject(position - 2).optString("id"));
                            selectedCategoryName[slot] = categoryNames[position];
                            lastCategory = selectedCategory[slot];
                            lastCategoryName = categoryNames[position];
                            categoryColumn = true;
                            choose(slot, "", 0);
                        } catch (Exception ignore) {}
                    });
                    // Only items of kind "live" are accepted. The old player is released before
                    // the new channel is set, and the slot restarts unpaused.
                    channelView.setOnItemClickListener((parent, view, position, id) -> {
                        try {
                            JSONObject selected = channelItems.getJSONObject(position);
                            if ("live".equals(selected.optString("kind"))) {
                                release(slot);
                                channels[slot] = selected;
                                paused[slot] = false;
                                retries[slot] = 0;
                                closePicker();
                                start(slot);
                                cells[slot].requestFocus();
                            }
                        } catch (Exception ignore) {}
                    });
                    // The cursor opens on categories when that column was active or the page came
                    // back empty.
                    focusPickerColumn(categoryColumn || names.length == 0);
                });
            } catch (Exception error) {
                main.post(() -> {
                    if (running && epoch == pickerEpoch && picker != null)
                        status.setText(L("تعذّر تحميل القنوات · اضغط رجوع", "Unable to load channels · press Back"));
                });
            }
        });
    }

    /**
     * Moves the key cursor into one column and scrolls that list so the cursor row is visible.
     * Above the first visible row it becomes the top row; below the last it is placed one row
     * height above the bottom edge. Both lists are redrawn because the highlight in each depends
     * on categoryColumn.
     */
    private void focusPickerColumn(boolean focusCategories) {
        categoryColumn = focusCategories;
        ListView list = focusCategories ? categoryList : channelList;
        if (list == null) return;
        int position = focusCategories ? categoryCursor : channelCursor;
        if (picker != null && !picker.hasFocus()) picker.requestFocus();
        int first = list.getFirstVisiblePosition();
        int last = list.getLastVisiblePosition();
        if (list.getChildCount() > 0 && position < first) {
            list.setSelectionFromTop(position, 0);
        } else if (list.getChildCount() > 0 && position > last) {
            int itemHeight = list.getChildCount() > 0 ? list.getChildAt(0).getHeight() : dp(44);
            list.setSelectionFromTop(position, Math.max(0, list.getHeight() - itemHeight));
        }
        list.setItemChecked(position, true);
        if (categoryList != null) categoryList.invalidateViews();
        if (channelList != null) channelList.invalidateViews();
    }

    /**
     * Two modal modes come before the default handling. The layout picker is recognised by
     * layoutButtons being set, and the channel picker by categoryList being set. In both, DPAD and
     * select key-ups are also consumed, so the framework never acts on them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (picker != null && layoutButtons != null) {
            int key = event.getKeyCode();
            boolean keysLayoutGrid = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                    || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
            if (keysLayoutGrid) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
                    layoutButtons[layoutCursor].performClick();
                } else if (key == KeyEvent.KEYCODE_DPAD_UP) {
                    focusLayout(0);
                } else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    focusLayout(4);
                } else if (layoutCursor < 4) {
                    int next = layoutCursor + (key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
                    focusLayout(Math.max(0, Math.min(3, next)));
                }
                return true;
            }
        }
        if (picker != null && categoryList != null) {
            int key = event.getKeyCode();
            boolean arrow = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                    || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
            boolean select = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
            if (arrow || select) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                // Left and Right only switch columns. Up and Down move within the active column.
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusPickerColumn(true);
                    return true;
                }
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusPickerColumn(false);
                    return true;
                }
                ListView list = categoryColumn ? categoryList : channelList;
                // With no adapter yet, or an empty column, every arrow and select key is
                // swallowed.
                if (list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0) return true;
                int count = list.getAdapter().getCount();
                int position = categoryColumn ? categoryCursor : channelCursor;
                if (select) {
                    // The cursor is clamped in case it points past a shorter list, and the
                    // position is passed again as the item id.
                    list.performItemClick(null, Math.min(position, count - 1), position);
                    return true;
                }
                int next = position + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                // Moving past the last channel loads the next page when hasMore was set, and
                // moving above the first loads the previous page. choose resets channelCursor to
                // 0, so even going back a page the cursor lands on the first row.
                if (!categoryColumn && next >= count && pickerMore) {
                    choose(pickerSlot, "", pickerPage + 1);
                    return true;
                }
                if (!categoryColumn && next < 0 && pickerPage > 0) {
                    choose(pickerSlot, "", pickerPage - 1);
                    return true;
                }
                next = Math.max(0, Math.min(count - 1, next));
                if (categoryColumn) categoryCursor = next;
                else channelCursor = next;
                focusPickerColumn(categoryColumn);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Row colours come from the cursor fields, not from ListView selection. The parent list tells
     * category rows from channel rows, and a row is highlighted only when its column owns the
     * cursor.
     */
    private ArrayAdapter<String> adapter(String[] values) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {
            @Override
            public View getView(int position, View converted, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, converted, parent);
                boolean category = parent == categoryList;
                boolean column = category ? categoryColumn : !categoryColumn;
                boolean selected = column && position == (category ? categoryCursor : channelCursor);
                view.setTextColor(selected ? PlayerPalette.text(MultiViewActivity.this) : Color.WHITE);
                view.setTextSize(16);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setPadding(dp(12), dp(8), dp(10), dp(8));
                view.setMinHeight(dp(44));
                int base = PlayerPalette.surface(MultiViewActivity.this);
                view.setBackgroundColor(selected ? PlayerPalette.shade(base, 1.3f)
                        : PlayerPalette.alpha(base, category ? 215 : 205));
                return view;
            }
        };
    }

    /**
     * Back closes the innermost layer first, picker then action overlay. Only with neither open
     * does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (picker != null) {
            closePicker();
            cells[Math.min(activeSlot, policy.visible() - 1)].requestFocus();
        } else if (actionOverlay != null) {
            hideActions();
            cells[activeSlot].requestFocus();
        } else super.onBackPressed();
    }

    /**
     * Sizes and places every cell from the policy rectangles, and releases players in cells that
     * are no longer shown, while keeping their channels so they return when the layout grows.
     */
    private void applyLayout() {
        if (grid == null || grid.getWidth() == 0) return;
        // Width, height and mode all unchanged means nothing to do; the grid and cell layout
        // listeners call this often.
        if (layoutWidth == grid.getWidth() && layoutHeight == grid.getHeight() && layoutMode == policy.layout) return;
        layoutWidth = grid.getWidth();
        layoutHeight = grid.getHeight();
        layoutMode = policy.layout;
        for (int slot = 0; slot < MultiViewPolicy.COUNT; slot++) {
            // Hidden slots lose their player but keep channels[slot] and paused[slot].
            if (slot >= policy.visible()) {
                cells[slot].setVisibility(View.GONE);
                release(slot);
            } else {
                // Only a cell that was GONE counts as newly shown. On the first pass every cell is
                // still VISIBLE from creation, so starting is left to onResume.
                boolean launch = cells[slot].getVisibility() == View.GONE;
                cells[slot].setVisibility(View.VISIBLE);
                float[] rectangle = policy.rectangle(slot);
                // Rectangle values are multiplied by the grid size, so they act as fractions; each
                // cell is shrunk by 6dp and offset by 3dp. For example, with a 1920px grid at
                // density 1, x 0.5 and width 0.5 give a 954px cell at left 963, leaving 6px
                // between neighbours. Math.max keeps sizes at least 1px.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        Math.max(1, (int) (grid.getWidth() * rectangle[2]) - dp(6)),
                        Math.max(1, (int) (grid.getHeight() * rectangle[3]) - dp(6)));
                params.leftMargin = (int) (grid.getWidth() * rectangle[0]) + dp(3);
                params.topMargin = (int) (grid.getHeight() * rectangle[1]) + dp(3);
                cells[slot].setLayoutParams(params);
                // Newly shown cells start one after another, 350 ms apart per slot index (slot 3
                // waits 1050 ms). The delayed check repeats every condition because the state may
                // change in between.
                if (launch && running && channels[slot] != null && !paused[slot]) {
                    int delayed = slot;
                    main.postDelayed(() -> {
                        if (running && delayed < policy.visible() && players[delayed] == null && !paused[delayed]) start(delayed);
                    }, 350L * delayed);
                }
            }
        }
        applyAudio();
    }

    /**
     * Pushes the policy to every player: full volume and audio tracks on for the audible slot,
     * zero volume with audio tracks disabled for the rest. It then rewrites each filled caption,
     * reusing the text after the newline, so the note marker follows the sound.
     */
    private void applyAudio() {
        if (mute != null) mute.setText(L(policy.muted ? "إلغاء الكتم" : "كتم الكل",
                policy.muted ? "Unmute" : "Mute all"));
        for (int i = 0; i < MultiViewPolicy.COUNT; i++) {
            if (players[i] != null) {
                players[i].setVolume(policy.audible(i) ? 1f : 0f);
                players[i].setTrackSelectionParameters(players[i].getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !policy.audible(i)).build());
            }
            if (channels[i] != null) {
                int separator = captions[i].getText().toString().indexOf('\n');
                status(i, separator >= 0 ? captions[i].getText().toString().substring(separator + 1) : "");
            }
        }
    }

    /**
     * Letterboxes the video inside the texture with a scale matrix around the centre, since a
     * TextureView stretches frames to its bounds. For example, a 1920×1080 video (aspect 1.78) in
     * an 800×800 view keeps scaleX 1 and gets scaleY 1/1.78 ≈ 0.56. pixelWidthHeightRatio corrects
     * non-square pixels.
     */
    private void fit(int slot) {
        VideoSize size = sizes[slot];
        TextureView texture = textures[slot];
        if (size == null || size.width == 0 || size.height == 0 || texture.getWidth() == 0 || texture.getHeight() == 0) return;
        float videoAspect = size.width * size.pixelWidthHeightRatio / (float) size.height;
        float viewAspect = texture.getWidth() / (float) texture.getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(videoAspect < viewAspect ? videoAspect / viewAspect : 1f,
                videoAspect > viewAspect ? viewAspect / videoAspect : 1f,
                texture.getWidth() / 2f, texture.getHeight() / 2f);
        texture.setTransform(matrix);
    }

    /**
     * Opens the slot's channel from scratch. The playback URL is resolved on the worker and the
     * player is built on the main thread. The texture stays transparent until the first frame, so
     * the cell shows its background rather than stale or blank video.
     */
    private void start(int slot) {
        release(slot);
        textures[slot].setAlpha(0f);
        if (!running || channels[slot] == null || slot >= policy.visible() || paused[slot]) return;
        // Captured after release bumped the epoch. Any later release or start makes this attempt's
        // callbacks stale.
        int token = epochs[slot];
        JSONObject channel = channels[slot];
        status(slot, L("جارٍ فتح القناة…", "Opening channel…"));
        worker.execute(() -> {
            try {
                String uri = IptvStore.get(this).playback(channel);
                main.post(() -> {
                    if (!running || token != epochs[slot]) return;
                    try {
                        DefaultHttpDataSource.Factory network = new DefaultHttpDataSource.Factory()
                                .setUserAgent("MorphTV/MultiView").setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
                        // Buffers 5–18 s of media, begins playback after 1.2 s (3.5 s after a
                        // rebuffer), and keeps no back buffer. With three or more cells visible
                        // the byte target drops from 12 MiB to 6 MiB per player.
                        DefaultLoadControl buffer = new DefaultLoadControl.Builder()
                                .setBufferDurationsMs(5000, 18000, 1200, 3500)
                                .setTargetBufferBytes((policy.visible() >= 3 ? 6 : 12) * 1048576)
                                .setBackBuffer(0, false).build();
                        ExoPlayer player = new ExoPlayer.Builder(this,
                                new DefaultRenderersFactory(this).setEnableDecoderFallback(true))
                                .setLoadControl(buffer).setMediaSourceFactory(new DefaultMediaSourceFactory(
                                        new DefaultDataSource.Factory(this, network))).build();
                        players[slot] = player;
                        player.setVideoTextureView(textures[slot]);
                        // The false flag leaves audio focus to the activity's own listener instead
                        // of each player asking for it.
                        player.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), false);
                        // With three or more cells visible each stream is capped at 854×480 and
                        // 1.5 Mbit/s, otherwise at 1280×720 and 3.5 Mbit/s. Audio tracks are off
                        // for every slot that is not heard.
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                .setMaxVideoSize(policy.visible() >= 3 ? 854 : 1280,
                                        policy.visible() >= 3 ? 480 : 720)
                                .setMaxVideoBitrate(policy.visible() >= 3 ? 1500000 : 3500000)
                                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, !policy.audible(slot)).build());
                        player.setVolume(policy.audible(slot) ? 1f : 0f);
                        player.addListener(new Player.Listener() {
                            @Override
                            public void onPlaybackStateChanged(int state) {
                                // Events from a replaced or released player are ignored. A live
                                // stream that reaches ENDED is treated as a failure.
                                if (token != epochs[slot]) return;
                                if (state == Player.STATE_READY) {
                                    if (deadlines[slot] != null) main.removeCallbacks(deadlines[slot]);
                                    status(slot, L("مباشر", "Live"));
                                } else if (state == Player.STATE_BUFFERING) {
                                    status(slot, L("جارٍ التخزين المؤقت…", "Buffering…"));
                                } else if (state == Player.STATE_ENDED) {
                                    fail(slot, token);
                                }
                            }

                            @Override
                            public void onPlayerError(PlaybackException error) {
                                // fail checks the token itself. The playback error code picks the
                                // message.
                                fail(slot, token, error.errorCode);
                            }

                            @Override
                            public void onRenderedFirstFrame() {
                                if (token == epochs[slot]) {
                                    textures[slot].setAlpha(1f);
                                    retries[slot] = 0;
                                    status(slot, L("مباشر", "Live"));
                                }
                            }

                            @Override
                            public void onVideoSizeChanged(VideoSize size) {
                                if (token == epochs[slot]) {
                                    sizes[slot] = size;
                                    fit(slot);
                                }
                            }
                        });
                        // If the stream has not reached READY within 20 s, the slot fails. READY
                        // and release both cancel this runnable.
                        deadlines[slot] = () -> fail(slot, token);
                        main.postDelayed(deadlines[slot], 20000);
                        player.setMediaItem(MediaItem.fromUri(uri));
                        player.prepare();
                        player.play();
                    } catch (Exception error) {
                        fail(slot, token);
                    }
                });
            } catch (Exception error) {
                // The playback URL could not be resolved; the failure is posted so it runs on the
                // main thread against the same token.
                main.post(() -> fail(slot, token));
            }
        });
    }

    /**
     * Failure with no playback error code, so the generic message is shown without a code.
     */
    private void fail(int slot, int token) {
        fail(slot, token, 0);
    }

    /**
     * Stale or post-pause failures are ignored. Otherwise the player is released and the slot
     * marked paused so nothing retries on its own; the caption tells the user to press OK then
     * Play. For example, error 2001 falls in the 2000–2999 range and shows the stream-connection
     * message followed by " · 2001".
     */
    private void fail(int slot, int token, int errorCode) {
        if (!running || token != epochs[slot]) return;
        release(slot);
        textures[slot].setAlpha(0f);
        paused[slot] = true;
        // 4001/4003: decoder errors; 2000-2999: network and I/O errors.
        String reason = errorCode == 4001 || errorCode == 4003
                ? L("تعذّر تشغيل مفكك الفيديو", "Video decoder failed")
                : errorCode >= 2000 && errorCode < 3000
                ? L("تعذّر اتصال البث", "Stream connection failed")
                : L("تعذّر التشغيل", "Playback unavailable");
        status(slot, reason + (errorCode > 0 ? " · " + errorCode : "")
                + L(" · OK ثم تشغيل", " · OK then Play"));
    }

    /**
     * The epoch is bumped first, so callbacks already queued by this player fail their token
     * check. The field is cleared before ExoPlayer.release so no other code can reach the released
     * player. The cached video size goes with it, so fit waits for the next player's size.
     */
    private void release(int slot) {
        epochs[slot]++;
        if (deadlines[slot] != null) {
            main.removeCallbacks(deadlines[slot]);
            deadlines[slot] = null;
        }
        ExoPlayer player = players[slot];
        if (player != null) {
            players[slot] = null;
            player.release();
        }
        sizes[slot] = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // running is set before anything is scheduled, because every delayed start and posted
        // picker result checks it.
        running = true;
        ParentalTimer.enter(this, "local.tvmorph.tv.play");
        if (audio != null) audio.requestAudioFocus(audioFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Restarts the unpaused, visible slots 350 ms apart, skipping any slot that already has a
        // player by the time its turn comes.
        for (int slot = 0; slot < MultiViewPolicy.COUNT; slot++) {
            if (channels[slot] != null && !paused[slot] && slot < policy.visible()) {
                int delayed = slot;
                main.postDelayed(() -> {
                    if (running && players[delayed] == null && !paused[delayed] && delayed < policy.visible()) start(delayed);
                }, 350L * slot);
            }
        }
        // Posted so the grid has been measured. applyLayout returns early on a zero width.
        grid.post(this::applyLayout);
    }

    @Override
    protected void onPause() {
        // Cleared first so worker results posted later bail out. Closing the picker, hiding the
        // overlay and releasing every player still keeps channels[] for onResume to restart.
        running = false;
        pickerEpoch++;
        closePicker();
        hideActions();
        for (int slot = 0; slot < MultiViewPolicy.COUNT; slot++) release(slot);
        if (audio != null) audio.abandonAudioFocus(audioFocus);
        ParentalTimer.leave("local.tvmorph.tv.play");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts running store calls, and removeCallbacksAndMessages(null) drops
        // every pending delayed start and posted result.
        closed = true;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("layout", policy.layout);
        state.putInt("audio", policy.audio);
        state.putBoolean("muted", policy.muted);
        for (int slot = 0; slot < MultiViewPolicy.COUNT; slot++) {
            if (channels[slot] != null) state.putString("channel" + slot, channels[slot].toString());
            state.putBoolean("paused" + slot, paused[slot]);
            state.putString("category" + slot, selectedCategory[slot]);
            state.putString("categoryName" + slot, selectedCategoryName[slot]);
        }
    }

    /**
     * A layout-picker tile that draws a small preview of its mode. It uses a separate
     * MultiViewPolicy so the preview never changes the live layout.
     */
    private final class LayoutTile extends Button {
        private final int mode;
        private final String label;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LayoutTile(int mode, String label) {
            super(MultiViewActivity.this);
            this.mode = mode;
            this.label = label;
            setText("");
            setContentDescription(label);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            MultiViewPolicy preview = new MultiViewPolicy();
            preview.layout(mode);
            // The preview frame is inset 14dp left and right, starts 10dp from the top, and is at
            // most 82dp tall while leaving 48dp for the label. Each rectangle is scaled into it
            // and shrunk by 2px per side.
            float left = dp(14);
            float frameWidth = getWidth() - left * 2;
            float frameHeight = Math.min(dp(82), getHeight() - dp(48));
            paint.setStyle(Paint.Style.FILL);
            for (int slot = 0; slot < preview.visible(); slot++) {
                float[] rectangle = preview.rectangle(slot);
                paint.setColor(PlayerPalette.accent(MultiViewActivity.this));
                canvas.drawRoundRect(left + rectangle[0] * frameWidth + 2, dp(10) + rectangle[1] * frameHeight + 2,
                        left + (rectangle[0] + rectangle[2]) * frameWidth - 2, dp(10) + (rectangle[1] + rectangle[3]) * frameHeight - 2,
                        dp(3), dp(3), paint);
            }
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(17));
            canvas.drawText(label, getWidth() / 2f, getHeight() - dp(12), paint);
        }
    }

    /**
     * A round action button that draws its glyph with strokes and paths instead of text. It works
     * in a 26-unit box centred on the button.
     */
    private final class ActionButton extends Button {
        private final String symbol;
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        ActionButton(String symbol) {
            super(MultiViewActivity.this);
            this.symbol = symbol;
        }

        @Override protected void onDraw(Canvas canvas) {
            // The scale factor is dp(26)/26, roughly the display density, so the fixed coordinates
            // below stay the same physical size on every screen.
            super.onDraw(canvas); canvas.save(); canvas.translate(getWidth()/2f, getHeight()/2f); canvas.scale(dp(26)/26f,dp(26)/26f);
            pen.setColor(Color.WHITE); pen.setStrokeWidth(2.3f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStyle(Paint.Style.STROKE);
            // "+", "×", "▦", "Ⅱ" and "▶" each draw their own shape. Any other symbol draws a
            // speaker outline, adding an arc for "♫" or a diagonal line for anything else.
            if ("+".equals(symbol)) { canvas.drawLine(-9,0,9,0,pen); canvas.drawLine(0,-9,0,9,pen); }
            else if ("×".equals(symbol)) { canvas.drawLine(-8,-8,8,8,pen); canvas.drawLine(-8,8,8,-8,pen); }
            else if ("▦".equals(symbol)) { canvas.drawRoundRect(-10,-8,10,8,2,2,pen); canvas.drawLine(0,-8,0,8,pen); canvas.drawLine(-10,0,10,0,pen); }
            else if ("Ⅱ".equals(symbol)) { pen.setStyle(Paint.Style.FILL); canvas.drawRoundRect(-8,-10,-3,10,1,1,pen); canvas.drawRoundRect(3,-10,8,10,1,1,pen); }
            else if ("▶".equals(symbol)) { pen.setStyle(Paint.Style.FILL); Path p=new Path(); p.moveTo(-6,-10); p.lineTo(10,0); p.lineTo(-6,10); p.close(); canvas.drawPath(p,pen); }
            else { Path p=new Path(); p.moveTo(-10,-4); p.lineTo(-5,-4); p.lineTo(2,-10); p.lineTo(2,10); p.lineTo(-5,4); p.lineTo(-10,4); p.close(); canvas.drawPath(p,pen); if("♫".equals(symbol)) canvas.drawArc(0,-9,14,9,-60,120,false,pen); else canvas.drawLine(5,-7,12,7,pen); }
            // Undoes the translate and scale so the button's own drawing state is unchanged for
            // the next frame.
            canvas.restore();
        }
    }
}
