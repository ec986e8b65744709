/*
 * Holds a fixed set of model descriptors built once at class load. The list contains a default
 * entry whose size, hash and download URL come from DefaultModelContract, plus seven entries built
 * by whisper(). A language detector sits outside the list. Lookups scan the list by file name, and
 * the default is offered for a locale only when it covers that language.
 */
package dev.beldevo.transcribe;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The models the app knows by file name. Only the default model has a pinned size and SHA-256
 * (DefaultModelContract); the other entries are source links, not verified downloads.
 */
final class ModelCatalog {
    /**
     * Bytes in one mebibyte, 1048576; the memory and storage figures below are given in MiB and
     * multiplied by this.
     */
    private static final long MIB = 1024L * 1024L;
    private static final Set<String> ARM64 = Collections.singleton("arm64-v8a");
    /**
     * Space-separated codes become an insertion-ordered set, so duplicates collapse and iteration
     * keeps this order.
     */
    private static final Set<String> PARAKEET_LANGUAGES = languages("bg hr cs da nl en et fi fr de"
            + " el hu it lv lt mt pl pt ro sk sl es sv ru uk");
    private static final Set<String> WHISPER_LANGUAGES = languages("en zh de es ru ko fr ja pt tr pl"
            + " ca nl ar sv it id hi fi vi he uk el ms cs ro da hu ta no th ur hr bg lt la mi ml cy sk"
            + " te fa lv bn sr az sl kn et mk br eu is hy ne mn bs kk sq sw gl mr pa si km sn yo so af"
            + " oc ka be tg sd gu am yi lo uz fo ht ps tk nn mt sa lb my bo tl mg as tt haw ln ha ba"
            + " jw su yue");

    /**
     * Memory is 2048 MiB (2147483648 bytes), and storage is the pinned file size plus 64 MiB of
     * headroom.
     */
    private static final ModelDescriptor DEFAULT = new ModelDescriptor(
            "parakeet-tdt-0.6b-v3", "Parakeet TDT 0.6B v3", "parakeet", "ggml",
            DefaultModelContract.FILE_NAME, DefaultModelContract.BYTE_SIZE,
            DefaultModelContract.SHA256, DefaultModelContract.DOWNLOAD_URL,
            "https://huggingface.co/handy-computer/parakeet-tdt-0.6b-v3-gguf", "CC-BY-4.0",
            "https://creativecommons.org/licenses/by/4.0/", ARM64, false, false,
            PARAKEET_LANGUAGES, ModelDescriptor.Capability.SUPPORTED,
            ModelDescriptor.Capability.UNSUPPORTED, ModelDescriptor.Capability.UNKNOWN,
            ModelDescriptor.Capability.UNSUPPORTED, 2048 * MIB,
            DefaultModelContract.BYTE_SIZE + 64 * MIB, ModelDescriptor.Provenance.EXACT_PINNED);

    /**
     * Passes 0 and nulls where DEFAULT has its pinned size, hash and URL. Because it is not in
     * MODELS, it is reached only through languageId or the last check in findByFileName.
     */
    private static final ModelDescriptor LANGUAGE_ID = new ModelDescriptor(
            "language-id", "Language detector", "classifier", "ggml", "language-id.gguf", 0, null,
            null, null, null, null, ARM64, false, false, WHISPER_LANGUAGES,
            ModelDescriptor.Capability.SUPPORTED, ModelDescriptor.Capability.UNSUPPORTED,
            ModelDescriptor.Capability.UNSUPPORTED, ModelDescriptor.Capability.UNSUPPORTED,
            256 * MIB, 128 * MIB, ModelDescriptor.Provenance.SOURCE_LINK_ONLY, true);

    /**
     * findByFileName returns the earliest match, so DEFAULT takes precedence over any later entry
     * with the same file name.
     */
    private static final List<ModelDescriptor> MODELS = Arrays.asList(DEFAULT,
            whisper("whisper-tiny.en", "tiny.en", Collections.singleton("en"), false, 256, 64),
            whisper("whisper-tiny", "tiny", WHISPER_LANGUAGES, true, 256, 64),
            whisper("whisper-base", "base", WHISPER_LANGUAGES, true, 384, 128),
            whisper("whisper-small", "small", WHISPER_LANGUAGES, true, 1024, 512),
            whisper("whisper-medium", "medium", WHISPER_LANGUAGES, true, 2048, 1024),
            whisper("whisper-large-v3-turbo", "large-v3-turbo", WHISPER_LANGUAGES, false, 2048, 1024),
            whisper("whisper-large-v3", "large-v3", WHISPER_LANGUAGES, true, 3072, 2048));

    private ModelCatalog() {}

    private static Set<String> languages(String codes) {
        return new LinkedHashSet<>(Arrays.asList(codes.split(" ")));
    }

    /** Whisper entries link to their source; size and hash are not pinned. */
    private static ModelDescriptor whisper(String id, String size, Set<String> languages,
            boolean translates, long ramMib, long storageMib) {
        // A one-language set, such as the single en of tiny.en, makes the entry not multilingual,
        // which sets both multilingual capability arguments to UNSUPPORTED.
        boolean multilingual = languages.size() > 1;
        // The file name is the id plus -Q4_K_M.gguf, for example whisper-base-Q4_K_M.gguf. For
        // whisper-base, 384 and 128 MiB become 402653184 and 134217728 bytes.
        return new ModelDescriptor(id, "Whisper " + size, "whisper", "ggml", id + "-Q4_K_M.gguf",
                0, null, null, "https://huggingface.co/openai/whisper-" + size, "MIT",
                "https://opensource.org/licenses/MIT", ARM64, false, false, languages,
                multilingual ? ModelDescriptor.Capability.SUPPORTED : ModelDescriptor.Capability.UNSUPPORTED,
                translates ? ModelDescriptor.Capability.SUPPORTED : ModelDescriptor.Capability.UNSUPPORTED,
                ModelDescriptor.Capability.UNSUPPORTED, ModelDescriptor.Capability.SUPPORTED,
                ramMib * MIB, storageMib * MIB, ModelDescriptor.Provenance.SOURCE_LINK_ONLY, false,
                multilingual ? ModelDescriptor.Capability.SUPPORTED : ModelDescriptor.Capability.UNSUPPORTED);
    }

    /**
     * A null or unknown name matches nothing and yields null; the language detector is checked
     * only after the main list.
     */
    public static ModelDescriptor findByFileName(String fileName) {
        for (ModelDescriptor model : MODELS) {
            if (model.fileName.equals(fileName)) return model;
        }
        return LANGUAGE_ID.fileName.equals(fileName) ? LANGUAGE_ID : null;
    }

    /** The verified default when it covers the language (or none is given), else null. */
    public static ModelDescriptor localePreferredBalanced(String languageTag) {
        // A null or empty tag returns DEFAULT without consulting its language set.
        return languageTag == null || languageTag.isEmpty() || DEFAULT.supportsLanguage(languageTag)
                ? DEFAULT : null;
    }

    public static ModelDescriptor verifiedDefault() {
        return DEFAULT;
    }

    /** The auxiliary language detector, installed under aux-models. */
    public static ModelDescriptor languageId() {
        return LANGUAGE_ID;
    }
}
