package stubs;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's video engine behind Android's VideoView, for the starts: a Robolectric
 * shadow of android.widget.VideoView (@Config(shadows = DeviceVideo.class)) that renders nothing.
 * setVideoURI opens the source as the device does (http(s) with the headers the app passes, or
 * through the ContentResolver) on its own thread and reads the start of it (at most 4 MiB). What it
 * finds is its duration: an HLS playlist the sum of its #EXTINF, or live without #EXT-X-ENDLIST; an MP4
 * the duration of its mvhd box; an MPEG transport stream its length at a fixed 1 Mbit/s, or live when
 * the server sends no length. Then a MediaPlayer (Robolectric's ShadowMediaPlayer with that duration)
 * prepares, plays in step with the main looper's clock, pauses, seeks (seek complete) and completes at
 * the end, with VideoView's own rules (start and seekTo before prepared wait for it; getDuration -1 and
 * getCurrentPosition 0 until then). A source that fails to answer, or holds none of these, reaches the
 * error listener (MEDIA_ERROR_IO or MEDIA_ERROR_UNSUPPORTED). Each source opened is printed.
 */
@Implements(VideoView.class)
public class DeviceVideo extends ShadowVideoView {
    private static final int LIMIT = 4 << 20, BYTES_A_SECOND = 125_000;
    private static final EnumSet<ShadowMediaPlayer.State> PLAYABLE = EnumSet.of(ShadowMediaPlayer.State.PREPARED,
            ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PAUSED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED);

    @RealObject private VideoView real;
    private MediaPlayer engine;
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnCompletionListener completion;
    private MediaPlayer.OnErrorListener error;
    private boolean playWhenPrepared;
    private int seekWhenPrepared;

