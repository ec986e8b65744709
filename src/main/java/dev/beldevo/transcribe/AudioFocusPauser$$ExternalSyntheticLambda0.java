package dev.beldevo.transcribe;

import android.media.AudioManager;

public final /* synthetic */ class AudioFocusPauser$$ExternalSyntheticLambda0 implements AudioManager.OnAudioFocusChangeListener {
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ AudioFocusPauser$$ExternalSyntheticLambda0(int i) {
        this.$r8$classId = i;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        // Every id does nothing, giving a listener that ignores all focus changes.
        switch (this.$r8$classId) {
            case 0:
                break;
            default:
                break;
        }
    }
}
