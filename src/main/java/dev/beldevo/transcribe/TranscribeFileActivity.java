package dev.beldevo.transcribe;

import androidx.appcompat.app.AppCompatActivity;

/** Screen of the larger app; here it holds only the runnable that App$$ExternalSyntheticLambda0 posts. */
public final class TranscribeFileActivity extends AppCompatActivity {
    static void close(TranscribeFileActivity activity) {
        activity.finish();
    }
}
