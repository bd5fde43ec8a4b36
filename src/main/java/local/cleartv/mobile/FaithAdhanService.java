package local.cleartv.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

import local.tvmorph.tv.PhoneFaithAudio;

/**
 * Foreground service that plays the adhan once in the voice of the "voice" extra: the voice pack's
 * file when FaithVoicePacks has it, else the bundled egypt recording. Phone playback pauses while
 * it plays (PhoneFaithAudio) and resumes when it stops.
 */
public class FaithAdhanService extends Service {
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable stop = this::stopSelf;
    private MediaPlayer audio;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                "faith-adhan", MobileStrings.t(this, "الأذان"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent close = PendingIntent.getService(this, 0,
                new Intent(this, FaithAdhanService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "faith-adhan")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(MobileStrings.t(this, "Morph TV · الأذان"))
                .setContentText(MobileStrings.t(this, "حان وقت الصلاة"))
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, MobileStrings.t(this, "إيقاف الأذان"), close).build())
                .build();
        startForeground(43, notification);
        // A start while the adhan plays changes nothing.
        if (audio != null) return START_NOT_STICKY;
        String voice = intent == null || intent.getStringExtra("voice") == null ? "egypt" : intent.getStringExtra("voice");
        PhoneFaithAudio.begin();
        try {
            audio = new MediaPlayer();
            audio.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            // "egypt" has no file: it and any voice the pack does not hold play the bundled recording.
            if (!"egypt".equals(voice) && FaithVoicePacks.available(this, voice)) {
                audio.setDataSource(new File(FaithVoicePacks.directory(this), voice + ".mp3").getPath());
            } else {
                try (AssetFileDescriptor source = getAssets().openFd("faith-adhan-egypt.mp3")) {
                    audio.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
                }
            }
            audio.setOnCompletionListener(player -> stopSelf());
            audio.setOnErrorListener((player, what, extra) -> { stopSelf(); return true; });
            audio.setOnPreparedListener(MediaPlayer::start);
            audio.prepareAsync();
            // Caps the adhan at 270 s, as the TV does, even if completion never comes.
            timer.postDelayed(stop, 270000);
        } catch (Exception exception) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacks(stop);
        if (audio != null) { audio.release(); audio = null; }
        PhoneFaithAudio.end();
        stopForeground(true);
        super.onDestroy();
    }
}
