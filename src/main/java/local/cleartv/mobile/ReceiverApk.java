/*
 * Drains a stream fully into memory, closing it when done, and refuses any content larger than
 * MAX_BYTES.
 */
package local.cleartv.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ReceiverApk {
    static final int MAX_BYTES = 32 * 1024 * 1024;

    static byte[] read(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int length;
            while ((length = source.read(buffer)) != -1) {
                // The check runs before writing, so the buffer never exceeds 32 MiB; exactly 32
                // MiB passes. With 33554000 bytes held, a 1000-byte read fails because only 432
                // bytes remain.
                if (length > MAX_BYTES - output.size()) throw new IOException("TV update exceeds 32 MiB");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }
}
