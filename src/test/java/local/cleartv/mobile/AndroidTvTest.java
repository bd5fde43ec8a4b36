/*
 * Tests AndroidTv's pair, token and request against a LanHttp peer on port 8787. The peer accepts
 * only code 123456 on /pair, and only the fixed token in x-tv-morph-token on /status; anything
 * else gets a 401 with an empty JSON object. The one peer is started before the class's tests and
 * closed after all of them.
 */
package local.cleartv.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone pairs with a TV peer on the namespace's private address and calls it with the token. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTvTest {
    private static final String TV = "10.77.0.4";
    /**
     * A fixed 64-character hex token, which lets the test compare the saved value exactly.
     */
    private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    private static LanHttp peer;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass public static void start() throws Exception {
        stubs.AndroidKeyStore.install();
        peer = new LanHttp(8787, (method, path, headers, body) -> {
            // The code is read from the JSON body, so a pair request without a code field throws
            // inside the handler instead of returning 401.
            if (path.equals("/pair") && new JSONObject(new String(body, "UTF-8")).getString("code").equals("123456")) {
                return LanHttp.Response.json(new JSONObject().put("token", TOKEN).toString());
            }
            if (path.equals("/status") && TOKEN.equals(headers.get("x-tv-morph-token"))) {
                return LanHttp.Response.json("{\"connected\":true}");
            }
            return new LanHttp.Response(401, "application/json", "{}".getBytes("UTF-8"));
        });
    }

    @AfterClass public static void stop() { peer.close(); }

    @Test public void pairingSavesTheTokenThatLaterRequestsSend() throws Exception {
        AndroidTv.pair(context, TV, "123456");
        // token reads back what pair saved for this address.
        String token = AndroidTv.token(context, TV);
        assertEquals(TOKEN, token);
        // The saved token is sent with the request, which is what makes the peer's /status check
        // pass.
        assertTrue(AndroidTv.request(TV, "/status", null, token).getBoolean("connected"));
    }

    @Test public void refusedCodeOrTokenIsReportedAndNothingIsSaved() throws Exception {
        IOException wrongCode = assertThrows(IOException.class, () -> AndroidTv.pair(context, TV, "654321"));
        assertTrue(wrongCode.getMessage(), wrongCode.getMessage().contains("كود الربط الجديد"));
        // A refused pairing leaves no token for the address, so token throws.
        assertThrows(IOException.class, () -> AndroidTv.token(context, TV));
        // The 401 for an unknown token surfaces as an IOException.
        assertThrows(IOException.class, () -> AndroidTv.request(TV, "/status", null, "bad"));
    }

    @Test public void onlyPrivateAddressesAreCalled() {
        // Loopback is not a private LAN address, so request refuses it with a message naming the
        // local network.
        IOException error = assertThrows(IOException.class, () -> AndroidTv.request("127.0.0.1", "/info", null, null));
        assertTrue(error.getMessage(), error.getMessage().contains("الشبكة المحلية"));
    }
}
