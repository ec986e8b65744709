/*
 * Drives SpokenLanguagesDialog on a real CustomTermsActivity under Robolectric, clicking list
 * items and dialog buttons, then checks the selection file and how often the completion callback
 * has fired. The helpers act on the newest dialog and run the main looper after each action so
 * posted work takes effect. The download cases poll with short sleeps while background work runs,
 * and a local HTTPS server supplies a detector whose hash is pinned.
 */
package dev.beldevo.transcribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SpokenLanguagesDialogTest {
    private static final List<String> CHOICES =
            Arrays.asList("de", "en", "es", "fr", "it", "nl", "pl", "pt", "sv", "en");
    private CustomTermsActivity activity;
    private File file;
    /**
     * Counts completions: saving and clearing raise it, while Cancel and Later do not, as the
     * totals of 1 and 2 show.
     */
    private final AtomicInteger ready = new AtomicInteger();

    private void open() {
        // check() matches English display names, so the default locale is fixed before the
        // activity builds its labels.
        Locale.setDefault(Locale.ENGLISH);
        activity = Robolectric.buildActivity(CustomTermsActivity.class).setup().get();
        file = new File(activity.getFilesDir(), SpokenLanguages.FILE_NAME);
        SpokenLanguagesDialog.INSTANCE.show(activity, file, CHOICES, ready::incrementAndGet);
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as showing a dialog or acting on a click.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The newest dialog, so once Save opens the detector offer, the helpers act on that offer.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static void check(String... labels) {
        ListView list = dialog().getListView();
        for (String label : labels) {
            for (int i = 0; i < list.getCount(); i++) {
                if (label.equals(list.getItemAtPosition(i).toString())) {
                    Shadows.shadowOf(list).performItemClick(i);
                }
            }
        }
    }

    private static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private String saved() throws Exception {
        // Null when no file exists, so a cleared selection can be told apart from saved text.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void pickUpToEightSaveClearAndCancel() throws Exception {
        open();
        check("French");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("fr\n", saved());
        assertEquals(1, ready.get());
        assertNull("one language needs no summary", SpokenLanguagesDialog.INSTANCE.summary(file));

        // Nine checks leave eight; more than one language needs the detector, which is offered.
        SpokenLanguagesDialog.INSTANCE.show(activity, file, CHOICES, ready::incrementAndGet);
        idle();
        // On reopening, the saved French is already checked at list position 2.
        assertTrue(dialog().getListView().isItemChecked(2));
        check("Dutch", "English", "German", "Italian", "Polish", "Portuguese", "Spanish", "Swedish");
        assertEquals(8, dialog().getListView().getCheckedItemCount());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Language detector", title());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Later leaves the file as it was", "fr\n", saved());

        SpokenLanguagesDialog.INSTANCE.show(activity, file, CHOICES, ready::incrementAndGet);
        idle();
        check("German");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Cancel changes nothing", "fr\n", saved());

        SpokenLanguagesDialog.INSTANCE.show(activity, file, CHOICES, ready::incrementAndGet);
        idle();
        // Neutral clears the selection by removing the file, and it counts as a completion.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertNull(saved());
        assertEquals(2, ready.get());
    }

    @Test
    public void detectorOfferFailsWithRetryAndADownloadShowsProgressThenCompletes() throws Exception {
        open();
        check("English", "German");
        press(DialogInterface.BUTTON_POSITIVE);
        // The first press saves two languages and opens the detector offer, and this second press
        // accepts the download.
        press(DialogInterface.BUTTON_POSITIVE);
        // The catalog's detector has no pinned size and hash, so its download is refused.
        for (int i = 0; i < 200 && !"Language detector".equals(title()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Retry", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining after the failure leaves no selection file, so the two languages are not saved
        // without a detector.
        assertNull(saved());

        // 300,000 zero bytes served locally, with the descriptor's hash pinned to that body.
        try (LocalHttpsServer server = new LocalHttpsServer(new byte[300_000])) {
            ModelDescriptor detector = server.descriptor("detector.bin",
                    LocalHttpsServer.sha256(server.body), true);
            // Starts the download directly, skipping the offer, then reads the progress bar from
            // the dialog's custom view.
            SpokenLanguagesDialog.INSTANCE.download$transcribe(activity, activity.getFilesDir(), detector,
                    ready::incrementAndGet);
            ProgressBar progress = (ProgressBar) ((android.view.ViewGroup) dialog()
                    .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            // Waits up to 2000 × 10 ms for the callback, idling the looper so the progress and
            // completion posts run.
            for (int i = 0; i < 2000 && ready.get() == 0; i++) {
                Thread.sleep(10);
                idle();
            }
            // A finished download leaves the bar at 1000, closes the dialog and records the file
            // as verified under aux-models.
            assertEquals(1000, progress.getProgress());
            assertFalse(dialog().isShowing());
            assertTrue(VerifiedModelProvenance.isVerified(activity.getFilesDir(),
                    new File(activity.getFilesDir(), "aux-models/detector.bin"), detector));
        }
        SpokenLanguages.write(file, Arrays.asList("en", "de"));
        assertEquals("English, German", SpokenLanguagesDialog.INSTANCE.summary(file));
    }

    @Test
    public void spokenLanguagesRules() throws Exception {
        File dir = Files.createTempDirectory("spoken").toFile();
        File selection = new File(dir, SpokenLanguages.FILE_NAME);
        assertEquals(Collections.emptyList(), SpokenLanguages.read(selection));
        SpokenLanguages.write(selection, Arrays.asList("en", "de"));
        // Text with a blank line, padding and a repeat reads back as en, de: lines are trimmed,
        // blanks and repeats dropped, order kept.
        Files.write(selection.toPath(), "en\n\n de \nen\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("en", "de"), SpokenLanguages.read(selection));
        assertTrue(SpokenLanguages.needsDetector(Arrays.asList("en", "de")));
        assertFalse(SpokenLanguages.needsDetector(Collections.singletonList("en")));
        Files.write(selection.toPath(), new byte[5000]);
        assertEquals("oversized reads as none", Collections.emptyList(), SpokenLanguages.read(selection));

        // The detector counts only when its file verifies in aux-models.
        ModelDescriptor detector = ModelCatalog.languageId();
        File aux = new File(dir, "aux-models");
        aux.mkdirs();
        // A one-byte file under the catalog's name is present but does not verify, so it is not
        // counted.
        Files.write(new File(aux, detector.fileName).toPath(), new byte[1]);
        assertFalse(SpokenLanguages.detectorInstalled(selection));
    }
}
