/*
 * Works as a smoke test with no assertions: it fails only if startup, binding or inflation throws,
 * and its output is each screen's visible text, walked depth-first.
 */
package dev.beldevo.transcribe;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric (README): creates App from the manifest, opens
 * ForegroundRecordingActivity and CustomTermsActivity and prints the text each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("App: " + app.getClass().getName());
        // Robolectric hands bound clients the binder it was given for the service.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundRecordingService.class),
                Robolectric.setupService(ForegroundRecordingService.class).onBind(null));
        // The binding is registered above before this activity is built, so a bind made during its
        // setup gets the service's binder.
        print(Robolectric.buildActivity(ForegroundRecordingActivity.class).setup().get()
                .getWindow().getDecorView(), "ForegroundRecordingActivity");
        print(Robolectric.buildActivity(CustomTermsActivity.class).setup().get()
                .getWindow().getDecorView(), "CustomTermsActivity");
    }

    private static void print(View root, String screen) {
        System.out.println("== " + screen + " ==");
        print(root);
    }

    private static void print(View view) {
        // A view that is not visible returns here, so none of its children are printed either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their text is printed; empty text is
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
