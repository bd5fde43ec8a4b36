/*
 * Lists mounted removable storage volumes as JSON rows and opens the file picker on one of them.
 * list keys each row "usb:" plus the volume UUID. open re-checks that id against a fresh list
 * before starting UsbFilesActivity with the bare UUID.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class UsbStorage {
    private UsbStorage() { }

    static JSONArray list(Context context) {
        JSONArray result = new JSONArray();
        try {
            StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storage == null) return result;
            for (StorageVolume volume : storage.getStorageVolumes()) {
                // Only removable volumes mounted read-write or read-only count. Volumes without a
                // UUID are skipped, since both the id and the picker's start location are built
                // from it.
                if (volume.isRemovable() && ("mounted".equals(volume.getState())
                    || "mounted_ro".equals(volume.getState()))) {
                    String id = volume.getUuid();
                    if (id == null || id.isEmpty()) continue;
                    result.put(new JSONObject().put("id", "usb:" + id).put("type", "USB")
                        .put("number", 0).put("title", volume.getDescription(context))
                        .put("connected", true));
                }
            }
        } catch (Exception ignored) { }
        return result;
    }

    static void open(Activity activity, String id) {
        try {
            boolean connected = false;
            // Listing again catches a drive that was removed or unmounted after its id was shown.
            JSONArray volumes = list(activity);
            for (int i = 0; i < volumes.length(); i++)
                if (volumes.getJSONObject(i).optString("id").equals(id)) connected = true;
            if (!connected) {
                Toast.makeText(activity, UiSettings.text(activity,
                    "الفلاشة اتفصلت أو النظام لم يركبها بعد.",
                    "USB drive is disconnected or not mounted yet."), Toast.LENGTH_LONG).show();
                return;
            }
            // substring(4) strips the "usb:" prefix added by list; "usb:ABCD-1234" becomes
            // "ABCD-1234".
            activity.startActivity(new Intent(activity, UsbFilesActivity.class)
                .putExtra("volume", id.substring(4)));
        } catch (Exception error) {
            Toast.makeText(activity, UiSettings.text(activity,
                "تعذّر فتح ملفات الفلاشة.", "USB files could not open."),
                Toast.LENGTH_LONG).show();
        }
    }
}
