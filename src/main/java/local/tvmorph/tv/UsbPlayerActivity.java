/*
 * Plays local USB media from a JSON queue, adding to PlayerActivity previous/next, a queue dialog,
 * folder or file re-selection, and subtitle attachment. The queue and current index live in fields
 * and survive recreation through onSaveInstanceState. Each move builds a fresh item intent with
 * itemIntent and hands it to replacePlayback. File reading for new selections runs on one
 * background thread, and its results are applied on the UI thread only while the activity is
 * alive. A changed queue or index is kept only when replacePlayback accepts the new item.
 */
package local.tvmorph.tv;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UsbPlayerActivity extends PlayerActivity {
    private String text(String arabic, String english) {
        return UiSettings.text(this, arabic, english);
    }
    /**
     * Request codes for the three pickers; onActivityResult ignores any other code.
     */
    private static final int FOLDER = 674, FILES = 675, SUBTITLE = 676;
    private JSONArray queue = new JSONArray();
    private final java.util.concurrent.ExecutorService fileWorker =
        java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Position of the playing item in queue; every path that sets it keeps it within 0..length-1.
     */
    private int index;

    private Intent itemIntent(int position) throws Exception {
        JSONObject item = queue.getJSONObject(position);
        Uri uri = Uri.parse(item.getString("uri"));
        // Stable item id derived from the URI, used for resume tracking.
        String itemId = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(uri.toString().getBytes("UTF-8")));
        // The hashed id depends only on the URI string, so the same file gets the same itemId and
        // resume key in any queue. Every item intent also carries the whole queue and its own
        // position.
        Intent next = new Intent(this, UsbPlayerActivity.class).setData(uri)
            .putExtra("url", uri.toString()).putExtra("name", item.getString("name"))
            .putExtra("mime", item.getString("mime")).putExtra("itemKind", "local")
            .putExtra("itemId", itemId).putExtra("resumeKey",
                PlaybackMemory.key(PlaybackMemory.account(this, "usb"), "local", itemId))
            .putExtra("queue", queue.toString()).putExtra("queueIndex", position)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        next.setClipData(LocalMediaQueue.grants(queue));
        return next;
    }

    @Override protected boolean localMedia() { return true; }

    @Override
    public void onCreate(Bundle saved) {
        try {
            // Saved state wins over the launch intent, so recreation keeps a queue that
            // onActivityResult replaced instead of the original one.
            String savedQueue = saved != null ? saved.getString("localQueue") : getIntent().getStringExtra("queue");
            queue = LocalMediaQueue.clean(savedQueue == null ? null : new JSONArray(savedQueue));
            // When launched with only a data URI, as UsbFilesActivity does for a single video, a
            // one-row queue is built from it.
            if (queue.length() == 0 && getIntent().getData() != null) {
                JSONObject row = LocalMediaQueue.row(this, getIntent().getData());
                if (row != null) queue.put(row);
            }
            // super.onCreate must run before finish(); Android throws if an activity's onCreate
            // skips it.
            if (queue.length() == 0) { super.onCreate(saved); finish(); return; }
            // Clamp: a stored index of 7 with a 3-item queue becomes 2, and a negative index
            // becomes 0.
            index = Math.max(0, Math.min(queue.length() - 1,
                saved != null ? saved.getInt("localIndex") : getIntent().getIntExtra("queueIndex", 0)));
            // The launch intent is swapped before super.onCreate, so getIntent() there already
            // returns the chosen item's intent.
            setIntent(itemIntent(index));
        } catch (Exception error) { super.onCreate(saved); finish(); return; }
        super.onCreate(saved);
        // Enables previous/next only where a neighbouring queue entry exists.
        adjacentAvailable(index > 0, index + 1 < queue.length());
    }

    @Override
    protected void adjacent(int step) {
        // step is relative: -1 or +1 for neighbours, or position - index when a row is chosen in
        // localFiles.
        int next = index + step;
        Toast result;
        if (next < 0 || next >= queue.length()) {
            result = Toast.makeText(this,
                text(step < 0 ? "ده أول فيديو في القائمة." : "ده آخر فيديو في القائمة.",
                    step < 0 ? "This is the first video in the queue." : "This is the last video in the queue."), Toast.LENGTH_SHORT);
        } else {
            try {
                // index moves only if replacePlayback accepts the item; on false nothing changes
                // and no toast is shown.
                if (replacePlayback(itemIntent(next))) {
                    index = next; adjacentAvailable(index > 0, index + 1 < queue.length());
                }
                return;
            } catch (Exception ignored) {
                result = Toast.makeText(this,
                    text("تعذّر فتح الفيديو.", "Could not open video."), Toast.LENGTH_LONG);
                result.show(); return;
            }
        }
        result.show();
    }

    @Override
    protected void localFiles() {
        String[] names = new String[queue.length()];
        // Names follow queue order, so a dialog position equals a queue index.
        for (int i = 0; i < names.length; i++) names[i] = queue.optJSONObject(i).optString("name");
        new AlertDialog.Builder(this)
            .setTitle(text("قائمة الفيديوهات", "Video queue"))
            .setSingleChoiceItems(names, index,
                (dialog, position) -> { dialog.dismiss(); if (position != index) adjacent(position - index); })
            .setPositiveButton(text("فتح مجلد", "Open folder"), (dialog, which) -> pick(FOLDER))
            .setNeutralButton(text("اختيار ملفات", "Choose files"), (dialog, which) -> pick(FILES))
            .setNegativeButton(text("إغلاق", "Close"), null).show();
    }

    private void pick(int request) {
        Intent intent = request == FOLDER ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request == SUBTITLE ? "*/*" : "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (request == FILES) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(intent, request); }
        catch (ActivityNotFoundException missing) {
            Toast.makeText(this,
                text("النظام لا يوفر متصفح ملفات متوافق.", "This device has no compatible system file picker."),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void pickSubtitle() { pick(SUBTITLE); }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes are left to PlayerActivity through super; cancelled or empty results
        // are ignored.
        if (result != RESULT_OK || data == null || !java.util.Arrays.asList(FOLDER, FILES, SUBTITLE).contains(request)) return;
        // The URI playing now is captured before the background work, so the later UI step can
        // tell whether the same item is still playing.
        android.net.Uri picked = data.getData(); String current = getIntent().getData().toString();
        // Name lookups and folder listings run on the single worker, so tasks run in pick order
        // and keep the UI thread free.
        fileWorker.execute(() -> {
            try {
                if (request == SUBTITLE) {
                    if (picked == null) return;
                    // The format comes only from the display name's extension: "Movie.SRT" maps to
                    // application/x-subrip, and an unlisted extension throws and shows the
                    // subtitle toast.
                    String mime, name = String.valueOf(LocalMediaQueue.name(this, picked)).toLowerCase(java.util.Locale.ROOT);
                    if (name.endsWith(".srt")) mime = "application/x-subrip";
                    else if (name.endsWith(".vtt")) mime = "text/vtt";
                    else if (name.endsWith(".ass") || name.endsWith(".ssa")) mime = "text/x-ssa";
                    else throw new IllegalArgumentException();
                    // Attaches only if the activity is alive and still playing the item that was
                    // current when the picker opened.
                    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()
                        && current.equals(getIntent().getData().toString())) attachSubtitle(picked, mime); });
                    return;
                }
                java.util.List<android.net.Uri> uris = new java.util.ArrayList<>();
                // Up to 200 clip items, plus the data URI, form the selection.
                if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount() && i < 200; i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
                if (picked != null) uris.add(picked);
                JSONArray replacement = request == FOLDER ? LocalMediaQueue.folder(this, picked) : LocalMediaQueue.selected(this, uris);
                // An empty selection counts as a failure so the error toast appears.
                if (replacement.length() == 0) throw new IllegalArgumentException();
                runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Snapshot for rollback: if the replacement cannot start, the previous queue and
                // index are restored.
                JSONArray previous = queue; int previousIndex = index;
                try {
                queue = replacement; int found = 0;
                // The last matching entry wins; if the playing URI is absent, playback moves to
                // entry 0.
                for (int i = 0; i < queue.length(); i++) if (current.equals(queue.getJSONObject(i).getString("uri"))) found = i;
                index = found;
                // Keep read grants for the new selection on the current intent.
                android.content.ClipData grants = data.getClipData();
                if (grants == null && picked != null)
                    grants = android.content.ClipData.newRawUri("Selected media", picked);
                if (grants != null) getIntent().setClipData(grants);
                // A false from replacePlayback is turned into an exception to reach the rollback.
                if (!replacePlayback(itemIntent(index))) throw new IllegalStateException();
                adjacentAvailable(index > 0, index + 1 < queue.length());
                } catch (Exception ignored) { queue = previous; index = previousIndex; }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, text(request == SUBTITLE
                        ? "اختر ملف ترجمة SRT أو VTT أو ASS صالحًا." : "تعذّر قراءة فيديوهات الاختيار. اختار ملفًا أو مجلدًا مسموحًا للتطبيق.",
                        request == SUBTITLE ? "Choose a valid SRT, VTT or ASS subtitle file."
                        : "Could not read the selected videos. Choose an accessible file or folder."),
                    Toast.LENGTH_LONG).show(); });
            }
        });
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        // Saved here and read back first in onCreate.
        out.putString("localQueue", queue.toString()); out.putInt("localIndex", index);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onDestroy() { fileWorker.shutdownNow(); super.onDestroy(); }
}