    @Implementation protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) { prepared = listener; }

    @Implementation protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) { completion = listener; }

    @Implementation protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) { error = listener; }

    @Implementation protected void setVideoURI(Uri uri) { setVideoURI(uri, null); }

    @Implementation
    protected void setVideoURI(Uri uri, Map<String, String> headers) {
        super.setVideoURI(uri);
        stopPlayback();
        seekWhenPrepared = 0;
        MediaPlayer player = engine = new MediaPlayer();
        player.setOnPreparedListener(ready -> {
            if (prepared != null) prepared.onPrepared(ready);
            if (seekWhenPrepared != 0) player.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
            if (playWhenPrepared && engine == player && !player.isPlaying()) player.start();
        });
        player.setOnCompletionListener(done -> {
            playWhenPrepared = false;
            if (completion != null) completion.onCompletion(done);
        });
        // Whatever the app's error listener returns, this one returns true, so no error dialog
        // ever appears, where a real VideoView shows an AlertDialog when it has no error listener
        // or that listener returns false.
        player.setOnErrorListener((failed, what, extra) -> {
            playWhenPrepared = false;
            if (error != null) error.onError(failed, what, extra);
            return true;
        });
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int millis;
            try { millis = duration(uri, headers); }
            catch (IOException failure) {
                System.out.println("video: " + uri + " fails: " + failure.getMessage());
                int extra = failure instanceof Unsupported ? MediaPlayer.MEDIA_ERROR_UNSUPPORTED : MediaPlayer.MEDIA_ERROR_IO;
                main.post(() -> { if (engine == player) ((ShadowMediaPlayer) Shadow.extract(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, extra); });
                return;
            }
            System.out.println("video: " + uri + (millis < 0 ? " (live)" : " (" + millis + " ms)"));
            main.post(() -> {
                if (engine != player) return;
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis, 0);
                if (millis < 0) {
                    // Live: no end to reach, only an event no one waits for.
                    info.events.clear();
                    info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
                }
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(real.getContext(), uri, headers), info);
                try {
                    player.setDataSource(real.getContext(), uri, headers);
                    player.prepareAsync();
                } catch (IOException failure) { ((ShadowMediaPlayer) Shadow.extract(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO); }
            });
        }, "video-source").start();
    }

    private boolean playable() {
        return engine != null && PLAYABLE.contains(((ShadowMediaPlayer) Shadow.extract(engine)).getState());
    }

    @Implementation
    protected void start() {
        super.start();
        if (playable() && !engine.isPlaying()) engine.start();
        playWhenPrepared = true;
    }

    @Implementation
    protected void pause() {
        super.pause();
        if (playable() && engine.isPlaying()) engine.pause();
        playWhenPrepared = false;
    }

    @Implementation protected boolean isPlaying() { return playable() && engine.isPlaying(); }

    @Implementation protected int getDuration() { return playable() ? engine.getDuration() : -1; }

    @Implementation protected int getCurrentPosition() { return playable() ? engine.getCurrentPosition() : 0; }

    @Implementation
    protected void seekTo(int millis) {
        super.seekTo(millis);
        if (playable()) engine.seekTo(millis);
        else seekWhenPrepared = millis;
    }

    @Implementation
    protected void stopPlayback() {
        super.stopPlayback();
        if (engine != null) engine.release();
        engine = null;
        playWhenPrepared = false;
    }

    /** A source that answers, but with nothing the engine plays. */
    private static final class Unsupported extends IOException {
        Unsupported(String message) { super(message); }
    }

    /** The source's duration in ms, -1 for live; throws when it cannot be read or played. */
    private int duration(Uri uri, Map<String, String> headers) throws IOException {
        byte[] head;
        long length;
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            if (headers != null) headers.forEach(connection::setRequestProperty);
            int status = connection.getResponseCode();
            if (status >= 400) throw new IOException("HTTP " + status);
            length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) { head = in.readNBytes(LIMIT); }
        } else {
            try (InputStream in = real.getContext().getContentResolver().openInputStream(uri)) { head = in.readNBytes(LIMIT); }
            catch (RuntimeException unreadable) { throw new IOException(unreadable.getMessage()); }
            length = head.length;
        }
        String text = new String(head, 0, Math.min(head.length, 7), StandardCharsets.ISO_8859_1);
        if (text.equals("#EXTM3U")) {
            String playlist = new String(head, StandardCharsets.UTF_8);
            // A master playlist has no #EXT-X-ENDLIST either, so it counts as live here, where a
            // device player would load one of its variant playlists and take that playlist's
            // duration.
            if (!playlist.contains("#EXT-X-ENDLIST")) return -1;
            double seconds = 0;
            for (Matcher segment = Pattern.compile("#EXTINF:\\s*([0-9.]+)").matcher(playlist); segment.find(); ) seconds += Double.parseDouble(segment.group(1));
            return (int) Math.round(seconds * 1000);
        }
        // The first mvhd bytes anywhere in the first 4 MiB are taken, without walking the box
        // structure, so an MP4 whose moov box lies past that limit reaches the error listener as
        // unsupported, where a device player fetches the box wherever it is.
        for (int i = 4; i + 32 <= head.length; i++) {
            if (head[i] != 'm' || head[i + 1] != 'v' || head[i + 2] != 'h' || head[i + 3] != 'd') continue;
            boolean wide = head[i + 4] == 1;
            long scale = number(head, i + (wide ? 24 : 16), 4), units = number(head, i + (wide ? 28 : 20), wide ? 8 : 4);
            if (scale > 0) return (int) (units * 1000 / scale);
        }
        if (head.length > 0 && head[0] == 0x47 && (head.length <= 188 || head[188] == 0x47))
            return length < 0 ? -1 : (int) (length * 1000 / BYTES_A_SECOND);
        throw new Unsupported("no HLS playlist, MP4 or MPEG transport stream (" + head.length + " bytes)");
    }

    private static long number(byte[] data, int at, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) value = value << 8 | (data[at + i] & 0xff);
        return value;
    }
}
