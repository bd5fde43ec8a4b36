/*
 * Builds the "Apps & storage" dialog. It lists every installed package that has a TV or phone
 * launcher activity, sorted by label, with free and total storage in the title. Picking an app
 * opens a second dialog that offers its system details screen and, for user-installed apps, an
 * uninstall request behind a confirmation dialog. Every screen is started through open(), which
 * turns a missing system screen into a message instead of a crash. Each text is passed in Arabic
 * and English to UiSettings.text.
 */
package local.tvmorph.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class AppMaintenance {
    /**
     * Passes the Arabic and English forms of a text to UiSettings.text, so every visible string in
     * this class has both languages available.
     */
    private static String translate(TvActivity activity, String arabic, String english) {
        return UiSettings.text(activity, arabic, english);
    }

    /**
     * An app is removable only if it is not this launcher itself and has neither the system flag
     * nor the updated-system flag. A preinstalled app that has received updates therefore still
     * counts as a system app.
     */
    static boolean removable(TvActivity activity, ApplicationInfo info) {
        return !info.packageName.equals(activity.getPackageName())
            && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0;
    }

    /**
     * A null name or any lookup failure, such as a package that is no longer installed, gives
     * false instead of throwing.
     */
    static boolean canUninstall(TvActivity activity, String packageName) {
        if (packageName == null) return false;
        try {
            return removable(activity, activity.getPackageManager().getApplicationInfo(packageName, 0));
        } catch (Exception ignored) { return false; }
    }

    static void uninstall(TvActivity activity, String packageName) {
        // Unknown, system and self packages are ignored silently, so callers can pass any package
        // name.
        if (!canUninstall(activity, packageName)) return;
        open(activity, new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
    }

    static void show(TvActivity activity) {
        PackageManager packages = activity.getPackageManager();
        Map<String, ApplicationInfo> visible = new HashMap<>();
        // Both launcher categories are queried because some apps declare only one of them. Keying
        // the map by package name merges an app that appears in both queries, or that has several
        // launcher activities, into one row.
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            List<ResolveInfo> launchers = packages.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(category), 0);
            for (ResolveInfo launcher : launchers) {
                ApplicationInfo info = launcher.activityInfo.applicationInfo;
                if (!info.packageName.equals(activity.getPackageName()))
                    visible.put(info.packageName, info);
            }
        }
        // The sort loads each label through PackageManager on every comparison; ties in the
        // comparison keep no particular order.
        List<ApplicationInfo> apps = new ArrayList<>(visible.values());
        Collections.sort(apps, (a, b) -> String.valueOf(a.loadLabel(packages))
            .compareToIgnoreCase(String.valueOf(b.loadLabel(packages))));

        // The storage line reports the filesystem that holds this app's files directory, formatted
        // by the platform into units such as "1.2 GB".
        StatFs stat = new StatFs(activity.getFilesDir().getAbsolutePath());
        String storage = Formatter.formatFileSize(activity, stat.getAvailableBytes())
            + translate(activity, " متاح من ", " free of ")
            + Formatter.formatFileSize(activity, stat.getTotalBytes());
        String[] labels = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            ApplicationInfo app = apps.get(i);
            // Labels are built in the same order as apps, so a tapped index maps straight back to
            // apps.get(index).
            labels[i] = String.valueOf(app.loadLabel(packages)) + (removable(activity, app)
                ? "" : translate(activity, " · تطبيق نظام", " · System app"));
        }
        // The neutral button goes to the system storage settings. Close simply dismisses the
        // dialog, with no further action.
        new AlertDialog.Builder(activity)
            .setTitle(translate(activity, "إدارة التطبيقات والمساحة", "Apps & storage") + "\n" + storage)
            .setItems(labels, (dialog, index) -> choose(activity, apps.get(index)))
            .setNeutralButton(translate(activity, "إعدادات مساحة التخزين", "Storage settings"),
                (dialog, which) -> open(activity, new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)))
            .setNegativeButton(translate(activity, "إغلاق", "Close"), null)
            .show();
    }

    private static void choose(TvActivity activity, ApplicationInfo info) {
        String label = String.valueOf(info.loadLabel(activity.getPackageManager()));
        boolean uninstallable = removable(activity, info);
        // System apps get one action, so index 0 is the only choice they can make. Index 1,
        // uninstall, exists only when removable() held at the time the list was built.
        String[] actions = uninstallable
            ? new String[] {
                translate(activity, "تفاصيل التطبيق ومسح الكاش يدويًا", "App details & manual cache cleanup"),
                translate(activity, "طلب حذف التطبيق", "Request uninstall")
            }
            : new String[] {translate(activity, "تفاصيل تطبيق النظام", "System app details")};
        new AlertDialog.Builder(activity)
            .setTitle(label)
            .setItems(actions, (dialog, index) -> {
                // Index 0 is always the app details screen, which is where the user can clear its
                // cache or data by hand.
                if (index == 0) {
                    open(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + info.packageName)));
                    return;
                }
                new AlertDialog.Builder(activity)
                    .setTitle(translate(activity, "حذف التطبيق؟", "Uninstall app?"))
                    .setMessage(label + "\n" + translate(activity,
                        "قد تُحذف بياناته المحلية. هتظهر شاشة تأكيد النظام بعد المتابعة.",
                        "Its local data may be removed. The system confirmation opens next."))
                    .setPositiveButton(translate(activity, "متابعة", "Continue"), (confirm, value) -> {
                        try {
                            // The package is looked up again at confirm time because it may have
                            // been updated into a system app or removed while the dialog was open.
                            // A missing package throws and shows the unavailable message, while a
                            // now-unremovable one does nothing.
                            ApplicationInfo current = activity.getPackageManager()
                                .getApplicationInfo(info.packageName, 0);
                            if (removable(activity, current)) {
                                open(activity, new Intent(Intent.ACTION_DELETE,
                                    Uri.parse("package:" + current.packageName)));
                            }
                        } catch (Exception ignored) { unavailable(activity); }
                    })
                    .setNegativeButton(translate(activity, "إلغاء", "Cancel"), null)
                    .show();
            })
            .setNegativeButton(translate(activity, "رجوع", "Back"), (dialog, which) -> show(activity))
            .show();
    }

    private static void open(TvActivity activity, Intent intent) {
        // A device without the target screen throws ActivityNotFoundException, a RuntimeException.
        // It is caught here and replaced with an explanatory dialog.
        try { activity.startActivity(intent); } catch (RuntimeException ignored) { unavailable(activity); }
    }

    private static void unavailable(TvActivity activity) {
        new AlertDialog.Builder(activity)
            .setMessage(translate(activity,
                "النظام لا يوفّر الشاشة دي. افتح إعدادات التلفزيون ← التطبيقات أو التخزين.",
                "This system does not provide this screen. Open TV Settings → Apps or Storage."))
            .setPositiveButton("OK", null)
            .show();
    }

}
