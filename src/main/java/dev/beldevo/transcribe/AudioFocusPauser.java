/*
 * Takes and releases transient exclusive audio focus, keeping the current AudioFocusRequest in a
 * field so abandon can release it. Each request first abandons any held request and then builds a
 * new one with the caller's listener.
 */
package dev.beldevo.transcribe;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class AudioFocusPauser {
    private AudioFocusRequest focusRequest = null;
    /**
     * Replaced on every request and used only to build the focus request.
     */
    private AudioManager.OnAudioFocusChangeListener listener = focusChange -> {
        // Focus changes are ignored
    };

    public boolean request(Context context) {
        return request(context, focusChange -> {});
    }

    public boolean request(Context context, AudioManager.OnAudioFocusChangeListener focusListener) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;

            // Ensure we drop any stale request before requesting a new one
            abandon(context);

            listener = focusListener;

            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setOnAudioFocusChangeListener(listener)
                    .build();

            int result = am.requestAudioFocus(focusRequest);
            // True only for an immediate grant; any other result, a missing AudioManager or any
            // exception gives false.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    public void abandon(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;

            if (focusRequest != null) {
                am.abandonAudioFocusRequest(focusRequest);
            }
            // Cleared whether or not a request was held, so calling abandon twice does no harm.
            focusRequest = null;
        } catch (Exception e) {
            // Ignore
        }
    }
}
