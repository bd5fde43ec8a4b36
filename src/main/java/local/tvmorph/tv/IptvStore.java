/*
 * Keeps the app's single IPTV store. It encrypts account configs and imported M3U playlists under
 * one Android Keystore AES-GCM key, tracks the active Xtream client built from the saved config,
 * and serves catalog lists, categories, details and guide data through layered caches. Account
 * methods such as connect, importPlaylist, removeAccount and accountInfo rewrite the encrypted
 * files "iptv-account", "iptv-personal" and "iptv-accounts". Catalog reads snapshot the client and
 * a generation counter under the instance lock, do slow disk or network work outside it, then call
 * check() so results for a replaced account are rejected rather than cached. Stale catalog rows
 * are reloaded in the background on one worker thread.
 */
package local.tvmorph.tv;

import android.content.Context;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class IptvStore {
    /**
     * Lazily created process-wide instance that get() returns; it is guarded by the class lock.
     */
    private static IptvStore instance;
    private final Context context;
    /**
     * Sorted copies of orderedFrom, keyed by order name. ordered() drops them whenever it is asked
     * to sort a different rows array, so they only ever belong to one source array.
     */
    private final Map<String, JSONArray> orderedRows = new HashMap<>();
    private final CatalogDisk disk;
    /**
     * cache holds catalog rows keyed "type:folder" in insertion order, and rememberCatalogLocked
     * treats that order as its eviction order with the oldest first. categoryCache holds category
     * rows keyed by kind alone.
     */
    private final Map<String, JSONArray> cache = new LinkedHashMap<>(), categoryCache = new HashMap<>();
    /**
     * Detail cache keyed "kind:id". details() trims it to 30 entries by evicting the oldest
     * insertion, and expireCache empties it every five minutes.
     */
    private final Map<String, JSONObject> detailCache = new LinkedHashMap<>();
    /**
     * cacheLoadedAt records when each key's rows were fetched or saved, and it feeds freshness
     * checks and catalogVersion. cacheAttemptAt records when the last background reload started
     * for each key, so reloads of one key start at most once a minute.
     */
    private final Map<String, Long> cacheLoadedAt = new HashMap<>(), cacheAttemptAt = new HashMap<>();
    /**
     * Holds "generation:cacheKey" for background reloads in flight, so the same key is not queued
     * twice within one generation.
     */
    private final Set<String> queuedUpdates = new HashSet<>();
    /**
     * A single worker thread runs every background reload, one at a time and in the order they
     * were submitted.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * Eight striped locks chosen by key hash. Loads of the same cache key serialize on one lock,
     * while different keys often land on different locks and can load in parallel.
     */
    private final Object[] catalogLocks = {new Object(), new Object(), new Object(), new Object(), new Object(), new Object(), new Object(), new Object()};
    /**
     * Active client. It stays null until load() builds it, and clear() or removing the last active
     * account sets it back to null.
     */
    private Xtream client;
    /**
     * Time the detail cache was last cleared; expireCache compares against it.
     */
    private long cacheTime;
    /**
     * refresh() increments this. Work started under an older value fails check() and does not
     * publish its results.
     */
    private int generation;
    /**
     * The rows array the orderedRows copies were sorted from, compared by identity rather than
     * content.
     */
    private JSONArray orderedFrom;

    IptvStore(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // whichever component created it.
        this.context = context == null ? null : context.getApplicationContext();
        // CatalogDisk receives key() as a method reference, so it can obtain the same Keystore key
        // the account files use.
        disk = new CatalogDisk(this.context, this::key);
        // Installs a hook through which M3uPlaylist opens imported playlists by file id. The
        // stream it gets back is decrypted on the fly by openPlaylistFile.
        if (this.context != null) M3uPlaylist.localFiles = this::openPlaylistFile;
    }

    /**
     * Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still yields an
     * index from 0 to 7. For example, hash -5 becomes 2147483643, and 2147483643 % 8 = 3.
     */
    private Object catalogLock(String key) {
        return catalogLocks[(key.hashCode() & Integer.MAX_VALUE) % catalogLocks.length];
    }

    /**
     * The first call's context wins. Later calls return the same instance whatever context they
     * pass.
     */
    static synchronized IptvStore get(Context context) {
        if (instance == null) instance = new IptvStore(context);
        return instance;
    }

    private File playlistFile(String id) throws IOException {
        // The pattern admits only 36 characters of lowercase hex digits and hyphens, the shape of
        // a UUID string. An id therefore cannot carry path separators or dots, and the file always
        // lands directly in the files directory.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid playlist file ID");
        return new File(context.getFilesDir(), "playlist-" + id + ".enc");
    }

    /**
     * Reads back the 12-byte IV that importPlaylist wrote ahead of the ciphertext, then returns a
     * stream that decrypts the rest. The caller owns the returned stream, and closing it closes
     * the file. The file is closed here only when setup fails.
     */
    private InputStream openPlaylistFile(String id) throws Exception {
        FileInputStream source = new FileInputStream(playlistFile(id));
        try {
            byte[] iv = new byte[12];
            new DataInputStream(source).readFully(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new CipherInputStream(source, cipher);
        } catch (Exception error) {
            source.close();
            throw error;
        }
    }

    /**
     * Copies pasted text into a temporary cache file, so the text goes through the same import
     * path as a document picked by the user.
     */
    synchronized JSONObject importPlaylistText(String data, String name) throws Exception {
        byte[] bytes = data.getBytes("UTF-8");
        if (bytes.length > 2 * 1024 * 1024 || !data.replace("\uFEFF", "").trim().startsWith("#EXTM3U"))
            throw new IOException("Use a valid M3U file up to 2 MB.");
        File temporary = File.createTempFile("iptv-phone-", ".m3u", context.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(bytes); }
            return importPlaylist(Uri.fromFile(temporary), name);
        } finally {
            // Runs whether the import succeeded or threw. By this point importPlaylist has already
            // written its own encrypted copy, so only the plain text copy is removed.
            temporary.delete();
        }
    }

    /**
     * Streams the chosen document into a new encrypted file named by a fresh UUID. It then
     * connects to that file as an m3u account whose server URL embeds the id and whose localFileId
     * names the file.
     */
    synchronized JSONObject importPlaylist(Uri uri, String name) throws Exception {
        // A file: Uri is accepted only for importPlaylistText's own copy in the cache dir.
        if (uri == null || !"content".equals(uri.getScheme()) && !("file".equals(uri.getScheme()) && uri.getPath() != null
                && context.getCacheDir().equals(new File(uri.getPath()).getParentFile()))) throw new IOException("اختار ملف M3U من متصفح الملفات.");
        // Sums the sizes of existing playlist-*.enc files. Once they pass 192 MB, no new import
        // starts.
        File[] existing = context.getFilesDir().listFiles();
        long storedBytes = 0;
        if (existing != null) for (File stored : existing)
            if (stored.getName().startsWith("playlist-") && stored.getName().endsWith(".enc")) storedBytes += stored.length();
        if (storedBytes > 192 * 1024 * 1024L)
            throw new IOException("مساحة ملفات القوائم المحفوظة ممتلئة. استخدم رابط الاشتراك.");
        String id = UUID.randomUUID().toString();
        File file = playlistFile(id);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(file)) {
                if (input == null) throw new IOException("تعذر فتح الملف.");
                // The IV is written first and unencrypted; openPlaylistFile reads exactly 12 bytes
                // back before decrypting.
                output.write(cipher.getIV());
                try (CipherOutputStream encrypted = new CipherOutputStream(output, cipher)) {
                    byte[] buffer = new byte[16384];
                    long copied = 0;
                    // 90 seconds expressed in nanoseconds. It is checked after each buffer, so a
                    // slow source is cut off at the first read that returns past the deadline.
                    long deadline = System.nanoTime() + 90_000_000_000L;
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        copied += read;
                        // There are two caps: 96 MB for this file alone, and 192 MB for this file
                        // plus those already stored. For example, with 150 MB already stored, the
                        // copy stops once more than 42 MB have been read.
                        if (copied > 96 * 1024 * 1024L || copied + storedBytes > 192 * 1024 * 1024L)
                            throw new IOException("حجم ملف M3U أكبر من الحد الآمن.");
                        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                            throw new IOException("انتهت مهلة استيراد الملف.");
                        // Encrypting while copying keeps memory use at one 16 KB buffer, whatever
                        // the file size.
                        encrypted.write(buffer, 0, read);
                    }
                }
            }
            // Trims the name and cuts it to at most 120 characters. A null or blank name gets the
            // fixed title instead.
            String title = name != null && !name.trim().isEmpty() ? name.trim().substring(0, Math.min(120, name.trim().length())) : "M3U file";
            // connect() normalizes, tests and saves this config. If it throws, the catch block
            // below decides whether the new file survives.
            return connect(new JSONObject().put("type", "m3u").put("server", "https://local-playlist.invalid/" + id + ".m3u")
                    .put("localFileId", id).put("name", title));
        } catch (Exception error) {
            // Keep the encrypted copy when a saved account already points to it.
            boolean referenced = false;
            try {
                // connect() saves a non-public config to the account list with a Pending
                // subscription even when the connection is rejected. The new id can therefore
                // already be on disk here, and deleting the file would leave that account pointing
                // at nothing.
                JSONArray accounts = savedAccounts();
                for (int i = 0; i < accounts.length(); i++)
                    if (id.equals(accounts.getJSONObject(i).optString("localFileId"))) { referenced = true; break; }
            } catch (Exception ignored) { }
            if (!referenced) file.delete();
            throw error;
        }
    }

    /**
     * Fetches the AES key under a fixed alias from AndroidKeyStore, generating it on first use for
     * GCM without padding. Every encrypted file this class writes depends on this one alias.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before it can be
        // queried.
        keyStore.load(null);
        if (!keyStore.containsAlias("tvmorph.iptv")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption stays at its default, so the keystore picks each IV itself.
            // That is why the encrypting methods read cipher.getIV() after init instead of
            // supplying an IV.
            generator.init(new KeyGenParameterSpec.Builder("tvmorph.iptv", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("tvmorph.iptv", null);
    }

    private void save(JSONObject value) throws Exception {
        // The active account's config lives in "iptv-account".
        saveFile("iptv-account", value);
    }

    /**
     * Writes the IV and then the ciphertext with its tag to "name.tmp", and renames that over the
     * real file. A reader never sees a half-written file, and a failed write leaves the old file
     * in place. The rename is atomic where the filesystem supports it; otherwise it is a plain
     * replace.
     */
    private void saveFile(String fileName, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        try (FileOutputStream output = context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)) {
            output.write(cipher.getIV());
            output.write(cipher.doFinal(value.toString().getBytes("UTF-8")));
        }
        try {
            Files.move(new File(context.getFilesDir(), fileName + ".tmp").toPath(), new File(context.getFilesDir(), fileName).toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(new File(context.getFilesDir(), fileName + ".tmp").toPath(), new File(context.getFilesDir(), fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Decrypts a file in the IV-plus-ciphertext layout that saveFile writes. A missing file throws
     * an IOException, which many callers catch and treat as absent.
     */
    private JSONObject readFile(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) throw new IOException("لا يوجد اشتراك خاص محفوظ. أضف بياناته مرة واحدة.");
        byte[] envelope = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) { input.readFully(envelope); }
        // 28 bytes is the 12-byte IV plus the 16-byte GCM tag, the least a valid envelope can hold
        // even for empty plaintext.
        if (envelope.length < 28) throw new IOException("Invalid saved IPTV profile");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(envelope, 0, 12)));
        // doFinal verifies the GCM tag, so a truncated or altered file throws instead of yielding
        // garbled JSON.
        return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(envelope, 12, envelope.length)), "UTF-8"));
    }

    /**
     * Builds the client once and reuses it until something else assigns client. Sources are tried
     * in this order: "iptv-account"; then the legacy "iptv-personal" file, which gets copied into
     * "iptv-account"; then a built-in public m3u config. That public config is never saved, so it
     * is rebuilt whenever client is null and no account file exists.
     */
    private Xtream load() throws Exception {
        if (client != null) return client;
        File file = new File(context.getFilesDir(), "iptv-account");
        if (!file.exists()) {
            if (new File(context.getFilesDir(), "iptv-personal").exists()) {
                JSONObject personal = readFile("iptv-personal");
                client = new Xtream(personal);
                // After this copy, later calls take the "iptv-account" branch.
                save(personal);
                return client;
            }
            // publicMode makes addAccount skip this config, so the built-in default never appears
            // among the saved accounts.
            JSONObject config = new JSONObject().put("type", "m3u").put("publicMode", true).put("publicSource", "arabic")
                    .put("server", "https://iptv-org.github.io/iptv/languages/ara.m3u")
                    .put("profileId", "public-iptvorg-arabic")
                    .put("name", UiSettings.text(context, "القنوات الناطقة بالعربية", "Arabic-language channels"))
                    .put("live", true).put("vod", false).put("series", false);
            client = new Xtream(config);
            return client;
        }
        // Same envelope layout that readFile decodes: a 12-byte IV, then the ciphertext with its
        // tag.
        byte[] envelope = new byte[(int) file.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(envelope);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(envelope, 0, 12)));
        client = new Xtream(new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(envelope, 12, envelope.length)), "UTF-8")));
        return client;
    }

    /**
     * Takes over a supplied profile only when the migration flag is unset and the current account
     * is the public default. If load() throws, that check is skipped and the import goes ahead. In
     * this class the flag is set only by removeSavedAccount.
     */
    synchronized void importPhoneProfile(JSONObject profile) throws Exception {
        if (UiSettings.prefs(context).getBoolean("iptvPhoneProfileMigrated", false)) return;
        try {
            if (!load().config.optBoolean("publicMode")) return;
        } catch (Exception ignored) { }
        if (profile == null || profile.optString("server").isEmpty()) return;
        // Works on a copy, so later changes to the caller's object do not reach the saved config.
        JSONObject migrated = new JSONObject(profile.toString());
        if (migrated.optString("profileId").isEmpty()) migrated.put("profileId", UUID.randomUUID().toString());
        // The Xtream is built before save(), so if its constructor throws, nothing is written.
        Xtream imported = new Xtream(migrated);
        save(migrated);
        // refresh() runs before the switch; it bumps the generation and clears metadata on the old
        // client.
        refresh();
        client = imported;
    }

    /**
     * Account identity is type (defaulting to "xtream"), server, username and mac. Name, profileId
     * and other fields do not take part, so saving the same login again replaces the existing
     * entry instead of adding a second one.
     */
    private boolean sameAccount(JSONObject first, JSONObject second) {
        return first.optString("type", "xtream").equals(second.optString("type", "xtream"))
                && first.optString("server").equals(second.optString("server"))
                && first.optString("username").equals(second.optString("username"))
                && first.optString("mac").equals(second.optString("mac"));
    }

    /**
     * Appends a deep copy of config, or replaces the entry with the same identity while keeping
     * that entry's profileId. Null, public and serverless configs are ignored. The 100-entry cap
     * applies only to new entries, so updates still succeed when the list is full.
     */
    private void addAccount(JSONArray items, JSONObject config) throws Exception {
        if (config == null || config.optBoolean("publicMode") || config.optString("server").isEmpty()) return;
        JSONObject copy = new JSONObject(config.toString());
        for (int i = 0; i < items.length(); i++) {
            if (sameAccount(items.getJSONObject(i), copy)) {
                String oldId = items.getJSONObject(i).optString("profileId");
                if (!oldId.isEmpty()) copy.put("profileId", oldId);
                items.put(i, copy);
                return;
            }
        }
        if (copy.optString("profileId").isEmpty()) copy.put("profileId", UUID.randomUUID().toString());
        if (items.length() >= 100) throw new IOException("يمكن حفظ حتى 100 اشتراك.");
        items.put(copy);
    }

    /**
     * Merges three sources in order: the "iptv-accounts" list, the legacy "iptv-personal" file,
     * and the active config. A later source with the same identity replaces the earlier entry but
     * keeps its profileId. Missing or unreadable sources are skipped, so the result can be empty.
     * Calling load() here may also set client.
     */
    private JSONArray savedAccounts() throws Exception {
        JSONArray result = new JSONArray();
        try {
            JSONArray stored = readFile("iptv-accounts").optJSONArray("items");
            if (stored != null) for (int i = 0; i < stored.length(); i++) addAccount(result, stored.getJSONObject(i));
        } catch (Exception ignored) { }
        try { addAccount(result, readFile("iptv-personal")); } catch (Exception ignored) { }
        try { addAccount(result, load().config); } catch (Exception ignored) { }
        return result;
    }

    /**
     * Projection handed to callers: id, name, type, a local-file flag, an active flag and the
     * subscription. Other config fields, such as server and username, are left out.
     */
    private JSONObject safeAccount(JSONObject value, String activeId) throws Exception {
        return new JSONObject().put("id", value.optString("profileId"))
                .put("name", value.optString("name", "My TV"))
                .put("type", value.optString("type", "xtream"))
                .put("localFile", !value.optString("localFileId").isEmpty())
                .put("active", value.optString("profileId").equals(activeId))
                .put("subscription", value.optJSONObject("subscription") != null ? value.getJSONObject("subscription") : new JSONObject());
    }

    /**
     * Marks the account whose profileId matches the active client; if client is null, none is
     * marked. The first time accounts exist without an "iptv-accounts" file, the merged list is
     * written there.
     */
    synchronized JSONObject accounts() throws Exception {
        JSONArray stored = savedAccounts(), result = new JSONArray();
        String activeId = client != null ? client.config.optString("profileId") : "";
        for (int i = 0; i < stored.length(); i++) result.put(safeAccount(stored.getJSONObject(i), activeId));
        if (stored.length() > 0 && !new File(context.getFilesDir(), "iptv-accounts").exists())
            saveFile("iptv-accounts", new JSONObject().put("items", stored));
        return new JSONObject().put("items", result);
    }

    /**
     * Refuses accounts without an imported playlist file; otherwise it works like removeAccount.
     */
    synchronized JSONObject removePlaylistFile(String account) throws Exception {
        return removeSavedAccount(account, true);
    }
    synchronized JSONObject removeAccount(String account) throws Exception {
        return removeSavedAccount(account, false);
    }

    /**
     * Normalizes input by type, exactly as connect() does. It then compares identities only with
     * the saved account carrying accountId, and returns false for an unknown id.
     */
    synchronized boolean matchesSavedAccount(JSONObject input, String accountId) throws Exception {
        if (input == null) return false;
        JSONObject config = input.optString("type").equals("portal") ? PortalSource.normalize(input)
                : input.optString("type").equals("m3u") ? M3uPlaylist.normalize(input)
                : XtreamCredentials.normalize(input);
        JSONArray accounts = savedAccounts();
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject saved = accounts.getJSONObject(index);
            if (accountId.equals(saved.optString("profileId"))) return sameAccount(saved, config);
        }
        return false;
    }

    /**
     * Drops the account from the saved list. If it was the active account, the first remaining
     * account becomes active, or the active state is cleared when none remain. The imported
     * playlist file is deleted only if no remaining account references the same file id.
     */
    private JSONObject removeSavedAccount(String account, boolean localFileOnly) throws Exception {
        if (account == null || account.isEmpty()) throw new IOException("Select a saved account.");
        JSONArray accounts = savedAccounts(), remaining = new JSONArray();
        JSONObject removed = null;
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject item = accounts.getJSONObject(index);
            if (account.equals(item.optString("profileId"))) removed = item;
            else remaining.put(item);
        }
        if (removed == null) throw new IOException("The saved account was not found.");
        if (localFileOnly && removed.optString("localFileId").isEmpty())
            throw new IOException("Only imported local playlist files can be deleted here.");
        boolean currentAccount = false;
        File removedFile = removed.optString("localFileId").isEmpty() ? null : playlistFile(removed.getString("localFileId"));
        try {
            // The account counts as active when profileIds match, or when a non-public active
            // config has the same identity under a different profileId. If load() fails, it stays
            // false.
            currentAccount = account.equals(load().config.optString("profileId"))
                    || !load().config.optBoolean("publicMode") && sameAccount(removed, load().config);
        } catch (Exception ignored) { }
        saveFile("iptv-accounts", new JSONObject().put("items", remaining));
        // Once this flag is set, importPhoneProfile returns immediately, so a removed account is
        // not imported back.
        UiSettings.prefs(context).edit().putBoolean("iptvPhoneProfileMigrated", true).apply();
        try {
            JSONObject personal = readFile("iptv-personal");
            // Also deletes the legacy file when it holds the removed account; otherwise
            // savedAccounts would merge that file back into the list.
            if (account.equals(personal.optString("profileId")) || sameAccount(removed, personal)) context.deleteFile("iptv-personal");
        } catch (Exception ignored) { }
        if (currentAccount) {
            if (remaining.length() > 0) {
                JSONObject next = remaining.getJSONObject(0);
                // The new active account is written to both the active file and the legacy
                // personal file, as connect() does on success.
                save(next);
                saveFile("iptv-personal", next);
                client = new Xtream(next);
            } else {
                context.deleteFile("iptv-account");
                context.deleteFile("iptv-personal");
                client = null;
            }
            // Runs after client has been replaced, so the generation bump makes in-flight work for
            // the removed account fail check().
            refresh();
        }
        boolean fileStillReferenced = false;
        for (int index = 0; index < remaining.length(); index++)
            if (removed.optString("localFileId").equals(remaining.getJSONObject(index).optString("localFileId"))) fileStillReferenced = true;
        // Short-circuits: no file, a file still in use, or a file already gone all count as
        // removed. Only a failed delete() reports false.
        boolean fileRemoved = removedFile == null || fileStillReferenced || !removedFile.exists() || removedFile.delete();
        return new JSONObject().put("removed", true).put("currentRemoved", currentAccount)
                .put("fileRemoved", fileRemoved).put("accounts", accounts().getJSONArray("items"));
    }

    synchronized JSONObject accountInfo() throws Exception { return accountInfo(new JSONObject()); }

    /**
     * Checks a subscription by calling auth() on a fresh Xtream built from the saved account with
     * accountId, or from the active config when no id is given. The result is stamped with
     * checkedAt in Unix seconds. When the checked account is active, the active file is rewritten
     * too, and non-public accounts are merged back into the saved list.
     */
    synchronized JSONObject accountInfo(JSONObject request) throws Exception {
        String accountId = request.optString("accountId");
        JSONObject config = null;
        if (!accountId.isEmpty()) {
            JSONArray accounts = savedAccounts();
            for (int index = 0; index < accounts.length(); index++)
                if (accountId.equals(accounts.getJSONObject(index).optString("profileId")))
                    config = accounts.getJSONObject(index);
            if (config == null) throw new IOException("الاشتراك المحفوظ غير موجود.");
        } else config = load().config;
        JSONObject subscription = new Xtream(config).auth().put("checkedAt", System.currentTimeMillis() / 1000L);
        // config is either client.config itself or an entry from a freshly read list. Either way
        // this put changes memory only; the saves below persist it.
        config.put("subscription", subscription);
        if (client != null && config.optString("profileId").equals(client.config.optString("profileId"))) {
            client.config.put("subscription", subscription);
            save(client.config);
            if (!config.optBoolean("publicMode")) saveFile("iptv-personal", config);
        }
        if (!config.optBoolean("publicMode")) {
            JSONArray accounts = savedAccounts();
            addAccount(accounts, config);
            saveFile("iptv-accounts", new JSONObject().put("items", accounts));
        }
        return new JSONObject().put("profileId", config.optString("profileId"))
                .put("name", config.optString("name", "My TV"))
                .put("subscription", subscription);
    }

    /**
     * Chooses a config: a saved account by accountId, the legacy personal file when
     * restorePersonal is set, or the given values. It normalizes the config by type, settles its
     * profileId and opens a connection. On success it persists the config as active and swaps the
     * client. On failure, a non-public config is saved as Pending, the message is extended and
     * rethrown, and the active client is unchanged.
     */
    synchronized JSONObject connect(JSONObject values) throws Exception {
        JSONArray accounts = savedAccounts();
        JSONObject config = values;
        if (!values.optString("accountId").isEmpty()) {
            config = null;
            for (int i = 0; i < accounts.length(); i++) if (accounts.getJSONObject(i).optString("profileId").equals(values.optString("accountId"))) { config = accounts.getJSONObject(i); break; }
            if (config == null) throw new IOException("الاشتراك المحفوظ غير موجود.");
        } else if (values.optBoolean("restorePersonal", false)) config = readFile("iptv-personal");
        config = config.optString("type").equals("portal") ? PortalSource.normalize(config)
                : config.optString("type").equals("m3u") ? M3uPlaylist.normalize(config)
                : XtreamCredentials.normalize(config);
        // Public sources get a fixed id per source; "arabic", for example, gives
        // "public-iptvorg-arabic", the same id as load()'s built-in default. Other configs keep
        // their own profileId or get a new UUID.
        String profileId = config.optBoolean("publicMode") ? "public-iptvorg-" + config.optString("publicSource", "arabic")
                : config.optString("profileId", UUID.randomUUID().toString());
        // An M3U get.php link is saved as the Xtream account it stands for, so that account is matched too.
        JSONObject derived = XtreamCredentials.playlistAccount(config);
        // An existing saved account with the same identity, or whose identity matches the derived
        // Xtream account, wins. Reconnecting therefore reuses its profileId instead of adding a
        // duplicate entry.
        if (!config.optBoolean("publicMode")) for (int i = 0; i < accounts.length(); i++) if (sameAccount(accounts.getJSONObject(i), config) || derived != null && sameAccount(accounts.getJSONObject(i), derived)) { profileId = accounts.getJSONObject(i).optString("profileId", profileId); break; }
        config.put("profileId", profileId);
        IptvConnection.Result result;
        try { result = IptvConnection.open(config); }
        catch (Exception rejected) {
            if (!config.optBoolean("publicMode")) {
                JSONObject saved = new JSONObject(config.toString());
                saved.put("subscription", new JSONObject().put("status", "Pending").put("checkedAt", System.currentTimeMillis() / 1000L));
                addAccount(accounts, saved);
                saveFile("iptv-accounts", new JSONObject().put("items", accounts));
            }
            String message = rejected.getMessage();
            throw new IOException((message == null || message.trim().isEmpty() ? "تعذر الاتصال بالمزوّد." : message) + " تم حفظ الاشتراك في الحسابات المحفوظة؛ افتحه وحاول الربط مرة أخرى.");
        }
        Xtream candidate = result.client;
        // What gets saved is the connected client's own config, so profileId and subscription are
        // set on that object.
        JSONObject savedConfig = candidate.config; savedConfig.put("profileId", profileId);
        JSONObject subscription = new JSONObject(result.auth.toString()).put("checkedAt", System.currentTimeMillis() / 1000L);
        savedConfig.put("subscription", subscription);
        if (!savedConfig.optBoolean("publicMode", false)) { addAccount(accounts, savedConfig); saveFile("iptv-personal", savedConfig); }
        // This also runs for public configs: the list is rewritten whenever it has entries, even
        // if nothing was added.
        if (accounts.length() > 0) saveFile("iptv-accounts", new JSONObject().put("items", accounts));
        save(savedConfig);
        refresh();
        // client is assigned only after every save has succeeded, so a failed save leaves the
        // previous client active.
        client = candidate;
        return summary().put("connected", true);
    }

    /**
     * Reports the active account's settings with defaults; live, vod and series default to true.
     * hasPersonal is true for any non-public account, and for the public default only when a
     * legacy personal file exists. The call to accounts() may also write the accounts file.
     */
    synchronized JSONObject summary() throws Exception {
        Xtream xtream = load();
        return new JSONObject().put("configured", true).put("type", xtream.config.optString("type", "xtream"))
                .put("publicMode", xtream.config.optBoolean("publicMode", false))
                .put("publicSource", xtream.config.optString("publicSource", ""))
                .put("hasPersonal", !xtream.config.optBoolean("publicMode", false) || new File(context.getFilesDir(), "iptv-personal").exists())
                .put("viewerName", UiSettings.prefs(context).getString("viewerName", "Family"))
                .put("viewerId", UiSettings.prefs(context).getString("viewerId", "default"))
                .put("profileId", xtream.config.optString("profileId", "default"))
                .put("name", xtream.config.optString("name", "My TV"))
                .put("live", xtream.config.optBoolean("live", true)).put("vod", xtream.config.optBoolean("vod", true)).put("series", xtream.config.optBoolean("series", true))
                .put("subscription", xtream.config.optJSONObject("subscription") != null ? xtream.config.getJSONObject("subscription") : new JSONObject())
                .put("accounts", accounts().getJSONArray("items"));
    }

    /**
     * Called under the instance lock after unlocked work. It throws if another thread replaced the
     * client or called refresh() since the snapshot was taken, so stale results are not cached or
     * returned.
     */
    private void check(Xtream expected, int expectedGeneration) throws IOException {
        if (client != expected || generation != expectedGeneration) throw new IOException("المكتبة اتغيرت. جرّب فتح القسم تاني.");
    }

    private void expireCache() {
        // Clears only the detail cache, at most once every 300000 ms (five minutes). Catalog rows
        // are refreshed separately through updateLater.
        if (System.currentTimeMillis() - cacheTime > 300000L) {
            detailCache.clear(); cacheTime = System.currentTimeMillis();
        }
    }

    /**
     * Joins every input that shapes a page with the load time of its rows. A client that sends
     * this string back while nothing has moved gets "unchanged". With no recorded load time the
     * version is empty, and list() never treats an empty version as a match.
     */
    private String pageVersion(Xtream xtream, String viewer, String type, String folder, String query, String order, int page, long loadedAt) {
        if (loadedAt <= 0) return "";
        JSONArray identity = new JSONArray();
        identity.put(generation); identity.put(xtream.config.optString("profileId", "default")); identity.put(viewer);
        identity.put(type); identity.put(folder); identity.put(query); identity.put(order);
        identity.put(page); identity.put(loadedAt);
        return identity.toString();
    }

    JSONObject list(JSONObject request) throws Exception {
        String type = request.optString("kind", "live"), folder = request.optString("category", ""), search = request.optString("search", "").toLowerCase(Locale.ROOT);
        // Outside episodes, a search covers the whole type unless scopeCategory is set, so it uses
        // the type-wide key. For example, kind vod with category 12 and search "news" reads cache
        // "vod:".
        String cacheFolder = !search.isEmpty() && !type.equals("episode") && !request.optBoolean("scopeCategory") ? "" : folder;
        String cacheKey = type + ":" + cacheFolder, order = type.equals("episode") ? "provider" : request.optString("order");
        // The page index is at least 0 and the page size is clamped to 1–60; pageSize 500 becomes
        // 60, and 0 becomes 1.
        int page = Math.max(0, request.optInt("page", 0)), pageSize = Math.max(1, Math.min(60, request.optInt("pageSize", 60)));
        JSONArray rows; int requestedGeneration; String diskVersion; Xtream xtream;
        synchronized (this) {
            xtream = load();
            requestedGeneration = generation;
            expireCache();
            rows = cache.get(cacheKey);
            // The disk epoch is captured together with the snapshot, so every disk read and save
            // in this call uses the same epoch.
            diskVersion = disk.epoch();
        }
        if (!Arrays.asList("live", "vod", "series", "episode").contains(type)) throw new IOException("Invalid content type");
        if (!type.equals("episode") && !xtream.config.optBoolean(type, true)) throw new IOException("القسم ده غير مفعّل في إعدادات الاشتراك.");
        // The preview path applies only to a cold, unsearched, non-episode list in provider order.
        // It returns rows from xtream.preview without caching them, and with an empty
        // catalogVersion.
        int previewLimit = Math.max(0, Math.min(200, request.optInt("limit", 0)));
        if (previewLimit > 0 && rows == null && search.isEmpty() && !type.equals("episode")
                && (order.equals("provider") || order.isEmpty())) {
            JSONObject preview = xtream.preview(type, cacheFolder, previewLimit);
            JSONArray rawRows = preview.getJSONArray("rows"), pageRows = new JSONArray();
            // start is capped at the row count, so a page past the end returns no items instead of
            // failing. For example, page 2 with size 60 starts at row 120.
            int total = preview.optInt("total", rawRows.length()), start = Math.min(page * pageSize, rawRows.length());
            for (int i = start; i < Math.min(rawRows.length(), start + pageSize); i++) pageRows.put(decorate(rawRows.getJSONObject(i), xtream));
            synchronized (this) { check(xtream, requestedGeneration); }
            return new JSONObject().put("items", pageRows).put("total", total).put("page", page)
                    .put("hasMore", preview.optBoolean("hasMore") || (page + 1) * pageSize < total)
                    .put("totalExact", preview.optBoolean("totalExact", true))
                    .put("seasons", new JSONArray()).put("catalogVersion", "");
        }
        JSONArray filtered; JSONArray seasons = new JSONArray();
        String viewerId = UiSettings.prefs(context).getString("viewerId", "default");
        synchronized (this) {
            check(xtream, requestedGeneration);
            // The page size is folded into the order part of the version, so a request with
            // another page size never matches an older version.
            String version = pageVersion(xtream, viewerId, type, cacheFolder, search, order + "|size=" + pageSize, page, cacheLoadedAt.getOrDefault(cacheKey, 0L));
            if (!version.isEmpty() && version.equals(request.optString("catalogVersion"))) return new JSONObject().put("unchanged", true);
        }
        // A folder list can be carved out of the cached whole-type list by matching each row's
        // category. The carved rows are not stored in cache; only their load time, inherited from
        // the parent, is recorded under the folder key.
        if (rows == null && !cacheFolder.isEmpty() && !type.equals("episode")) synchronized (this) {
            check(xtream, requestedGeneration);
            JSONArray parent = cache.get(type + ":");
            if (parent != null) {
                rows = new JSONArray();
                for (int i = 0; i < parent.length(); i++) {
                    JSONObject entry = parent.getJSONObject(i);
                    if (cacheFolder.equals(entry.optString("category"))) rows.put(entry);
                }
                cacheLoadedAt.put(cacheKey, cacheLoadedAt.getOrDefault(type + ":", 0L));
            }
        }
        if (rows == null) {
            synchronized (catalogLock(cacheKey)) {
                // Double-checked load: after taking the key's lock, the cache is read again,
                // because another thread may have filled it while this one waited.
                synchronized (this) { check(xtream, requestedGeneration); rows = cache.get(cacheKey); }
                if (rows == null) {
                    // Disk comes first, keyed by profileId, epoch and cache key. Only on a miss is
                    // the provider queried, and those rows are saved with the current time as
                    // their load time.
                    rows = disk.read(xtream.config.optString("profileId"), diskVersion, cacheKey);
                    long loadedAt = disk.savedAt(xtream.config.optString("profileId"), diskVersion, cacheKey);
                    if (rows == null) {
                        rows = type.equals("episode") ? xtream.episodes(cacheFolder) : xtream.list(type, cacheFolder);
                        loadedAt = System.currentTimeMillis();
                        disk.save(xtream.config.optString("profileId"), diskVersion, cacheKey, rows);
                    }
                    synchronized (this) {
                        // If the account changed during the slow load, check() throws and the rows
                        // are dropped instead of cached.
                        check(xtream, requestedGeneration);
                        rememberCatalogLocked(cacheKey, rows, loadedAt);
                    }
                }
            }
        }
        // Queues a background reload when the rows are older than CatalogDisk.FRESH. This answer
        // still uses the rows in hand.
        updateLater(xtream, requestedGeneration, diskVersion, cacheKey, type, cacheFolder, false);
        filtered = ordered(rows, order);
        // Season labels compare as integers when both parse, so "2" sorts before "10"; otherwise
        // they compare as text. Duplicate labels collapse into one.
        TreeSet<String> seasonNumbers = new TreeSet<>((a, b) -> { try { return Integer.compare(Integer.parseInt(a), Integer.parseInt(b)); } catch (Exception e) { return a.compareTo(b); } });
        if (type.equals("episode")) {
            // A row without a season counts as season "1". The seasons array lists every season,
            // even when one season is selected below.
            for (int i = 0; i < filtered.length(); i++) seasonNumbers.add(filtered.getJSONObject(i).optString("season", "1"));
            for (String season : seasonNumbers) seasons.put(season);
            String selected = request.optString("season");
            if (!selected.isEmpty()) {
                JSONArray episodes = new JSONArray();
                for (int i = 0; i < filtered.length(); i++) if (selected.equals(filtered.getJSONObject(i).optString("season", "1"))) episodes.put(filtered.getJSONObject(i));
                filtered = episodes;
            }
        }
        int start = page * pageSize; JSONArray pageRows = new JSONArray(); int total;
        // Without a search, paging slices the ordered list. A search matches a case-insensitive
        // substring of the name and scans every row to count the total, while only matches from
        // position start onward fill the page; page 1 with size 60 keeps matches 60 through 119.
        if (search.isEmpty()) {
            total = filtered.length();
            for (int i = start; i < Math.min(total, start + pageSize); i++) pageRows.put(decorate(filtered.getJSONObject(i), xtream));
        } else {
            total = 0;
            for (int i = 0; i < filtered.length(); i++) {
                JSONObject entry = filtered.getJSONObject(i);
                if (!entry.optString("name").toLowerCase(Locale.ROOT).contains(search)) continue;
                if (total >= start && pageRows.length() < pageSize) pageRows.put(decorate(entry, xtream));
                total++;
            }
        }
        String version;
        synchronized (this) {
            check(xtream, requestedGeneration);
            // The version is recomputed, because the load above may have changed the key's load
            // time.
            version = pageVersion(xtream, viewerId, type, cacheFolder, search, order + "|size=" + pageSize, page, cacheLoadedAt.getOrDefault(cacheKey, 0L));
        }
        return new JSONObject().put("items", pageRows).put("total", total).put("page", page).put("hasMore", (page + 1) * pageSize < total).put("seasons", seasons)
                .put("catalogVersion", version);
    }

    /**
     * The caller must hold the instance lock. Removing the key and putting it back moves it to the
     * newest position. Eviction then drops the oldest entries while more than 6 remain or the
     * estimate, at 1 KB per row, tops 24 MB, but it always keeps one entry. So a new 30,000-row
     * list (about 30 MB estimated) evicts every older entry and is itself kept.
     */
    private void rememberCatalogLocked(String cacheKey, JSONArray rows, long loadedAt) {
        cache.remove(cacheKey);
        cache.put(cacheKey, rows);
        cacheLoadedAt.put(cacheKey, loadedAt);
        long estimatedBytes = 0;
        for (JSONArray cachedRows : cache.values()) estimatedBytes += cachedRows.length() * 1024L;
        while (cache.size() > 1 && (cache.size() > 6 || estimatedBytes > 24 * 1024 * 1024L)) {
            String eldest = cache.keySet().iterator().next();
            estimatedBytes -= cache.remove(eldest).length() * 1024L;
            cacheLoadedAt.remove(eldest);
        }
    }

    /**
     * Schedules at most one reload per generation and key. It skips the reload when the client or
     * generation changed, when the rows are younger than CatalogDisk.FRESH, or when an attempt
     * started within the last minute. The attempt time is recorded before the task runs, so a
     * failing provider is retried at most once a minute.
     */
    private void updateLater(Xtream expected, int expectedGeneration, String diskVersion, String cacheKey, String type, String folder, boolean categories) {
        String updateKey = expectedGeneration + ":" + cacheKey;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (client != expected || generation != expectedGeneration || now - cacheLoadedAt.getOrDefault(cacheKey, 0L) < CatalogDisk.FRESH
                    || now - cacheAttemptAt.getOrDefault(cacheKey, 0L) < 60000L || !queuedUpdates.add(updateKey)) return;
            cacheAttemptAt.put(cacheKey, now);
        }
        loader.execute(() -> {
            JSONArray rows;
            try {
                rows = categories ? expected.categories(type) : type.equals("episode") ? expected.episodes(folder) : expected.list(type, folder);
                synchronized (this) {
                    check(expected, expectedGeneration);
                    // Category rows go into categoryCache keyed by kind, while their load time is
                    // stored under "categories:kind", matching what categories() uses.
                    if (categories) { categoryCache.put(type, rows); cacheLoadedAt.put(cacheKey, System.currentTimeMillis()); }
                    else rememberCatalogLocked(cacheKey, rows, System.currentTimeMillis());
                    disk.save(expected.config.optString("profileId"), diskVersion, cacheKey, rows);
                }
            } catch (Exception ignored) {
            } finally { synchronized (IptvStore.this) { queuedUpdates.remove(updateKey); } }
        });
    }

    /**
     * Works on a copy, so the cached row is left unchanged. The icon goes through rememberImage.
     * Resume position is added for vod and episode rows when the resume setting is on (default
     * true), and is 0 otherwise. Duration is added for vod and episode rows, keyed by the account
     * derived from profileId, plus kind and id.
     */
    private JSONObject decorate(JSONObject entry, Xtream xtream) throws Exception {
        JSONObject copy = new JSONObject(entry.toString());
        copy.put("icon", xtream.rememberImage(copy.optString("kind"), copy.optString("id"), copy.optString("icon")));
        copy.put("resumeMs", UiSettings.prefs(context).getBoolean("resume", true)
                && Arrays.asList("vod", "episode").contains(copy.optString("kind"))
                ? PlaybackMemory.get(context, PlaybackMemory.key(PlaybackMemory.account(context, xtream.config.optString("profileId", "default")), copy.optString("kind"), copy.optString("id"))) : 0);
        if (Arrays.asList("vod", "episode").contains(copy.optString("kind"))) {
            String key = PlaybackMemory.key(PlaybackMemory.account(context, xtream.config.optString("profileId", "default")), copy.optString("kind"), copy.optString("id"));
            copy.put("durationMs", PlaybackMemory.duration(context, key));
        }
        return copy;
    }

    private synchronized JSONArray ordered(JSONArray rows, String order) throws Exception {
        // "recent" is an alias for "newest". Any other unknown order, including "" and "provider",
        // returns rows unchanged.
        if (order.equals("recent")) order = "newest";
        if (!Arrays.asList("az", "za", "oldest", "newest").contains(order)) return rows;
        if (orderedFrom != rows) { orderedFrom = rows; orderedRows.clear(); }
        JSONArray saved = orderedRows.get(order);
        if (saved != null) return saved;
        // A missing name sorts as "" and a missing added value as 0. The sorted copy is cached per
        // order until a different rows array arrives.
        String[] names = new String[rows.length()]; long[] added = new long[rows.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject entry = rows.getJSONObject(i); names[i] = entry.optString("name"); added[i] = entry.optLong("added", 0);
        }
        int[] indexes = CatalogOrder.indices(names, added, order);
        JSONArray sorted = new JSONArray();
        for (int index : indexes) sorted.put(rows.getJSONObject(index));
        orderedRows.put(order, sorted);
        return sorted;
    }

    synchronized JSONObject history() throws Exception {
        Xtream xtream = load();
        // Reads the active profile's history entries and decorates them through progress().
        return progress(PlaybackHistory.entries(context, xtream.config.optString("profileId", "default")));
    }

    synchronized JSONObject progress(JSONArray values) throws Exception {
        Xtream xtream = load();
        JSONArray result = new JSONArray();
        // Decorates at most the first 200 entries and skips items that are not JSON objects.
        if (values != null) for (int i = 0; i < Math.min(200, values.length()); i++) {
            JSONObject entry = values.optJSONObject(i);
            if (entry != null) result.put(decorate(entry, xtream));
        }
        return new JSONObject().put("items", result);
    }

    /**
     * Invalidates every in-memory catalog structure, asks CatalogDisk to reset, and bumps the
     * generation so pending work fails check(). Background tasks still running clear their own
     * markers when they finish.
     */
    synchronized void refresh() {
        orderedFrom = null;
        orderedRows.clear();
        generation++;
        if (client != null) client.clearMetadata();
        cache.clear();
        categoryCache.clear();
        detailCache.clear();
        cacheLoadedAt.clear();
        cacheAttemptAt.clear();
        queuedUpdates.clear();
        cacheTime = System.currentTimeMillis();
        disk.reset();
    }

    /**
     * Follows the same path as list(): memory, then disk under a striped lock, then the provider,
     * with a background reload when the rows are stale. Only the kinds live, vod and series are
     * accepted.
     */
    JSONObject categories(String kind) throws Exception {
        if (!Arrays.asList("live", "vod", "series").contains(kind)) throw new IOException("Invalid category type");
        JSONArray rows; int requestedGeneration; Xtream xtream;
        synchronized (this) { xtream = load(); requestedGeneration = generation; expireCache(); rows = categoryCache.get(kind); }
        String diskVersion = disk.epoch();
        String cacheKey = "categories:" + kind;
        if (rows == null) synchronized (catalogLock(cacheKey)) {
            synchronized (this) { check(xtream, requestedGeneration); rows = categoryCache.get(kind); }
            if (rows == null) {
                rows = disk.read(xtream.config.optString("profileId"), diskVersion, cacheKey);
                long loadedAt = disk.savedAt(xtream.config.optString("profileId"), diskVersion, cacheKey);
                if (rows == null) {
                    rows = xtream.categories(kind);
                    loadedAt = System.currentTimeMillis(); disk.save(xtream.config.optString("profileId"), diskVersion, cacheKey, rows);
                }
                synchronized (this) { check(xtream, requestedGeneration); categoryCache.put(kind, rows); cacheLoadedAt.put(cacheKey, loadedAt); }
            }
        }
        updateLater(xtream, requestedGeneration, diskVersion, cacheKey, kind, "", true);
        return new JSONObject().put("items", rows);
    }

    JSONObject details(JSONObject entry) throws Exception {
        String key = entry.optString("kind") + ":" + entry.optString("id"); JSONObject detail; int requestedGeneration; Xtream xtream;
        synchronized (this) { xtream = load(); requestedGeneration = generation; expireCache(); detail = detailCache.get(key); }
        // The provider call runs without the instance lock, and the result is cached only if the
        // account is unchanged; the cache then keeps the 30 newest entries.
        if (detail == null) {
            detail = xtream.details(entry);
            synchronized (this) {
                check(xtream, requestedGeneration);
                detailCache.put(key, detail);
                while (detailCache.size() > 30) detailCache.remove(detailCache.keySet().iterator().next());
            }
        }
        synchronized (this) { check(xtream, requestedGeneration); }
        // decorate returns a copy, so the cached detail is not changed.
        return decorate(detail, xtream);
    }
    /**
     * Fetches the guide without the lock, then checks the snapshot before returning, so a replaced
     * account's guide is not returned.
     */
    JSONObject epg(String id) throws Exception { Xtream xtream; int requestedGeneration; synchronized (this) { xtream = load(); requestedGeneration = generation; } JSONObject guide = xtream.epg(id); synchronized (this) { check(xtream, requestedGeneration); return guide; } }
    synchronized String originalStream(JSONObject request) throws Exception { return load().originalStream(request); }
    /**
     * Resolves the stream without holding the lock, unlike originalStream and playback, and
     * discards the result if the account changed meanwhile.
     */
    String resolvePlayback(JSONObject request) throws Exception { Xtream xtream; int requestedGeneration; synchronized (this) { xtream = load(); requestedGeneration = generation; } String stream = xtream.resolveStream(request); synchronized (this) { check(xtream, requestedGeneration); return stream; } }
    synchronized String playback(JSONObject request) throws Exception { return load().stream(request); }
    /**
     * Deletes the three account files and every imported playlist. client is set to null before
     * refresh(), so clearMetadata is not called on the removed client, and the next load() falls
     * back to the public default.
     */
    synchronized void clear() {
        if (context != null) {
            context.deleteFile("iptv-account");
            context.deleteFile("iptv-personal");
            context.deleteFile("iptv-accounts");
            // Imported playlist files belong to the accounts just removed.
            File[] stored = context.getFilesDir().listFiles();
            if (stored != null) for (File file : stored) if (file.getName().startsWith("playlist-") && file.getName().endsWith(".enc")) file.delete();
        }
        client = null;
        refresh();
    }
}
