/*
 * Picks a speech model file for a device and a transcription request, or reports why none fits.
 * recommend asks candidateFor for a model. candidateFor tries a goal-specific file, and for the
 * balanced goal first a locale-preferred model and a verified default. It then walks a fixed
 * fallback order, testing each file with hardCompatible and languageCompatible. recommend runs the
 * same checks again on whatever comes back and turns each failed check into a Reason. A model is
 * handed back only when no check fails; otherwise the result has a null model and the collected
 * reasons, ending in NO_SAFE_MATCH.
 */
package dev.beldevo.transcribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ModelRecommendation {
    private ModelRecommendation() {}

    public enum Status { RECOMMENDED, NO_SAFE_MATCH }
    public enum Goal { BALANCED, COMPACT, MULTILINGUAL, TRANSLATE, QUALITY }
    public enum Reason {
        ABI_UNSUPPORTED,
        CPU_FEATURE_MISSING,
        INSUFFICIENT_RAM,
        INSUFFICIENT_STORAGE,
        LANGUAGE_UNSUPPORTED,
        FEATURE_UNSUPPORTED,
        NO_SAFE_MATCH
    }

    /**
     * Hardware facts that each model's requirements are compared against; RAM and storage are byte
     * counts that must be at least the model's minimums.
     */
    public static final class DeviceProfile {
        public final boolean arm64;
        public final boolean dotProduct;
        public final boolean fp16;
        public final long totalRamBytes;
        public final long freeStorageBytes;
        public final Double benchmarkRealtimeFactor;

        public DeviceProfile(boolean arm64, boolean dotProduct, boolean fp16, long totalRamBytes,
                             long freeStorageBytes, Double benchmarkRealtimeFactor) {
            this.arm64 = arm64;
            this.dotProduct = dotProduct;
            this.fp16 = fp16;
            this.totalRamBytes = totalRamBytes;
            this.freeStorageBytes = freeStorageBytes;
            this.benchmarkRealtimeFactor = benchmarkRealtimeFactor;
        }
    }

    public static final class Request {
        public final String languageTag;
        public final boolean translation;
        public final Goal goal;

        public Request(String languageTag, boolean translation) {
            // The two-argument form derives the goal: translation true gives TRANSLATE, false
            // gives BALANCED.
            this(languageTag, translation, translation ? Goal.TRANSLATE : Goal.BALANCED);
        }

        public Request(String languageTag, boolean translation, Goal goal) {
            // A null tag or "auto" in any case, with or without surrounding spaces, becomes the
            // empty tag, which the checks treat as no language constraint; " Auto " gives "" while
            // " de " gives "de".
            this.languageTag = languageTag == null || languageTag.trim().equalsIgnoreCase("auto")
                    ? "" : languageTag.trim();
            this.translation = translation;
            this.goal = goal == null ? Goal.BALANCED : goal;
        }
    }

    public static final class Result {
        public final Status status;
        public final ModelDescriptor model;
        public final List<Reason> reasons;

        public Result(Status status, ModelDescriptor model, List<Reason> reasons) {
            this.status = status;
            this.model = model;
            // The reasons are copied into an unmodifiable list, so later changes to the caller's
            // list do not show in the result.
            this.reasons = Collections.unmodifiableList(new ArrayList<>(reasons));
        }
    }

    /**
     * Returns the first acceptable model in preference order. When nothing passes, it returns the
     * wanted file anyway (null if the catalog lacks it), so recommend can list why that file
     * fails.
     */
    private static ModelDescriptor candidateFor(Request request, DeviceProfile profile) {
        String wantedName;
        switch (request.goal) {
            // The English-only tiny file is chosen only when the tag's language part is "en":
            // "en-GB" qualifies, while the empty auto tag gives "" and gets the multilingual tiny
            // file.
            case COMPACT: wantedName = "en".equals(Locale.forLanguageTag(request.languageTag).getLanguage())
                    ? "whisper-tiny.en-Q4_K_M.gguf" : "whisper-tiny-Q4_K_M.gguf"; break;
            case QUALITY: wantedName = "whisper-large-v3-Q4_K_M.gguf"; break;
            case MULTILINGUAL:
            case TRANSLATE: wantedName = "whisper-small-Q4_K_M.gguf"; break;
            // BALANCED lands here, since it has no case of its own.
            default:
                // The locale-preferred candidate is checked only against hardware, not
                // languageCompatible; translation requests skip both it and the verified default.
                if (!request.translation) {
                    ModelDescriptor languageCandidate = ModelCatalog.localePreferredBalanced(request.languageTag);
                    if (languageCandidate != null && hardCompatible(languageCandidate, profile)) return languageCandidate;
                }
                ModelDescriptor verifiedDefault = ModelCatalog.verifiedDefault();
                if (!request.translation && (request.languageTag.isEmpty()
                        || verifiedDefault.supportsLanguage(request.languageTag))
                        && hardCompatible(verifiedDefault, profile)) return verifiedDefault;
                // When neither balanced shortcut applies, the small file becomes the wanted model
                // for the checks below.
                wantedName = "whisper-small-Q4_K_M.gguf"; break;
        }
        ModelDescriptor wanted = ModelCatalog.findByFileName(wantedName);
        // The wanted file must pass both hardware and language checks; a missing catalog entry
        // gives null and moves on to the ordered fallbacks.
        if (wanted != null && hardCompatible(wanted, profile) && languageCompatible(wanted, request)) return wanted;
        String[] ordered;
        switch (request.goal) {
            case COMPACT:
                ordered = new String[] { "whisper-tiny-Q4_K_M.gguf", "whisper-base-Q4_K_M.gguf",
                        "whisper-small-Q4_K_M.gguf", "whisper-medium-Q4_K_M.gguf",
                        "whisper-large-v3-turbo-Q4_K_M.gguf", "whisper-large-v3-Q4_K_M.gguf" };
                break;
            case QUALITY:
                ordered = new String[] { "whisper-medium-Q4_K_M.gguf", "whisper-small-Q4_K_M.gguf",
                        "whisper-base-Q4_K_M.gguf", "whisper-tiny-Q4_K_M.gguf" };
                break;
            // Balanced, multilingual and translate goals try small first, then the larger models,
            // and only after those the base and tiny files.
            default:
                ordered = new String[] { "whisper-small-Q4_K_M.gguf", "whisper-medium-Q4_K_M.gguf",
                        "whisper-large-v3-turbo-Q4_K_M.gguf", "whisper-large-v3-Q4_K_M.gguf",
                        "whisper-base-Q4_K_M.gguf", "whisper-tiny-Q4_K_M.gguf" };
                break;
        }
        for (String fileName : ordered) {
            ModelDescriptor candidate = ModelCatalog.findByFileName(fileName);
            if (candidate != null && hardCompatible(candidate, profile) && languageCompatible(candidate, request)) return candidate;
        }
        // Reaching here means no listed file passed, so the wanted model is returned even though
        // it fails, or null.
        return wanted;
    }

    private static boolean hardCompatible(ModelDescriptor model, DeviceProfile profile) {
        // A model listing arm64-v8a among its ABIs needs an arm64 device; each CPU flag is
        // required only when the model sets it.
        return (!model.abis.contains("arm64-v8a") || profile.arm64)
                && (!model.requiresDotProduct || profile.dotProduct)
                && (!model.requiresFp16 || profile.fp16)
                && profile.totalRamBytes >= model.minimumRamBytes
                && profile.freeStorageBytes >= model.minimumFreeBytes;
    }

    private static boolean languageCompatible(ModelDescriptor model, Request request) {
        // An empty tag skips the language check; translation needs the model's capability to be
        // exactly SUPPORTED.
        if (!request.languageTag.isEmpty() && !model.supportsLanguage(request.languageTag)) return false;
        return !request.translation || model.translation == ModelDescriptor.Capability.SUPPORTED;
    }

    public static Result recommend(DeviceProfile profile, Request request) {
        ModelDescriptor model = candidateFor(request, profile);
        // A null candidate arises only when the wanted file is missing from the catalog and no
        // fallback passes.
        if (model == null) return new Result(Status.NO_SAFE_MATCH, null,
                Collections.singletonList(Reason.NO_SAFE_MATCH));

        ArrayList<Reason> reasons = new ArrayList<>();
        // These checks mirror hardCompatible and languageCompatible but record each failure
        // separately; the dot-product and fp16 gaps share CPU_FEATURE_MISSING.
        if (model.abis.contains("arm64-v8a") && !profile.arm64) reasons.add(Reason.ABI_UNSUPPORTED);
        if ((model.requiresDotProduct && !profile.dotProduct) || (model.requiresFp16 && !profile.fp16))
            reasons.add(Reason.CPU_FEATURE_MISSING);
        if (profile.totalRamBytes < model.minimumRamBytes) reasons.add(Reason.INSUFFICIENT_RAM);
        if (profile.freeStorageBytes < model.minimumFreeBytes) reasons.add(Reason.INSUFFICIENT_STORAGE);
        if (!model.supportsLanguage(request.languageTag)) reasons.add(Reason.LANGUAGE_UNSUPPORTED);
        if (request.translation && model.translation != ModelDescriptor.Capability.SUPPORTED)
            reasons.add(Reason.FEATURE_UNSUPPORTED);
        if (reasons.isEmpty()) return new Result(Status.RECOMMENDED, model, reasons);
        // Any failed check makes the result NO_SAFE_MATCH with a null model, keeping the specific
        // reasons before the final entry. For example, a device short of both RAM and storage gets
        // [INSUFFICIENT_RAM, INSUFFICIENT_STORAGE, NO_SAFE_MATCH].
        reasons.add(Reason.NO_SAFE_MATCH);
        return new Result(Status.NO_SAFE_MATCH, null, reasons);
    }
}
