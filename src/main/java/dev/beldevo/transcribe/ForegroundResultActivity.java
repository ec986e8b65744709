/*
 * Builds a small screen in code that shows a transcription result only when the vault's current
 * entry matches the launch intent's session token, generation and nonce. The entry is peeked, not
 * taken, so reopening shows the text again until Discard clears it. Clearing also cancels the
 * result notification tagged with the same generation.
 */
package dev.beldevo.transcribe;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the private result that matches the launch's session token, generation and nonce, with
 * copy and discard. A result that no longer matches is reported as gone.
 */
public final class ForegroundResultActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String token = getIntent().getStringExtra("session_token");
        // A missing extra reads as -1 and is passed to the match check unchanged.
        long generation = getIntent().getLongExtra("session_generation", -1L);
        String nonce = getIntent().getStringExtra("notification_nonce");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 density-independent pixels; at a density of 2.75 this is 66 px, truncated by the
        // cast.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setTextSize(18);
        text.setTextIsSelectable(true);
        root.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button copy = new Button(this);
        copy.setText("Copy");
        root.addView(copy);
        Button discard = new Button(this);
        discard.setText("Discard result");
        root.addView(discard);
        setContentView(root);

        TransientResultVault.Entry entry = TransientResultVault.global().peek();
        // With no entry, or one from another session, both buttons are hidden, so nothing can be
        // copied or discarded.
        if (entry == null || !entry.matches(token, generation, nonce)) {
            text.setText("This result is no longer available.");
            copy.setVisibility(View.GONE);
            discard.setVisibility(View.GONE);
            return;
        }
        text.setText(entry.text);
        // Copies the text of the entry read in onCreate, even if the vault has been cleared since.
        copy.setOnClickListener(view -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(
                    ClipData.newPlainText("Transcription", entry.text));
            copy.setText("Copied");
        });
        discard.setOnClickListener(view -> {
            // The notification is cancelled only when this session's entry was actually removed;
            // the activity finishes either way.
            if (TransientResultVault.global().clear(token, generation, nonce)) {
                getSystemService(NotificationManager.class).cancel(
                        ForegroundRecordingService.resultTag(generation),
                        ForegroundRecordingService.RESULT_ID);
            }
            finish();
        });
    }
}
