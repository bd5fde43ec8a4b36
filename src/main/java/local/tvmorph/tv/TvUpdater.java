/*
 * Downloads an update APK from a phone on the local network, checks that it matches the installed
 * app's package and signing certificate, stages it in the cache directory, and hands it to the
 * system installer. start checks the URL with source, claims the busy flag and downloads on a
 * worker thread. verify must pass before the partial file is renamed to its staged name. Success
 * posts to the UI thread, which sets pending and calls prompt. busy is shared with reserveOfficial
 * and releaseOfficial so two update paths cannot overlap. pending keeps an install request alive
 * while the user grants install permission, and resume re-prompts afterwards.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;

final class TvUpdater {
    /**
     * Volatile because the worker thread clears it in its finally block while start and
     * reserveOfficial read it under the class lock.
     */
    private static volatile boolean busy;
    /**
     * True while a verified APK waits for the installer; cleared just before the installer
     * launches, or when the user cancels or settings cannot open.
     */
    private static boolean pending;

    // Accepts only a plain http URL to the APK on a private IPv4 address in the local network.
    static URL source(String value) throws Exception {
        URL url = new URL(value);
        String host = url.getHost();
        if (!url.getProtocol().equals("http") || url.getPort() != 8788 || !url.getPath().equals("/tv-morph.apk") || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null || !host.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IOException("Invalid update source");
        InetAddress address = InetAddress.getByName(host);
        // Only private IPv4 ranges such as 10.x, 172.16–31.x and 192.168.x pass; public and
        // loopback addresses fail.
        if (!(address instanceof Inet4Address) || !address.isSiteLocalAddress() || address.isLoopbackAddress()) throw new IOException("Invalid update network");
        return url;
    }

    // The downloaded APK must be the same package, not older, and signed with the same single certificate.
    static void verify(Context context, File apk) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo incoming = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An equal versionCode is allowed, so the same build can be reinstalled; an APK with more
        // than one signer is rejected.
        if (incoming == null || !context.getPackageName().equals(incoming.packageName) || incoming.versionCode < installed.versionCode || incoming.signatures == null || installed.signatures == null || incoming.signatures.length != 1 || installed.signatures.length != 1 || !incoming.signatures[0].equals(installed.signatures[0])) throw new IOException("Update package identity or signature rejected");
    }

    /**
     * source runs before the busy test, so a bad URL throws without claiming the flag;
     * synchronized makes the test-and-set atomic with reserveOfficial.
     */
    static synchronized void start(Activity activity, String value) throws Exception {
        URL url = source(value);
        if (busy) throw new IOException("Update already in progress");
        busy = true;
        Toast.makeText(activity, UiSettings.text(activity, "جاري استلام التحديث من الموبايل…", "Receiving update from phone…"), Toast.LENGTH_LONG).show();
        new Thread(() -> {
            HttpURLConnection connection = null; File output = new File(activity.getCacheDir(), "update-partial.apk");
            try {
                // Redirects are not followed, so a 3xx reply gets a non-200 code and fails instead
                // of fetching from an unchecked host.
                connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new IOException("Download failed");
                // Bytes are counted before each write, so the file never holds more than 33554432
                // bytes (32 MiB).
                int total = 0; try (InputStream input = connection.getInputStream(); OutputStream file = new FileOutputStream(output)) { byte[] buffer = new byte[32768]; int read; while ((read = input.read(buffer)) != -1) { total += read; if (total > 33554432) throw new IOException("Update too large"); file.write(buffer, 0, read); } }
                // A body under 10,000 bytes is treated as not a real APK.
                if (total < 10_000) throw new IOException("Invalid update");
                // Any throw here reaches the catch, which deletes the partial file, so an
                // unverified file is never left under the staged name.
                verify(activity, output); File verified = new File(activity.getCacheDir(), "verified-update.apk"); if (!output.renameTo(verified)) throw new IOException("Could not stage update");
                activity.runOnUiThread(() -> { pending = true; prompt(activity); });
            } catch (Exception failure) {
                output.delete();
                // The dialog is skipped if the activity is already finishing.
                activity.runOnUiThread(() -> { if (!activity.isFinishing()) new android.app.AlertDialog.Builder(activity).setTitle("Morph TV").setMessage(UiSettings.text(activity, "تعذّر استلام تحديث موثوق. جدّد الرابط من الموبايل وجرّب تاني.", "Could not receive a verified update. Refresh the phone download link and retry.")).setPositiveButton("OK", null).show(); });
            } finally { if (connection != null) connection.disconnect(); busy = false; }
        }, "tv-morph-update").start();
    }

    /**
     * Lets another update path claim busy; it refuses while a download runs or an install is
     * pending, and the caller must later call releaseOfficial.
     */
    static boolean reserveOfficial() {
        synchronized (TvUpdater.class) {
            if (busy || pending) return false;
            busy = true;
            return true;
        }
    }

    static synchronized void releaseOfficial() { busy = false; }

    /**
     * Re-prompts for an APK already staged, without downloading.
     */
    static void installVerified(Activity activity) {
        pending = true;
        prompt(activity);
    }

    /**
     * Meant for activity resume: coming back from settings without granting permission leaves
     * pending set but shows no dialog.
     */
    static void resume(Activity activity) {
        if (pending && activity.getPackageManager().canRequestPackageInstalls()) prompt(activity);
    }

    private static void prompt(Activity activity) {
        if (!pending || activity.isFinishing()) return;
        try {
            // pending stays true here so resume can finish the install after the user grants
            // permission in settings.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new android.app.AlertDialog.Builder(activity).setTitle(UiSettings.text(activity, "السماح بتحديث Morph TV", "Allow Morph TV updates")).setMessage(UiSettings.text(activity, "فعّل السماح بالتثبيت لـ Morph TV، وبعد الرجوع وافق على تحديث التطبيق.", "Allow Morph TV to install apps, then return and approve the update.")).setPositiveButton(UiSettings.text(activity, "فتح الإعدادات", "Open settings"), (dialog, which) -> { try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception ignored) { pending = false; } }).setNegativeButton(UiSettings.text(activity, "إلغاء", "Cancel"), (dialog, which) -> pending = false).show();
                return;
            }
            // Cleared before launching, so a later resume cannot open the installer a second time.
            pending = false;
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/tv-morph.apk"), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception failed) { pending = false; Toast.makeText(activity, UiSettings.text(activity, "افتح ملف التحديث من المتصفح بدلًا من ذلك.", "Open the update file from the browser instead."), Toast.LENGTH_LONG).show(); }
    }
}
