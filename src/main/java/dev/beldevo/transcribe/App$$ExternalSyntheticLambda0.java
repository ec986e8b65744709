package dev.beldevo.transcribe;

import android.util.Log;
import android.view.View;

import java.io.IOException;

public final class App$$ExternalSyntheticLambda0 implements Runnable {
    public final int classId;
    public final Object target;

    public App$$ExternalSyntheticLambda0(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void run() {
        // classId selects which body runs, and target is cast to the type that body expects. A
        // mismatched id and object pair throws ClassCastException.
        switch (this.classId) {
            // Same steps as the migration thread in App.onCreate: errors are logged, never
            // rethrown.
            case 0:
                App app = (App) this.target;
                try {
                    SettingsSchema.migrate(app.getFilesDir());
                    return;
                } catch (IOException | RuntimeException e) {
                    Log.e("App", "Could not migrate settings schema", e);
                    return;
                }
            case 1:
                LiveSubtitleService$1.stopService((LiveSubtitleService$1) this.target);
                return;
            case 2:
                ((ForegroundRecordingActivity) this.target).finish();
                return;
            case 3:
                ForegroundRecordingService.settleOnMain((ForegroundRecordingService) this.target);
                return;
            case 4:
                LiveSubtitleService.stop((LiveSubtitleService) this.target);
                return;
            case 5:
                ModelsActivity.close((ModelsActivity) this.target);
                return;
            case 6:
                RecognizeActivity.close((RecognizeActivity) this.target);
                return;
            case 7:
                ((View) this.target).requestLayout();
                return;
            // Every id outside 0 to 7 lands here, so an unexpected id still casts target to
            // TranscribeFileActivity.
            default:
                TranscribeFileActivity.close((TranscribeFileActivity) this.target);
                return;
        }
    }
}
