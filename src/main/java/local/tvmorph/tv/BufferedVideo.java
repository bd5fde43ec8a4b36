/*
 * Plays one stream at a time inside a FrameLayout, using either the platform VideoView or a Media3
 * ExoPlayer, depending on the modern flag set through network, useBuffered or useLiveBuffered
 * before setVideoURI. Callers register MediaPlayer-style listeners. On the Media3 path, player
 * state, size, cue and error events are turned into calls on those listeners, with null passed as
 * the MediaPlayer. An epoch counter is bumped by stopPlayback and captured for each stream and
 * seek, so events from an earlier player are dropped. The track, quality and subtitle menus read
 * the current tracks and write TrackSelectionParameters, and some choices are stored through
 * UiSettings.prefs.
 */
package local.tvmorph.tv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

class BufferedVideo extends FrameLayout {
    /**
     * surface, exo and subtitles are created only on the Media3 path, and system only on the
     * platform path. stopPlayback nulls all of them, so at most one engine exists at a time.
     */
    private SurfaceView surface;
    private VideoView system;
    /**
     * The MediaPlayer handed to the VideoView prepared callback. It is kept so setMuted can change
     * the volume later, and stopPlayback clears it.
     */
    private MediaPlayer systemEngine;
    private ExoPlayer exo;
    private SubtitleView subtitles;
    /**
     * A non-null root sends Media3 loads through LanMediaDataSource instead of HTTP.
     */
    private String networkRoot;
    private boolean modern;
    private boolean muted;
    private boolean liveMode;
    /**
     * ready turns true on the first STATE_READY of a stream. waiting is true between a reported
     * buffering start and its end. stopPlayback resets both.
     */
    private boolean ready;
    private boolean waiting;
    /**
     * The HTTP code found in the error's cause chain, or 0 when none was found for the current
     * stream.
     */
    private int responseStatus;
    /**
     * Incremented by every stopPlayback. setVideoURI and seekTo capture it, and their handlers act
     * only while it is unchanged.
     */
    private int epoch;
    /**
     * Set by seekTo on the Media3 path and cleared by finishSeek once the player reports READY.
     */
    private boolean seeking;
    private MediaPlayer.OnPreparedListener prepared;
    private MediaPlayer.OnInfoListener info;
    private MediaPlayer.OnErrorListener error;
    private MediaPlayer.OnCompletionListener completion;
    private MediaPlayer.OnSeekCompleteListener seekComplete;
    private MediaPlayer.OnVideoSizeChangedListener sizeChanged;
    /**
     * The display size used for the aspect ratio. It starts at 16 by 9 and is updated only by
     * Media3 size events; the platform path never changes it.
     */
    int width=16, height=9;
    private String failureInformation = "";
    BufferedVideo(Context c){super(c); setFocusable(true);}
    int responseStatus(){return responseStatus;}
    String failureInformation(){return failureInformation;}
    void network(String root, boolean live){networkRoot=root; modern=true; liveMode=live;}
    /**
     * A non-null networkRoot keeps the Media3 path even when buffered is false, because the LAN
     * data source is only wired there. Live mode is always cleared.
     */
    void useBuffered(boolean buffered){modern=buffered || networkRoot!=null; liveMode=false;}
    void useLiveBuffered(){modern=true; liveMode=true;}
    boolean buffered(){return modern;}
    void setOnPreparedListener(MediaPlayer.OnPreparedListener value){prepared=value;}
    void setOnInfoListener(MediaPlayer.OnInfoListener value){info=value;}
    void setOnErrorListener(MediaPlayer.OnErrorListener value){error=value;}
    void setOnCompletionListener(MediaPlayer.OnCompletionListener value){completion=value;}
    /**
     * setVideoURI starts with stopPlayback, which nulls seekComplete and sizeChanged. These two
     * listeners must therefore be set after each setVideoURI. The other four listeners survive a
     * stream change.
     */
    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener value){seekComplete=value;}
    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener value){sizeChanged=value;}

    /** Start a stream; every callback is tied to the epoch to ignore stale async events. */
    void setVideoURI(Uri uri, java.util.Map<String,String> headers){
        // stopPlayback bumps epoch before the token is taken, so every handler of the previous
        // player now holds an older token and ignores its events.
        stopPlayback();
        failureInformation = "";
        responseStatus = 0;
        final int token = epoch;
        if(!modern){
            // The override makes the VideoView take exactly the size the parent offers, instead of
            // sizing itself to the video's aspect ratio.
            system = new VideoView(getContext()){@Override protected void onMeasure(int a,int b){setMeasuredDimension(MeasureSpec.getSize(a),MeasureSpec.getSize(b));}};
            addView(system,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
            // The engine is kept for later mute changes, and the current muted state is applied
            // before the caller's prepared listener runs.
            system.setOnPreparedListener(mp->{ if(token!=epoch) return; systemEngine=mp; mp.setVolume(muted?0:1,muted?0:1); if(prepared!=null)prepared.onPrepared(mp); });
            // When the event is stale or no listener is set, these lambdas return false, so the
            // event is reported as unhandled.
            system.setOnInfoListener((mp,what,extra)->token==epoch && info!=null && info.onInfo(mp,what,extra));
            system.setOnErrorListener((mp,what,extra)->token==epoch && error!=null && error.onError(mp,what,extra));
            system.setOnCompletionListener(mp->{if(token==epoch&&completion!=null)completion.onCompletion(mp);});
            system.setVideoURI(uri, headers); return;
        }
        surface = new SurfaceView(getContext()); addView(surface,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        subtitles = new SubtitleView(getContext());
        subtitles.setUserDefaultStyle(); subtitles.setUserDefaultTextSize(); subtitleAppearance();
        addView(subtitles,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        ActivityManager manager=(ActivityManager)getContext().getSystemService(Activity.ACTIVITY_SERVICE);
        // Sets the byte cap on the buffer. Live mode uses 8 MiB. Otherwise it is 16 MiB on low-RAM
        // devices or a memory class of 128 MB or less, and 48 MiB above that. For example, a
        // memory class of 192 gives 50,331,648 bytes. A null ActivityManager also gives 48 MiB.
        int target = liveMode ? 8*1024*1024 : manager!=null&&(manager.isLowRamDevice()||manager.getMemoryClass()<=128)?16*1024*1024:48*1024*1024;
        // Minimum buffer is 5 s live or 20 s otherwise, and maximum is 15 s or 60 s. Playback
        // starts after 1 s, and after a rebuffer it resumes at 2.5 s or 3 s. Because time is not
        // prioritised over size, the byte target can stop loading early. A zero back buffer keeps
        // no data behind the playhead.
        DefaultLoadControl control=new DefaultLoadControl.Builder().setBufferDurationsMs(liveMode?5000:20_000,liveMode?15_000:60_000,1000,liveMode?2500:3000).setTargetBufferBytes(target).setPrioritizeTimeOverSizeThresholds(false).setBackBuffer(0,false).build();
        // The same header map supplies the User-Agent and the default properties sent on every
        // HTTP request. A null map gives a null user agent and no extra headers.
        androidx.media3.datasource.DataSource.Factory http=new DefaultHttpDataSource.Factory().setUserAgent(headers==null?null:headers.get("User-Agent")).setDefaultRequestProperties(headers==null?Collections.emptyMap():headers).setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000);
        // With a networkRoot, each load gets a new LanMediaDataSource, and the HTTP factory and
        // headers are not used.
        androidx.media3.datasource.DataSource.Factory source=networkRoot==null?new DefaultDataSource.Factory(getContext(),http):()->new LanMediaDataSource(getContext(),networkRoot);
        // Decoder fallback lets a renderer try another decoder when the first one fails to
        // initialise.
        exo=new ExoPlayer.Builder(getContext(),new DefaultRenderersFactory(getContext()).setEnableDecoderFallback(true)).setLoadControl(control).setMediaSourceFactory(new DefaultMediaSourceFactory(source)).build();
        // Passing true makes the player handle audio focus itself for these media attributes.
        exo.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true); exo.setVideoSurfaceView(surface);
        exo.addListener(new Player.Listener(){
            // The ready flag makes prepared fire once per stream. Buffering is reported only after
            // the first READY, so the initial load is not shown as a stall. Buffering start and end
            // are each sent once per stall.
            @Override public void onPlaybackStateChanged(int state){if(token==epoch){if(state==Player.STATE_READY) {if(!ready){ready=true; if(prepared!=null)prepared.onPrepared(null);} if(waiting){waiting=false; if(info!=null)info.onInfo(null,MediaPlayer.MEDIA_INFO_BUFFERING_END,0);} finishSeek(token);} else if(state==Player.STATE_BUFFERING && ready && !waiting){waiting=true; if(info!=null)info.onInfo(null,MediaPlayer.MEDIA_INFO_BUFFERING_START,0);} else if(state==Player.STATE_ENDED&&completion!=null)completion.onCompletion(null);}}
            // Width is scaled by the pixel aspect ratio to give the display width. For example,
            // 720×576 with a ratio of about 1.4222 becomes 1024×576. Both values are kept at least
            // 1.
            @Override public void onVideoSizeChanged(androidx.media3.common.VideoSize size){if(token==epoch){width=Math.max(1,(int)(size.width*size.pixelWidthHeightRatio)); height=Math.max(1,size.height); requestLayout(); if(sizeChanged!=null)sizeChanged.onVideoSizeChanged(null,width,height);}}
            @Override public void onCues(androidx.media3.common.text.CueGroup cues){if(token==epoch&&subtitles!=null)subtitles.setCues(cues.cues);}
            // When the event is stale or no error listener is set, the method returns early and
            // failureInformation is not updated.
            @Override public void onPlayerError(PlaybackException e){if(token!=epoch || error==null)return; int code=e.errorCode; failureInformation="Media3: "+code+" ("+e.getErrorCodeName()+")";
                // Walks at most ten causes deep and stops at the first
                // InvalidResponseCodeException. Its code is recorded and appended, for example
                // "Media3: 2004 (…) · HTTP 404".
                Throwable current=e; for(int i=0;current!=null&&i<10;i++,current=current.getCause()) if(current instanceof HttpDataSource.InvalidResponseCodeException){responseStatus=((HttpDataSource.InvalidResponseCodeException)current).responseCode; failureInformation+=" · HTTP "+responseStatus; break;}
                // what is always MEDIA_ERROR_UNKNOWN. extra is chosen by Media3 error-code range:
                // 2000–2999 gives MEDIA_ERROR_IO, 3000–3999 gives MEDIA_ERROR_MALFORMED, 4000–5999
                // gives MEDIA_ERROR_UNSUPPORTED, and anything else gives 0. For example, code 2004
                // lands in the first range.
                error.onError(null,MediaPlayer.MEDIA_ERROR_UNKNOWN,code>=2000&&code<3000?MediaPlayer.MEDIA_ERROR_IO:code>=3000&&code<4000?MediaPlayer.MEDIA_ERROR_MALFORMED:code>=4000&&code<6000?MediaPlayer.MEDIA_ERROR_UNSUPPORTED:0);}
        });
        // Mute and the stored language and data-saver preferences are applied before the item is
        // loaded, so the first track selection already honours them.
        exo.setVolume(muted?0:1); languagePreferences(); exo.setMediaItem(MediaItem.fromUri(uri)); exo.prepare();
    }
    /**
     * Called from the posted check in seekTo and on every READY state. Clearing seeking makes
     * seekComplete fire once per seek. If the player is not READY when the posted check runs, the
     * next READY event completes the seek.
     */
    private void finishSeek(int token){if(token==epoch&&seeking&&exo!=null&&exo.getPlaybackState()==Player.STATE_READY){seeking=false; if(seekComplete!=null)seekComplete.onSeekComplete(null);}}

    /**
     * The platform MediaPlayer may already be in a state that rejects setVolume. That
     * IllegalStateException is swallowed, and the muted flag still applies to the next stream.
     */
    void setMuted(boolean value){muted=value; if(exo!=null)exo.setVolume(value?0:1); if(systemEngine!=null){try{systemEngine.setVolume(value?0:1,value?0:1);}catch(IllegalStateException ignored){}}}
    /**
     * On Media3, isPlaying means play is requested and playback has not ended, so it stays true
     * while buffering.
     */
    void start(){if(exo!=null)exo.play();else if(system!=null)system.start();} void pause(){if(exo!=null)exo.pause();else if(system!=null)system.pause();} boolean isPlaying(){return exo!=null?exo.getPlayWhenReady()&&exo.getPlaybackState()!=Player.STATE_ENDED:system!=null&&system.isPlaying();}
    /**
     * An unknown Media3 duration is negative and is clamped to 0. Long values are capped at
     * Integer.MAX_VALUE before the int cast. getCurrentPosition clamps only the upper end.
     */
    int getDuration(){return exo!=null?(int)Math.min(Integer.MAX_VALUE,Math.max(0,exo.getDuration())):system!=null?system.getDuration():0;} int getCurrentPosition(){return exo!=null?(int)Math.min(Integer.MAX_VALUE,exo.getCurrentPosition()):system!=null?system.getCurrentPosition():0;} int getBufferPercentage(){return exo!=null?exo.getBufferedPercentage():system!=null?system.getBufferPercentage():0;}
    /**
     * bufferedAhead is in milliseconds and is always 0 on the platform path. seekTo posts
     * finishSeek on the calling thread's Looper with the current epoch, so a seek that leaves the
     * player READY still completes, while one from a replaced stream is ignored.
     */
    long bufferedAhead(){return exo!=null?Math.max(0,exo.getBufferedPosition()-exo.getCurrentPosition()):0;} void seekTo(int positionMs){if(exo!=null){seeking=true; exo.seekTo(positionMs); int now=epoch; new Handler().post(()->finishSeek(now));} else if(system!=null)system.seekTo(positionMs);}
    /**
     * Fails on the platform path. It returns the speed the player reports after the change, not
     * the value requested.
     */
    float rate(float value){if(exo==null)throw new IllegalStateException("Player not ready"); exo.setPlaybackSpeed(value); return exo.getPlaybackParameters().speed;}

    /**
     * Non-positive numbers become a dash. For example, value(0,"p") gives "—" and value(1080,"p")
     * gives "1080p".
     */
    private String value(int number,String unit){return number>0?number+unit:"—";}
    /** Codec and format summary of the current video and audio streams. */
    String streamInformation(){ if(exo==null)return ""; Format video=exo.getVideoFormat(); Format audio=exo.getAudioFormat();
        // Frame rate is formatted with two decimals in US locale, so 29.97 stays "29.97" on any
        // device locale.
        return "Video codec: "+(video!=null&&video.sampleMimeType!=null?video.sampleMimeType:"—")+"\nDeclared FPS: "+(video!=null&&video.frameRate>0?String.format(Locale.US,"%.2f",video.frameRate):"—")+"\nDeclared video bitrate: "+(video==null?"—":value(video.bitrate," bit/s"))+"\nAudio codec: "+(audio!=null&&audio.sampleMimeType!=null?audio.sampleMimeType:"—")+"\nAudio channels: "+(audio==null?"—":value(audio.channelCount,""))+"\nAudio sample rate: "+(audio!=null?value(audio.sampleRate," Hz"):"—");}

    /**
     * The name falls back from label to language to a 1-based track number, and the audio/ or
     * application/ prefix is stripped from the MIME type. For example, a selected track with no
     * label, language "en", MIME "audio/ac3" and 6 channels gives "✓ en · ac3 · 6 ch".
     */
    private String trackLabel(Format format,int index,boolean selected){String name=format.label!=null?format.label:format.language!=null?format.language:"Track "+(index+1); if(format.sampleMimeType!=null)name+=" · "+format.sampleMimeType.replace("audio/","").replace("application/",""); if(format.channelCount>0)name+=" · "+format.channelCount+" ch"; return (selected?"✓ ":"")+name;}
    /**
     * Does nothing on the platform path. Otherwise it applies the stored size fraction, bottom
     * padding and colour with a black outline and transparent background. This replaces the user
     * default style set when the view is created.
     */
    void subtitleAppearance(){ if(subtitles==null)return; android.content.SharedPreferences p=UiSettings.prefs(getContext()); subtitles.setFractionalTextSize(p.getFloat("subtitleSize",0.0533f)); subtitles.setBottomPaddingFraction(p.getFloat("subtitleBottom",0.08f)); subtitles.setStyle(new CaptionStyleCompat(p.getInt("subtitleColor",Color.WHITE),Color.TRANSPARENT,Color.TRANSPARENT,CaptionStyleCompat.EDGE_TYPE_OUTLINE,Color.BLACK,null)); }
    /**
     * A missing language preference passes null, leaving that language unset. The stored
     * data-saver flag becomes forceLowestBitrate.
     */
    void languagePreferences(){ if(exo==null)return; android.content.SharedPreferences p=UiSettings.prefs(getContext()); exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(p.getString("preferredAudio",null)).setPreferredTextLanguage(p.getString("preferredSubtitle",null)).setForceLowestBitrate(p.getBoolean("videoDataSaver",false)).build()); }
    /**
     * On Media3 with no video format yet, height is 0 and the localized "Quality" text is
     * returned. Without a player, the width/height field is used instead.
     */
    String qualityLabel(){ Format actual=exo==null?null:exo.getVideoFormat(); int height=exo!=null?actual!=null?actual.height:0:this.height; return height>1?height+"p":UiSettings.text(getContext(),"الجودة","Quality");}

    /** Quality choices for the player chrome; switching uses Media3 track selection overrides. */
    List<PlayerChoice> chromeQualities(Runnable done){ArrayList<PlayerChoice> result=new ArrayList<>(); if(exo==null)return result;
        // Auto counts as active only when data saver is off and no current video group has an
        // override.
        TrackSelectionParameters parameters=exo.getTrackSelectionParameters(); boolean auto=!parameters.forceLowestBitrate; for(Tracks.Group group:exo.getCurrentTracks().getGroups()) if(group.getType()==C.TRACK_TYPE_VIDEO&&parameters.overrides.containsKey(group.getMediaTrackGroup()))auto=false;
        result.add(new PlayerChoice(UiSettings.text(getContext(),"تلقائي","Auto"),auto,()->{if(exo==null)return; exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceLowestBitrate(false).build()); UiSettings.prefs(getContext()).edit().putBoolean("videoDataSaver",false).apply(); done.run();}));
        // Every supported video track becomes a choice, marked when the override covers its index.
        // For example, height 720 at 2,500,000 bit/s gives "720p · 2.5 Mbps". Picking a track
        // replaces all video overrides, turns data saver off in both the player and the prefs,
        // then runs done.
        for(Tracks.Group group:exo.getCurrentTracks().getGroups()) if(group.getType()==C.TRACK_TYPE_VIDEO) for(int index=0;index<group.length;index++) if(group.isTrackSupported(index)) { Format format=group.getTrackFormat(index); TrackSelectionOverride override=parameters.overrides.get(group.getMediaTrackGroup()); boolean current=override!=null&&override.trackIndices.contains(index); String label=(format.height>0?format.height+"p":UiSettings.text(getContext(),"جودة المصدر","Source quality")); if(format.bitrate>0)label+=" · "+String.format(Locale.US,"%.1f Mbps",format.bitrate/1_000_000f); final int selected=index; result.add(new PlayerChoice(label,current,()->{if(exo==null)return; exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceLowestBitrate(false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(),selected)).build()); UiSettings.prefs(getContext()).edit().putBoolean("videoDataSaver",false).apply(); done.run();}));}
        return result;}
    /**
     * kind 2 selects audio, and any other value selects text. Only text gets an Off entry, which
     * is marked when text is disabled or no text group is selected.
     */
    List<PlayerChoice> chromeTracks(int kind,Runnable openSubtitle,Runnable done){ArrayList<PlayerChoice> result=new ArrayList<>(); if(exo==null)return result; int type=kind==2?C.TRACK_TYPE_AUDIO:C.TRACK_TYPE_TEXT; boolean disabled=exo.getTrackSelectionParameters().disabledTrackTypes.contains(type), hasSelected=false; for(Tracks.Group g:exo.getCurrentTracks().getGroups()) if(g.getType()==type&&g.isSelected())hasSelected=true; if(type==C.TRACK_TYPE_TEXT)result.add(new PlayerChoice(UiSettings.text(getContext(),"إيقاف","Off"),disabled||!hasSelected,()->{if(exo==null)return; exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,true).build()); done.run();}));
        // A language of "und" is treated as none, and a real code is shown in the device language,
        // e.g. "fr" as "French" in English. Picking a track re-enables the type and replaces its
        // overrides with that single track.
        for(Tracks.Group group:exo.getCurrentTracks().getGroups()) if(group.getType()==type) for(int index=0;index<group.length;index++) if(group.isTrackSupported(index)){Format f=group.getTrackFormat(index); String label=f.label!=null?f.label:f.language!=null&&!f.language.equals("und")?new Locale(f.language).getDisplayLanguage():"Track "+(index+1); boolean selected=!disabled&&group.isTrackSelected(index); final int selectedIndex=index; result.add(new PlayerChoice(label,selected,()->{if(exo==null)return; exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(),selectedIndex)).build()); done.run();}));}
        if(openSubtitle!=null)result.add(new PlayerChoice(UiSettings.text(getContext(),"فتح ملف ترجمة…","Open subtitle file…"),false,openSubtitle)); return result;}
    /**
     * Without a Media3 player there is nothing to switch, so only an information dialog with the
     * current resolution is shown.
     */
    void qualityMenu(Activity activity){ if(exo==null){ new AlertDialog.Builder(activity).setTitle(UiSettings.text(activity,"جودة البث","Stream quality")).setMessage(UiSettings.text(activity,"تغيير الجودة يحتاج مشغّل Media3 وبثًا يوفّر أكثر من جودة. دقة الفيديو الحالية: ","Quality switching requires Media3 and multiple variants. Current video resolution: ")+qualityLabel()).setPositiveButton("OK",null).show(); return; }
        ArrayList<Tracks.Group> groupsList=new ArrayList<>(); ArrayList<Integer> trackIndexes=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>(); java.util.HashSet<String> seen=new java.util.HashSet<>();
        // Supported video tracks are collected in parallel lists, so the same position in
        // groupsList, trackIndexes and labels describes one track.
        for(Tracks.Group group:exo.getCurrentTracks().getGroups()) if(group.getType()==C.TRACK_TYPE_VIDEO) { for(int index=0;index<group.length;index++) if(group.isTrackSupported(index)) {Format f=group.getTrackFormat(index); groupsList.add(group); trackIndexes.add(index); seen.add(f.width+"x"+f.height+":"+f.bitrate); labels.add((group.isTrackSelected(index)?"✓ ":"")+value(f.height,"p")+" · "+(f.bitrate>0?String.format(Locale.US,"%.2f Mbps",f.bitrate/1_000_000f):UiSettings.text(activity,"معدل البيانات غير متاح","Bitrate unavailable")));} }
        // Two fixed entries are inserted at the front. Dialog item 0 is Auto, item 1 is data
        // saver, and item n≥2 maps to track n−2. For example, item 3 selects the second collected
        // track.
        labels.add(0,UiSettings.text(activity,"توفير الإنترنت · أقل جودة متاحة","Data saver · lowest available quality")); labels.add(0,UiSettings.text(activity,"تلقائي","Auto"));
        // Every choice clears video overrides first. Only item 1 forces the lowest bitrate, and
        // the stored data-saver flag is written true for item 1 and false for every other item.
        new AlertDialog.Builder(activity).setTitle(UiSettings.text(activity,"جودة البث المتاحة","Available stream quality")+" · "+qualityLabel()).setItems(labels.toArray(new String[0]),(dialog,which)->{ if(exo==null)return; TrackSelectionParameters.Builder builder=exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setForceLowestBitrate(which==1); UiSettings.prefs(getContext()).edit().putBoolean("videoDataSaver",which==1).apply(); if(which>=2){int index=which-2; builder.setOverrideForType(new TrackSelectionOverride(groupsList.get(index).getMediaTrackGroup(),trackIndexes.get(index)));} exo.setTrackSelectionParameters(builder.build()); }).show();}

    /**
     * Parallel lists hold a sentinel index of -1 for Off (text only) and -2 for opening a subtitle
     * file. If no real track and no opener exist, a toast is shown instead of a dialog. A negative
     * index disables the type, and the neutral button opens the preferences dialog.
     */
    void trackMenu(Activity activity,int kind,String title,String offLabel,String emptyMessage,Runnable openSubtitle,String openSubtitleLabel){if(exo==null)return; int type=kind==2?C.TRACK_TYPE_AUDIO:C.TRACK_TYPE_TEXT; ArrayList<Tracks.Group> groupsList=new ArrayList<>(); ArrayList<Integer> trackIndexes=new ArrayList<>(); ArrayList<String> labels=new ArrayList<>(); if(type==C.TRACK_TYPE_TEXT){groupsList.add(null); trackIndexes.add(-1); labels.add(offLabel);} for(Tracks.Group group:exo.getCurrentTracks().getGroups()) if(group.getType()==type) for(int index=0;index<group.length;index++) if(group.isTrackSupported(index)){Format f=group.getTrackFormat(index); groupsList.add(group); trackIndexes.add(index); labels.add(trackLabel(f,index,group.isTrackSelected(index)));} if(openSubtitle!=null){groupsList.add(null); trackIndexes.add(-2); labels.add(openSubtitleLabel);} if(labels.size()<=(type==C.TRACK_TYPE_TEXT?1:0)){Toast.makeText(activity,emptyMessage,Toast.LENGTH_LONG).show();return;} new AlertDialog.Builder(activity).setTitle(title).setItems(labels.toArray(new String[0]),(d,which)->{if(exo==null)return; if(trackIndexes.get(which)==-2){openSubtitle.run();return;} TrackSelectionParameters.Builder builder=exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type,trackIndexes.get(which)<0); if(trackIndexes.get(which)>=0)builder.setOverrideForType(new TrackSelectionOverride(groupsList.get(which).getMediaTrackGroup(),trackIndexes.get(which))); exo.setTrackSelectionParameters(builder.build());}).setNeutralButton(UiSettings.text(activity,"التفضيلات","Preferences"),(d,which)->playbackPreferences(activity)).show();}
    /**
     * Category 5 goes to the quality menu. Language items map by position to null, ar, en, fr, es
     * or de, so Auto clears the preference. Language changes apply at once and return before
     * subtitleAppearance. For example, Subtitle size then Large stores 0.07.
     */
    private void playbackPreferences(Activity activity){String[] categories=new String[]{UiSettings.text(activity,"لغة الصوت المفضلة","Preferred audio language"),UiSettings.text(activity,"لغة الترجمة المفضلة","Preferred subtitle language"),UiSettings.text(activity,"حجم الترجمة","Subtitle size"),UiSettings.text(activity,"لون الترجمة","Subtitle color"),UiSettings.text(activity,"موضع الترجمة","Subtitle position"),UiSettings.text(activity,"جودة البث","Stream quality")}; new AlertDialog.Builder(activity).setTitle(UiSettings.text(activity,"تفضيلات التشغيل","Playback preferences")).setItems(categories,(dialog,category)->{ if(category==5){qualityMenu(activity); return;} android.content.SharedPreferences p=UiSettings.prefs(getContext()); String[] values; if(category<2)values=new String[]{"Auto","العربية","English","Français","Español","Deutsch"}; else if(category==2)values=new String[]{"Small","Normal","Large"}; else if(category==3)values=new String[]{"White","Yellow","Cyan"}; else values=new String[]{"Bottom","Raised","High"}; new AlertDialog.Builder(activity).setTitle(categories[category]).setItems(values,(d,c)->{ android.content.SharedPreferences.Editor e=p.edit(); if(category<2){e.putString(category==0?"preferredAudio":"preferredSubtitle",new String[]{null,"ar","en","fr","es","de"}[c]).apply(); languagePreferences(); return;} else if(category==2){e.putFloat("subtitleSize",new float[]{0.04f,0.0533f,0.07f}[c]);} if(category==3)e.putInt("subtitleColor",new int[]{Color.WHITE,Color.YELLOW,Color.CYAN}[c]); if(category==4)e.putFloat("subtitleBottom",new float[]{0.08f,0.16f,0.25f}[c]); e.apply(); subtitleAppearance();}).show();}).show();}
    /**
     * Replaces the item's subtitle configurations with this one file, re-enables text, then
     * re-prepares at the saved position and play state. ready is not reset here, so the reload's
     * buffering is reported as a buffering start.
     */
    void subtitle(Uri uri,String mime){if(exo==null||exo.getCurrentMediaItem()==null)return; long position=exo.getCurrentPosition(); boolean playing=exo.getPlayWhenReady(); MediaItem.SubtitleConfiguration subtitle=new MediaItem.SubtitleConfiguration.Builder(uri).setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build(); MediaItem item=exo.getCurrentMediaItem().buildUpon().setSubtitleConfigurations(Collections.singletonList(subtitle)).build(); exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT,false).build()); exo.setMediaItem(item,position); exo.prepare(); exo.setPlayWhenReady(playing);}
    /**
     * epoch is bumped before anything is released, so pending callbacks and posted seek checks
     * from the old player are ignored. The prepared, info, error and completion listeners are
     * kept.
     */
    void stopPlayback(){systemEngine=null; epoch++; seeking=false; waiting=false; ready=false; seekComplete=null; sizeChanged=null; if(exo!=null){exo.release(); exo=null;} if(system!=null){system.stopPlayback(); system=null;} subtitles=null; surface=null; removeAllViews();}
}
