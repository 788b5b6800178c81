/*
 * Checks that SourceResolver names the app that owns a shared content URI's provider, along with
 * its label, its signer fingerprint, and the provider's authority and type. It also checks that
 * URIs no installed provider serves are refused.
 */
package com.synoria.android.util

import android.content.pm.Signature
import android.net.Uri
import com.synoria.android.SourceApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SourceResolverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val shared = Uri.parse("content://${SourceApp.AUTHORITY}/doc.pdf")

    @Test
    fun theSourceIsTheProviderOwnerWithItsFirstSignersFingerprint() {
        SourceApp.install(SourceApp.CERT)
        // No type is passed in, and the expected type is what SourceAppProvider.getType returns.
        val source = SourceResolver.resolve(app, shared, null)
        assertEquals(AttestedSource(SourceApp.PACKAGE, "Files", SourceApp.CERT_SHA256, SourceApp.AUTHORITY, "application/pdf", "content_provider_owner"), source)
    }

    @Test
    fun severalSignersUseTheCurrentSignerSet() {
        // With two signers, the fingerprint is still CERT's, the first of the set.
        SourceApp.install(SourceApp.CERT, Signature("0a0b"))
        assertEquals(SourceApp.CERT_SHA256, SourceResolver.signingCertSha256(app, SourceApp.PACKAGE))
    }

    @Test
    fun aUriNoProviderServesIsRefused() {
        // Before install, the authority has no provider, even when a type is given.
        val noProvider = assertThrows(IllegalStateException::class.java) { SourceResolver.resolve(app, shared, "application/pdf") }
        assertEquals("No content provider for authority=${SourceApp.AUTHORITY}", noProvider.message)
        // A file URI is refused, and the message names its scheme.
        val file = assertThrows(IllegalStateException::class.java) { SourceResolver.resolve(app, Uri.fromFile(File("/tmp/a.pdf")), null) }
        assertTrue(file.message!!.startsWith("This share is not a content:// URI owned by an app provider (scheme=file)."))
    }
}
