package dev.beldevo.transcribe;

import android.util.Log;
import android.view.View;

import java.io.IOException;

public final /* synthetic */ class App$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ App$$ExternalSyntheticLambda0(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // $r8$classId selects which body runs, and f$0 is cast to the type that body expects. A
        // mismatched id and object pair throws ClassCastException.
        switch (this.$r8$classId) {
            // Same steps as the migration thread in App.onCreate: errors are logged, never
            // rethrown.
            case 0:
                App app = (App) this.f$0;
                try {
                    SettingsSchema.migrate(app.getFilesDir());
                    return;
                } catch (IOException | RuntimeException e) {
                    Log.e("App", "Could not migrate settings schema", e);
                    return;
                }
            case 1:
                LiveSubtitleService$1.$r8$lambda$ZRvJvG0A9TGLxBO1IAlL57KiK_o((LiveSubtitleService$1) this.f$0);
                return;
            case 2:
                ((ForegroundRecordingActivity) this.f$0).finish();
                return;
            case 3:
                ForegroundRecordingService.$r8$lambda$p251RMtxXjbUDduwRVg1RJZ_bWQ((ForegroundRecordingService) this.f$0);
                return;
            case 4:
                LiveSubtitleService.$r8$lambda$OU_31tI5Qy8iGdRYwzpGqAuCtiE((LiveSubtitleService) this.f$0);
                return;
            case 5:
                ModelsActivity.$r8$lambda$3K0NXSNe_Qb338q_u2NxC6zDKLg((ModelsActivity) this.f$0);
                return;
            case 6:
                RecognizeActivity.$r8$lambda$nuzZSbNzXpsIlHjR5mIAZ_Ga6G8((RecognizeActivity) this.f$0);
                return;
            case 7:
                ((View) this.f$0).requestLayout();
                return;
            // Every id outside 0 to 7 lands here, so an unexpected id still casts f$0 to
            // TranscribeFileActivity.
            default:
                TranscribeFileActivity.$r8$lambda$fD_817txLS_hjV7zgMha9PQ2_9M((TranscribeFileActivity) this.f$0);
                return;
        }
    }
}
