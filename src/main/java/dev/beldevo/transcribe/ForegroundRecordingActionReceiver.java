/*
 * Handles broadcasts from the recording notifications. A delete-result action clears the matching
 * entry in TransientResultVault and cancels the result notification, and every other action is
 * handed to ForegroundRecordingService.dispatchActiveAction.
 */
package dev.beldevo.transcribe;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ForegroundRecordingActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("dev.beldevo.transcribe.m4.DELETE_RESULT".equals(intent.getAction())) {
            String token = intent.getStringExtra("session_token");
            // Without the extra, generation is -1, and that value still goes to clear and to
            // resultTag for the notification tag.
            long generation = intent.getLongExtra("session_generation", -1L);
            String nonce = intent.getStringExtra("notification_nonce");
            TransientResultVault.global().clear(token, generation, nonce);
            // The notification is cancelled whether or not clear found a matching entry, unlike
            // the activity's discard button, which cancels only when clear succeeds.
            NotificationManager notifications =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifications.cancel(ForegroundRecordingService.resultTag(generation),
                    ForegroundRecordingService.RESULT_ID);
            return;
        }
        ForegroundRecordingService.dispatchActiveAction(intent);
    }
}
