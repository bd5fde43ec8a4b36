/*
 * Stores PINs as "1$salt$hash", with a random 16-byte salt and a 32-byte PBKDF2-HMAC-SHA256 value
 * derived over 120,000 iterations, both Base64-encoded. create validates the PIN and derives a new
 * record. matches checks the PIN format, then derives again with the stored salt and compares the
 * results.
 */
package local.tvmorph.tv;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Salted PBKDF2-HMAC-SHA256 storage; the TV never stores the digits themselves. */
final class PinSecret {
    static final int ITERATIONS = 120_000;

    static boolean valid(String value) {
        // Accepts 4 to 8 ASCII digits only. "123" and "123456789" are both rejected.
        return value != null && value.matches("[0-9]{4,8}");
    }

    private static byte[] derive(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears the PIN characters copied into the spec, even when derivation throws.
            spec.clearPassword();
        }
    }

    static String create(String pin) throws Exception {
        if (!valid(pin)) throw new IllegalArgumentException("Use 4–8 digits");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return "1$" + Base64.getEncoder().encodeToString(salt)
            + "$" + Base64.getEncoder().encodeToString(derive(pin, salt));
    }

    static boolean matches(String pin, String stored) throws Exception {
        if (!valid(pin) || stored == null) return false;
        String[] parts = stored.split("\\$");
        // A record needs exactly three parts and the version "1"; anything else does not match.
        if (parts.length != 3 || !parts[0].equals("1")) return false;
        try {
            byte[] salt = Base64.getDecoder().decode(parts[1]);
            byte[] expected = Base64.getDecoder().decode(parts[2]);
            // Lengths are checked before the slow derivation. MessageDigest.isEqual compares every
            // byte instead of stopping at the first difference.
            return salt.length == 16 && expected.length == 32
                && MessageDigest.isEqual(expected, derive(pin, salt));
        } catch (IllegalArgumentException invalid) {
            // Malformed Base64 counts as a mismatch rather than an error.
            return false;
        }
    }
}
