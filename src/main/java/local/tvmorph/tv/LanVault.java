package local.tvmorph.tv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Credentials for local servers, keyed by origin (scheme://authority) and kept as the ready
 * Authorization value in one app-private file: a 12-byte IV, then AES-GCM under a keystore key.
 */
final class LanVault {
    private static final String FILE = "lan-credentials.enc", ALIAS = "tvmorph.lan";

    private LanVault() { }

    static synchronized void save(Context context, String origin, String user, String password) throws Exception {
        JSONObject all = read(context);
        all.put(origin, "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
        write(context, all);
    }

    static synchronized void remove(Context context, String origin) throws Exception {
        JSONObject all = read(context);
        if (all.remove(origin) != null) write(context, all);
    }

    /**
     * The Authorization header value for origin, or "" when none is saved or the file cannot be
     * read.
     */
    static synchronized String auth(Context context, String origin) {
        try { return read(context).optString(origin, ""); }
        catch (Exception unreadable) { return ""; }
    }

    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    private static JSONObject read(Context context) throws Exception {
        File file = new File(context.getFilesDir(), FILE);
        if (!file.exists()) return new JSONObject();
        byte[] stored = Files.readAllBytes(file.toPath());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(stored, 0, 12)));
        return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(stored, 12, stored.length)), "UTF-8"));
    }

    private static void write(Context context, JSONObject all) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        try (FileOutputStream output = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            output.write(cipher.getIV());
            output.write(cipher.doFinal(all.toString().getBytes("UTF-8")));
        }
    }
}
