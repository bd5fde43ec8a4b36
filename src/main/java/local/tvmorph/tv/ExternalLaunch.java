/*
 * Starts another app's intent in its own task so that Back leads back here, and informs
 * HomeOverrideService just before and just after the launch.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Intent;

final class ExternalLaunch {
    static Intent returning(Intent source) {
        Intent intent = new Intent(source);
        // Flags that would create extra tasks, wipe the target task or place it over home are
        // removed, and the intent is then forced into a new or reset task.
        int flags = source.getFlags() & ~(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    static void open(Activity activity, Intent source) {
        Intent intent = returning(source);
        HomeOverrideService.externalOpened(activity, intent);
        // If no activity handles the intent, this throws and externalForeground is not reached.
        activity.startActivity(intent);
        HomeOverrideService.externalForeground(activity, intent);
    }
}
