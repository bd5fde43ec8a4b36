/*
 * Stores catalog JSON arrays on disk in cache files. Each file holds a 12-byte IV followed by
 * AES-GCM ciphertext of a gzipped UTF-8 JSON array, and its name is derived from profile, epoch
 * and cache key. read() checks age and size, decrypts and parses, and deletes any file that fails.
 * save() writes in the background through a single-slot queue, using a temp file and a rename,
 * then trims the directory by count, total size and age. The epoch in SharedPreferences lets
 * reset() make every earlier file unreachable at once.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

final class CatalogDisk {
    /**
     * Supplies the AES key each time a file is read or written, and may throw.
     */
    interface Keys { SecretKey get() throws Exception; }
    /**
     * FRESH is six hours and TTL is seven days, both in milliseconds. Files older than TTL are
     * ignored on read and deleted when the directory is trimmed.
     */
    static final long FRESH = 6 * 3_600_000L;
    static final long TTL = 7 * 24 * 3_600_000L;
    private static final long MAX_FILE = 8L * 1024 * 1024;
    private static final long MAX_TOTAL = 48L * 1024 * 1024;
    private static final long MAX_JSON = 24L * 1024 * 1024;
    private static final int MAX_FILES = 24;
    /**
     * Shared by all instances. At most one save waits while another runs, and a newer save
     * replaces the waiting one, so a burst of saves may write only the first and the last.
     */
    private static final ExecutorService writer = CatalogWriteQueue.create();
    final Context context; final Keys keys;

    CatalogDisk(Context context, Keys keys) { this.context = context; this.keys = keys; }

    String epoch() {
        if (context == null) return "test";
        SharedPreferences state = context.getSharedPreferences("iptv-metadata", Context.MODE_PRIVATE);
        // With no context, as in tests, a fixed epoch is used. Before the first reset() every
        // profile shares the default epoch.
        return state.getString("epoch", "first");
    }
    void reset() {
        // A new random epoch changes every file name computed afterwards. Old files are never read
        // again and are later removed by the age, count or size limits in save().
        if (context != null) context.getSharedPreferences("iptv-metadata", Context.MODE_PRIVATE)
            .edit().putString("epoch", UUID.randomUUID().toString()).apply();
    }

    File file(String profileId, String epoch, String cacheKey) throws Exception {
        File root = new File(context.getCacheDir(), "tvmorph-catalog");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cache directory unavailable");
        // File names are a SHA-256 of the prefix, profile id, epoch and cache key. Changing the prefix
        // string orphans every existing file.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((
            "schema3-release-year:" + profileId + ":" + epoch + ":" + cacheKey).getBytes("UTF-8"));
        StringBuilder name = new StringBuilder("catalog-");
        for (byte value : digest) name.append(String.format(Locale.US, "%02x", value & 255));
        return new File(root, name + ".bin");
    }

    long savedAt(String profileId, String epoch, String cacheKey) {
        try { return file(profileId, epoch, cacheKey).lastModified(); } catch (Exception error) { return 0; }
    }

    JSONArray read(String profileId, String epoch, String cacheKey) {
        if (context == null) return null;
        File encrypted = null;
        try {
            encrypted = file(profileId, epoch, cacheKey);
            // An expired or oversized file returns null without being deleted; only the exceptions
            // below delete it.
            if (!encrypted.isFile()
                || System.currentTimeMillis() - encrypted.lastModified() > TTL
                || encrypted.length() > MAX_FILE) return null;
            try (FileInputStream source = new FileInputStream(encrypted)) {
                byte[] iv = new byte[12];
                // The first 12 bytes are the GCM IV that save() wrote in front of the ciphertext.
                // A shorter file throws here.
                new DataInputStream(source).readFully(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, keys.get(), new GCMParameterSpec(128, iv));
                try (GZIPInputStream gzip = new GZIPInputStream(
                    new CipherInputStream(source, cipher));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = gzip.read(buffer)) != -1; ) {
                        // Limits the decompressed JSON to 24 MiB, so a small file that inflates to
                        // a huge size is rejected instead of filling memory.
                        if (bytes.size() + n > MAX_JSON) throw new IOException("Catalog too large");
                        bytes.write(buffer, 0, n);
                    }
                    return new JSONArray(new String(bytes.toByteArray(), "UTF-8"));
                }
            }
        } catch (Exception error) {
            // A wrong key, a failed GCM tag check, corrupt gzip or bad JSON all land here, and the
            // unusable file is removed so it is not decrypted again.
            if (encrypted != null) encrypted.delete();
            return null;
        }
    }

    void save(String profileId, String epoch, String cacheKey, JSONArray entries) {
        if (context == null) return;
        writer.execute(() -> {
            File target = null, temp = null;
            try {
                target = file(profileId, epoch, cacheKey);
                // The random suffix keeps two writes of the same key from sharing a temp file, and
                // readers never see a file that is only partly written.
                temp = new File(target.getParentFile(),
                    target.getName() + "." + UUID.randomUUID() + ".tmp");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is given, so the cipher creates a fresh random one for each file, and
                // cipher.getIV() stores it at the head of the file.
                cipher.init(Cipher.ENCRYPT_MODE, keys.get());
                try (FileOutputStream encrypted = new FileOutputStream(temp)) {
                    encrypted.write(cipher.getIV());
                    try (Writer json = new OutputStreamWriter(
                        new GZIPOutputStream(new CipherOutputStream(encrypted, cipher)), "UTF-8")) {
                        json.write('[');
                        for (int index = 0; index < entries.length(); index++) {
                            if (index > 0) json.write(',');
                            json.write(entries.getJSONObject(index).toString());
                        }
                        json.write(']');
                    }
                }
                // If the rename fails, the temp file is discarded and the previous file, if any,
                // stays in place.
                if (!temp.renameTo(target)) temp.delete();
                File directory = target.getParentFile();
                File[] files = directory.listFiles((folder, name) -> name.startsWith("catalog-") && name.endsWith(".bin"));
                if (files == null) return;
                // Newest files come first, so the limits remove the oldest. For example, with
                // sizes 20, 20 and 10 MiB the running totals are 20, 40 and 50, and the third file
                // goes over 48 MiB and is deleted. Because the total keeps growing, every later
                // file is deleted as well.
                Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
                long total = 0;
                for (int index = 0; index < files.length; index++) {
                    total += files[index].length();
                    if (index >= MAX_FILES || total > MAX_TOTAL
                        || System.currentTimeMillis() - files[index].lastModified() > TTL) files[index].delete();
                }
            } catch (Exception error) { if (temp != null) temp.delete(); }
        });
    }
}
