/*
 * Runs a foreground service that offers the bundled TV APK to the local network for ten minutes,
 * with an ongoing notification that has a stop action. Each start resets the ten-minute deadline
 * and the self-stop timer, but the server is created only once per service instance. Requests
 * after the deadline get HTTP 410; a "stop" intent or destruction closes the server and removes
 * the notification.
 */
package local.cleartv.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class DownloadService extends Service {
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the pending self-stop.
     */
    private final Runnable stop = this::stopSelf;
    /**
     * Volatile because it is written here and read inside the request handler, which LanHttp may
     * run on another thread.
     */
    private volatile long expires;
    private LanHttp server;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop action lands here; it stops at once without building a
        // notification or server.
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                "tv-download", MobileStrings.t(this, "تنزيل تطبيق التلفزيون"), NotificationManager.IMPORTANCE_LOW);
        // Recreating an existing channel is allowed, so repeated starts are harmless.
        manager.createNotificationChannel(channel);
        PendingIntent close = PendingIntent.getService(this, 0,
                new Intent(this, DownloadService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "tv-download")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(MobileStrings.t(this, "Morph TV · تحميل التلفزيون جاهز"))
                .setContentText(MobileStrings.t(this, "الرابط متاح على شبكتك لمدة ١٠ دقائق، حتى لو خرجت من التطبيق."))
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, MobileStrings.t(this, "إيقاف التحميل"), close).build())
                .build();
        startForeground(42, notification);
        // The 410 check uses this deadline rather than relying only on the timer, so late requests
        // are refused even before stopSelf runs.
        expires = System.currentTimeMillis() + 10 * 60_000;
        timer.removeCallbacks(stop);
        timer.postDelayed(stop, 10 * 60_000);
        if (server == null) {
            try {
                // The APK bytes are read once and captured by the handler for every request.
                byte[] apk = ReceiverApk.read(getAssets().open("android-tv.apk"));
                server = new LanHttp(8788, (method, path, headers, body) ->
                        System.currentTimeMillis() > expires
                                ? new LanHttp.Response(410, "text/plain", new byte[0])
                                : ApkDownload.response(apk, method, path, headers));
            } catch (Exception exception) {
                // If the asset or the server on port 8788 cannot be set up, the service ends
                // instead of showing a notification for a download that is not served.
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacks(stop);
        if (server != null) server.close();
        // Removes the ongoing notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
