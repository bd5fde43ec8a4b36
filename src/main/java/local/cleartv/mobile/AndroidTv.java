/*
 * Calls the Morph TV HTTP API on port 8787 of a local address. probe checks that /info names the
 * expected service. pair trades the six-digit screen code for a token saved in Vault under a key
 * derived from the IP, and token reads it back for later calls. request wraps once, which sends a
 * GET, or a JSON POST when a body is given, turns error statuses into user messages and parses at
 * most 1 MiB of JSON reply.
 */
package local.cleartv.mobile;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

final class AndroidTv {
  static JSONObject request(String ip, String route, JSONObject body, String token) throws Exception {
    try {
      return once(ip, route, body, token);
    } catch (ConnectException | SocketTimeoutException first) {
      if (body == null) {
        try { return once(ip, route, null, token); } catch (ConnectException | SocketTimeoutException ignored) {}
      }
      throw new IOException("تعذّر الوصول إلى Morph TV على " + ip
          + ". افتح التطبيق على التلفزيون وتأكد أن عنوان IP لم يتغير من صفحة ربط الموبايل، وأن الجهازين على نفس Wi-Fi. لا تحتاج لإعادة تثبيت التطبيق.");
    }
  }

  static JSONObject once(String ip, String route, JSONObject body, String token) throws Exception {
    if (!Network.local(ip)) throw new IOException("اكتب عنوان التلفزيون على الشبكة المحلية.");
    HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":8787" + route).openConnection();
    c.setConnectTimeout(4000);
    // Routes under /iptv/ get a 30 s read timeout, all others 12 s.
    c.setReadTimeout(route.startsWith("/iptv/") ? 30000 : 12000);
    // With redirects off, the request and its token header go only to the address that passed the
    // local check.
    c.setInstanceFollowRedirects(false);
    try {
      if (token != null) c.setRequestProperty("X-TV-Morph-Token", token);
      if (body != null) { c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json"); c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); } }
      int code = c.getResponseCode();
      if (code == 401) throw new IOException("الربط محتاج يتجدد. افتح Morph TV على التلفزيون واكتب كود الربط الجديد.");
      if (code != 200) throw new IOException(code == 429 ? "محاولات ربط كتير. انتظر دقيقة وافتح كود جديد من التلفزيون." : "التلفزيون لم يقبل الطلب. تأكد من الكود ومن فتح التطبيق.");
      // Only status 200 reaches this point; replies longer than the 1 MiB limit passed to
      // Network.read are not accepted whole.
      return new JSONObject(new String(Network.read(c.getInputStream(), 1048576), "UTF-8"));
    } finally { c.disconnect(); }
  }

  static JSONObject probe(String ip) throws Exception {
    JSONObject info = request(ip, "/info", null, null);
    if (!info.optString("service").equals("tv-morph-android")) throw new IOException("Morph TV غير متاح على العنوان ده.");
    return new JSONObject().put("ip", ip).put("brand", "android")
      .put("fireTV", info.optString("model").startsWith("AFT") || info.optString("name").toLowerCase(Locale.US).contains("amazon"))
      .put("name", info.optString("name", "Android TV")).put("model", info.optString("model"))
      .put("os", info.optString("os")).put("developerReady", false)
      .put("hint", "التطبيق موجود. أدخل كود الربط الظاهر على التلفزيون.");
  }

  static String token(Context context, String ip) throws Exception {
    byte[] saved = new Vault(context).get("android-" + ip.replace('.', '_'));
    if (saved == null) throw new IOException("اربط التلفزيون بكود الشاشة الأول.");
    return new String(saved, "UTF-8");
  }

  static void pair(Context context, String ip, String code) throws Exception {
    if (!code.matches("[0-9]{6}")) throw new IOException("كود الربط ٦ أرقام من شاشة التلفزيون.");
    String token = request(ip, "/pair", new JSONObject().put("code", code), null).getString("token");
    // Only a token of exactly 64 lowercase hex characters is stored.
    if (!token.matches("[a-f0-9]{64}")) throw new IOException("Invalid pairing response");
    new Vault(context).put("android-" + ip.replace('.', '_'), token.getBytes("UTF-8"));
  }
}
