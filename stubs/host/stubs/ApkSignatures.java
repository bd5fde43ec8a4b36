/*
 * The package is first asked of Robolectric without signatures, which are then filled in from the
 * file itself; an installed package whose file does not verify keeps whatever signatures
 * Robolectric gave it, while an archive that does not verify gives null.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for Android's APK signature reader, which Robolectric lacks (its package parser returns
 * null for a signed archive asked for GET_SIGNATURES). With GET_SIGNATURES, a package's signatures are
 * read from the v1 (JAR) signature of its file, an archive's path or an installed package's sourceDir,
 * as Android reads v1: the digests of every entry outside META-INF/ are checked and all of them,
 * AndroidManifest.xml among them, must have the same signers; else the archive does not parse (null).
 * Only v1 is read: Android 11+ also wants a v2 signature from a package targeting API 30 or later.
 * Used by tests and starts through @Config(shadows = ApkSignatures.class), never by main code.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ApkSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        info.signatures = read(path);
        return info.signatures == null ? null : info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(name, flags);
        if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
            Signature[] signatures = read(info.applicationInfo.sourceDir);
            if (signatures != null) info.signatures = signatures;
        }
        return info;
    }

    /** The signers' certificates of a v1-signed package, or null if it is unsigned or does not verify. */
    static Signature[] read(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            if (jar.getEntry("AndroidManifest.xml") == null) return null;
            List<Certificate> signers = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the entry checks its digest (SecurityException on a mismatch) and yields its signers.
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) { } }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                List<Certificate> certificates = new ArrayList<>();
                for (CodeSigner signer : codeSigners) certificates.add(signer.getSignerCertPath().getCertificates().get(0));
                if (signers == null) signers = certificates;
                else if (!new HashSet<>(signers).equals(new HashSet<>(certificates))) return null;
            }
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.size()];
            for (int i = 0; i < signatures.length; i++) signatures[i] = new Signature(signers.get(i).getEncoded());
            return signatures;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
