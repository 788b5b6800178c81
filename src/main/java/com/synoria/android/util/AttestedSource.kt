package com.synoria.android.util

/**
 * The source attestation bundle: the package, label and signing-certificate
 * fingerprint of the app that served a shared file.
 */
data class AttestedSource(
    /** Source app package name (the content provider's owning package). */
    val packageName: String,
    /** Human-readable app label, for display only. */
    val appLabel: String?,
    /** SHA-256 fingerprint of the source app's signing certificate (lowercase hex). */
    val certSha256: String,
    /** The content URI authority that served the file. */
    val authority: String?,
    /** MIME type reported for the share. */
    val mime: String?,
    /** How the source was resolved: "content_provider_owner" (see SourceResolver). */
    val resolution: String,
)
