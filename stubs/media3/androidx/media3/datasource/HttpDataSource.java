package androidx.media3.datasource;

import java.io.IOException;

/** Stand-in for androidx.media3.datasource.HttpDataSource: an HTTP source and its bad-status error. */
public interface HttpDataSource extends DataSource {
    /**
     * Media3's version extends HttpDataSourceException and also holds the response message,
     * headers, DataSpec and body.
     */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
