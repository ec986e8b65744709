package dev.beldevo.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomTermsActivityTest {
    private CustomTermsActivity activity;

    private CustomTermsActivity open() {
        ActivityController<CustomTermsActivity> controller =
                Robolectric.buildActivity(CustomTermsActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    @Test
    public void preferredWordsSaveNormalizedValidateClearAndAskBeforeLeaving() throws Exception {
        open();
        EditText editor = activity.findViewById(R.id.custom_terms_editor);
        editor.setText("  Foo   bar \n\nbaz\nfoo BAR");
        assertEquals("2 of 128 words", text(R.id.custom_terms_count));
        click(R.id.custom_terms_save);
        assertEquals("Foo bar\nbaz\n", new String(Files.readAllBytes(file("custom_terms").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("Foo bar\nbaz\n", editor.getText().toString());

        editor.setText("ok\nbad\u0007word");
        assertEquals("Remove control characters", text(R.id.custom_terms_count));
        assertFalse(activity.findViewById(R.id.custom_terms_save).isEnabled());

        // Unsaved edits: leaving asks first, and Keep editing stays.
        click(R.id.custom_terms_close);
        assertEquals("Discard changes?", ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        editor.setText("Foo bar\nbaz\n");
        click(R.id.custom_terms_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file("custom_terms").exists());
        assertEquals("", editor.getText().toString());
        click(R.id.custom_terms_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void correctionsAddEditRemoveSwitchAndClear() throws Exception {
        open();
        MaterialSwitch enabled = activity.findViewById(R.id.personal_corrections_enabled);
        click(R.id.dictionary_tab_corrections);
        enabled.setChecked(true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no rules: refused", enabled.isChecked());

        click(R.id.personal_corrections_add);
        ((EditText) dialog().findViewById(R.id.personal_correction_original)).setText(" open ai ");
        ((EditText) dialog().findViewById(R.id.personal_correction_replacement)).setText("OpenAI");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        LinearLayout rows = activity.findViewById(R.id.personal_corrections_rows);
        assertEquals(1, rows.getChildCount());
        assertEquals("1 of 32 corrections", text(R.id.personal_corrections_count));

        // A second rule for the same heard text is refused and the dialog stays open.
        click(R.id.personal_corrections_add);
        ((EditText) dialog().findViewById(R.id.personal_correction_original)).setText("Open AI");
        ((EditText) dialog().findViewById(R.id.personal_correction_replacement)).setText("other");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog().isShowing());
        dialog().dismiss();

        rows.getChildAt(0).findViewById(R.id.personal_correction_edit).performClick();
        ((EditText) dialog().findViewById(R.id.personal_correction_replacement)).setText("Open A.I.");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("open ai\tOpen A.I.\n", new String(Files.readAllBytes(
                file("personal_corrections").toPath()), StandardCharsets.UTF_8));

        enabled.setChecked(true);
        assertTrue(file("personal_corrections_enabled").isFile());
        assertEquals("Open A.I. said hi", PersonalCorrections.apply(activity.getFilesDir(), "OPEN AI said hi"));

        rows.getChildAt(0).findViewById(R.id.personal_correction_delete).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows.getChildCount());
        assertFalse("removing the last rule switches off", enabled.isChecked());
        assertFalse(file("personal_corrections_enabled").exists());
        assertFalse(file("personal_corrections").exists());
    }

    @Test
    public void unreadableCorrectionsStayUnreadableUntilClear() throws Exception {
        File dir = RobolectricFiles.filesDir();
        Files.write(new File(dir, "personal_corrections").toPath(), "no separator\n".getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Corrections could not be read. Clear them to start again.",
                text(R.id.personal_corrections_count));
        assertFalse(activity.findViewById(R.id.personal_corrections_add).isEnabled());
        assertFalse(activity.findViewById(R.id.personal_corrections_enabled).isEnabled());
        click(R.id.personal_corrections_save);
        assertTrue(file("personal_corrections").isFile());

        click(R.id.personal_corrections_clear);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file("personal_corrections").exists());
        assertEquals("0 of 32 corrections", text(R.id.personal_corrections_count));
        assertTrue(activity.findViewById(R.id.personal_corrections_add).isEnabled());
    }

    @Test
    public void supportLineFollowsTheVerifiedActiveModel() throws Exception {
        File dir = RobolectricFiles.filesDir();
        ModelDescriptor model = ModelCatalog.verifiedDefault();
        File models = new File(dir, "models");
        models.mkdirs();
        File installed = new File(models, model.fileName);
        try (RandomAccessFile sparse = new RandomAccessFile(installed, "rw")) {
            sparse.setLength(model.byteSize);
        }
        Files.write(new File(dir, "active_model").toPath(), (model.fileName + "\n").getBytes(StandardCharsets.UTF_8));
        open();
        assertEquals("Preferred words are used when the active model supports them.",
                text(R.id.custom_terms_support));

        VerifiedModelProvenance.markVerified(dir, installed, model);
        open();
        assertEquals("The active model does not use preferred words.", text(R.id.custom_terms_support));
    }
}
