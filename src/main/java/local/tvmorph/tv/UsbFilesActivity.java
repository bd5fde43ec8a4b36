/*
 * Lets the user pick USB media through the system document picker and sends each choice to the
 * right viewer. onCreate opens the picker once. It starts at a volume root when a "volume" extra
 * is given, then falls back to a GET_CONTENT picker and finally to an explanatory dialog.
 * onActivityResult routes the result: several items become a queue for UsbPlayerActivity, a single
 * video goes to the same player, and audio or images go to an external chooser. The activity
 * finishes once a result or dialog choice is handled, because it has no screen of its own.
 */
package local.tvmorph.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.Toast;

public final class UsbFilesActivity extends Activity {
    /**
     * Request code used by both picker launches; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int FILES = 671;
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On recreation the picker launched the first time is still pending, so returning here
        // avoids stacking a second one; its result still arrives through onActivityResult.
        if (saved != null) {
            return;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The extra is the bare volume UUID, since UsbStorage strips its "usb:" prefix. Appending
        // ":" forms the external storage provider's document id for that volume's root, so the
        // picker can open there.
        String volume = getIntent().getStringExtra("volume");
        if (volume != null) {
            picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", volume + ":"));
        }
        // Some TVs have no ACTION_OPEN_DOCUMENT handler; each launch that fails throws
        // ActivityNotFoundException and drops to the next fallback.
        try {
            startActivityForResult(picker, FILES);
        } catch (ActivityNotFoundException missing) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), FILES);
            } catch (ActivityNotFoundException stillMissing) {
                // Last resort when neither picker exists: explain and offer storage settings.
                // Every button and a cancel end the activity.
                new AlertDialog.Builder(this).setTitle("USB")
                    .setMessage(UiSettings.text(this,
                        "النظام لا يوفر متصفح ملفات للتطبيقات. افتح الفلاشة من مشغّل الوسائط أو مدير الملفات الخاص بالجهاز.",
                        "This TV has no system file picker. Open USB using the TV media player or an installed file manager."))
                    .setPositiveButton(UiSettings.text(this, "إعدادات التخزين", "Storage settings"), (dialog, button) -> {
                        // The settings screen may be absent too; that failure is swallowed so
                        // finish() still runs.
                        try { startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)); }
                        catch (RuntimeException ignored) { }
                        finish();
                    })
                    .setNegativeButton(UiSettings.text(this, "رجوع", "Back"), (dialog, button) -> finish())
                    .setOnCancelListener(dialog -> finish()).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != FILES) return;
        // A cancelled picker, or an OK result carrying neither a data URI nor clip data, leaves
        // nothing to open.
        if (result != RESULT_OK || data == null || (data.getData() == null && data.getClipData() == null)) {
            finish();
            return;
        }
        // Only a clip with two or more items becomes a queue; a one-item clip falls through to the
        // single-file path below.
        if (data.getClipData() != null && data.getClipData().getItemCount() > 1) {
            java.util.List<android.net.Uri> uris = new java.util.ArrayList<>();
            // At most 200 URIs are read, so picking 250 files passes only the first 200 to
            // LocalMediaQueue.selected.
            for (int i = 0; i < data.getClipData().getItemCount() && i < 200; i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
            try {
                org.json.JSONArray queue = LocalMediaQueue.selected(this, uris);
                if (queue.length() > 0) {
                    // Playback starts at queue entry 0. Its "uri" becomes the intent data, while
                    // the whole queue travels as a JSON string with queueIndex 0.
                    android.net.Uri first = android.net.Uri.parse(queue.getJSONObject(0).getString("uri"));
                    Intent player = new Intent(this, UsbPlayerActivity.class).setData(first)
                        .putExtra("queue", queue.toString()).putExtra("queueIndex", 0)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // FLAG_GRANT_READ_URI_PERMISSION also applies to the URIs in the intent's clip
                    // data, not just the data URI.
                    player.setClipData(LocalMediaQueue.grants(queue));
                    startActivity(player);
                } else {
                    Toast.makeText(this, UiSettings.text(this,
                        "الاختيار لا يحتوي على فيديوهات.", "The selection contains no videos."), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
                Toast.makeText(this, UiSettings.text(this,
                    "تعذّر فتح الملفات المختارة.", "Could not open the selected files."), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }
        // A single pick may arrive as the data URI or as a one-item clip, depending on the picker.
        android.net.Uri local = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();
        // Only content URIs are handled; anything else ends the activity without a message.
        if (!"content".equals(local.getScheme())) {
            finish();
            return;
        }
        // The last path segment is kept as the name if the provider has no DISPLAY_NAME or the
        // query throws.
        String name = local.getLastPathSegment();
        try (android.database.Cursor display = getContentResolver().query(local,
            new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (display != null && display.moveToFirst()) name = display.getString(0);
        } catch (RuntimeException ignored) { }
        String type = getContentResolver().getType(local);
        // The file-name fallback matters when the provider reports no type or a generic one; null
        // means the file is not video, audio or an image.
        type = UsbMediaTypes.resolve(type, name);
        if (type == null) {
            Toast.makeText(this, UiSettings.text(this,
                "نوع الملف غير معروف كصورة أو صوت أو فيديو.",
                "The selected file is not recognized as video, audio or an image."), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // No queue extra is sent, so UsbPlayerActivity builds a one-row queue from the data URI;
        // the raw-URI clip keeps the read grant attached.
        if (type.startsWith("video/")) {
            Intent player = new Intent(this, UsbPlayerActivity.class).setData(local)
                .putExtra("name", name).putExtra("mime", type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            player.setClipData(ClipData.newRawUri("USB video", local));
            startActivity(player);
            finish();
            return;
        }
        // Audio and images go to an external app the user chooses; if the launch throws, a toast
        // is shown and the activity still finishes.
        try {
            Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(local, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            open.setClipData(ClipData.newRawUri("USB media", local));
            startActivity(Intent.createChooser(open, UiSettings.text(this,
                "فتح ملف الفلاشة", "Open USB media")));
        } catch (RuntimeException error) {
            Toast.makeText(this, UiSettings.text(this,
                "لا يوجد مشغّل مثبت يدعم الملف المختار.",
                "No installed player supports the selected file."), Toast.LENGTH_LONG).show();
        }
        finish();
    }

}
