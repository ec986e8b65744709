/*
 * Runs a two-tab dictionary screen: a free-text list of preferred words stored through
 * CustomTerms, and heard-to-written correction rules stored through PersonalCorrections behind an
 * on/off switch. The words tab re-validates on every text change and writes only on save;
 * savedWordsText lets leaving with unsaved edits ask first. The corrections tab keeps
 * correctionRules as its in-memory list. Each add, edit or remove changes a copy of that list,
 * writes it with writePairs and rebuilds the rows from the rules written back. The chosen tab and
 * an open correction dialog survive recreation through the instance state bundle.
 */
package dev.beldevo.transcribe;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CustomTermsActivity extends AppCompatActivity {
    /**
     * Values for section; showSection turns any value other than SECTION_CORRECTIONS into
     * SECTION_WORDS.
     */
    private static final int SECTION_WORDS = 0;
    private static final int SECTION_CORRECTIONS = 1;
    private EditText editor;
    private TextView supportText;
    private TextView countText;
    private Button saveButton;
    /**
     * Set by updateSupport only when a verified active model reports prompt support; it chooses
     * the longer count text that includes the UTF-8 prompt byte budget.
     */
    private boolean whisperPromptActive;
    /**
     * Rules as last loaded or written. Row view i is built from element i, and the edit and delete
     * dialogs refer to rules by that index.
     */
    private final List<PersonalCorrections.Rule> correctionRules = new ArrayList<>();
    private LinearLayout correctionsRows;
    private TextView correctionsCountText;
    private Button correctionsAddButton;
    private Button correctionsSaveButton;
    private MaterialSwitch correctionsEnabledSwitch;
    private View correctionsContent;
    private Button correctionsToggle;
    /**
     * Most recently built add/edit dialog; draftHeard and draftWritten are its two fields and
     * draftIndex is the edited row, or -1 for a new rule.
     */
    private AlertDialog correctionDialog;
    private TextInputEditText draftHeard;
    private TextInputEditText draftWritten;
    private int draftIndex = -1;
    /**
     * Set when stored corrections could not be read or parsed. It blocks the dialog save, the save
     * button, the add button and enabling the switch until a clear resets it.
     */
    private boolean correctionsLoadFailed;
    /**
     * True while the code sets the switch itself, so onCorrectionsSwitchChanged ignores that
     * change.
     */
    private boolean updatingCorrectionsSwitch;
    /**
     * Editor text as last loaded, saved or cleared; attemptFinish treats any difference as unsaved
     * work.
     */
    private String savedWordsText = "";
    private int section = SECTION_WORDS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses go through attemptFinish so unsaved word edits ask before the screen
        // closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                attemptFinish();
            }
        });
        setContentView(R.layout.activity_custom_terms);
        findViewById(R.id.custom_terms_close).setOnClickListener(v -> attemptFinish());
        findViewById(R.id.dictionary_tab_words).setOnClickListener(v -> showSection(SECTION_WORDS));
        findViewById(R.id.dictionary_tab_corrections).setOnClickListener(v -> showSection(SECTION_CORRECTIONS));
        findViewById(R.id.dictionary_info).setOnClickListener(v -> showSectionInfo());
        editor = findViewById(R.id.custom_terms_editor);
        supportText = findViewById(R.id.custom_terms_support);
        countText = findViewById(R.id.custom_terms_count);
        saveButton = findViewById(R.id.custom_terms_save);
        saveButton.setOnClickListener(v -> save());
        findViewById(R.id.custom_terms_clear).setOnClickListener(v -> confirmClear());
        // Counts and errors refresh on every keystroke, and the save button is enabled only while
        // the text parses.
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateValidation(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        correctionsRows = findViewById(R.id.personal_corrections_rows);
        correctionsCountText = findViewById(R.id.personal_corrections_count);
        correctionsAddButton = findViewById(R.id.personal_corrections_add);
        correctionsSaveButton = findViewById(R.id.personal_corrections_save);
        correctionsEnabledSwitch = findViewById(R.id.personal_corrections_enabled);
        correctionsContent = findViewById(R.id.personal_corrections_content);
        correctionsToggle = findViewById(R.id.personal_corrections_toggle);
        correctionsToggle.setOnClickListener(v -> showSection(SECTION_CORRECTIONS));
        correctionsAddButton.setOnClickListener(v -> addEmptyCorrectionRow());
        correctionsSaveButton.setOnClickListener(v -> saveCorrections());
        findViewById(R.id.personal_corrections_clear).setOnClickListener(
                v -> confirmClearCorrections());
        // Both loads run before the switch listener is attached, so setChecked in loadCorrections
        // does not reach onCorrectionsSwitchChanged and write the enabled flag back.
        load();
        loadCorrections();
        // A restored screen reopens the tab it was on; a fresh start opens the words tab.
        showSection(savedInstanceState == null
                ? SECTION_WORDS : savedInstanceState.getInt("dictionary_section", SECTION_WORDS));
        // The draft is reopened with its unsaved text. showCorrectionEditor turns an index that no
        // longer fits the loaded rules into -1, so the draft becomes an add.
        if (savedInstanceState != null && savedInstanceState.getBoolean("dictionary_draft_open")) {
            showCorrectionEditor(savedInstanceState.getInt("dictionary_draft_index", -1),
                    savedInstanceState.getString("dictionary_draft_heard", ""),
                    savedInstanceState.getString("dictionary_draft_written", ""));
        }
        // Attached last; see the load calls above.
        correctionsEnabledSwitch.setOnCheckedChangeListener(this::onCorrectionsSwitchChanged);
    }

    /**
     * The active model can change while the screen is away, so support text and count format are
     * refreshed on each return.
     */
    @Override public void onResume() { super.onResume(); updateSupport(); }
    /**
     * Draft text is saved only while the editor dialog is showing; the draft fields exist then
     * because the dialog creates them.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putInt("dictionary_section", section);
        if (correctionDialog != null && correctionDialog.isShowing()) {
            outState.putBoolean("dictionary_draft_open", true);
            outState.putInt("dictionary_draft_index", draftIndex);
            outState.putString("dictionary_draft_heard", draftHeard.getText().toString());
            outState.putString("dictionary_draft_written", draftWritten.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }
    @Override public void onDestroy() {
        // The dialog window is closed so it does not outlive the activity.
        if (correctionDialog != null) correctionDialog.dismiss();
        super.onDestroy();
    }

    /**
     * If CustomTerms.read fails for I/O or validation, a notice is shown and the editor falls back
     * to the raw file named custom_terms, read only when it is a regular file of at most 65536
     * bytes. If that read fails, the editor is emptied. If the file is absent or too large, the
     * editor keeps its text.
     */
    private void load() {
        try {
            CustomTerms.Parsed parsed = CustomTerms.read(getFilesDir());
            editor.setText(parsed.storedText);
            // Cursor goes to the end of the loaded text.
            editor.setSelection(editor.length());
        } catch (IOException | CustomTerms.InvalidTermsException e) {
            snackbar(getString(R.string.custom_terms_load_failed));
            File legacy = new File(getFilesDir(), "custom_terms");
            try {
                if (legacy.isFile() && legacy.length() <= 65536) {
                    editor.setText(DictionaryFiles.read(legacy, 65536));
                }
            } catch (IOException ignored) {
                editor.setText("");
            }
        }
        // Captured after any fallback, so text from the raw file does not count as an unsaved
        // change when leaving.
        savedWordsText = editor.getText().toString();
        updateValidation();
    }

    private void save() {
        try {
            // write validates and stores the text, returning the stored form. That form can differ
            // from what was typed, so the editor is reset to it.
            CustomTerms.Parsed parsed = CustomTerms.write(getFilesDir(), editor.getText().toString());
            editor.setText(parsed.storedText);
            editor.setSelection(editor.length());
            // Matches the editor exactly, so attemptFinish sees no change right after a save.
            savedWordsText = parsed.storedText;
            snackbar(getString(R.string.custom_terms_saved, parsed.terms.size()));
            updateSupport();
        } catch (CustomTerms.InvalidTermsException e) {
            // On a validation failure the editor keeps the user's text and only the problem is
            // shown.
            snackbar(problemMessage(e.problem));
        } catch (IOException e) {
            snackbar(getString(R.string.custom_terms_save_failed));
        }
    }

    private void confirmClear() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.custom_terms_clear_title);
        dialog.setMessage(R.string.custom_terms_clear_body);
        // The file is written empty before the editor is cleared, so a failed write leaves both
        // the editor and savedWordsText unchanged.
        dialog.setPositiveButton(R.string.custom_terms_clear, (d, w) -> {
            try {
                CustomTerms.write(getFilesDir(), "");
                editor.setText("");
                savedWordsText = "";
                snackbar(getString(R.string.custom_terms_cleared));
                updateSupport();
            } catch (IOException | CustomTerms.InvalidTermsException e) {
                snackbar(getString(R.string.custom_terms_save_failed));
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    private void attemptFinish() {
        // editor is null if back arrives before onCreate assigns it; the screen then just
        // finishes. Only word edits are compared, because corrections are written as soon as they
        // are confirmed.
        if (editor != null && !savedWordsText.equals(editor.getText().toString())) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setTitle(R.string.dictionary_discard_title);
            dialog.setMessage(R.string.dictionary_discard_message);
            dialog.setNegativeButton(R.string.dictionary_keep_editing, null);
            dialog.setPositiveButton(R.string.dictionary_discard, (d, w) -> finish());
            dialog.show();
            return;
        }
        finish();
    }

    private void updateSupport() {
        // An empty name, whether from a missing file, an oversized file or a read error, means no
        // model, and active stays null.
        String file = readSmallFile(new File(getFilesDir(), "active_model"));
        ModelDescriptor catalog = file.isEmpty() ? null : ModelCatalog.findByFileName(file);
        // The persisted active file keeps its capabilities only after its
        // model directory verifies against the same descriptor.
        ModelDescriptor active = (file.isEmpty() || catalog == null || VerifiedModelProvenance.isVerified(
                getFilesDir(), new File(new File(getFilesDir(), "models"), file), catalog))
                ? catalog : null;
        // SUPPORTED gives the whisper text, any other known capability the unavailable text, and
        // UNKNOWN or no model the unknown text.
        if (active != null && active.prompt != ModelDescriptor.Capability.UNKNOWN) {
            if (active.prompt == ModelDescriptor.Capability.SUPPORTED) {
                whisperPromptActive = true;
                supportText.setText(R.string.custom_terms_support_whisper);
            } else {
                whisperPromptActive = false;
                supportText.setText(R.string.custom_terms_support_unavailable);
            }
        } else {
            whisperPromptActive = false;
            supportText.setText(R.string.custom_terms_support_unknown);
        }
        // Recomputes the count so it switches between the plain and the byte-budget format.
        updateValidation();
    }

    private void updateValidation() {
        try {
            // The same parse runs on every keystroke. It throws InvalidTermsException with the
            // problem that replaces the count.
            CustomTerms.Parsed parsed = CustomTerms.parse(editor.getText().toString());
            // With prompt support the count also shows the prompt's UTF-8 size, for example "café"
            // counts 5 bytes, not 4.
            countText.setText(whisperPromptActive ? getString(
                    R.string.custom_terms_count_whisper, parsed.terms.size(),
                    CustomTerms.MAX_TERMS,
                    parsed.prompt.getBytes(StandardCharsets.UTF_8).length,
                    CustomTerms.MAX_PROMPT_UTF8_BYTES)
                    : getString(R.string.custom_terms_count,
                    parsed.terms.size(), CustomTerms.MAX_TERMS));
            saveButton.setEnabled(true);
        } catch (CustomTerms.InvalidTermsException e) {
            countText.setText(problemMessage(e.problem));
            // Save stays disabled until the text parses again.
            saveButton.setEnabled(false);
        }
    }

    private void showSection(int section) {
        // Any value other than SECTION_CORRECTIONS is stored as SECTION_WORDS, so a bad saved
        // value cannot hide both sections.
        this.section = section == SECTION_CORRECTIONS ? SECTION_CORRECTIONS : SECTION_WORDS;
        findViewById(R.id.dictionary_preferred_section).setVisibility(
                this.section == SECTION_WORDS ? View.VISIBLE : View.GONE);
        correctionsContent.setVisibility(
                this.section == SECTION_CORRECTIONS ? View.VISIBLE : View.GONE);
        MaterialButton words = findViewById(R.id.dictionary_tab_words);
        MaterialButton corrections = findViewById(R.id.dictionary_tab_corrections);
        // Both tab buttons are made checkable each time and given matching checked and selected
        // states, so exactly one tab shows as active.
        words.setCheckable(true);
        corrections.setCheckable(true);
        words.setChecked(this.section == SECTION_WORDS);
        words.setSelected(this.section == SECTION_WORDS);
        corrections.setChecked(this.section == SECTION_CORRECTIONS);
        corrections.setSelected(this.section == SECTION_CORRECTIONS);
    }

    private void showSectionInfo() {
        // The words tab's help adds the current support text, which updateSupport keeps in line
        // with the active model.
        String message = section == SECTION_WORDS
                ? getString(R.string.dictionary_words_explanation) + "\n\n" + supportText.getText()
                : getString(R.string.dictionary_correction_explanation);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.dictionary_how_it_works);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Maps each parse problem to its message, filling in the matching limit; any problem not
     * listed gets the budget message.
     */
    private String problemMessage(CustomTerms.Problem problem) {
        switch (problem) {
            case TOO_MANY_TERMS:
                return getString(R.string.custom_terms_error_count, CustomTerms.MAX_TERMS);
            case TERM_TOO_LONG:
                return getString(R.string.custom_terms_error_length,
                        CustomTerms.MAX_TERM_CODE_POINTS);
            case SPECIAL_TOKEN:
                return getString(R.string.custom_terms_error_special);
            case INVALID_CONTROL:
                return getString(R.string.custom_terms_error_control);
            default:
                return getString(R.string.custom_terms_error_budget);
        }
    }

    /**
     * On failure the rows are emptied and the flag is set, which locks editing in
     * updateCorrectionsValidation.
     */
    private void loadCorrections() {
        try {
            PersonalCorrections.Parsed parsed = PersonalCorrections.read(getFilesDir());
            setCorrectionRows(parsed.rules);
            correctionsLoadFailed = false;
        } catch (IOException | PersonalCorrections.InvalidCorrectionsException e) {
            correctionsLoadFailed = true;
            snackbar(getString(R.string.dictionary_corrections_unreadable));
            setCorrectionRows(Collections.emptyList());
        }
        try {
            // The switch shows the result of reconcileEnabled, or off if that call fails with
            // IOException.
            correctionsEnabledSwitch.setChecked(PersonalCorrections.reconcileEnabled(getFilesDir()));
        } catch (IOException e) {
            correctionsEnabledSwitch.setChecked(false);
        }
        // On success setCorrectionRows ran before the flag was cleared, so validation runs again
        // to match the final flag.
        updateCorrectionsValidation();
    }

    private void addEmptyCorrectionRow() {
        // At MAX_RULES nothing opens; the add button is also disabled in that case.
        if (correctionRules.size() >= PersonalCorrections.MAX_RULES) return;
        showCorrectionEditor(-1, "", "");
    }

    /**
     * Replaces the in-memory rules and rebuilds every row. Each row's listeners capture its index
     * and rule, so rows must be rebuilt after any change to the list.
     */
    private void setCorrectionRows(List<PersonalCorrections.Rule> rules) {
        correctionRules.clear();
        correctionRules.addAll(rules);
        correctionsRows.removeAllViews();
        for (int i = 0; i < correctionRules.size(); i++) {
            int index = i;
            PersonalCorrections.Rule rule = correctionRules.get(i);
            View row = getLayoutInflater().inflate(R.layout.item_personal_correction, correctionsRows, false);
            Button edit = row.findViewById(R.id.personal_correction_edit);
            edit.setText(getString(R.string.dictionary_correction_item, rule.heard, rule.written));
            // Opens the editor filled with this row's stored values.
            edit.setOnClickListener(v -> showCorrectionEditor(index, rule.heard, rule.written));
            ImageButton delete = row.findViewById(R.id.personal_correction_delete);
            delete.setContentDescription(getString(R.string.personal_corrections_remove)
                    + ": " + rule.heard);
            delete.setOnClickListener(v -> confirmRemoveCorrection(index));
            correctionsRows.addView(row);
        }
        updateCorrectionsValidation();
    }

    private void showCorrectionEditor(int index, String heard, String written) {
        // An out-of-range index, such as one restored after the stored rules changed, becomes -1
        // and the dialog adds a new rule.
        if (index < 0 || index >= correctionRules.size()) index = -1;
        this.draftIndex = index;
        final int rowIndex = index;
        // The originals come from the stored rule, not from the heard and written arguments. A
        // restored edited draft is therefore still compared with what is stored when cancelling.
        final String originalHeard = rowIndex < 0 ? "" : correctionRules.get(rowIndex).heard;
        final String originalWritten = rowIndex >= 0
                ? correctionRules.get(rowIndex).written : "";
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, for example 32 px at density 2.0; the bottom padding is zero.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        TextInputLayout heardLayout = new TextInputLayout(this);
        heardLayout.setHint(getString(R.string.personal_corrections_original_hint));
        draftHeard = new TextInputEditText(heardLayout.getContext());
        draftHeard.setId(R.id.personal_correction_original);
        draftHeard.setSingleLine(true);
        // Each side is limited to 160 chars at input; PersonalCorrections still checks its own
        // code-point limit on save.
        draftHeard.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(160)});
        draftHeard.setText(heard);
        heardLayout.addView(draftHeard);
        layout.addView(heardLayout);

        TextInputLayout writtenLayout = new TextInputLayout(this);
        writtenLayout.setHint(getString(R.string.personal_corrections_replacement_hint));
        draftWritten = new TextInputEditText(writtenLayout.getContext());
        draftWritten.setId(R.id.personal_correction_replacement);
        draftWritten.setSingleLine(true);
        draftWritten.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(160)});
        draftWritten.setText(written);
        writtenLayout.addView(draftWritten);
        layout.addView(writtenLayout);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setBackground(AppCompatResources.getDrawable(this, R.drawable.bg_dialog_outline));
        dialog.setTitle(rowIndex < 0 ? R.string.dictionary_add_correction : R.string.dictionary_edit_correction);
        dialog.setView(layout);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(R.string.dictionary_save_correction, null);
        // Not cancelable, so back or a tap outside cannot drop an edit without the discard check.
        dialog.setCancelable(false);
        correctionDialog = dialog.create();
        correctionDialog.show();
        // Button listeners are replaced after show so neither button closes the dialog by itself;
        // cancel goes through the discard check and save closes only on success.
        correctionDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                v -> confirmDiscardCorrectionEdit(originalHeard, originalWritten));
        correctionDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // While stored rules are unreadable, saving would replace them with this single rule,
            // so the error is shown on the heard field instead.
            if (correctionsLoadFailed) {
                heardLayout.setError(getString(R.string.dictionary_corrections_unreadable));
                return;
            }
            heardLayout.setError(null);
            writtenLayout.setError(null);
            // Works on a copy, so correctionRules changes only after writePairs succeeds.
            List<PersonalCorrections.Rule> pairs = collectCorrectionPairs();
            PersonalCorrections.Rule replacement = new PersonalCorrections.Rule(
                    draftHeard.getText().toString(), draftWritten.getText().toString());
            if (rowIndex < 0) pairs.add(replacement);
            else pairs.set(rowIndex, replacement);
            try {
                // writePairs validates the whole list and stores it; the rows are rebuilt from the
                // rules it returns.
                PersonalCorrections.Parsed parsed = PersonalCorrections.writePairs(getFilesDir(), pairs);
                setCorrectionRows(parsed.rules);
                correctionDialog.dismiss();
                snackbar(getString(R.string.personal_corrections_saved, parsed.rules.size()));
            } catch (PersonalCorrections.InvalidCorrectionsException e) {
                String message = correctionsProblemMessage(e.problem);
                heardLayout.setError(message);
                snackbar(message);
            } catch (IOException e) {
                // On a write error the dialog also stays open, so the draft can be saved again.
                snackbar(getString(R.string.personal_corrections_save_failed));
            }
        });
    }

    private void confirmDiscardCorrectionEdit(String originalHeard, String originalWritten) {
        // If neither field differs from the original, the dialog closes without asking.
        if (originalHeard.equals(draftHeard.getText().toString())
                && originalWritten.equals(draftWritten.getText().toString())) {
            correctionDialog.dismiss();
            return;
        }
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.dictionary_discard_title);
        dialog.setMessage(R.string.dictionary_discard_message);
        dialog.setNegativeButton(R.string.dictionary_keep_editing, null);
        dialog.setPositiveButton(R.string.dictionary_discard, (d, w) -> correctionDialog.dismiss());
        dialog.show();
    }

    // Click handler for a correction row's delete button.
    static void removeCorrectionClick(CustomTermsActivity activity, int index, View view) {
        // Opens the removal prompt for the row at index; the click listener's case 0 calls this.
        activity.confirmRemoveCorrection(index);
    }

    private void confirmRemoveCorrection(int index) {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.personal_corrections_remove);
        // The prompt shows the rule as it is when the dialog opens; removal uses the same index.
        dialog.setMessage(getString(R.string.dictionary_correction_item,
                correctionRules.get(index).heard, correctionRules.get(index).written));
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(R.string.personal_corrections_remove, (d, w) -> {
            // The rule is removed from a copy, and the rows are rebuilt only from what writePairs
            // stored.
            List<PersonalCorrections.Rule> pairs = collectCorrectionPairs();
            pairs.remove(index);
            try {
                PersonalCorrections.Parsed parsed = PersonalCorrections.writePairs(getFilesDir(), pairs);
                setCorrectionRows(parsed.rules);
                // With no rules left, corrections are also turned off in storage, and the switch
                // is set without its listener firing.
                if (parsed.rules.isEmpty()) {
                    PersonalCorrections.setEnabled(getFilesDir(), false);
                    setCorrectionsSwitch(false);
                }
            } catch (PersonalCorrections.InvalidCorrectionsException
                    | IOException e) {
                snackbar(getString(R.string.personal_corrections_save_failed));
            }
        });
        dialog.show();
    }

    private void saveCorrections() {
        // Writing now would overwrite the unreadable stored rules with the empty list shown.
        if (correctionsLoadFailed) {
            snackbar(getString(R.string.dictionary_corrections_unreadable));
            return;
        }
        try {
            // Rewrites the current list unchanged; an empty result also turns corrections off, as
            // removal does.
            PersonalCorrections.Parsed parsed = PersonalCorrections.writePairs(
                    getFilesDir(), collectCorrectionPairs());
            setCorrectionRows(parsed.rules);
            if (parsed.rules.isEmpty()) {
                PersonalCorrections.setEnabled(getFilesDir(), false);
                setCorrectionsSwitch(false);
            }
            snackbar(getString(R.string.personal_corrections_saved, parsed.rules.size()));
        } catch (PersonalCorrections.InvalidCorrectionsException e) {
            snackbar(correctionsProblemMessage(e.problem));
        } catch (IOException e) {
            snackbar(getString(R.string.personal_corrections_save_failed));
        }
    }

    private void confirmClearCorrections() {
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.personal_corrections_clear_title);
        dialog.setMessage(R.string.personal_corrections_clear_body);
        // The file is emptied first, then corrections are turned off and the flag is cleared,
        // which unlocks the tab after a failed load. A failed write leaves all of that unchanged.
        dialog.setPositiveButton(R.string.custom_terms_clear, (d, w) -> {
            try {
                PersonalCorrections.write(getFilesDir(), "");
                PersonalCorrections.setEnabled(getFilesDir(), false);
                setCorrectionsSwitch(false);
                correctionsLoadFailed = false;
                setCorrectionRows(Collections.emptyList());
                snackbar(getString(R.string.personal_corrections_cleared));
            } catch (IOException | PersonalCorrections.InvalidCorrectionsException e) {
                snackbar(getString(R.string.personal_corrections_save_failed));
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }

    private void onCorrectionsSwitchChanged(CompoundButton button, boolean enabled) {
        // Ignores changes made through setCorrectionsSwitch.
        if (updatingCorrectionsSwitch) return;
        try {
            if (enabled) {
                // Enabling is refused with no rules or unreadable rules; the switch is turned back
                // off silently and the reason shown.
                if (correctionsLoadFailed || correctionRules.isEmpty()) {
                    setCorrectionsSwitch(false);
                    snackbar(getString(correctionsLoadFailed
                            ? R.string.dictionary_corrections_unreadable
                            : R.string.personal_corrections_enable_empty));
                    return;
                }
                // Re-reads the stored file before enabling. A parse failure lands in the handler
                // below, which turns the switch off.
                PersonalCorrections.read(getFilesDir());
            }
            PersonalCorrections.setEnabled(getFilesDir(), enabled);
            snackbar(getString(enabled
                    ? R.string.personal_corrections_enabled_notice
                    : R.string.personal_corrections_disabled_notice));
        } catch (PersonalCorrections.InvalidCorrectionsException e) {
            setCorrectionsSwitch(false);
            snackbar(correctionsProblemMessage(e.problem));
        } catch (IOException e) {
            // An I/O failure puts the switch back where it was, for example back on when turning
            // off failed.
            setCorrectionsSwitch(!enabled);
            snackbar(getString(R.string.personal_corrections_save_failed));
        }
    }

    private List<PersonalCorrections.Rule> collectCorrectionPairs() {
        // Fresh copy each call, so callers can add, set or remove freely before writing.
        return new ArrayList<>(correctionRules);
    }

    private void setCorrectionsSwitch(boolean enabled) {
        // setChecked calls the change listener synchronously, so the flag is set only for the
        // duration of that call.
        updatingCorrectionsSwitch = true;
        correctionsEnabledSwitch.setChecked(enabled);
        updatingCorrectionsSwitch = false;
    }

    private void setCorrectionsVisible(boolean visible) {
        // true selects the corrections tab and false the words tab.
        showSection(visible ? SECTION_CORRECTIONS : SECTION_WORDS);
    }

    private void updateCorrectionsValidation() {
        // After a failed load the switch, add and save controls are disabled and the count line
        // shows the unreadable message.
        correctionsEnabledSwitch.setEnabled(!correctionsLoadFailed);
        if (correctionsLoadFailed) {
            correctionsCountText.setText(R.string.dictionary_corrections_unreadable);
            correctionsAddButton.setEnabled(false);
            correctionsSaveButton.setEnabled(false);
            return;
        }
        try {
            // fromPairs validates the current list without writing; a problem replaces the count
            // and disables save.
            PersonalCorrections.Parsed parsed = PersonalCorrections.fromPairs(collectCorrectionPairs());
            correctionsCountText.setText(getString(R.string.personal_corrections_count,
                    parsed.rules.size(), PersonalCorrections.MAX_RULES));
            correctionsSaveButton.setEnabled(true);
        } catch (PersonalCorrections.InvalidCorrectionsException e) {
            correctionsCountText.setText(correctionsProblemMessage(e.problem));
            correctionsSaveButton.setEnabled(false);
        }
        // Uses the row count, which equals correctionRules.size() after each rebuild, so add turns
        // off at MAX_RULES.
        correctionsAddButton.setEnabled(
                correctionsRows.getChildCount() < PersonalCorrections.MAX_RULES);
    }

    /**
     * Maps each corrections problem to its message, filling in the matching limit; any problem not
     * listed gets the number message.
     */
    private String correctionsProblemMessage(PersonalCorrections.Problem problem) {
        switch (problem) {
            case TOO_MANY_RULES:
                return getString(R.string.personal_corrections_error_count,
                        PersonalCorrections.MAX_RULES);
            case MISSING_SEPARATOR:
                return getString(R.string.personal_corrections_error_separator);
            case EMPTY_SIDE:
                return getString(R.string.personal_corrections_error_empty);
            case SIDE_TOO_LONG:
                return getString(R.string.personal_corrections_error_length,
                        PersonalCorrections.MAX_SIDE_CODE_POINTS);
            case INVALID_CONTROL:
                return getString(R.string.personal_corrections_error_unsafe);
            case AMBIGUOUS_SOURCE:
                return getString(R.string.personal_corrections_error_duplicate);
            default:
                return getString(R.string.personal_corrections_error_number);
        }
    }

    private static String readSmallFile(File file) {
        try {
            // A missing path, a non-regular file, more than 4096 bytes or a read error gives "",
            // which updateSupport treats as no active model.
            if (!file.isFile() || file.length() > 4096) return "";
            return new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    private void snackbar(String message) {
        // Every notice is a short snackbar on the activity's content view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }
}
