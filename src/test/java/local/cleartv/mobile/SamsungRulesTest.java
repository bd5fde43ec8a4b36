/*
 * Checks the Samsung path from two sides. An SdbClient talks to a local socket peer that records
 * the client's first message and answers with a crafted frame. WidgetSigner output is unpacked and
 * checked by SamsungTv.verify against the two CA certificates the phone app ships. frame builds
 * raw messages, peer and refusal run one connection attempt and return the client's error, and
 * issue, ca, zip and unzip prepare certificates and packages in memory. The peer binds port 26101
 * on the address SamsungJobsTest.TV, so refusal calls must not overlap.
 */
package local.cleartv.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import stubs.SamsungTv;

/** Rules of the Samsung path: SDB framing and the widget signatures. */
public class SamsungRulesTest {
    /**
     * Builds a raw SDB message: a 24-byte little-endian header of six ints (command code, a fixed
     * version word, arg1, payload length, checksum, magic) followed by the payload. Checksum and
     * magic are taken as given, so a test can send wrong ones.
     */
    private static byte[] frame(String command, int arg1, byte[] data, int checksum, int magic) {
        return ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(SdbClient.code(command)).putInt(0x01000000)
                .putInt(arg1).putInt(data.length).putInt(checksum).putInt(magic).put(data).array();
    }

