/*
 * Plays the part of another installed app that shares a PDF. install registers a package with a
 * signing set and an exported provider, then creates that provider so content URIs under its
 * authority open real files. share builds the ACTION_SEND intent carrying such a URI. install must
 * run before anything opens a URI from share, because until then no provider answers the
 * authority.
 */
package com.synoria.android

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Stand-in for another app that shares a PDF: a content provider that serves files by their path. */
class SourceAppProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/pdf"
    /**
     * The URI path is taken as the file path and mode is ignored, so every file opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** Installs the stand-in source app in Robolectric's package manager, signed by [signers]. */
object SourceApp {
    const val PACKAGE = "com.example.files"
    const val AUTHORITY = "com.example.files.provider"
    /**
     * CERT_SHA256 is tied to these 64 bytes, 0 through 63; if one changes, the other must change
     * with it.
     */
    val CERT = Signature(ByteArray(64) { it.toByte() })
    /** SHA-256 of CERT's bytes, in lowercase hex. */
    const val CERT_SHA256 = "fdeab9acf3710362bd2658cdc9a29e8f9c757fcf9811603a8c447cd1d9151108"

    fun install(vararg signers: Signature = arrayOf(CERT)) {
        val provider = ProviderInfo().apply {
            authority = AUTHORITY
            packageName = PACKAGE
            name = SourceAppProvider::class.java.name
            exported = true
        }
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(*signers))
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE; nonLocalizedLabel = "Files" }
            providers = arrayOf(provider)
            signingInfo = signing
        })
        // The package entry only describes the provider; this creates and attaches a live
        // instance, so resolver calls on AUTHORITY reach openFile and getType.
        Robolectric.buildContentProvider(SourceAppProvider::class.java).create(provider)
    }

    /** The share another app sends for [file]. */
    fun share(file: File): Intent = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://$AUTHORITY${file.absolutePath}"))
}
