/*
 * Focus-change listener whose callback does nothing for any classId: both switch branches only
 * break.
 */
package dev.beldevo.transcribe;

import android.media.AudioManager;

public final class AudioFocusPauser$$ExternalSyntheticLambda0 implements AudioManager.OnAudioFocusChangeListener {
    public final int classId;

    public AudioFocusPauser$$ExternalSyntheticLambda0(int classId) {
        this.classId = classId;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (this.classId) {
            case 0:
                break;
            default:
                break;
        }
    }
}