    /** Answers every connection's first message with reply; keeps the last message it got. */
    private static Thread peer(ServerSocket server, byte[] reply, byte[][] got) {
        // Loops until the server is closed; closing it makes accept throw, the catch swallows that
        // and the thread ends. Each connection reads one whole message and writes the reply once.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] head = new byte[24]; in.readFully(head);
                // The payload length is the fourth header int, at offset 12, so the copy is sized
                // to header plus payload before the rest is read into it.
                byte[] message = Arrays.copyOf(head, 24 + ByteBuffer.wrap(head, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
                in.readFully(message, 24, message.length - 24);
                // got is a one-slot array so the lambda can hand the bytes back to the test
                // thread; only the last message is kept.
                got[0] = message;
                socket.getOutputStream().write(reply);
            } catch (IOException closed) {}
        });
        // A daemon thread, so a peer left blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true); thread.start();
        return thread;
    }

    private static String refusal(byte[] reply) throws Exception {
        // Binds the fixed SDB port on the TV address with a backlog of 5, so the client under test
        // connects to this peer.
        ServerSocket server = new ServerSocket(26101, 5, InetAddress.getByName(SamsungJobsTest.TV));
        byte[][] got = new byte[1][];
        Thread serving = peer(server, reply, got);
        try {
            // Every reply the tests send is rejected, so construction must throw, and its message
            // is what refusal returns.
            IOException error = assertThrows(IOException.class, () -> new SdbClient(SamsungJobsTest.TV));
            byte[] hello = "host::cleartv-mobile\0".getBytes(StandardCharsets.UTF_8);
            // The hello the client must send. Its checksum, 1992, is the byte sum of the banner:
            // the trailing NUL adds 0. Its magic is the bitwise NOT of the command code.
            assertArrayEquals(frame("CNXN", 4096, hello, 1992, ~SdbClient.code("CNXN")), got[0]);
            return error.getMessage();
        } finally {
            server.close();
            // Each refusal binds the same port, so the server must be closed and the thread joined
            // before the next one starts.
            serving.join(); // the port is free once accept has returned
        }
    }

    /**
     * The payload bytes 0xff and 1 sum to 256 when read unsigned, so a checksum of 255 is a
     * mismatch. 256 passes, which lets the magic check reject a frame whose magic is the command
     * code itself instead of its inverse. An AUTH reply with a correct checksum and magic is
     * refused by name.
     */
    @Test public void sdbChecksHeadersAndChecksumsAndRefusesSecureAuthentication() throws Exception {
        byte[] data = {(byte) 0xff, 1};
        assertEquals("SDB checksum mismatch", refusal(frame("CNXN", 4096, data, 255, ~SdbClient.code("CNXN"))));
        assertEquals("Invalid SDB response", refusal(frame("CNXN", 4096, data, 256, SdbClient.code("CNXN"))));
        assertTrue(refusal(frame("AUTH", 0, data, 256, ~SdbClient.code("AUTH"))).contains("secure developer authentication"));
        // The last refusal closed the server, so nothing listens on 26101 and the connection
        // itself is refused.
        IOException closed = assertThrows(IOException.class, () -> new SdbClient(SamsungJobsTest.TV));
        assertTrue(closed.getMessage(), closed.getMessage().startsWith("Samsung installation port 26101 refused the connection."));
    }

    /**
     * Issues a certificate for pair's public key, signed by the key under alias ca in the named
     * PKCS12 file. It is valid from one minute ago to one day ahead and carries name as its single
     * URI subject alternative name.
     */
    private static X509Certificate issue(String ca, KeyPair pair, String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/samsung/" + ca + ".p12")) { store.load(in, "stand-in".toCharArray()); }
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder((X509Certificate) store.getCertificate("ca"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000), new X500Name("CN=Test"), pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, name)));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build((PrivateKey) store.getKey("ca", "stand-in".toCharArray()))));
    }

    /**
     * Loads a CA certificate from the phone app's assets through Certificates.certificate.
     */
    private static X509Certificate ca(String name) throws Exception {
        return Certificates.certificate(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/phone/assets/" + name)));
    }

    /**
     * Arguments alternate entry name and UTF-8 text content, so an odd count fails on entries[i +
     * 1].
     */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) { zip.putNextEntry(new ZipEntry(entries[i])); zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8)); }
        }
        return out.toByteArray();
    }

    /**
     * A TreeMap keeps the names sorted, which the key-list assertion depends on; a repeated name
     * keeps the later bytes.
     */
    private static Map<String, byte[]> unzip(byte[] data) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }

    /**
     * Both signers use the same key pair; only the issuing CA and the URI name differ.
     */
    @Test public void widgetSignaturesCoverEveryFileAndChainToTheirCa() throws Exception {
        KeyPair pair = WidgetSigner.newKey();
        X509Certificate authorCa = ca("ca-author.cer"), distributorCa = ca("ca-distributor.crt");
        List<X509Certificate> author = List.of(issue("ca-author", pair, "URN:tizen:packageid="), authorCa);
        List<X509Certificate> distributor = List.of(issue("ca-distributor", pair, "URN:tizen:deviceid=TV1"), distributorCa);
        // The input package already holds a signature7.xml, which the result must not keep; the
        // JSON becomes initial-config.js.
        byte[] signed = WidgetSigner.build(new ByteArrayInputStream(zip("config.xml", "<widget/>", "a b/é.js", "1", "signature7.xml", "old")),
                "{\"revision\":\"r\"}".getBytes(StandardCharsets.UTF_8), pair.getPrivate(), author, pair.getPrivate(), distributor);
        // Signing again replaces both signatures.
        Map<String, byte[]> entries = unzip(WidgetSigner.build(new ByteArrayInputStream(signed), null, pair.getPrivate(), author, pair.getPrivate(), distributor));
        // The second pass gets no initial config yet keeps initial-config.js from the first. It
        // drops signature7.xml and leaves exactly one author and one distributor signature.
        assertEquals("[a b/é.js, author-signature.xml, config.xml, initial-config.js, signature1.xml]", entries.keySet().toString());
        assertEquals("window.ClearTVInitial={\"revision\":\"r\"};", new String(entries.get("initial-config.js"), StandardCharsets.UTF_8));
        // verify returns the leaf certificate of the named signature once its chain reaches the
        // given CA; the author signature does not chain to the distributor CA.
        assertEquals(author.get(0), SamsungTv.verify(entries, "author-signature.xml", authorCa));
        assertEquals(distributor.get(0), SamsungTv.verify(entries, "signature1.xml", distributorCa));
        assertTrue(assertThrows(IOException.class, () -> SamsungTv.verify(entries, "author-signature.xml", distributorCa)).getMessage().contains("not trusted"));

        // The distributor signature covers the author signature.
        entries.put("author-signature.xml", new String(entries.get("author-signature.xml"), StandardCharsets.UTF_8).replace("role-author", "role-distributor").getBytes(StandardCharsets.UTF_8));
        // Only author-signature.xml was changed, so the distributor check fails naming that entry.
        assertTrue(assertThrows(IOException.class, () -> SamsungTv.verify(entries, "signature1.xml", distributorCa)).getMessage().contains("author-signature.xml does not match"));
        entries.put("a b/é.js", new byte[] {2});
        // Changing a content file fails the same check. The message names the file percent-encoded
        // as UTF-8: the space becomes %20 and é becomes %C3%A9.
        assertTrue(assertThrows(IOException.class, () -> SamsungTv.verify(entries, "signature1.xml", distributorCa)).getMessage().contains("a%20b/%C3%A9.js does not match"));

        // A path that climbs out with .. or is absolute is refused as unsafe, and a package
        // without config.xml is refused as missing its manifest.
        for (String[] bad : new String[][] {{"../x", "Unsafe application package"}, {"/x", "Unsafe application package"}, {"index.html", "Application manifest missing"}})
            assertEquals(bad[1], assertThrows(IOException.class, () -> WidgetSigner.build(new ByteArrayInputStream(zip(bad[0], "x")),
                    null, pair.getPrivate(), author, pair.getPrivate(), distributor)).getMessage());
    }
}
