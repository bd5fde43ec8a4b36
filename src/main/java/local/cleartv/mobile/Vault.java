/*
 * Stores small named secrets as app-private files encrypted with AES-GCM under one Android
 * Keystore key. The key is created on first use and reused after; put overwrites a file and get
 * returns null when none exists.
 */
package local.cleartv.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private final Context context;

    Vault(Context context) { this.context = context; }

    /**
     * Loads the keystore each call and generates the GCM, no-padding key only if its alias is
     * missing.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias("cleartv.mobile.secrets")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("cleartv.mobile.secrets",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("cleartv.mobile.secrets", null);
    }

    // Stored layout: 12-byte IV followed by the GCM ciphertext
    void put(String name, byte[] value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; the cipher generates one, which is written before the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        try (FileOutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            output.write(cipher.getIV()); output.write(cipher.doFinal(value));
        }
    }

    byte[] get(String name) throws Exception {
        // A missing file yields null, so callers can tell "never stored" from an empty value.
        File file = new File(context.getFilesDir(), name); if (!file.exists()) return null;
        byte[] stored = Network.read(new FileInputStream(file), 4 * 1024 * 1024);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is checked by doFinal, which throws if the file was altered or the key
        // changed.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(stored, 0, 12)));
        return cipher.doFinal(Arrays.copyOfRange(stored, 12, stored.length));
    }
}
