/*
 * Opens the system cast settings screen, returning false when no activity handles it or launching
 * is refused.
 */
package local.cleartv.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

final class CastSettings {
  static boolean open(Activity ownerContext) {
    try {
      ownerContext.startActivity(new Intent("android.settings.CAST_SETTINGS"));
      return true;
    } catch (ActivityNotFoundException | SecurityException cannotOpen) {
      return false;
    }
  }
}
