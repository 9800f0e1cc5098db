package com.renverix.YoungBoy.Never.Broke.Again;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A service that plays one sound at a time with MediaPlayer: a URI it is handed, or the current
 * track of the playlist the playlist manager loaded. It holds audio focus while it plays and shows
 * a foreground notification; subclasses say which intents drive it and hear what happens.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocusState { FOCUSED, NO_FOCUS, NO_FOCUS_CAN_DUCK }

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist SKIP moves through, shared by every instance, and the index of its current
     * track.
     */
    private static Playlist playlist;
    private static int trackIndex;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocusState audioFocusState = AudioFocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    PlayerCommands player;

    private Uri trackUri;
    private String trackTitle = "";
    private String notificationText = "";
    /** A pause the user asked for is not undone when audio focus comes back. */
    private boolean pausedByUser;

    static void onPlaylistLoaded(Playlist value) {
        playlist = value;
        trackIndex = 0;
    }

    static void onPlaylistExpanded(Playlist value) {
        playlist = value;
    }

    protected abstract void onPlaybackStart();
    protected abstract void onPlaybackStop();
    protected abstract void onPlaybackComplete();
    protected abstract void onPlaybackError();
    protected abstract void onMetadata(String data);
    protected abstract void onTrackUpdate(String primary, long duration);
    abstract int getFocusType();
    abstract int getDuckType();
    abstract AudioFocusRequest createAudioFocusRequest();
    abstract void requestAudioFocus();
    abstract void abandonAudioFocus();
    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getSkipAction();
    public abstract String getRewindAction();

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playbackState = PlaybackState.Stopped;
        onPlaybackComplete();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackState = PlaybackState.Stopped;
        player.reset();
        onPlaybackError();
        return true;
    }

    /**
     * Applies the state: Playing starts the prepared player, Paused pauses it.
     */
    void setState(PlaybackState state) {
        playbackState = state;
        if (player == null)
            return;
        if (state == PlaybackState.Playing && player.supports(PlayerCommands.Command.START)) {
            player.setVolume(1f, 1f);
            player.start();
            pausedByUser = false;
            onPlaybackStart();
            onTrackUpdate(trackTitle, player.getDuration());
        } else if (state == PlaybackState.Paused && player.supports(PlayerCommands.Command.PAUSE)) {
            player.pause();
        }
    }

    String getTrackTitle() {
        return trackTitle;
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationText)
                .setOngoing(true)
                .build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Plays the intent's data URI, else the current track of the playlist. A paused sound is
     * resumed, and the sound already playing or preparing is left as it is.
     */
    void play(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || uri.equals(trackUri)) {
            if (playbackState == PlaybackState.Paused) {
                requestAudioFocus();
                setState(PlaybackState.Playing);
                return;
            }
            if (playbackState != PlaybackState.Stopped)
                return;
        }
        if (uri != null)
            playUri(uri, uri.getLastPathSegment());
        else if (playlist != null && !playlist.tracks.isEmpty())
            playTrack();
    }

    private void playTrack() {
        Playlist.Track track = playlist.tracks.get(trackIndex % playlist.tracks.size());
        playUri(Uri.parse(track.file), track.title);
    }

    /**
     * Asks for audio focus, then prepares uri; onPrepared hears when it can start.
     */
    private void playUri(Uri uri, String title) {
        requestAudioFocus();
        if (player == null) {
            player = new PlayerCommands();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        trackUri = uri;
        trackTitle = title;
        try {
            player.setDataSource(this, uri);
            player.prepareAsync();
            playbackState = PlaybackState.Preparing;
            onMetadata(uri.toString());
        } catch (IOException e) {
            playbackState = PlaybackState.Stopped;
            onPlaybackError();
        }
    }

    /**
     * @param byUser true when the user asked for it, so that regaining audio focus does not
     *               resume playback
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            setState(PlaybackState.Paused);
            pausedByUser = byUser;
        }
    }

    void skip() {
        if (playlist != null && !playlist.tracks.isEmpty()) {
            trackIndex = (trackIndex + 1) % playlist.tracks.size();
            playTrack();
        }
    }

    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        playbackState = PlaybackState.Stopped;
        trackUri = null;
        abandonAudioFocus();
        onPlaybackStop();
        stopForeground(true);
        stopSelf();
    }

    void rewind() {
        if (player != null && player.supports(PlayerCommands.Command.SEEK_TO))
            player.seekTo(0);
    }

    /**
     * Plays the intent's data as a stream URL.
     */
    void handleUrl(Intent intent) {
        if (intent.getData() != null)
            playUri(intent.getData(), intent.getDataString());
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    /**
     * Audio focus came back: full volume, and a pause that the focus loss caused ends.
     */
    void onFocusGained() {
        if (player != null)
            player.setVolume(1f, 1f);
        if (playbackState == PlaybackState.Paused && !pausedByUser)
            setState(PlaybackState.Playing);
    }

    /**
     * Another app may play over this one for a while: the volume is divided by getDuckType().
     */
    void duck() {
        if (player != null)
            player.setVolume(1f / getDuckType(), 1f / getDuckType());
    }
}
