package local.tvmorph.tv;

import android.app.Activity;

// Stops the app's other playback before a TV input takes over.
final class InputAudioHandoff {
  /**
   * Radio, adhan and an active player activity are all stopped. The active player may be null.
   */
  static void prepare(Activity activity) {
    RadioPlayback.get(activity).stop();
    AdhanPlayback.get(activity).stopForInput();
    PlayerActivity active = PlayerActivity.active;
    if (active != null) active.leaveForInput();
  }

  private InputAudioHandoff() {}
}
