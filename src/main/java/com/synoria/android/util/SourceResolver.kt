package com.synoria.android.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import java.security.MessageDigest

/**
 * Resolves the source app and its signing certificate for a shared URI.
 *
 * The owner of the `content://` authority — i.e. the result of
 * `PackageManager.resolveContentProvider` — is taken as "the source app".
 * This is whichever app registered that provider authority, not
 * necessarily the originator of the document.
 */
object SourceResolver {

    /**
     * Resolve [AttestedSource] for a shared [uri] of the given [intentType]
     * (the share intent's declared mime). Throws [IllegalStateException] with a
     * user-facing message if the URI is not a `content://` URI with an
     * authority, the provider or its package cannot be found, or the signing
     * certificate cannot be read.
     */
    fun resolve(context: Context, uri: Uri, intentType: String?): AttestedSource {
        // Prefer the share's declared type; otherwise ask the resolver, else
        // fall back to PDF.
        val mime = intentType ?: runCatching { context.contentResolver.getType(uri) }
            .getOrNull() ?: "application/pdf"
        val authority = uri.authority
        val scheme = uri.scheme?.lowercase()

        // content:// with an authority → resolve the registered provider owner.
        if (scheme == "content" && !authority.isNullOrBlank()) {
            // A null result means no provider is resolvable for this authority, and the share is
            // rejected.
            val provider = context.packageManager.resolveContentProvider(authority, 0)
                ?: throw IllegalStateException(
                    "No content provider for authority=$authority",
                )
            val packageName = provider.packageName
                ?: throw IllegalStateException("Content provider has no packageName")
            val label = appLabel(context, packageName)
            val cert = signingCertSha256(context, packageName)
                ?: throw IllegalStateException("Could not read signing certificate for $packageName")
            return AttestedSource(
                packageName = packageName,
                appLabel = label,
                certSha256 = cert,
                authority = authority,
                mime = mime,
                resolution = "content_provider_owner",
            )
        }
        // Any other scheme has no provider to walk and no identity — stop.
        throw IllegalStateException(
            "This share is not a content:// URI owned by an app provider (scheme=${uri.scheme}). " +
                "Ask the source app to share via its content provider.",
        )
    }

    /**
     * Any failure, including an unknown package, gives a null label instead of aborting resolve,
     * since the label is only for display.
     */
    private fun appLabel(context: Context, packageName: String): String? = runCatching {
        val pm = context.packageManager
        val ai = pm.getApplicationInfo(packageName, 0)
        pm.getApplicationLabel(ai)?.toString()
    }.getOrNull()

    /**
     * SHA-256 of the source app's primary signing certificate, lowercase hex
     * with no separators.
     * API 28+ uses `signingInfo.signingCertificateHistory` (with
     * `apkContentsSigners` for multi-signer); the legacy path uses
     * `PackageInfo.signatures`.
     */
    fun signingCertSha256(context: Context, packageName: String): String? {
        val pm = context.packageManager
        val sigs: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // GET_SIGNING_CERTIFICATES — required for signingInfo.
            @Suppress("DEPRECATION")
            val pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // A null signingInfo yields null rather than an empty fingerprint.
            val info = pi.signingInfo ?: return null
            // When the APK has several signers, the current signer set is used instead of the
            // rotation history.
            if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            val pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            pi.signatures ?: return null
        }
        // Only the first signer is hashed, and any others are ignored. An empty array yields null,
        // which resolve turns into an IllegalStateException.
        val primary = sigs.firstOrNull() ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(primary.toByteArray())
        // %02x prints each byte as two unsigned hex digits, so -1 becomes "ff" and 10 becomes
        // "0a". A 32-byte SHA-256 digest gives 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
