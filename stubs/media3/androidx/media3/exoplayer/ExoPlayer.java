package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for androidx.media3.exoplayer.ExoPlayer; it renders nothing. Preparing opens the media
 * item's URI through the builder's data source factory (plain HTTP when none is set) on a loader
 * thread and reads the start of it: an HLS playlist, an MPEG-TS or an MP4 stream takes the state
 * from STATE_BUFFERING to STATE_READY, and an HLS master playlist's variants with RESOLUTION= give
 * the video tracks and, from the first, the video format and VideoSize. A failed open or read, or
 * other data, is reported as a PlaybackException. Listeners run on the looper of the thread that
 * built the player, as ExoPlayer's do.
 */
public final class ExoPlayer implements Player {
    /** Player.STATE_IDLE and C.TIME_UNSET, which the tree does not name. */
    private static final int STATE_IDLE = 1;
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final Pattern VARIANT = Pattern.compile("(?m)^#EXT-X-STREAM-INF:(.*)$");

    private final Handler handler;
    private final DataSource.Factory dataSourceFactory;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters trackSelectionParameters;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private MediaItem mediaItem;
    private Format videoFormat;
    private Tracks tracks = new Tracks(Collections.emptyList());
    private int state = STATE_IDLE, loads;
    private boolean playWhenReady, released;
    private long position;

    private ExoPlayer(Context context, DataSource.Factory dataSourceFactory) {
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        this.dataSourceFactory = dataSourceFactory;
        trackSelectionParameters = new TrackSelectionParameters.Builder(context).build();
    }

    public static final class Builder {
        private final Context context;
        private DataSource.Factory dataSourceFactory;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) { this.context = context; }

