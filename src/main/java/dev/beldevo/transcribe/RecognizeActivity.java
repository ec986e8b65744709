package dev.beldevo.transcribe;

import androidx.appcompat.app.AppCompatActivity;

/** Screen of the larger app; here it holds only the runnable that App$$ExternalSyntheticLambda0 posts. */
public final class RecognizeActivity extends AppCompatActivity {
    static void close(RecognizeActivity activity) {
        activity.finish();
    }
}
