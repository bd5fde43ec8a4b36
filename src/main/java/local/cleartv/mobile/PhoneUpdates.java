/*
 * Reads the installed app version and the phone entry of a remote release catalog, and returns
 * both with a download link. The installed version name loses any suffix from the first '-' or
 * '+', so "1.4.2-beta" becomes "1.4.2". Both values must be plain three-part numeric versions or
 * the call fails. The two versions are not compared here.
 */
package local.cleartv.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhoneUpdates {
    static JSONObject info(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        String installed = packageManager.getPackageInfo(context.getPackageName(), 0).versionName
                .replaceFirst("[-+].*$", "");
        JSONObject catalog = new JSONObject(Network.get(
                "https://updates.example/catalog.json?t=" + System.currentTimeMillis(), 8000));
        String latest = "";
        JSONArray platforms = catalog.optJSONArray("platforms");
        // Only the first platform whose id is "phone" is used; a missing array or entry leaves
        // latest empty, which the check below rejects.
        for (int i = 0; platforms != null && i < platforms.length(); i++) {
            JSONObject item = platforms.optJSONObject(i);
            if (item != null && "phone".equals(item.optString("id"))) {
                latest = item.optString("version");
                break;
            }
        }
        if (!installed.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !latest.matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
            throw new IOException("Could not verify the phone release version.");
        return new JSONObject().put("installed", installed).put("latest", latest)
                .put("download", "https://updates.example/download/phone");
    }
}
