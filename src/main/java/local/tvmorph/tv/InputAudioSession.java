/*
 * Requests media audio focus for a TvView and ties the view's stream volume to it: 1 while focus
 * is held, 0 otherwise. InputActivity acquires before tuning and releases on a failed tune, on
 * pause and on destroy. An epoch counter turns callbacks from a request that has since been
 * released into no-ops.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.tv.TvView;
import android.os.Handler;
import android.os.Looper;

// Holds media audio focus for a TvView and mutes the view whenever focus is not held.
final class InputAudioSession {
  private final AudioManager manager;
  private final TvView view;
  private AudioFocusRequest request;
  private boolean granted;
  /**
   * Bumped by every acquire that builds a request and by every release.
   */
  private int epoch;

  InputAudioSession(Context context, TvView view) {
    manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.view = view;
  }

  /**
   * If focus is already held, it only unmutes. Otherwise it releases any earlier request before
   * building a new one, and returns false with no AudioManager.
   */
  boolean acquire() {
    if (granted) {
      volume(1f);
      return true;
    }
    release();
    if (manager == null) return false;
    // Focus changes from an older request are ignored.
    final int generation = ++epoch;
    request =
        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build())
            .setOnAudioFocusChangeListener(
                change -> {
                  // For example, acquire captures generation 1, then release makes epoch 2, so a
                  // late loss callback for generation 1 returns here.
                  if (generation != epoch || request == null) return;
                  // Any change other than a full gain, including a transient loss or a duck,
                  // mutes. A later gain unmutes.
                  granted = change == AudioManager.AUDIOFOCUS_GAIN;
                  volume(granted ? 1f : 0f);
                },
                new Handler(Looper.getMainLooper()))
            .build();
    try {
      // A RuntimeException from the request counts as refused, leaving the view muted.
      granted = manager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } catch (RuntimeException ignored) {
      granted = false;
    }
    volume(granted ? 1f : 0f);
    return granted;
  }

  void volume(float level) {
    try {
      view.setStreamVolume(level);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Nulls the request and bumps the epoch before abandoning it, so a listener firing during or
   * after the abandon does nothing.
   */
  void release() {
    epoch++;
    AudioFocusRequest held = request;
    request = null;
    granted = false;
    volume(0f);
    if (manager != null && held != null) {
      try {
        manager.abandonAudioFocusRequest(held);
      } catch (RuntimeException ignored) {
      }
    }
  }
}
