/*
 * Holds an RSA private key, either freshly generated or restored from PKCS#8 bytes, and uses it to
 * sign 20-byte authentication tokens and to build the matching public-key blob. encoded() returns
 * bytes the constructor can reload, so one identity can be kept and reused.
 */
package local.cleartv.mobile;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

final class AdbIdentity implements SdbClient.Auth {
  final RSAPrivateCrtKey key;

  AdbIdentity(byte[] encoded) throws Exception {
    KeyPair pair;
    if (encoded == null) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      pair = g.generateKeyPair();
    } else {
      pair = new KeyPair(null, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded)));
    }
    // The CRT cast is what provides both the modulus and the public exponent used by publicKey().
    key = (RSAPrivateCrtKey) pair.getPrivate();
  }

  byte[] encoded() {
    return key.getEncoded();
  }

  public byte[] sign(byte[] token) throws Exception {
    if (token.length != 20) throw new GeneralSecurityException("Invalid ADB token");
    // The 35-byte block is a fixed 15-byte prefix followed by the token copied in at offset 15, so
    // the token fills it exactly.
    byte[] digest = Arrays.copyOf(new byte[] { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 }, 35);
    System.arraycopy(token, 0, digest, 15, 20);
    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    c.init(Cipher.ENCRYPT_MODE, key);
    return c.doFinal(digest);
  }

  static byte[] little(BigInteger n) {
    byte[] b = n.toByteArray(), out = new byte[256];
    // toByteArray is big-endian and can carry a leading sign byte, for example 257 bytes for a
    // 2048-bit modulus. Reading from the end gives little-endian order, the 256 cap drops that
    // extra byte, and shorter values stay zero-padded.
    for (int i = 0; i < 256 && i < b.length; i++) out[i] = b[b.length - i - 1];
    return out;
  }

  public byte[] publicKey() throws Exception {
    final BigInteger n = key.getModulus();
    final BigInteger radix = BigInteger.ONE.shiftLeft(32);
    // 524 = two 4-byte ints + two 256-byte numbers + the 4-byte exponent.
    ByteBuffer b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
    // The second word is -n⁻¹ mod 2^32, built from the modulus inverse modulo 2^32.
    b.putInt(64); b.putInt(n.modInverse(radix).negate().mod(radix).intValue());
    b.put(little(n)); b.put(little(BigInteger.ONE.shiftLeft(4096).mod(n)));
    b.putInt(key.getPublicExponent().intValue());
    return (Base64.getEncoder().encodeToString(b.array()) + " tvmorph@phone\0").getBytes("UTF-8");
  }
}
