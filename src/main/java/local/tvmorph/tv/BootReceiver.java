package local.tvmorph.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens TvActivity after a full system boot while "Launch when TV starts" is on
 * (StartupSettings.showBoot). bootLaunch keeps the first-run pairing dialog away.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !UiSettings.prefs(context).getBoolean("launchAtBoot", false)) return;
        context.startActivity(new Intent(context, TvActivity.class).putExtra("bootLaunch", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
