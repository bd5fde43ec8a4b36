/*
 * Lets a phone on the same network add a subscription by scanning a QR code shown on the TV. show
 * registers handle with the shared PhoneLinkServer, creates a one-time secret valid for five
 * minutes and encodes the page URL with that secret in its fragment. handle serves the page, then
 * accepts a POST that carries the secret and the account JSON and passes the account to IptvStore.
 * The static secret, authority, expiry and busy flag are shared between the dialog code and the
 * server and are read and written under the class lock. busy stops a second connect, or a new QR,
 * from starting while a connect runs.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import local.cleartv.mobile.LanHttp;

import org.json.JSONObject;

final class SubscriptionSetup {
    /**
     * Hex secret the connect request must echo as "key"; null means no QR is currently valid.
     */
    private static String secret;
    /**
     * Host and port placed in the QR URL; the connect request's Host header must equal it exactly.
     */
    private static String authority;
    /**
     * Expiry on the elapsedRealtime clock, so changing the wall clock does not extend or cut the
     * window.
     */
    private static long until;
    /**
     * True while an account connect is running outside the lock.
     */
    private static boolean busy;
    /**
     * Dialog currently showing the QR, or null once it has been dismissed and not replaced.
     */
    private static AlertDialog dialog;

    /**
     * Returns the first site-local IPv4 address on an interface that is up, not loopback and not
     * virtual, or else the first other usable IPv4 address; with none it throws, which sends show
     * to its error toast.
     */
    private static String address() throws Exception {
        String fallback = null;
        Enumeration<NetworkInterface> adapters =
                NetworkInterface.getNetworkInterfaces();
        while (adapters != null && adapters.hasMoreElements()) {
            NetworkInterface adapter = adapters.nextElement();
            if (!adapter.isUp() || adapter.isLoopback()
                    || adapter.isVirtual()) continue;
            Enumeration<InetAddress> addresses =
                    adapter.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (!(address instanceof Inet4Address)
                        || address.isLoopbackAddress()
                        || address.isLinkLocalAddress()) continue;
                if (address.isSiteLocalAddress()) return address.getHostAddress();
                if (fallback == null) fallback = address.getHostAddress();
            }
        }
        if (fallback != null) return fallback;
        throw new Exception("Local network unavailable");
    }

    static void show(Activity activity) {
        try {
            // Every failure, including a connect still running, is thrown so that the single catch
            // shows the same error toast.
            if (busy) throw new Exception();
            // The older dialog's dismiss listener only clears the secret it created, so it cannot
            // wipe the one made below.
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // The phone's page and connect request reach handle() through the shared LAN server.
            PhoneLinkServer.attach(SubscriptionSetup.class, (method, path, headers, body) ->
                    handle(activity.getApplicationContext(), method, path, headers, body));
            // Without a running server no QR is shown, since the phone would have nothing to
            // reach.
            if (!PhoneLinkServer.running()) throw new Exception();
            String currentSecret;
            String url;
            synchronized (SubscriptionSetup.class) {
                // A connect that began since the check above keeps its secret.
                if (busy) throw new Exception();
                // 24 random bytes become 48 lowercase hex characters; the mask turns each signed
                // byte into 0 to 255 first, so a byte of 0xA3 prints as "a3", not a negative
                // value.
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder text = new StringBuilder();
                for (byte value : bytes)
                    text.append(String.format(Locale.US, "%02x", value & 255));
                currentSecret = text.toString();
                secret = currentSecret;
                // 300000 ms is the five-minute window the note text states.
                until = SystemClock.elapsedRealtime() + 300000L;
                busy = false;
                authority = address() + ":" + PhoneLinkServer.port();
                // The secret sits in the fragment, which a browser leaves out of the page request,
                // so the server only sees it when the connect body sends it back as "key".
                url = "http://" + authority + "/subscription-setup#" + currentSecret;
            }
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setPadding(28, 20, 28, 20);
            ImageView qr = new ImageView(activity);
            // The code is rendered at 420 by 420, and the loops copy each set cell as a black
            // pixel and every other cell as white.
            BitMatrix matrix = new QRCodeWriter().encode(url,
                    BarcodeFormat.QR_CODE, 420, 420);
            Bitmap image = Bitmap.createBitmap(420, 420,
                    Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 420; y++)
                for (int x = 0; x < 420; x++)
                    image.setPixel(x, y, matrix.get(x, y)
                            ? Color.BLACK : Color.WHITE);
            qr.setImageBitmap(image);
            panel.addView(qr, new LinearLayout.LayoutParams(MATCH_PARENT, 420));
            TextView note = new TextView(activity);
            note.setText(UiSettings.text(activity,
                "امسح الكود بكاميرا الموبايل، اكتب الاشتراك واضغط ربط. "
                + "الموبايل والتلفزيون على نفس الشبكة. صالح ٥ دقائق.",
                "Scan with your phone camera, enter your subscription "
                + "and connect. Use the same Wi-Fi. Valid for 5 minutes."));
            note.setTextSize(18f);
            panel.addView(note);
            dialog = new AlertDialog.Builder(activity)
                .setTitle(UiSettings.text(activity,
                    "إضافة اشتراك من الموبايل",
                    "Add subscription from phone"))
                .setView(panel)
                .setNegativeButton(UiSettings.text(activity,
                    "إغلاق", "Close"), null)
                .create();
            // The listener keeps its own secret and bitmap, so a stale dialog clears the secret
            // only if no newer QR replaced it, and it always recycles its own image.
            dialog.setOnDismissListener(finished -> {
                synchronized (SubscriptionSetup.class) {
                    if (currentSecret.equals(secret)) secret = null;
                }
                if (SubscriptionSetup.dialog == finished)
                    SubscriptionSetup.dialog = null;
                // A dismissal that a newer QR replaced leaves the server to the new dialog.
                if (SubscriptionSetup.dialog == null) PhoneLinkServer.detach(SubscriptionSetup.class);
                image.recycle();
            });
            dialog.show();
        } catch (Exception ignored) {
            Toast.makeText(activity, UiSettings.text(activity,
                "تعذّر إنشاء الربط. تأكد من الشبكة وافتح رئيسية Morph TV أولًا.",
                "Could not start setup. Check the network and open Morph TV home first."),
                Toast.LENGTH_LONG).show();
        }
    }

    static LanHttp.Response handle(final Context context, String method,
                                   String path, Map<String, String> headers,
                                   byte[] body) throws Exception {
        // Serves the bundled page with headers that block referrers, framing and form posts, and
        // allow fetches only to this same server.
        if (method.equals("GET") && path.equals("/subscription-setup")) {
            try (InputStream source = context.getAssets().open(
                "iptv/subscription-setup.html")) {
                ByteArrayOutputStream output =
                        new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = source.read(buffer)) != -1;)
                    output.write(buffer, 0, read);
                LanHttp.Response html = new LanHttp.Response(200,
                    "text/html; charset=utf-8",
                    output.toByteArray());
                html.headers.put("Referrer-Policy", "no-referrer");
                html.headers.put("Content-Security-Policy",
                    "default-src 'none'; script-src 'unsafe-inline'; "
                    + "style-src 'unsafe-inline'; connect-src 'self'; "
                    + "form-action 'none'; frame-ancestors 'none'");
                return html;
            }
        }
        // Paths this handler does not own get null rather than an error response.
        if (!path.equals("/subscription-connect")) return null;
        // A non-POST method or a body over 16000 bytes gets 400 before any parsing.
        if (!method.equals("POST") || body.length > 16000)
            return new LanHttp.Response(400, "application/json",
                "{}".getBytes("UTF-8"));
        // Malformed JSON throws out of handle before the lock is taken; a missing key becomes an
        // empty string, which can never equal the 48-character secret.
        JSONObject request = new JSONObject(new String(body, "UTF-8"));
        String provided = request.optString("key");
        synchronized (SubscriptionSetup.class) {
            // A missing or expired secret, a Host header other than the QR's authority, or a wrong
            // key all give 401; MessageDigest.isEqual compares the bytes without stopping at the
            // first difference.
            if (secret == null
                    || SystemClock.elapsedRealtime() > until
                    || !authority.equals(headers.get("host"))
                    || !MessageDigest.isEqual(
                    secret.getBytes("UTF-8"), provided.getBytes("UTF-8")))
                return new LanHttp.Response(401, "application/json",
                    "{\"error\":\"الرابط انتهى. افتح QR جديد من التلفزيون.\"}"
                        .getBytes("UTF-8"));
            // A second valid request that arrives while a connect runs gets 409 instead of
            // starting a parallel connect.
            if (busy)
                return new LanHttp.Response(409, "application/json",
                    "{\"error\":\"جاري الربط…\"}"
                        .getBytes("UTF-8"));
            // busy is set inside the lock but the slow connect runs outside it, so other requests
            // can still be answered in the meantime.
            busy = true;
        }
        try {
            // A missing account object or a failing connect lands in the catch, which clears busy
            // but keeps the secret, so the phone can retry until the link expires.
            IptvStore.get(context).connect(request.getJSONObject("account"));
            synchronized (SubscriptionSetup.class) {
                // Clearing the secret makes the link single-use once a connect succeeds.
                secret = null;
                busy = false;
            }
            // Dialog, activity and toast work is posted to the main looper rather than run on the
            // thread that called handle.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                IptvActivity.subscriptionConnected();
                Toast.makeText(context, UiSettings.text(context,
                    "تم ربط الاشتراك من الموبايل",
                    "Subscription connected from phone"),
                    Toast.LENGTH_LONG).show();
            });
            return LanHttp.Response.json("{\"connected\":true}");
        } catch (Exception ignored) {
            synchronized (SubscriptionSetup.class) {
                busy = false;
            }
            // A failure returns a JSON body whose "error" field holds a message for the phone to
            // show.
            return LanHttp.Response.json(new JSONObject()
                .put("error", UiSettings.text(context,
                    "تعذّر الربط. راجع البيانات وصلاحية الاشتراك.",
                    "Connection failed. Check subscription details and validity."))
                .toString());
        }
    }
}
