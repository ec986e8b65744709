package dev.beldevo.transcribe;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Immutable metadata for one installable or cataloged model.
 */
public final class ModelDescriptor {

    /** Normalized size tiers. */
    public enum SizeTier {
        /**
         * Assigned from byteSize by sizeTier.
         */
        COMPACT,
        PHONE_FRIENDLY,
        LARGE,
        VERY_LARGE
    }

    /** Three-state capability metadata. */
    public enum Capability {
        SUPPORTED,
        UNSUPPORTED,
        UNKNOWN
    }

    /** Where the descriptor's bytes come from. */
    public enum Provenance {
        /**
         * Only this provenance can pass isVerifiedDownload.
         */
        EXACT_PINNED,
        SOURCE_LINK_ONLY,
        USER_IMPORTED
    }

    /** Internal identifier. */
    public final String id;
    /** Model name shown to users. */
    public final String displayName;
    /** Architecture family. */
    public final String architecture;
    /** Runtime backend key. */
    public final String backend;
    /** Archive/cache file name. */
    public final String fileName;
    /** Expected archive size. Zero means the descriptor is not a verifiable download. */
    public final long byteSize;
    /** Expected SHA-256 digest in lowercase hex, or null. */
    public final String sha256;
    /** Direct download URL, or null. */
    public final String downloadUrl;
    /** Upstream source page. */
    public final String sourceUrl;
    /** License identifier. */
    public final String licenseId;
    /** License URL. */
    public final String licenseUrl;
    /** Supported Android ABIs. */
    public final Set<String> abis;
    /** Whether the native code requires dot-product instructions. */
    public final boolean requiresDotProduct;
    /** Whether the native code requires half-precision support. */
    public final boolean requiresFp16;
    /** Language codes covered by the model. */
    public final Set<String> languages;
    /** Whether the model supports language detection. */
    public final Capability languageDetection;
    /** Whether the model supports translation. */
    public final Capability translation;
    /** Whether the model supports streaming recognition. */
    public final Capability streaming;
    /** Whether prompt parameters are meaningful for this model. */
    public final Capability prompt;
    /** Minimum RAM estimate for the model. */
    public final long minimumRamBytes;
    /** Minimum free storage needed to install the model. */
    public final long minimumFreeBytes;
    /** Where the descriptor's bytes come from. */
    public final Provenance provenance;
    /** Whether this is an auxiliary artifact rather than a selectable model. */
    public final boolean auxiliary;
    /** Whether the model supports choosing the spoken language. */
    public final Capability languageChoice;

    /** Creates a non-auxiliary descriptor. */
    public ModelDescriptor(String id, String displayName, String architecture, String backend,
            String fileName, long byteSize, String sha256, String downloadUrl, String sourceUrl,
            String licenseId, String licenseUrl, Set<String> abis, boolean requiresDotProduct,
            boolean requiresFp16, Set<String> languages, Capability languageDetection,
            Capability translation, Capability streaming, Capability prompt,
            long minimumRamBytes, long minimumFreeBytes, Provenance provenance) {
        // Plain descriptors are never auxiliary.
        this(id, displayName, architecture, backend, fileName, byteSize, sha256, downloadUrl,
                sourceUrl, licenseId, licenseUrl, abis, requiresDotProduct, requiresFp16,
                languages, languageDetection, translation, streaming, prompt,
                minimumRamBytes, minimumFreeBytes, provenance, false);
    }

    /** Creates a descriptor whose language choice capability is unknown. */
    public ModelDescriptor(String id, String displayName, String architecture, String backend,
            String fileName, long byteSize, String sha256, String downloadUrl, String sourceUrl,
            String licenseId, String licenseUrl, Set<String> abis, boolean requiresDotProduct,
            boolean requiresFp16, Set<String> languages, Capability languageDetection,
            Capability translation, Capability streaming, Capability prompt,
            long minimumRamBytes, long minimumFreeBytes, Provenance provenance,
            boolean auxiliary) {
        // Callers that do not state language choice get UNKNOWN, not UNSUPPORTED.
        this(id, displayName, architecture, backend, fileName, byteSize, sha256, downloadUrl,
                sourceUrl, licenseId, licenseUrl, abis, requiresDotProduct, requiresFp16,
                languages, languageDetection, translation, streaming, prompt,
                minimumRamBytes, minimumFreeBytes, provenance, auxiliary, Capability.UNKNOWN);
    }

