/*
 * Opens a TV input in an external viewer after stopping the app's other playback. A playable input
 * opens by its passthrough channel URI, any other by its channel-list URI. If that throws, a
 * playable input opens in InputActivity instead, and the exception is rethrown for the others.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;
import android.media.tv.TvContract;

final class InputLaunch {
  static void open(Activity activity, String inputId, boolean playable) {
    InputAudioHandoff.prepare(activity);
    try {
      ExternalLaunch.open(
          activity,
          new Intent(
              Intent.ACTION_VIEW,
              playable
                  ? TvContract.buildChannelUriForPassthroughInput(inputId)
                  : TvContract.buildChannelsUriForInput(inputId)));
    } catch (RuntimeException e) {
      // Passthrough inputs fall back to the in-app player.
      if (!playable) throw e;
      activity.startActivity(
          new Intent(activity, InputActivity.class).putExtra("inputId", inputId));
    }
  }
}
