/*
 * A JUnit RunListener whose only work happens in its constructor, so creating it is enough to load
 * the providers.
 */
package start;

import java.nio.file.spi.FileSystemProvider;
import org.junit.runner.notification.RunListener;

/**
 * Loads the JVM's file system providers before any Robolectric sandbox is made (surefire's listener, and
 * Main's first step). Robolectric's native runtime opens its fonts with FileSystems.newFileSystem the first
 * time it copies them to java.io.tmpdir; if that first load of the providers ran inside a sandbox, sshd-sftp's
 * provider would take its security registrars from the sandbox's second copy of sshd and fail to start.
 */
public final class FileSystemProviders extends RunListener {
    public FileSystemProviders() {
        // The JDK loads this list once and reuses it for every later call.
        FileSystemProvider.installedProviders();
    }
}
