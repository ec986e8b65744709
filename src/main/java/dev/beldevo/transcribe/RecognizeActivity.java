package dev.beldevo.transcribe;

import androidx.appcompat.app.AppCompatActivity;

/** Screen of the larger app; here it holds only the runnable that App$$ExternalSyntheticLambda0 posts. */
public final class RecognizeActivity extends AppCompatActivity {
    static void $r8$lambda$nuzZSbNzXpsIlHjR5mIAZ_Ga6G8(RecognizeActivity activity) {
        activity.finish();
    }
}