    /**
     * Creates an immutable descriptor.
     */
    public ModelDescriptor(String id, String displayName, String architecture, String backend,
            String fileName, long byteSize, String sha256, String downloadUrl, String sourceUrl,
            String licenseId, String licenseUrl, Set<String> abis, boolean requiresDotProduct,
            boolean requiresFp16, Set<String> languages, Capability languageDetection,
            Capability translation, Capability streaming, Capability prompt,
            long minimumRamBytes, long minimumFreeBytes, Provenance provenance,
            boolean auxiliary, Capability languageChoice) {
        this.id = id;
        this.displayName = displayName;
        this.architecture = architecture;
        this.backend = backend;
        this.fileName = fileName;
        this.byteSize = byteSize;
        this.sha256 = sha256;
        this.downloadUrl = downloadUrl;
        this.sourceUrl = sourceUrl;
        this.licenseId = licenseId;
        this.licenseUrl = licenseUrl;
        // Copying keeps later changes to the caller's set out of this descriptor and keeps the
        // caller's iteration order; a null set throws NullPointerException here.
        this.abis = Collections.unmodifiableSet(new LinkedHashSet<String>(abis));
        this.requiresDotProduct = requiresDotProduct;
        this.requiresFp16 = requiresFp16;
        // supportsLanguage looks up only the bare language subtag, so an entry stored as "en-US"
        // never matches any tag.
        this.languages = Collections.unmodifiableSet(new LinkedHashSet<String>(languages));
        this.languageDetection = languageDetection;
        this.translation = translation;
        this.streaming = streaming;
        this.prompt = prompt;
        this.minimumRamBytes = minimumRamBytes;
        this.minimumFreeBytes = minimumFreeBytes;
        this.provenance = provenance;
        this.auxiliary = auxiliary;
        this.languageChoice = languageChoice;
    }

    /** Returns true only for pinned entries with a size, a SHA-256 digest and an HTTPS URL. */
    public boolean isVerifiedDownload() {
        return provenance == Provenance.EXACT_PINNED
                && byteSize > 0
                && sha256 != null && sha256.matches("[0-9a-f]{64}")
                && downloadUrl != null && downloadUrl.startsWith("https://");
    }

    /** Normalized size classification. */
    public SizeTier sizeTier() {
        // The bounds are binary and exclusive: 128 MiB is 134,217,728 bytes, and a file of exactly
        // that size is PHONE_FRIENDLY. Zero or negative sizes fall into COMPACT.
        if (byteSize < 128L * 1024L * 1024L) {
            return SizeTier.COMPACT;
        }
        if (byteSize < 768L * 1024L * 1024L) {
            return SizeTier.PHONE_FRIENDLY;
        }
        // The 2L keeps this product a long: 2 * 1024^3 = 2,147,483,648, which is above
        // Integer.MAX_VALUE and would overflow in int arithmetic.
        if (byteSize < 2L * 1024L * 1024L * 1024L) {
            return SizeTier.LARGE;
        }
        return SizeTier.VERY_LARGE;
    }

    /**
     * Returns whether the model lists the requested language; with no language
     * given, returns whether it supports language detection.
     */
    public boolean supportsLanguage(String tag) {
        // A null or blank tag means no language was chosen, so only detection matters. UNKNOWN
        // counts as unsupported.
        if (tag == null || tag.trim().isEmpty()) {
            return languageDetection == Capability.SUPPORTED;
        }
        // Only the primary language subtag is compared. "pt-BR" becomes "pt" and "EN" becomes
        // "en". A tag whose first subtag is not well formed, such as "en_US", yields an empty
        // language and returns false.
        final String language = Locale.forLanguageTag(tag).getLanguage();
        return !language.isEmpty() && languages.contains(language);
    }
}
