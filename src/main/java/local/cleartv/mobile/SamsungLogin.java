package local.cleartv.mobile;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;

final class SamsungLogin {
    static final int PORT = 4794;
    static final String PATH = "/signin/callback";
    static final String REDIRECT = "http://localhost:" + PORT + PATH;

    static ServerSocket listen() throws IOException {
        try {
            return new ServerSocket(PORT, 4, InetAddress.getByName("127.0.0.1"));
        } catch (IOException error) {
            // A bind failure, for example from a port still held by an earlier attempt, is
            // rethrown with a user-facing message and the original error as cause.
            throw new IOException("تعذّر فتح اتصال تسجيل Samsung المحلي. اقفل محاولة التثبيت السابقة وافتح التطبيق من جديد.", error);
        }
    }

    static String authorizationURL() throws IOException {
        return "https://account.samsung.com/mobile/account/check.do"
                + "?serviceID=YOUR_SERVICE_ID&actionID=StartOAuth2&accessToken=Y"
                + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8");
    }

    static boolean callbackPath(String path) {
        // Only the part before the first '?' is compared: "/signin/callback?code=x" matches,
        // "/signin/callback/x" and null do not.
        return path != null && path.split("\\?", 2)[0].equals(PATH);
    }
}
