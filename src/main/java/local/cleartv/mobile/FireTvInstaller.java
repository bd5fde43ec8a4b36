package local.cleartv.mobile;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Installs and prepares the TV app on Android TV and Fire TV over network ADB (port 5555). The
 * phone's ADB key lives in the Vault, so the TV's "always allow" approval is asked for only once.
 */
final class FireTvInstaller {
  static JSONObject probe(String ip) throws Exception {
    if (!Network.local(ip)) throw new IOException("اكتب عنوان IPv4 محلي صحيح للتلفزيون.");
    // A running TV app answers for itself; the user chose Fire TV, so it is marked as one.
    try { return AndroidTv.probe(ip).put("fireTV", true); } catch (Exception ignored) {}
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(ip, 5555), 1800);
    } catch (Exception error) {
      throw new IOException("Fire TV مش بيرد على ADB. فعّل ADB Debugging من Developer Options وتأكد إن الجهازين على نفس Wi-Fi.");
    }
    return new JSONObject().put("ip", ip).put("brand", "android").put("fireTV", true)
      .put("name", "Fire TV").put("model", "").put("os", "Fire OS").put("developerReady", false)
      .put("hint", "ADB مفعّل. ثبّت Morph TV من الموبايل ووافق على طلب ADB على التلفزيون.");
  }

  /**
   * Pushes the bundled TV app to a temp file, installs it with pm, removes the file and starts the
   * app so its pairing code shows.
   */
  static JSONObject install(Context context, String ip, SdbClient.Progress progress) throws Exception {
    if (!Network.local(ip)) throw new IOException("اكتب عنوان IPv4 محلي صحيح للتلفزيون.");
    byte[] apk = ReceiverApk.read(context.getAssets().open("android-tv.apk"));
    try (SdbClient adb = connect(context, ip)) {
      String path = "/data/local/tmp/tv-morph.apk";
      adb.push(apk, path, progress);
      // pm verifies and compiles the package, which takes far longer than the 20 s read timeout.
      adb.timeout(180000);
      String output = adb.shell("pm install -r " + path);
      adb.shell("rm -f " + path);
      if (!output.contains("Success")) throw new IOException("التثبيت لم ينجح: " + output.substring(Math.max(0, output.length() - 500)));
      boolean launched = !adb.shell("am start -n local.tvmorph.tv/.TvActivity").contains("Error");
      return new JSONObject().put("installed", true).put("launched", launched);
    }
  }

  /** Enables the TV app's accessibility service, which brings Morph TV up when the stock Home opens. */
  static Object prepareHome(Context context, String ip) throws Exception {
    try (SdbClient adb = connect(context, ip)) {
      requireTvApp(adb);
      String service = "local.tvmorph.tv/local.tvmorph.tv.HomeOverrideService";
      String enabled = adb.shell("settings get secure enabled_accessibility_services");
      // Services already enabled are kept; an unset value reads as "null".
      if (!enabled.contains(service))
        adb.shell("settings put secure enabled_accessibility_services " + (enabled.isEmpty() || enabled.equals("null") ? service : enabled + ":" + service));
      adb.shell("settings put secure accessibility_enabled 1");
      if (!adb.shell("settings get secure enabled_accessibility_services").contains(service))
        throw new IOException("التلفزيون رفض تفعيل خدمة Morph TV. فعّلها من Settings > Accessibility.");
      return new JSONObject().put("homeOverride", true);
    }
  }

  /**
   * Disables the stock launcher for user 0, so Home opens Morph TV. The resolved Home comes first;
   * when that is Morph TV or the chooser, the first other Home activity is taken. Settings'
   * fallback Home is never chosen.
   */
  static Object disableHome(Context context, String ip) throws Exception {
    try (SdbClient adb = connect(context, ip)) {
      requireTvApp(adb);
      String stock = "";
      for (String line : adb.shell("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME;"
          + "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME").split("\n")) {
        String component = line.trim();
        if (!component.matches("[A-Za-z0-9_.]+/[A-Za-z0-9_.$]+")) continue;
        String name = component.substring(0, component.indexOf('/'));
        if (name.equals("local.tvmorph.tv") || name.equals("android") || name.contains("settings")) continue;
        stock = name; break;
      }
      if (stock.isEmpty()) throw new IOException("مفيش شاشة رئيسية تانية على التلفزيون لإيقافها.");
      String output = adb.shell("pm disable-user --user 0 " + stock);
      if (!output.contains("disabled")) throw new IOException("التلفزيون رفض إيقاف " + stock + ": " + output.substring(Math.max(0, output.length() - 500)));
      return new JSONObject().put("disabled", stock);
    }
  }

  /** The Home changes must not leave the TV without a launcher, so the TV app must be there. */
  private static void requireTvApp(SdbClient adb) throws IOException {
    if (!adb.shell("pm path local.tvmorph.tv").contains("package:"))
      throw new IOException("ثبّت Morph TV على التلفزيون الأول.");
  }

  private static SdbClient connect(Context context, String ip) throws Exception {
    if (!Network.local(ip)) throw new IOException("اكتب عنوان IPv4 محلي صحيح للتلفزيون.");
    Vault vault = new Vault(context);
    byte[] stored = vault.get("adb-identity");
    AdbIdentity identity = new AdbIdentity(stored);
    // A new key is saved before its first use, so the approval given on the TV stays valid.
    if (stored == null) vault.put("adb-identity", identity.encoded());
    return new SdbClient(ip, 5555, identity);
  }
}
