/*
 * Wraps AudioManager's two focus APIs: the AudioFocusRequest form, and the older stream-type form
 * with this object as listener. Each request or abandon call returns true only on
 * AUDIOFOCUS_REQUEST_GRANTED. For the handled focus changes, the helper writes the service's
 * audioFocusState before calling the matching service method.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of an AudioService and applies focus changes to it:
 * a loss pauses it, or lowers its volume where ducking is allowed, and a gain brings it back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(AudioFocusRequest request) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(request);
    }

    /**
     * The focus type comes from the service's getFocusType; in this form, later changes arrive at
     * onAudioFocusChange below.
     */
    public boolean requestFocus(int streamType) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, streamType, service.getFocusType());
    }

    public boolean abandonFocus(AudioFocusRequest request) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(request);
    }

    /**
     * Releases focus taken through requestFocus(int), matched by this listener.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Other codes, such as the transient gains, change neither state nor playback; losses
        // pause with byUser false, so that onFocusGained may resume.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.audioFocusState = AudioService.AudioFocusState.FOCUSED;
                service.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.audioFocusState = AudioService.AudioFocusState.NO_FOCUS_CAN_DUCK;
                service.duck();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
                service.pause(false);
                break;
        }
    }
}
