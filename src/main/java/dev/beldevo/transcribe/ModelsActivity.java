package dev.beldevo.transcribe;

import androidx.appcompat.app.AppCompatActivity;

/** Screen of the larger app; here it holds only the runnable that App$$ExternalSyntheticLambda0 posts. */
public final class ModelsActivity extends AppCompatActivity {
    static void $r8$lambda$3K0NXSNe_Qb338q_u2NxC6zDKLg(ModelsActivity activity) {
        activity.finish();
    }
}
