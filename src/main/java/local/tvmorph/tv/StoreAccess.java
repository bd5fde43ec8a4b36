/*
 * Works out which store the device offers and opens it. kind classifies the device, packageId and
 * open choose packages from that result, and start launches an intent, turning a null intent or a
 * runtime failure into false so callers can move to the next option.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class StoreAccess {
    static final String[] AMAZON = {"com.amazon.venezia", "com.amazon.tv.appstore"};

    /**
     * A package that is missing or disabled, or whose lookup throws, counts as not installed.
     */
    static boolean installed(Context context, String packageName) {
        try {
            return context.getPackageManager()
                    .getApplicationInfo(packageName, 0).enabled;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Device markers win over installed packages, so a matching manufacturer or the fire_tv
     * feature gives "amazon" even with com.android.vending installed; otherwise
     * com.android.vending beats the AMAZON packages.
     */
    static String kind(Context context) {
        boolean amazonDevice = "Amazon".equalsIgnoreCase(Build.MANUFACTURER)
                || context.getPackageManager()
                        .hasSystemFeature("amazon.hardware.fire_tv");
        if (amazonDevice) return "amazon";
        if (installed(context, "com.android.vending")) return "google";
        for (String packageName : AMAZON)
            if (installed(context, packageName)) return "amazon";
        return "none";
    }

    /**
     * For kinds other than "google", the first installed AMAZON package wins; failing that,
     * AMAZON[0] is returned for "amazon" and the fixed local.tvmorph.tv.store name for "none".
     */
    static String packageId(Context context) {
        String storeKind = kind(context);
        if (storeKind.equals("google")) return "com.android.vending";
        for (String packageName : AMAZON)
            if (installed(context, packageName)) return packageName;
        return storeKind.equals("amazon") ? AMAZON[0]
                : "local.tvmorph.tv.store";
    }

    /**
     * Activities go through ExternalLaunch.open, while other contexts call startActivity directly.
     */
    static boolean start(Context context, Intent intent) {
        if (intent == null) return false;
        try {
            if (context instanceof Activity)
                ExternalLaunch.open((Activity) context, intent);
            else context.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean open(Context context, String query) {
        String storeKind = kind(context);
        if (storeKind.equals("none")) return false;
        String[] packages = storeKind.equals("amazon") ? AMAZON
                : new String[]{"com.android.vending"};
        String normalizedQuery = query == null ? "" : query.trim();
        // Each installed package of the chosen kind is tried in order: a search link when there is
        // a query, then the leanback and normal launch intents, then a bare store link.
        for (String packageName : packages) {
            if (!installed(context, packageName)) continue;
            if (!normalizedQuery.isEmpty()) {
                Uri.Builder uri = Uri.parse(storeKind.equals("amazon")
                        ? "amzn://apps/android" : "market://search").buildUpon()
                        .appendQueryParameter(storeKind.equals("amazon")
                                ? "s" : "q", normalizedQuery);
                Intent search = new Intent(Intent.ACTION_VIEW, uri.build())
                        .setPackage(packageName);
                if (start(context, search)) return true;
            }
            if (start(context, context.getPackageManager()
                    .getLeanbackLaunchIntentForPackage(packageName)))
                return true;
            if (start(context, context.getPackageManager()
                    .getLaunchIntentForPackage(packageName)))
                return true;
            // The bare store link is a last resort, used only for kind "amazon" with no query
            // after both launch intents failed.
            if (normalizedQuery.isEmpty() && storeKind.equals("amazon")
                    && start(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("amzn://apps/android")).setPackage(packageName)))
                return true;
        }
        return false;
    }
}
