package androidx.media3.common;

/** Stand-in for androidx.media3.common.PlaybackException: an error code with media3's numbers and names. */
public class PlaybackException extends Exception {
    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** Names of the codes the stand-in player reports. */
    public final String getErrorCodeName() {
        switch (errorCode) {
            case 2000: return "ERROR_CODE_IO_UNSPECIFIED";
            case 2001: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case 2002: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            case 2004: return "ERROR_CODE_IO_BAD_HTTP_STATUS";
            case 3003: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            // Every other code, including ones media3 names such as ERROR_CODE_UNSPECIFIED, lands
            // here in this stub.
            default: return "invalid error code";
        }
    }
}
