/*
 * Tests how a phone hands the TV an IPTV account, by two routes. On the LAN route, the setup
 * dialog's QR bitmap is decoded with ZXing into a link whose fragment holds a one-time key. Raw
 * HTTP requests from exchange() then probe the TV's setup server: the page itself, then connect
 * posts with a wrong key, a foreign Host, a foreign Origin, a correct post and a replayed post.
 * The test ends by checking that IptvStore holds the account and that the dialog and server have
 * closed. The relay test drives PhoneQrRelay through create, poll, send, poll, ack and status in
 * that order, then checks that a repeated send and an unknown action both end in IOException.
 */
package local.tvmorph.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A phone hands the TV a subscription: on the LAN through the QR key, or through the internet relay. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
    /**
     * An M3U playlist address placed in the account JSON; the relay test compares it back as part
     * of the payload string.
     */
    private static final String PLAYLIST = "https://iptv-org.github.io/iptv/languages/ara.m3u";

    @Test public void qrKeyConnectsOnceAndAnotherKeyHostOrSiteIsRefused() throws Exception {
        // Called before the setup dialog opens; the relay test does not call it.
        stubs.AndroidKeyStore.install();
        // The try-with-resources closes the services even when an assertion fails, so the next
        // test can open its own.
        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"))) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            SubscriptionSetup.show(activity);
            // The phone's camera reads the link from the dialog's QR code.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Assumes the dialog's view is a ViewGroup whose first child is the ImageView holding
            // the QR bitmap; any other layout fails here with a ClassCastException.
            Bitmap qr = ((BitmapDrawable) ((ImageView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getDrawable()).getBitmap();
            int[] pixels = new int[qr.getWidth() * qr.getHeight()];
            // getPixels fills the array row by row with ARGB ints, with a stride equal to the
            // width, which is the layout RGBLuminanceSource expects.
            qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
            // The bitmap holds the code alone: read as a pure barcode, every random key is found.
            URI link = new URI(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
            // A browser does not send the fragment in its request line, so the key can reach the
            // TV only in the JSON body of the connect post.
            String authority = link.getAuthority(), key = link.getFragment();
            // 48 lowercase hex characters, so 24 bytes of key.
            assertTrue(key.matches("[0-9a-f]{48}"));

            // A null body makes exchange() send a GET for /subscription-setup with no Origin
            // header.
            String page = exchange(link, "GET", authority, null, null);
            // The page must name the connect path that its script posts to, and it must carry a
            // CSP header that blocks every other source.
            assertTrue(page.startsWith("HTTP/1.1 200") && page.contains("Content-Security-Policy: default-src 'none'") && page.contains("/subscription-connect"));
            String connect = new JSONObject().put("key", key)
                    .put("account", new JSONObject().put("type", "m3u").put("name", "From phone").put("server", PLAYLIST)).toString();
            // Every occurrence of the first character is replaced with 'a', or with 'b' when it
            // already is 'a'. The first character therefore always changes, so the key always
            // differs: a key starting "3f" becomes "af…".
            String wrongKey = new JSONObject(connect).put("key", key.replace(key.charAt(0), key.charAt(0) == 'a' ? 'b' : 'a')).toString();
            // A wrong key gets 401, and the post with the right key further down still succeeds,
            // so a refused attempt does not spend the key.
            assertTrue(exchange(link, "POST", authority, "http://" + authority, wrongKey).startsWith("HTTP/1.1 401"));
            // A name that resolves to the TV (DNS rebinding) and a page of another site are refused.
            assertTrue(exchange(link, "POST", "tv.example:" + link.getPort(), "http://tv.example:" + link.getPort(), connect).startsWith("HTTP/1.1 401"));
            // A foreign Origin is answered with 403, not 401, which tells it apart from a key or
            // Host refusal.
            assertTrue(exchange(link, "POST", authority, "http://other.example", connect).startsWith("HTTP/1.1 403"));

            // The setup page posts with its own origin: connected once, then the key is spent.
            String connected = exchange(link, "POST", authority, "http://" + authority, connect);
            // The whole reply is passed as the failure message so a failing status line or header
            // shows up in the test output.
            assertTrue(connected, connected.endsWith("{\"connected\":true}"));
            // Sending the identical post a second time gets 401: the key is good for one connect
            // only.
            assertTrue(exchange(link, "POST", authority, "http://" + authority, connect).startsWith("HTTP/1.1 401"));
            JSONObject summary = IptvStore.get(activity).summary();
            assertEquals("m3u", summary.getString("type"));
            // A stored account turns public mode off.
            assertFalse(summary.getBoolean("publicMode"));
            // The dialog and the server are only seen as closed after the main looper runs its
            // queued work.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertFalse(PhoneLinkServer.running());
            // The store lives as long as the process: later tests start from the public list again.
            IptvStore.get(activity).clear();
        }
    }

    @Test public void relayCarriesThePhonesSubscriptionToTheTv() throws Exception {
        try (stubs.InternetServices internet = new stubs.InternetServices("10.77.0.8", Paths.get("stubs/internet"), Paths.get("target/lan/internet.p12"))) {
            // The create reply supplies the id that every later request names, and the token that
            // only the TV's poll and ack requests carry.
            JSONObject link = PhoneQrRelay.request(new JSONObject().put("action", "create"));
            JSONObject tv = new JSONObject().put("action", "poll").put("id", link.getString("id")).put("token", link.getString("token"));
            JSONObject status = new JSONObject().put("action", "status").put("id", link.getString("id"));
            JSONObject account = new JSONObject().put("type", "m3u").put("server", PLAYLIST);
            JSONObject send = new JSONObject().put("action", "send").put("id", link.getString("id")).put("payload", account);
            // Before any send, a poll reports the state "waiting".
            assertEquals("waiting", PhoneQrRelay.request(tv).getString("state"));
            PhoneQrRelay.request(send);
            // The payload is compared as a string, so the relay must return the sent JSON
            // unchanged, key order included.
            assertEquals(account.toString(), PhoneQrRelay.request(tv).getJSONObject("payload").toString());
            // put() changes the tv object itself into an ack with the same id and token; after
            // this line it no longer polls.
            PhoneQrRelay.request(tv.put("action", "ack"));
            // Status needs only the id, and after the ack it reports "received".
            assertEquals("received", PhoneQrRelay.request(status).getString("state"));
            // A refused request (a second send) and an action the relay has not got fail here.
            assertThrows(IOException.class, () -> PhoneQrRelay.request(send));
            // request() turns a refused reply into IOException instead of returning it.
            assertThrows(IOException.class, () -> PhoneQrRelay.request(new JSONObject().put("action", "delete")));
        }
    }

    /** One raw request as a phone's browser sends it, with the given Host and Origin; the whole reply. */
    private static String exchange(URI link, String method, String host, String origin, String body) throws Exception {
        // With no body, Content-Length is 0.
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // Opens a plain socket so Host and Origin can be set freely, which an HTTP client library
        // would not allow.
        try (Socket socket = new Socket(link.getHost(), link.getPort())) {
            OutputStream out = socket.getOutputStream();
            // The path follows from the body: a null body is the page request, anything else is
            // the connect post. Origin is left out only when it is null.
            out.write((method + " " + (body == null ? "/subscription-setup" : "/subscription-connect") + " HTTP/1.1\r\nHost: " + host
                    + (origin == null ? "" : "\r\nOrigin: " + origin) + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + data.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(data);
            // readAllBytes blocks until the server closes the socket, so the reply is read whole,
            // status line, headers and body.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
