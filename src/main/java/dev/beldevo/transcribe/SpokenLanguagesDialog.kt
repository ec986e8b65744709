/*
 * Lets the user choose spoken languages, saves the choice through SpokenLanguages and, when a
 * choice needs the detector model and it is absent, offers and downloads it first. show builds a
 * deduplicated, sorted list with a parallel checked array. OK and Clear both go through save,
 * which either writes at once or wraps the write in a Runnable passed down through offerDetector
 * to download. That Runnable runs only when ModelDownloadTask reports completion. Within one
 * download, the Cancel button, the lifecycle observer and the task listener share a canceled flag
 * and a one-slot handle holder.
 */
package dev.beldevo.transcribe

import android.text.format.Formatter
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

object SpokenLanguagesDialog {

    /**
     * Uses the language's name in the default locale and uppercases its first character, so "fr"
     * under a French default becomes "Français". It falls back to the raw code when no name is
     * known.
     */
    private fun displayName(code: String): String {
        val name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault())
        return if (name.isEmpty()) code
        else name.substring(0, 1).uppercase(Locale.getDefault()) + name.substring(1)
    }

    /**
     * Downloads the detector behind a progress dialog. Shared by the "download detector" offer
     * and the retry after a failed download. Cancelable, and tied to the activity's lifecycle:
     * destroying the activity cancels the download.
     */
    internal fun download(
        activity: AppCompatActivity,
        modelsDir: File,
        descriptor: ModelDescriptor,
        ready: Runnable
    ) {
        val progress = ProgressBar(
            activity, null, android.R.attr.progressBarStyleHorizontal
        ).apply {
            isIndeterminate = false
            // A scale of 1000 gives per-mille resolution; onProgress maps bytes onto it.
            max = 1000
            val pad = (24 * activity.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, 0)
        }
        // Acts as a mutable slot the callbacks can share, and stays null until onStarted delivers
        // the handle. The cancel paths therefore use ?. and also set canceled.
        val handle = arrayOfNulls<ModelDownloadTask.Handle>(1)
        val canceled = AtomicBoolean(false)
        // If the screen dies first, cancel the download rather than letting it run unobserved.
        val lifecycleObserver = object : DefaultLifecycleObserver {
            // Setting the flag makes any later callback skip its UI work, even if the handle has
            // not arrived yet.
            override fun onDestroy(owner: LifecycleOwner) {
                canceled.set(true)
                handle[0]?.cancel()
            }
        }
        activity.lifecycle.addObserver(lifecycleObserver)

        // Not cancelable by back or an outside touch, so the Cancel button is the only way to
        // dismiss it before the task reports.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.spoken_languages_downloading)
            .setView(progress)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                canceled.set(true)
                handle[0]?.cancel()
            }
            .setCancelable(false)
            .show()

        ModelDownloadTask.start(
            modelsDir,
            descriptor,
            object : ModelDownloadTask.Listener {
                override fun onStarted(started: ModelDownloadTask.Handle) {
                    handle[0] = started
                    // Catches a cancel that happened before the handle was known.
                    if (canceled.get()) started.cancel()
                }

                override fun onProgress(downloaded: Long, total: Long) {
                    activity.runOnUiThread {
                        if (activity.isDestroyed || activity.isFinishing || canceled.get()) return@runOnUiThread
                        // Dividing by max(1, total) avoids division by zero when total is 0.
                        // Downloading 5 of 20 units gives 250.
                        progress.progress = (downloaded * 1000L / max(1L, total)).toInt()
                    }
                }

                override fun onComplete(installedName: String) {
                    activity.runOnUiThread {
                        // Removed before the early return, so the observer never stays registered
                        // after the task finishes.
                        activity.lifecycle.removeObserver(lifecycleObserver)
                        if (activity.isDestroyed || activity.isFinishing || canceled.get()) return@runOnUiThread
                        dialog.dismiss()
                        // On the save path this is the write Runnable, so the selection is saved
                        // only after the detector is installed.
                        ready.run()
                    }
                }

                override fun onFailure(error: String) {
                    activity.runOnUiThread {
                        activity.lifecycle.removeObserver(lifecycleObserver)
                        if (activity.isDestroyed || activity.isFinishing || canceled.get()) return@runOnUiThread
                        dialog.dismiss()
                        MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.spoken_languages_detector_title)
                            .setMessage(activity.getString(R.string.spoken_languages_download_failed, error))
                            .setPositiveButton(R.string.spoken_languages_retry) { _, _ ->
                                download(activity, modelsDir, descriptor, ready)
                            }
                            .setNegativeButton(R.string.spoken_languages_later) { _, _ -> }
                            .show()
                    }
                }
            }
        )
    }

    private fun offerDetector(activity: AppCompatActivity, modelsDir: File, ready: Runnable) {
        val descriptor = ModelCatalog.languageId()
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.spoken_languages_detector_title)
            .setMessage(
                activity.getString(
                    R.string.spoken_languages_detector_body,
                    Formatter.formatShortFileSize(activity, descriptor.byteSize)
                )
            )
            .setPositiveButton(R.string.spoken_languages_download) { _, _ ->
                download(activity, modelsDir, descriptor, ready)
            }
            .setNegativeButton(R.string.spoken_languages_later) { _, _ -> }
            .setCancelable(false)
            .show()
    }

    /**
     * A failed write shows a message and skips ready.
     */
    private fun save(activity: AppCompatActivity, file: File, languages: List<String>, ready: Runnable) {
        val write = Runnable {
            try {
                SpokenLanguages.write(file, languages)
                ready.run()
            } catch (e: IOException) {
                MaterialAlertDialogBuilder(activity)
                    .setMessage(R.string.spoken_languages_save_failed)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
        // If the user picks Later in the offer, the write Runnable never runs, so the new
        // selection is not saved.
        if (SpokenLanguages.needsDetector(languages) && !SpokenLanguages.detectorInstalled(file)) {
            // The settings file's parent directory is passed as the models directory.
            offerDetector(activity, file.parentFile, write)
        } else {
            write.run()
        }
    }

    /**
     * Shows the picker, then persists the selection, offering the detector download first if
     * the selection needs it and it is not installed.
     */
    fun show(
        activity: AppCompatActivity,
        file: File,
        choices: List<String>,
        ready: Runnable
    ) {
        // Drops duplicate codes while keeping the first occurrence.
        val languages = ArrayList<String>()
        for (code in choices) {
            if (code !in languages) languages.add(code)
        }
        // Sorted by label in the current UI language.
        languages.sortWith { a, b ->
            displayName(a).compareTo(displayName(b), ignoreCase = true)
        }
        // Preselects saved codes that are also among the choices. Saved codes outside choices have
        // no row, so pressing OK drops them.
        val current = SpokenLanguages.read(file)
        val labels = languages.map { displayName(it) }.toTypedArray()
        val checked = languages.map { it in current }.toBooleanArray()

        // Clear saves an empty selection; Cancel changes nothing.
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.spoken_languages_title)
            .setMultiChoiceItems(labels, checked) { dialog, which, isChecked ->
                checked[which] = isChecked
                // Counts after applying the tap. With 8 already checked, a ninth tap gives 9, so
                // that item is unchecked again in both the array and the ListView.
                val selected = checked.count { it }
                if (selected > 8) {
                    // Over the limit: undo the check in the model and in the list.
                    checked[which] = false
                    (dialog as AlertDialog).listView.setItemChecked(which, false)
                }
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val selected = ArrayList<String>()
                // Rows follow the sorted order, so the saved list is in label order.
                for (i in checked.indices) if (checked[i]) selected.add(languages[i])
                save(activity, file, selected, ready)
            }
            .setNeutralButton(R.string.spoken_languages_clear) { _, _ ->
                save(activity, file, ArrayList(), ready)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Returns null when the saved selection does not need the detector. Otherwise it returns the
     * display names joined with ", ".
     */
    fun summary(file: File): String? {
        val languages = SpokenLanguages.read(file)
        return if (!SpokenLanguages.needsDetector(languages)) null
        else languages.map { displayName(it) }.joinToString(", ")
    }
}
