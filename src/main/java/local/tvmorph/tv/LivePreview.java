/*
 * Shows a muted live video inside a rectangle of the WebView, scaled from the page's viewport
 * coordinates. `request` parses an item from the page, stamps it with a new generation token and
 * stores it as the single pending job. One worker thread resolves the stream and posts the result
 * to the main thread, where `show` builds the player only if that token is still current. `stop`
 * and `close` bump the generation so late results, player events and the timeout are ignored, and
 * `clear` releases the player and removes its views. Progress goes back to the page through
 * `state`.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Muted live preview player placed over the matching area of the web layout. */
final class LivePreview {
  /**
   * Called on the worker thread to turn a preview item into a stream URI; a thrown exception is
   * reported to the page as an "error" state for that item's id.
   */
  interface Resolver {
    String stream(JSONObject item) throws Exception;
  }

  private final Activity activity;
  private final FrameLayout root;
  private final WebView web;
  private final Resolver resolver;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Each request and each `stop` increments this; a result, player listener or timeout acts only
   * while its token still equals the current value, so older work is dropped.
   */
  private final AtomicInteger generation = new AtomicInteger();
  /**
   * Holds only the newest job: a request arriving before the worker takes the previous one
   * overwrites it, so rapid changes resolve just the last item.
   */
  private final AtomicReference<Job> pending = new AtomicReference<Job>();
  /**
   * True while a worker loop is queued or running, so `schedule` submits at most one loop at a
   * time.
   */
  private final AtomicBoolean resolving = new AtomicBoolean();

  /**
   * Player, views, timeout and `current` are read and written from main-thread code: `show`,
   * `clear`, listeners and posted runnables.
   */
  private ExoPlayer video;
  private FrameLayout holder;
  private Runnable timeout;
  private volatile boolean enabled;
  private volatile boolean closed;

  /**
   * Id of the item being shown, or empty when nothing is shown.
   */
  private String current = "";

  private static final class Job {
    final JSONObject item;
    final int token;

    Job(JSONObject item, int token) {
      this.item = item;
      this.token = token;
    }
  }

  LivePreview(Activity activity, FrameLayout root, WebView web, Resolver resolver) {
    this.activity = activity;
    this.root = root;
    this.web = web;
    this.resolver = resolver;
  }

  /**
   * Disabling also tears down any running preview at once.
   */
  void active(boolean value) {
    enabled = value;
    if (!value) stop();
  }

  void request(String rawJson) {
    if (!enabled || closed) return;
    try {
      JSONObject item = new JSONObject(rawJson);
      // Malformed JSON, a kind other than "live", or an id that is not 1 to 14 digits is ignored
      // without reporting anything.
      if (!"live".equals(item.optString("kind")) || !item.optString("id").matches("[0-9]{1,14}")) return;
      pending.set(new Job(item, generation.incrementAndGet()));
      schedule();
    } catch (Exception ignored) {
    }
  }

  /**
   * The compare-and-set lets only one caller submit the loop; other callers rely on that loop or
   * its `finally` check to pick up their job.
   */
  private void schedule() {
    if (closed || !resolving.compareAndSet(false, true)) return;
    try {
      worker.execute(
          () -> {
            try {
              // Drains `pending` until empty, so a request made during a slow resolve is handled
              // in the same task.
              while (true) {
                final Job job = pending.getAndSet(null);
                if (job == null) return;
                try {
                  final String stream = resolver.stream(job.item);
                  // View and player work must run on the main thread, and the conditions are
                  // checked again there because they may have changed during the resolve.
                  main.post(
                      () -> {
                        if (enabled && !closed && job.token == generation.get() && !activity.isFinishing()) {
                          show(job, stream);
                        }
                      });
                } catch (Exception error) {
                  // A failed resolve clears and reports an error only if no newer request or stop
                  // has happened since.
                  main.post(
                      () -> {
                        if (job.token == generation.get()) {
                          clear();
                          state(job.item.optString("id"), "error");
                        }
                      });
                }
              }
            } finally {
              // After releasing the flag, a job stored between the final empty `getAndSet` and
              // this reset would otherwise wait until the next request, because that request's own
              // `schedule` call was refused.
              resolving.set(false);
              if (pending.get() != null && !closed) schedule();
            }
          });
    } catch (RejectedExecutionException stopped) {
      // Thrown once `close` has shut the executor down; the flag is reset and the job is dropped.
      resolving.set(false);
    }
  }

