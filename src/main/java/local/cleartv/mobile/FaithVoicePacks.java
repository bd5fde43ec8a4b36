/*
 * Manages a pack of voice recordings kept under the app's files directory. choose opens a document
 * picker tagged with PICKER, and download streams the pack from a fixed address into install.
 * install reads the whole zip into memory and checks each recording against a catalogue bundled in
 * the app's assets. It then writes the files to a fresh staging directory and swaps that in for
 * the live directory by renaming. install and remove are synchronized on the class, so an import
 * and a removal cannot interleave.
 */
package local.cleartv.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class FaithVoicePacks {
  static final int PICKER = 7315;
  static File directory(Context context) { return new File(context.getFilesDir(), "faith-voices-v1"); }
  /**
   * A voice is available only when it is listed in FaithPrayer.VOICES and either is "egypt", which
   * needs no file here, or its mp3 is present in the pack directory.
   */
  static boolean available(Context context, String voice) {
    return Arrays.asList(FaithPrayer.VOICES).contains(voice) && ("egypt".equals(voice) || new File(directory(context), voice + ".mp3").isFile());
  }
  static boolean installed(Context context) {
    // Returns true only when every listed voice except "egypt" has its file.
    for (String voice : FaithPrayer.VOICES) if (!"egypt".equals(voice) && !available(context, voice)) return false;
    return true;
  }
  static void choose(Activity activity) {
    activity.runOnUiThread(() -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
        "application/zip", "application/x-zip-compressed", "application/octet-stream"}), PICKER));
  }
  /**
   * The hashes and sizes come from a bundled asset capped at 65536 bytes, not from the downloaded
   * zip.
   */
  static JSONObject manifest(Context context) throws Exception {
    return new JSONObject(new String(Network.read(context.getAssets().open("faith-voice-pack.json"), 65536), "UTF-8"));
  }
  static void download(Context context) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://app.example/packs/adhan/voices-v1.zip").openConnection();
    connection.setConnectTimeout(10000); connection.setReadTimeout(20000); connection.setInstanceFollowRedirects(false);
    try {
      // Redirects are not followed, so a 3xx counts as unavailable. An unknown length is reported
      // as -1 and passes here, leaving the counting stream below to enforce the 12 MiB cap while
      // reading.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > 12L * 1024L * 1024L)
        throw new IOException("voice_pack_unavailable");
      try (InputStream input = connection.getInputStream()) {
        // Counts downloaded bytes and aborts once the pack exceeds the size cap.
        install(context, new FilterInputStream(input) {
          long count;
          @Override public int read() throws IOException {
            // The single-byte read returns -1 at end of stream, and that value must not be
            // counted.
            int value = super.read(); count += value >= 0 ? 1 : 0;
            if (count > 12L * 1024L * 1024L) throw new IOException("voice_pack_too_large"); return value;
          }
          @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length); if (read > 0) count += read;
            if (count > 12L * 1024L * 1024L) throw new IOException("voice_pack_too_large"); return read;
          }
        });
      }
    } finally { connection.disconnect(); }
  }
  static String sha(byte[] bytes) throws Exception {
    StringBuilder value = new StringBuilder();
    // item & 255 turns the signed byte into the range 0 to 255, so byte -1 prints as "ff" rather
    // than "ffffffff".
    for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes))
      value.append(String.format(Locale.ROOT, "%02x", item & 255));
    return value.toString();
  }
  static synchronized void install(Context context, InputStream source) throws Exception {
    JSONObject catalog = manifest(context); JSONArray voices = catalog.getJSONArray("voices");
    Map<String, JSONObject> expected = new HashMap<>();
    for (int i = 0; i < voices.length(); i++) expected.put(voices.getJSONObject(i).getString("file"), voices.getJSONObject(i));
    Map<String, byte[]> files = new HashMap<>(); JSONObject packManifest = null;
    try (ZipInputStream zip = new ZipInputStream(source)) {
      ZipEntry entry; Set<String> seen = new HashSet<>(); long totalBytes = 0;
      while ((entry = zip.getNextEntry()) != null) {
        String name = entry.getName();
        // Every entry must be a flat, unrepeated name, either manifest.json or a catalogue file,
        // with at most seven entries. Any breach rejects the whole pack before anything is
        // written.
        if (entry.isDirectory() || name.contains("/") || name.contains("\\") || name.contains("..")
          || !seen.add(name) || seen.size() > 7 || (!name.equals("manifest.json") && !expected.containsKey(name)))
          throw new IOException("invalid_voice_pack");
        // Decompressed bytes are capped at 64 KiB for the manifest, 5 MiB per recording and 20 MiB
        // across all entries.
        int maxBytes = name.equals("manifest.json") ? 64 * 1024 : 5 * 1024 * 1024;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = zip.read(buffer)) != -1) {
          totalBytes += read; if (output.size() + read > maxBytes || totalBytes > 20L * 1024L * 1024L)
            throw new IOException("voice_pack_too_large");
          output.write(buffer, 0, read);
        }
        byte[] data = output.toByteArray();
        if (name.equals("manifest.json")) packManifest = new JSONObject(new String(data, "UTF-8"));
        else {
          JSONObject voice = expected.get(name);
          // Each recording must match both the catalogue's byte count and its lowercase SHA-256
          // hex digest.
          if (data.length != voice.getInt("bytes") || !sha(data).equals(voice.getString("sha256")))
            throw new IOException("unverified_voice");
          files.put(name, data);
        }
      }
    }
    // The pack's own manifest must name the expected product at version 1. Every stored file was
    // already matched against the catalogue, so equal counts mean every catalogue file arrived.
    if (packManifest == null || !"morph-faith-voices".equals(packManifest.optString("product"))
      || packManifest.optInt("version") != 1 || files.size() != expected.size()) throw new IOException("incomplete_voice_pack");
    File target = directory(context);
    File staged = new File(context.getFilesDir(), "faith-voices-import-" + UUID.randomUUID());
    if (!staged.mkdir()) throw new IOException("voice_storage_unavailable");
    try {
      for (Map.Entry<String, byte[]> file : files.entrySet()) try (FileOutputStream output = new FileOutputStream(new File(staged, file.getKey()))) {
        // Syncing each file forces it to storage before the rename makes it live.
        output.write(file.getValue()); output.getFD().sync();
      }
      // Swap the staged directory in, restoring the previous pack if the rename fails.
      File old = new File(context.getFilesDir(), "faith-voices-previous"); deleteKnown(old);
      // If the current pack cannot be moved aside, the install stops with the old pack still in
      // place.
      if (target.exists() && !target.renameTo(old)) throw new IOException("voice_pack_busy");
      if (!staged.renameTo(target)) {
        if (old.exists()) old.renameTo(target);
        throw new IOException("voice_pack_not_saved");
      }
      deleteKnown(old);
    } finally { deleteKnown(staged); }
  }
  /**
   * Deletes only the mp3 names derived from the voice list, then the directory. If any other file
   * remains, directory.delete fails without reporting it.
   */
  private static void deleteKnown(File directory) {
    if (!directory.isDirectory()) return;
    for (String voice : FaithPrayer.VOICES) if (!voice.equals("egypt")) new File(directory, voice + ".mp3").delete();
    directory.delete();
  }
  static synchronized void remove(Context context) {
    context.stopService(new Intent(context, FaithAdhanService.class));
    deleteKnown(directory(context));
  }
}
