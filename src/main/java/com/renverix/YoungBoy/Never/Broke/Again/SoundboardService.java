/*
 * A sound playback service built on AudioService that turns action intents into playback calls.
 * onStartCommand matches each intent's action string and calls play, pause, skip, stop, rewind,
 * handleUrl, pauseIfPlaying or playIfPaused. A receiver registered in onCreate and unregistered in
 * onDestroy turns an audio-becoming-noisy broadcast into a PAUSE intent passed straight into
 * onStartCommand. Audio focus goes through audioFocusHelper, with one cached AudioFocusRequest on
 * Android O and later and stream-type calls before that, and audioFocusState records the result.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService{
	protected AudioFocusRequest focusRequest = null;

//<editor-fold defaultstate="collapsed" desc="Service">
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // onStartCommand is called directly rather than through startService, so the pause
                // runs at once inside this onReceive call. The IGNORE_PAUSE_IF_STOPPED extra is
                // set to true on the intent.
                Intent i = new Intent("com.example.YoungBoy.Never.Broke.Again.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.example.YoungBoy.Never.Broke.Again.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context. Any exception is swallowed, so if registration
        // fails the service runs without pause-on-noisy.
        try { getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); } catch(Exception e) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions are swallowed here too, such as the IllegalArgumentException thrown when
        // registration in onCreate had failed.
        try { getApplicationContext().unregisterReceiver(noisyReceiver); } catch(Exception e) {}
    }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="MediaPlayer callbacks">
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(AudioService.PlaybackState.Playing);
        // For a title of Intro this gives "Intro (x)", where x is the audio_notification_playing
        // string. The state is set to Playing before the notification is refreshed.
        String text = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        setNotificationText(text);
        updateNotification();
    }
    /**
     * These playback hooks are empty, so this service adds nothing at start, stop, completion or
     * error.
     */
    @Override protected final void onPlaybackStart() {}
    @Override protected final void onPlaybackStop() {}
    @Override protected final void onPlaybackComplete() {}
    @Override protected final void onPlaybackError() {}
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Audio Focus">
    /**
     * @inheritDoc
     */
    @Override
    final int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    /**
     * @inheritDoc
     */
    @Override
    final int getDuckType() {
        return 2;
    }

    /**
     * @inheritDoc
     */
    @Override
    final AudioFocusRequest createAudioFocusRequest() {
        // The request is built only on the first call and then cached, so requestAudioFocus and
        // abandonAudioFocus hand the same object to audioFocusHelper. The Builder exists only on
        // Android O and later, and both callers reach this method only in that branch.
        if(focusRequest == null)
            focusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        return focusRequest;
    }

    /**
     * @inheritDoc
     */
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when it is not already FOCUSED and a helper exists.
            // audioFocusState becomes FOCUSED only if the helper reports success; otherwise it
            // keeps its previous value.
            if (audioFocusState != AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(createAudioFocusRequest()))
                audioFocusState = AudioService.AudioFocusState.FOCUSED;
        } else // Request audio focus for playback
            if(audioFocusState != AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                audioFocusState = AudioService.AudioFocusState.FOCUSED;
    }

    /**
     * @inheritDoc
     */
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This mirrors requestAudioFocus: it abandons only from FOCUSED and moves to NO_FOCUS
            // only when the helper reports success.
            if (audioFocusState == AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(createAudioFocusRequest()))
                audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
        } else if (audioFocusState == AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
    }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Listeners">
    @Override
    protected final void onMetadata(String data) {
        // not used
    }
    @Override
    protected final void onTrackUpdate(String primary, long duration) {
        // not used
    }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Intent actions">

    @Override
    public final String getPlayAction() {
        // Each getter returns the same literal that onStartCommand compares against, so a changed
        // string must be changed in both places. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no
        // getter.
        return "com.example.YoungBoy.Never.Broke.Again.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.YoungBoy.Never.Broke.Again.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.YoungBoy.Never.Broke.Again.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.YoungBoy.Never.Broke.Again.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.YoungBoy.Never.Broke.Again.soundboard.action.REWIND";
    }

    /**
     * Called when we receive an Intent. When we receive an intent sent to us via startService(),
     * this is the method that gets called. So here we react appropriately depending on the
     * Intent's action, which specifies what is being requested of us.
     */
    @Override
    public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId) {
        // A null intent falls through to the return with no action taken.
        if (intent != null) {
            final String action = intent.getAction();
            // Comparing from the literal side avoids a NullPointerException when the action is
            // null. An unknown or null action matches no branch and is ignored.
            if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.PLAY".equals(action))
                play(intent);
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.SKIP".equals(action))
                skip();
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.URL".equals(action))
                handleUrl(intent);
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.example.YoungBoy.Never.Broke.Again.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }

        // Means we started the service, but don't want it to restart in case it's killed.
        return START_NOT_STICKY;
    }

    // Restarts the current sound from the beginning when it is already playing
    @Override
    final void play(Intent intent) {
        // The seek to 0 happens only while playing and when the player reports SEEK_TO support.
        // super.play runs in every case.
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supports(PlayerCommands.Command.SEEK_TO))
            player.seekTo(0);
        super.play(intent);
    }
//</editor-fold>
}