  /**
   * Maps the page rectangle to WebView pixels. Example: viewport 1920×1080 and WebView 1280×720
   * give scale 2/3, so x=300, y=150, width=480, height=270 become 200, 100, 320, 180.
   */
  private void show(Job job, String stream) {
    clear();
    final int token = job.token;
    current = job.item.optString("id");
    double sourceWidth = job.item.optDouble("viewportWidth", 0);
    double sourceHeight = job.item.optDouble("viewportHeight", 0);
    // A missing or non-positive viewport size means no player is created.
    if (sourceWidth <= 0 || sourceHeight <= 0) {
      return;
    }
    double scaleX = web.getWidth() / sourceWidth;
    double scaleY = web.getHeight() / sourceHeight;
    int x = Math.max(0, (int) (job.item.optDouble("x") * scaleX));
    int y = Math.max(0, (int) (job.item.optDouble("y") * scaleY));
    // Width and height are cut to the space left right of and below the origin; negative origins
    // are clamped to 0.
    int width = Math.min(web.getWidth() - x, (int) (job.item.optDouble("width") * scaleX));
    int height = Math.min(web.getHeight() - y, (int) (job.item.optDouble("height") * scaleY));
    // Areas smaller than 40×30 pixels are skipped.
    if (width < 40 || height < 30) {
      current = "";
      return;
    }

    // Both views refuse focus, clicks and accessibility, so remote navigation and screen readers
    // stay with the web layout.
    TextureView texture = new TextureView(activity);
    texture.setFocusable(false);
    texture.setFocusableInTouchMode(false);
    texture.setClickable(false);
    texture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    FrameLayout.LayoutParams attach = new FrameLayout.LayoutParams(width, height);
    attach.leftMargin = x;
    attach.topMargin = y;
    holder = new FrameLayout(activity);
    holder.setFocusable(false);
    holder.setFocusableInTouchMode(false);
    holder.setClickable(false);
    holder.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    holder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // Opaque dark fill shows until the first video frame arrives.
    holder.setBackgroundColor(0xFF040B14);
    holder.addView(texture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    root.addView(holder, attach);

    try {
      // A failure here or in player setup is caught below and reported as an error.
      String userAgent = "MorphTV/" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      DefaultHttpDataSource.Factory http =
          new DefaultHttpDataSource.Factory()
              .setUserAgent(userAgent)
              .setConnectTimeoutMs(8000)
              .setReadTimeoutMs(12000);
      // Small buffers: play after 500 ms of media (1 s after a rebuffer), keep 1.5–8 s or about 8
      // MiB, and keep no back buffer.
      DefaultLoadControl load =
          new DefaultLoadControl.Builder()
              .setBufferDurationsMs(1500, 8000, 500, 1000)
              .setTargetBufferBytes(8 << 20)
              .setPrioritizeTimeOverSizeThresholds(false)
              .setBackBuffer(0, false)
              .build();
      ExoPlayer player =
          new ExoPlayer.Builder(activity, new DefaultRenderersFactory(activity).setEnableDecoderFallback(true))
              .setLoadControl(load)
              .setMediaSourceFactory(
                  new DefaultMediaSourceFactory(new DefaultDataSource.Factory(activity, http)))
              .build();
      // Assigned before the listener is added; callbacks compare `video` with their own player so
      // events from a released player are ignored.
      video = player;
      // Passing false skips audio focus handling; with volume 0 and audio tracks disabled the
      // preview stays silent.
      player.setAudioAttributes(
          new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
          false);
      player.setVolume(0f);
      player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build());
      player.setVideoTextureView(texture);
      player.addListener(
          new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playerState) {
              if (token != generation.get() || video != player) return;
              // Reaching READY cancels the timeout; reaching ENDED is reported as an error, the
              // same as a playback failure.
              if (playerState == Player.STATE_READY) {
                if (timeout != null) main.removeCallbacks(timeout);
                state(current, "playing");
              } else if (playerState == Player.STATE_ENDED) {
                String id = current;
                clear();
                state(id, "error");
              }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
              if (token != generation.get() || video != player) return;
              String id = current;
              clear();
              state(id, "error");
            }
          });
      // If the player has not reached READY within 15 seconds, it is torn down and an error is
      // reported.
      timeout =
          () -> {
            if (token != generation.get() || video != player) return;
            String id = current;
            clear();
            state(id, "error");
          };
      main.postDelayed(timeout, 15_000L);
      player.setMediaItem(MediaItem.fromUri(stream));
      player.prepare();
      player.setPlayWhenReady(true);
    } catch (Exception error) {
      String id = current;
      clear();
      state(id, "error");
    }
  }

  /**
   * Calls the page hook only if `window.TvIptvLayout.previewState` exists; `JSONObject.quote`
   * turns id and value into escaped script string literals.
   */
  private void state(String id, String value) {
    if (closed || web == null) return;
    web.evaluateJavascript(
        "if(window.TvIptvLayout&&TvIptvLayout.previewState)TvIptvLayout.previewState("
            + JSONObject.quote(id)
            + ","
            + JSONObject.quote(value)
            + ")",
        null);
  }

  /**
   * Cancels the timeout, releases the player, removes its views and resets `current`; with nothing
   * shown it only resets `current`.
   */
  private void clear() {
    if (timeout != null) {
      main.removeCallbacks(timeout);
      timeout = null;
    }
    if (video != null) {
      ExoPlayer captured = video;
      video = null;
      captured.release();
      if (holder != null) {
        root.removeView(holder);
        holder = null;
      }
    }
    current = "";
  }

  void stop() {
    // Incrementing first invalidates queued results and player callbacks at once, even when the
    // teardown itself has to be posted to the main thread.
    generation.incrementAndGet();
    pending.set(null);
    if (Looper.myLooper() == Looper.getMainLooper()) clear();
    else main.post(this::clear);
  }

  /**
   * `closed` is set first so `schedule` and `state` refuse further work; `shutdownNow` interrupts
   * a resolve that is still running.
   */
  void close() {
    closed = true;
    enabled = false;
    stop();
    worker.shutdownNow();
  }
}
