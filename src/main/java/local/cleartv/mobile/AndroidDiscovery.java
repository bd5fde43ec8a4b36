/*
 * Looks for Android TV remote services through Android NSD for up to four seconds and returns one
 * JSON entry per resolved host on the local network. Each newly named service is handed to a
 * single worker thread, which resolves services one at a time. Listener callbacks and the worker
 * share synchronized result and name collections. A failed start or stop, or the end of discovery,
 * releases the wait early. Discovery is then stopped, the worker is interrupted, and a copy of the
 * results is returned.
 */
package local.cleartv.mobile;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class AndroidDiscovery {
  static List<JSONObject> discover(Context context) throws Exception {
    NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    List<JSONObject> out = Collections.synchronizedList(new ArrayList<JSONObject>());
    Set<String> seen = Collections.synchronizedSet(new HashSet<String>());
    CountDownLatch done = new CountDownLatch(1);
    ExecutorService pool = Executors.newSingleThreadExecutor();
    NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
      public void onStartDiscoveryFailed(String type, int error) { done.countDown(); }
      public void onStopDiscoveryFailed(String type, int error) { done.countDown(); }
      public void onDiscoveryStarted(String type) {}
      public void onDiscoveryStopped(String type) { done.countDown(); }
      public void onServiceLost(NsdServiceInfo service) {}
      public void onServiceFound(final NsdServiceInfo service) {
        // Names already seen are skipped, so a repeated announcement is resolved once; two devices
        // with the same name keep only the first.
        if (!seen.add(service.getServiceName())) return;
        pool.submit(() -> {
          CountDownLatch resolved = new CountDownLatch(1);
          try {
            nsd.resolveService(service, new NsdManager.ResolveListener() {
              public void onResolveFailed(NsdServiceInfo info, int error) { resolved.countDown(); }
              public void onServiceResolved(NsdServiceInfo info) {
                try {
                  String ip = info.getHost().getHostAddress();
                  // Non-local hosts are dropped, but the finally block still releases the resolve
                  // latch.
                  if (!Network.local(ip)) return;
                  out.add(new JSONObject()
                      .put("ip", ip).put("brand", "android")
                      .put("name", info.getServiceName())
                      .put("model", "Android TV Remote service")
                      .put("os", "Android / Google TV · الإصدار غير معلن")
                      .put("developerReady", false)
                      .put("hint", "تم تحديد Android TV من خدمة الشبكة. نزّل Morph TV وافتحه على الشاشة، ثم اربط بالكود."));
                } catch (Exception ignored) {
                } finally { resolved.countDown(); }
              }
            });
            // The bounded wait keeps one stalled resolve from holding up the rest of the queue; a
            // late callback may still add its entry afterwards.
            resolved.await(1200, TimeUnit.MILLISECONDS);
          } catch (Exception ignored) {}
        });
      }
    };
    nsd.discoverServices("_androidtvremote2._tcp.", NsdManager.PROTOCOL_DNS_SD, listener);
    try {
      done.await(4, TimeUnit.SECONDS);
    } finally {
      try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) {}
      // shutdownNow interrupts the current wait and discards queued resolves, so services found
      // near the deadline can be missing.
      pool.shutdownNow();
    }
    // The copy is taken under the list's own lock because a late resolve callback may still be
    // adding.
    synchronized (out) { return new ArrayList<>(out); }
  }
}
