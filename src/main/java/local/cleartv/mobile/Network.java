/*
 * Finds TVs on the phone's private IPv4 subnet and probes single addresses. Android TV is checked
 * through AndroidTv, Samsung through its port-8001 REST endpoint, and LG through LgDiscovery.
 * discover holds a Wi-Fi multicast lock around discoverUnlocked. That method scans the /24 subnet
 * in parallel, merges the results of the LG and Android discovery, and records each device in
 * known with a timestamp. probe uses that cache as a last resort for up to two minutes after a
 * scan.
 */
package local.cleartv.mobile;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class Network {
  static boolean local(String host) {
    try {
      String[] parts = host.split("\\.");
      if (parts.length != 4) return false;
      int[] octet = new int[4];
      for (int i = 0; i < 4; i++) {
        if (!parts[i].matches("[0-9]{1,3}")) return false;
        octet[i] = Integer.parseInt(parts[i]);
        if (octet[i] > 255) return false;
      }
      return octet[0] == 10 || octet[0] == 192 && octet[1] == 168 ||
          octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31;
    } catch (Exception e) { return false; }
  }

  /**
   * The size is checked before each write, so the result never exceeds limit. The stream is closed
   * in every case, including when it is too large.
   */
  static byte[] read(InputStream input, int limit) throws IOException {
    try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = source.read(buffer)) != -1; ) {
        if (out.size() + read > limit) throw new IOException("Response too large");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }

  /**
   * Redirects are not followed, and any status other than 200 throws. The body is capped at 4 MiB.
   */
  static String get(String url, int timeout) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(timeout); connection.setReadTimeout(timeout);
    connection.setInstanceFollowRedirects(false);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Service did not respond");
      return new String(read(connection.getInputStream(), 4 * 1024 * 1024), "UTF-8");
    } finally { connection.disconnect(); }
  }

  static JSONObject probeSamsung(String ip) throws Exception {
    if (!local(ip)) throw new IOException("Enter a private local IPv4 address");
    JSONObject device = new JSONObject(get("http://" + ip + ":8001/api/v2/", 1200)).optJSONObject("device");
    if (device == null || !device.has("modelName")) throw new IOException("No compatible Samsung TV found");
    return new JSONObject().put("ip", ip).put("brand", "samsung")
        .put("name", device.optString("name", "Samsung TV")).put("model", device.optString("modelName"))
        .put("os", device.optString("OS"));
  }

  /**
   * The order is Android TV, then Samsung, then LG discovery aimed at this address. If all of them
   * fail, an entry cached by a scan in the last 120 seconds is returned as a copy parsed from its
   * JSON text.
   */
  static JSONObject probe(String ip) throws Exception {
    if (!local(ip)) throw new IOException("Enter a private local IPv4 address");
    try { return AndroidTv.probe(ip); } catch (Exception ignored) {}
    try { return probeSamsung(ip); } catch (Exception ignored) {
      List<JSONObject> lg; try { lg = LgDiscovery.discover(ip); } catch (Exception lost) { lg = new ArrayList<>(); }
      if (!lg.isEmpty()) return lg.get(0);
    }
    if (System.currentTimeMillis() - knownAt < 120000 && known.containsKey(ip))
      return new JSONObject(known.get(ip).toString());
    throw new IOException("التلفزيون لم يعلن خدمة شبكة مدعومة. شغّله وتأكد من نفس الشبكة، وفعّل التحكم من الموبايل أو مشاركة الوسائط إن كانت متاحة.");
  }

  /**
   * Returns the first private IPv4 address on an interface that is up and not loopback, or an
   * empty string if there is none.
   */
  static String phoneIP() {
    try {
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
      while (nets.hasMoreElements()) {
        NetworkInterface net = nets.nextElement();
        if (!net.isUp() || net.isLoopback()) continue;
        Enumeration<InetAddress> addresses = net.getInetAddresses();
        while (addresses.hasMoreElements()) {
          InetAddress address = addresses.nextElement();
          if (address instanceof java.net.Inet4Address && local(address.getHostAddress()))
            return address.getHostAddress();
        }
      }
    } catch (Exception ignored) {}
    return "";
  }

  static org.json.JSONArray discover(Context context) throws Exception {
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.MulticastLock lock = wifi == null ? null : wifi.createMulticastLock("tvmorph-discovery");
    try {
      // The lock is not reference-counted, so the single release in finally frees it even if
      // acquire were called again.
      if (lock != null) { lock.setReferenceCounted(false); lock.acquire(); }
      return discoverUnlocked(context);
    } finally { if (lock != null && lock.isHeld()) lock.release(); }
  }

  static org.json.JSONArray discoverUnlocked(Context context) throws Exception {
    // The cache is cleared first, so probe only falls back to devices found by this scan.
    known.clear();
    String phone = phoneIP();
    if (phone.isEmpty()) throw new IOException("Connect your phone to the same Wi-Fi as the TV");
    String prefix = phone.substring(0, phone.lastIndexOf('.') + 1);
    ExecutorService pool = Executors.newFixedThreadPool(20);
    Future<List<JSONObject>> android = pool.submit(() -> AndroidDiscovery.discover(context));
    Future<List<JSONObject>> lg = pool.submit(() -> LgDiscovery.discover(null));
    List<Future<JSONObject>> futures = new ArrayList<>();
    for (int i = 1; i < 255; i++) {
      String ip = prefix + i;
      if (ip.equals(phone)) continue;
      // Each host gets a 180 ms TCP check on port 8787 before AndroidTv.probe, then on port 8001
      // before probeSamsung. The task returns null when neither answers.
      futures.add(pool.submit(() -> {
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(ip, 8787), 180);
          return AndroidTv.probe(ip);
        } catch (Exception ignored) {}
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(ip, 8001), 180);
          return probeSamsung(ip);
        } catch (Exception ignored) { return null; }
      }));
    }
    org.json.JSONArray devices = new org.json.JSONArray();
    try {
      for (Future<JSONObject> future : futures) {
        // Results are collected in submission order with up to 20 seconds each. A TimeoutException
        // is not caught here, so it leaves the method after the pool shuts down.
        JSONObject device = future.get(20, TimeUnit.SECONDS);
        if (device == null) continue;
        devices.put(device); known.put(device.getString("ip"), device); knownAt = System.currentTimeMillis();
      }
      try {
        // LG results skip addresses the scan already found. Android discovery below is checked
        // against the devices list, so the port-scan results take precedence.
        for (JSONObject device : lg.get(8, TimeUnit.SECONDS)) {
          if (!known.containsKey(device.getString("ip"))) devices.put(device);
          known.putIfAbsent(device.getString("ip"), device); knownAt = System.currentTimeMillis();
        }
      } catch (Exception ignored) {}
      try {
        for (JSONObject device : android.get(6, TimeUnit.SECONDS)) {
          boolean duplicate = false;
          for (int i = 0; i < devices.length(); i++)
            if (devices.getJSONObject(i).getString("ip").equals(device.getString("ip"))) duplicate = true;
          if (!duplicate) { devices.put(device); known.put(device.getString("ip"), device); knownAt = System.currentTimeMillis(); }
        }
      } catch (Exception ignored) {}
    } finally { pool.shutdownNow(); }
    return devices;
  }

  /**
   * Shared between threads and calls; each scan rebuilds it, and knownAt marks the time of the
   * last entry so probe can age it out.
   */
  static final Map<String, JSONObject> known = new ConcurrentHashMap<>();
  static volatile long knownAt;
}
