/*
 * Finds, fetches and stages app updates from BASE. check works on a background thread: it reads
 * the catalog, or a cached release under a day old, and keeps the highest entry whose file name
 * fits this package and that carries a 64-hex SHA-256, then compares it with the installed
 * version. On the UI thread an explicit check downloads at once, while a background check offers a
 * dialog once per version. download writes the APK to the cache, checks its hash, TvUpdater.verify
 * and its version, then renames it for TvUpdater.installVerified. Static flags under the class
 * lock allow one check and one download at a time.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfficialUpdate {
    /**
     * The catalog name and each release's file name are appended to this base to form request
     * URLs.
     */
    static final String BASE = "https://updates.example/";

    /**
     * Read and set only while holding the class monitor: check and download are static
     * synchronized, and their worker threads clear these inside synchronized
     * (OfficialUpdate.class).
     */
    private static boolean checking, downloading;
    /**
     * Holds the last check's newer release, or null when there is none or the check failed.
     */
    private static JSONObject available;

    /**
     * Keeps only the leading three digit groups and drops any suffix, so "2.10.3-beta" gives
     * "2.10.3", while null, empty or "2.1" give "0.0.0".
     */
    static String normalized(String version) {
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)")
                .matcher(version == null ? "" : version);
        return m.find() ? m.group(1) + "." + m.group(2) + "." + m.group(3) : "0.0.0";
    }

    /**
     * Compares each part as a number, so "1.10.0" is newer than "1.9.9". It returns -1, 0 or 1,
     * and a group too long for a long throws NumberFormatException.
     */
    static int compare(String left, String right) {
        String[] l = normalized(left).split("\\.");
        String[] r = normalized(right).split("\\.");
        for (int i = 0; i < 3; i++) {
            long a = Long.parseLong(l[i]), b = Long.parseLong(r[i]);
            if (a != b) return a < b ? -1 : 1;
        }
        return 0;
    }

    static boolean allowed(Activity activity, String file, String version) {
        // Accepts only an exact x.y.z version with no suffix, and the file must be the package
        // prefix, a hyphen, the version and ".apk".
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) return false;
        // Any other package name gives an empty prefix, which rejects every file. The
        // launcher-named file, for example Morph-Launcher-1.2.3.apk for 1.2.3, is accepted only
        // for local.tvmorph.tv.
        String prefix = activity.getPackageName().equals("local.morph.iptv")
                ? "Morph-IPTV-Android-TV"
                : activity.getPackageName().equals("local.tvmorph.tv") ? "Morph-TV-Android-TV" : "";
        return !prefix.isEmpty() && (file.equals(prefix + "-" + version + ".apk")
                || prefix.equals("Morph-TV-Android-TV")
                && file.equals("Morph-Launcher-" + version + ".apk"));
    }

    private static String installedVersion(Activity activity) throws Exception {
        return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    }

    /**
     * getResponseCode sends the request, with a 6 s connect timeout and a 12 s read timeout.
     * Redirects are not followed, so a 3xx counts as a non-200 and throws after disconnecting. The
     * caller owns the returned connection and must disconnect it.
     */
    private static HttpURLConnection connection(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(12_000);
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Update download unavailable");
        }
        return connection;
    }

    private static JSONObject release(Activity activity) throws Exception {
        HttpURLConnection connection = connection("catalog.json");
        try (InputStream source = connection.getInputStream();
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int count;
            while ((count = source.read(chunk)) != -1) {
                // The size check runs before each write, so a chunk that would take the catalog
                // past 512 KiB stops the read before parsing.
                if (bytes.size() + count > 512 * 1024) throw new IOException("Catalog too large");
                bytes.write(chunk, 0, count);
            }
            JSONObject catalog = new JSONObject(bytes.toString("UTF-8"));
            JSONArray releases = catalog.getJSONArray("releases");
            JSONObject selected = null;
            for (int i = 0; i < releases.length(); i++) {
                JSONObject entry = releases.getJSONObject(i);
                String file = entry.optString("file");
                // An entry with no version of its own uses the catalog's top-level "latest".
                String version = entry.optString("version", catalog.optString("latest"));
                if (allowed(activity, file, version)
                        && entry.optString("sha256").matches("[a-fA-F0-9]{64}")
                        && (selected == null || compare(version, selected.getString("version")) > 0)) {
                    // Parsing a copy lets the resolved version be stored without changing the
                    // catalog entry.
                    selected = new JSONObject(entry.toString()).put("version", version);
                }
            }
            // An empty or fully filtered list reaches check as a failure, not as "up to date".
            if (selected == null) throw new IOException("No update published for this application");
            return selected;
        } finally {
            connection.disconnect();
        }
    }

    static synchronized void check(Activity activity, boolean explicit) {
        // A new request is dropped without notice while a check or a download is still running.
        if (checking || downloading) return;
        checking = true;
        new Thread(() -> {
            JSONObject result = null;
            Exception failure = null;
            try {
                SharedPreferences prefs = activity.getSharedPreferences("official-update", Activity.MODE_PRIVATE);
                String cached = prefs.getString("release", "");
                // The network is used on an explicit request, when nothing is cached, or when the
                // last fetch is 24 hours old or more. The cache keeps the selected release even
                // when it is not newer than the installed app.
                if (explicit || cached.isEmpty()
                        || System.currentTimeMillis() - prefs.getLong("checked", 0L) >= 24L * 60 * 60 * 1000) {
                    result = release(activity);
                    prefs.edit().putString("release", result.toString())
                            .putLong("checked", System.currentTimeMillis()).apply();
                } else {
                    result = new JSONObject(cached);
                }
                // A release equal to or older than the installed versionName leaves nothing to
                // offer. compare normalizes both sides, so a null versionName counts as 0.0.0.
                if (compare(result.getString("version"), installedVersion(activity)) <= 0) result = null;
            } catch (Exception error) {
                failure = error;
            }
            synchronized (OfficialUpdate.class) {
                available = result;
                checking = false;
            }
            final JSONObject finalResult = result;
            final Exception finalFailure = failure;
            activity.runOnUiThread(() -> {
                // The activity may have closed during the network call, and then no UI work is
                // done.
                if (activity.isFinishing()) return;
                // TvActivity always gets a result, which is "{}" when there is no update or the
                // check failed.
                String json = finalResult == null ? "{}" : finalResult.toString();
                if (activity instanceof TvActivity) {
                    ((TvActivity) activity).updateResult(json);
                }
                if (finalFailure != null) {
                    if (explicit) {
                        message(activity, UiSettings.text(activity, "تعذر فحص التحديث. تأكد من الإنترنت وحاول مرة أخرى.",
                                "Could not check for updates. Check Internet and retry."));
                    }
                    return;
                }
                if (finalResult == null) {
                    if (explicit) {
                        message(activity, UiSettings.text(activity, "أنت تستخدم أحدث إصدار متاح.", "You have the latest available version."));
                    }
                    return;
                }
                if (explicit) {
                    download(activity, finalResult);
                    return;
                }
                SharedPreferences prefs = activity.getSharedPreferences("official-update", Activity.MODE_PRIVATE);
                // The version is stored as offered before the dialog shows, so choosing Later does
                // not prompt again for it. Without window focus nothing is stored, and a later
                // check can still offer it.
                if (activity.hasWindowFocus() && !prefs.getString("offered", "").equals(finalResult.optString("version"))) {
                    prefs.edit().putString("offered", finalResult.optString("version")).apply();
                    offer(activity, finalResult);
                }
            });
        }, "morph-update-check").start();
    }

    private static void offer(Activity activity, JSONObject object) {
        new AlertDialog.Builder(activity)
                .setTitle(UiSettings.text(activity, "تحديث متاح · ", "Update available · ") + object.optString("version"))
                .setMessage(UiSettings.text(activity,
                        "نزّل تحديث Morph TV من المصدر الرسمي. بياناتك وثيماتك محفوظة. بعد التحميل ستظهر موافقة التثبيت من أندرويد.",
                        "Download Morph TV from the official source. Your settings and themes are preserved. Android will ask you to confirm installation after downloading."))
                .setPositiveButton(UiSettings.text(activity, "تحميل التحديث", "Download update"),
                        (dialog, which) -> download(activity, object))
                .setNegativeButton(UiSettings.text(activity, "لاحقًا", "Later"), null)
                .show();
    }

    private static synchronized void download(Activity activity, JSONObject object) {
        // The request is dropped if a download is running or TvUpdater.reserveOfficial refuses.
        // The finally block releases the reservation.
        if (downloading || !TvUpdater.reserveOfficial()) return;
        downloading = true;
        Toast.makeText(activity, UiSettings.text(activity, "جاري تحميل تحديث Morph TV…", "Downloading Morph TV update…"), Toast.LENGTH_LONG).show();
        new Thread(() -> {
            File temp = new File(activity.getCacheDir(), "official-update-partial.apk");
            HttpURLConnection connection = null;
            try {
                String file = object.getString("file");
                // The file name is checked again here because the release may have come from the
                // cached preferences JSON.
                if (!allowed(activity, file, object.getString("version"))) throw new IOException("Invalid file");
                connection = connection(file);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The 180 s limit for the whole download is tested only between reads, and each
                // read also has the 12 s read timeout.
                long deadline = System.nanoTime() + 180_000_000_000L;
                long total = 0;
                try (InputStream source = connection.getInputStream();
                     OutputStream destination = new FileOutputStream(temp)) {
                    byte[] chunk = new byte[32 * 1024];
                    int count;
                    while ((count = source.read(chunk)) != -1) {
                        total += count;
                        // Going past 32 MiB or the deadline throws, and the catch block deletes
                        // the partial file.
                        if (total > 32L * 1024 * 1024 || System.nanoTime() > deadline) {
                            throw new IOException("Download limit");
                        }
                        digest.update(chunk, 0, count);
                        destination.write(chunk, 0, count);
                    }
                }
                StringBuilder hash = new StringBuilder();
                // Builds a lowercase hex digest and compares it, ignoring case, with the catalog's
                // sha256.
                for (byte part : digest.digest()) hash.append(String.format(Locale.US, "%02x", part & 0xff));
                if (!hash.toString().equalsIgnoreCase(object.getString("sha256"))) {
                    throw new IOException("Update checksum rejected");
                }
                TvUpdater.verify(activity, temp);
                PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(temp.getAbsolutePath(), 0);
                // The APK's own versionName, cut to x.y.z, must equal the catalog version, so
                // "1.4.0-rc" passes against "1.4.0".
                if (archive == null || !object.getString("version").equals(normalized(archive.versionName))) {
                    throw new IOException("Update version rejected");
                }
                File verified = new File(activity.getCacheDir(), "verified-update.apk");
                // Any old staged file is deleted first. If that delete or the rename fails,
                // staging is abandoned.
                if (verified.exists() && !verified.delete() || !temp.renameTo(verified)) {
                    throw new IOException("Could not stage update");
                }
                activity.runOnUiThread(() -> TvUpdater.installVerified(activity));
            } catch (Exception error) {
                // Every failure, including a rejected hash or version, removes the partial file,
                // which may not exist yet.
                temp.delete();
                activity.runOnUiThread(() -> message(activity,
                        UiSettings.text(activity, "تعذر تحميل تحديث موثوق. راجع الإنترنت والمساحة المتاحة ثم أعد المحاولة.",
                                "Could not download a verified update. Check Internet and free storage, then retry.")));
            } finally {
                if (connection != null) connection.disconnect();
                // Runs on every path, so a failed download leaves neither the reservation held nor
                // the downloading flag set.
                TvUpdater.releaseOfficial();
                synchronized (OfficialUpdate.class) {
                    downloading = false;
                }
            }
        }, "morph-update-download").start();
    }

    private static void message(Activity activity, String text) {
        // Shows nothing when the activity is finishing, so no dialog is attached to a closing
        // window.
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity).setTitle("Morph TV").setMessage(text)
                    .setPositiveButton("OK", null).show();
        }
    }
}
