/*
 * Routes a view click to one of three static handlers according to classId, passing along the held
 * activity and int value. Value 0 removes a correction row; value 1 and any other value go to the
 * primary and secondary action handlers. The activity must match the handler's type, or the cast
 * throws ClassCastException.
 */
package dev.beldevo.transcribe;

import android.app.Activity;
import android.view.View;

public final class CustomTermsActivity$$ExternalSyntheticLambda19 implements
        View.OnClickListener {
    public final int classId;
    public final Activity activity;
    public final int value;

    public CustomTermsActivity$$ExternalSyntheticLambda19(
            Activity activity, int value, int classId) {
        this.classId = classId;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 and 1 are matched exactly, so 2 or any other id falls to the default branch.
        switch (this.classId) {
            case 0:
                CustomTermsActivity.removeCorrectionClick(
                        (CustomTermsActivity) this.activity, this.value, view);
                return;
            case 1:
                ForegroundRecordingActivity.primaryActionClick(
                        (ForegroundRecordingActivity) this.activity, this.value, view);
                return;
            default:
                ForegroundRecordingActivity.secondaryActionClick(
                        (ForegroundRecordingActivity) this.activity, this.value, view);
                return;
        }
    }
}
