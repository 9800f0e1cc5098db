/*
 * Robolectric tests for the soundboard playback service, which is driven through `onStartCommand`
 * with action intents whose data URI names a raw sound or a stream. Shadowed media players are
 * told about each source first so that preparing them succeeds. After each command the main looper
 * is drained, and the tests then check the service's playback state, the shadow player's state and
 * position, the foreground notification title, audio focus requests, and the release of the player
 * on stop.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.renverix.YoungBoy.Never.Broke.Again.AudioService.AudioFocusState;
import com.renverix.YoungBoy.Never.Broke.Again.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix of raw-resource URIs; the track name is appended to it.
     */
    private static final String SOUND = "android.resource://com.renverix.YoungBoy.Never.Broke.Again/raw/";
    private static final String URL = "http://example.com/stream.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;

    @Before
    public void setUp() {
        // Clears the static playlist that `AudioService` plays from, so one test's playlist does
        // not leak into another.
        AudioService.onPlaylistLoaded(null);
        for (String source : new String[] {SOUND + "track_one", SOUND + "track_two", URL})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(source)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = Robolectric.buildService(SoundboardService.class).create().get();
    }

    private void send(String action, String data) {
        // The action is the prefix plus a name such as PLAY, SKIP or STOP; the data URI is set
        // only when one is given.
        Intent intent = new Intent("com.example.YoungBoy.Never.Broke.Again.soundboard.action." + action);
        if (data != null) intent.setData(Uri.parse(data));
        service.onStartCommand(intent, 0, 1);
        // Preparation and other callbacks are posted to the main looper, so it is drained before
        // any state is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer player() {
        return shadowOf(service.player);
    }

    private void assertPlaying(String title) {
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification title must read "<title> (Playing)".
        assertEquals(title + " (Playing)", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    private void assertPaused() {
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playStartsTheSoundAndRestartsItFromZero() {
        send("PLAY", SOUND + "track_one");
        assertPlaying("track_one");
        player().setCurrentPosition(2000);
        // Playing the same track again restarts it: the position set to 2000 goes back to 0.
        send("PLAY", SOUND + "track_one");
        assertPlaying("track_one");
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void pauseActionsActOnlyInTheirState() {
        // With nothing played yet, PLAY_IF_PAUSED does nothing: no player is created and the state
        // stays Stopped.
        send("PLAY_IF_PAUSED", SOUND + "track_one");
        assertNull(service.player);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        send("PLAY", SOUND + "track_one");
        send("PLAY_IF_PAUSED", null);
        assertPlaying("track_one");
        send("PAUSE", null);
        assertPaused();
        // PAUSE_IF_PLAYING on a player that is already paused leaves it paused.
        send("PAUSE_IF_PLAYING", null);
        assertPaused();
        send("PLAY_IF_PAUSED", null);
        assertPlaying("track_one");
        send("PAUSE_IF_PLAYING", null);
        assertPaused();
    }

    @Test
    public void audioBecomingNoisyPauses() {
        send("PLAY", SOUND + "track_one");
        // The system "becoming noisy" broadcast (for example, headphones unplugged) must pause
        // playback; the looper is drained to deliver it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertPaused();
    }

    @Test
    public void skipPlaysTheNextTrackOfTheLoadedPlaylist() {
        Resources res = app.getResources();
        // A two-track playlist built from resource arrays; the titles array gives the names shown,
        // such as "Track one".
        AudioService.onPlaylistLoaded(new Playlist.Expander("id", "name").addTracks(
                res.getStringArray(R.array.soundboard_files), res.getStringArray(R.array.soundboard_titles),
                res.getStringArray(R.array.soundboard_descriptions), res.getStringArray(R.array.soundboard_track_types)).build());
        // PLAY with no data starts the loaded playlist at its first track.
        send("PLAY", null);
        assertPlaying("Track one");
        send("SKIP", null);
        assertPlaying("Track two");
        assertEquals(Uri.parse(SOUND + "track_two"), player().getSourceUri());
        // With two tracks, a second SKIP wraps back to the first track.
        send("SKIP", null);
        assertPlaying("Track one");
    }

    @Test
    public void stopReleasesThePlayerAndDropsNotificationFocusAndService() {
        send("PLAY", SOUND + "track_one");
        // The shadow is kept so its END state can be checked after the service drops its reference
        // to the player.
        ShadowMediaPlayer released = player();
        send("STOP", null);
        assertNull(service.player);
        assertEquals(ShadowMediaPlayer.State.END, released.getState());
        assertEquals(PlaybackState.Stopped, service.playbackState);
        // STOP leaves the foreground, removes the notification and stops the service itself.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rewindGoesBackToTheStart() {
        send("PLAY", SOUND + "track_one");
        player().setCurrentPosition(2000);
        send("REWIND", null);
        assertEquals(0, service.player.getCurrentPosition());
        assertPlaying("track_one");
    }

    @Test
    public void urlPlaysTheIntentDataAsAStream() {
        // A stream plays from the intent's data URI, and the URL itself is the notification title.
        send("URL", URL);
        assertPlaying(URL);
        assertEquals(Uri.parse(URL), player().getSourceUri());
    }

    @Test
    public void audioFocusIsRequestedBeforePlayingAndAbandonedOnStop() {
        // Called without draining the looper, so the service is seen while still Preparing, and
        // focus has already been requested by then.
        service.onStartCommand(new Intent("com.example.YoungBoy.Never.Broke.Again.soundboard.action.PLAY", Uri.parse(SOUND + "track_one")), 0, 1);
        assertEquals(PlaybackState.Preparing, service.playbackState);
        // The shadow keeps the last request, which must be the service's own `focusRequest`
        // object; the same object must be abandoned on STOP.
        assertSame(service.focusRequest, audioManager().getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioFocusState.FOCUSED, service.audioFocusState);
        send("STOP", null);
        assertSame(service.focusRequest, audioManager().getLastAbandonedAudioFocusRequest());
        assertEquals(AudioFocusState.NO_FOCUS, service.audioFocusState);
    }

    @Test
    public void refusedAudioFocusLeavesNoFocus() {
        // The shadow answers the next focus request with a refusal, so the service must not record
        // focus.
        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", SOUND + "track_one");
        assertEquals(AudioFocusState.NO_FOCUS, service.audioFocusState);
    }

    @Test
    public void boundClientGetsTheService() {
        // Binding returns a `LocalBinder` whose `getService` gives back the same service instance.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }
}