        public Builder setLoadControl(DefaultLoadControl loadControl) { return this; }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            dataSourceFactory = mediaSourceFactory.dataSourceFactory();
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context, dataSourceFactory != null ? dataSourceFactory
                    : new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory()));
        }
    }

    public void addListener(Player.Listener listener) { listeners.add(listener); }
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}
    public void setVideoTextureView(TextureView textureView) {}
    public void setVideoSurfaceView(SurfaceView surfaceView) {}
    public void setVolume(float volume) {}
    public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }
    /**
     * No onTrackSelectionParametersChanged event fires, and the parameters never change which
     * variant is chosen, while ExoPlayer reports the change and selects tracks again.
     */
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) { trackSelectionParameters = parameters; }
    public void setMediaItem(MediaItem mediaItem) { setMediaItem(mediaItem, 0); }

    /** A prepared player loads the new item at once, as ExoPlayer does. */
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        this.mediaItem = mediaItem;
        position = startPositionMs;
        if (state != STATE_IDLE) load();
    }

    public void prepare() { if (!released && state == STATE_IDLE && mediaItem != null) load(); }
    /**
     * Only the flag changes: no onPlayWhenReadyChanged or onIsPlayingChanged event fires and the
     * position never advances, unlike ExoPlayer.
     */
    public void play() { playWhenReady = true; }
    public void pause() { playWhenReady = false; }
    public void setPlayWhenReady(boolean playWhenReady) { this.playWhenReady = playWhenReady; }
    public boolean getPlayWhenReady() { return playWhenReady; }
    public int getPlaybackState() { return state; }
    /**
     * Always unset, even once ready, while ExoPlayer reports the duration once its timeline knows
     * it.
     */
    public long getDuration() { return TIME_UNSET; }
    public long getCurrentPosition() { return position; }
    /**
     * Unlike ExoPlayer, nothing ahead of the current position is ever reported as buffered.
     */
    public long getBufferedPosition() { return position; }
    public int getBufferedPercentage() { return 0; }
    /**
     * Only stores the position, with no onPositionDiscontinuity event and no new buffering as in
     * ExoPlayer.
     */
    public void seekTo(long positionMs) { position = positionMs; }
    /**
     * No onPlaybackParametersChanged event fires here, unlike ExoPlayer.
     */
    public void setPlaybackSpeed(float speed) { playbackParameters = new PlaybackParameters(speed); }
    public PlaybackParameters getPlaybackParameters() { return playbackParameters; }
    public Format getVideoFormat() { return videoFormat; }
    /**
     * Always null, where ExoPlayer gives the format of the audio being rendered.
     */
    public Format getAudioFormat() { return null; }
    public Tracks getCurrentTracks() { return tracks; }
    public MediaItem getCurrentMediaItem() { return mediaItem; }

    public void release() {
        released = true;
        loads++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private void load() {
        int load = ++loads;
        Uri uri = mediaItem.localConfiguration.uri;
        videoFormat = null;
        tracks = new Tracks(Collections.emptyList());
        state(Player.STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            Format[] variants = null;
            PlaybackException failure = null;
            try {
                variants = read(uri);
            } catch (PlaybackException error) {
                failure = error;
            }
            Format[] found = variants;
            PlaybackException error = failure;
            handler.post(() -> { if (load == loads && !released) loaded(found, error); });
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void loaded(Format[] variants, PlaybackException error) {
        if (error != null) {
            report(listener -> listener.onPlayerError(error));
            state(STATE_IDLE);
            return;
        }
        if (variants.length > 0) {
            boolean[] selected = new boolean[variants.length];
            selected[0] = true;
            // Tracks change without an onTracksChanged event and the first variant is always the
            // one selected, while ExoPlayer reports onTracksChanged and selects by its parameters
            // and bandwidth.
            tracks = new Tracks(Collections.singletonList(new Tracks.Group(new TrackGroup(C.TRACK_TYPE_VIDEO, variants), selected)));
            videoFormat = variants[0];
            // ExoPlayer reports the size of the decoded frames, not that of the first listed
            // variant.
            VideoSize size = new VideoSize(videoFormat.width, videoFormat.height);
            report(listener -> listener.onVideoSizeChanged(size));
        }
        state(Player.STATE_READY);
    }

    /** Reads a playlist whole, and of other media only enough to see two MPEG-TS packets. */
    private Format[] read(Uri uri) throws PlaybackException {
        DataSource source = dataSourceFactory.createDataSource();
        byte[] head = new byte[65536];
        int length = 0;
        try {
            source.open(new DataSpec(uri));
            for (int read; length < head.length && (length < 189 || head[0] == '#')
                    && (read = source.read(head, length, head.length - length)) != C.RESULT_END_OF_INPUT; ) length += read;
        } catch (IOException error) {
            throw new PlaybackException(error.getMessage(), error,
                    error instanceof HttpDataSource.InvalidResponseCodeException ? 2004
                    : error instanceof SocketTimeoutException ? 2002
                    : error instanceof ConnectException || error instanceof UnknownHostException ? 2001 : 2000);
        } finally {
            try { source.close(); } catch (IOException ignored) {}
        }
        String text = new String(head, 0, length, StandardCharsets.UTF_8);
        if (text.startsWith("#EXTM3U")) {
            List<Format> variants = new ArrayList<>();
            for (Matcher variant = VARIANT.matcher(text); variant.find(); ) {
                String resolution = attribute(variant.group(1), "RESOLUTION");
                if (!resolution.matches("[0-9]+x[0-9]+")) continue;
                String[] sides = resolution.split("x");
                String frameRate = attribute(variant.group(1), "FRAME-RATE"), bandwidth = attribute(variant.group(1), "BANDWIDTH");
                variants.add(new Format(Integer.parseInt(sides[0]), Integer.parseInt(sides[1]),
                        frameRate.matches("[0-9.]+") ? Float.parseFloat(frameRate) : -1,
                        bandwidth.matches("[0-9]{1,9}") ? Integer.parseInt(bandwidth) : -1));
            }
            return variants.toArray(new Format[0]);
        }
        boolean transportStream = length > 188 && head[0] == 0x47 && head[188] == 0x47;
        boolean mp4 = length >= 8 && new String(head, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp");
        if (transportStream || mp4) return new Format[0];
        // Containers that ExoPlayer's default extractors read, such as Matroska, MP3 or FLV, fail
        // here.
        throw new PlaybackException("None of the available extractors could read the stream.", null, 3003);
    }

    private static String attribute(String attributes, String name) {
        Matcher value = Pattern.compile("(?:^|,)" + name + "=([^,]*)").matcher(attributes);
        return value.find() ? value.group(1) : "";
    }

    private void state(int value) {
        if (state == value) return;
        state = value;
        report(listener -> listener.onPlaybackStateChanged(value));
    }

    private void report(Consumer<Player.Listener> event) {
        for (Player.Listener listener : listeners) if (!released) event.accept(listener);
    }
}
