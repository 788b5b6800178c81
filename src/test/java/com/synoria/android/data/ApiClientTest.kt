/*
 * Drives ApiClient against a MockWebServer that serves queued replies in request order. Each test
 * then reads back the recorded requests and the AttestorStore to check registration, error
 * messages, the dirty flag on saved details and the multipart upload.
 */
package com.synoria.android.data

import com.synoria.android.MockApiTest
import com.synoria.android.util.AttestedSource
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest : MockApiTest() {
    private val client = ApiClient(store)

    @Test
    fun registersOnceAndPrefersTheServersErrorText() {
        // The store has no key yet, so the first refreshProfile registers with this reply and then
        // fetches the profile with the next one.
        reply("""{"apiKey":"key","attestorId":"a1"}""")
        reply("""{"profile":{"emailVerified":true,"email":"a@b.c"}}""")
        reply("""{"error":"slow down"}""", 429)
        reply("<html>", 500)
        assertEquals(ProfileStatus(true, false, "a@b.c"), client.refreshProfile())
        // When the body is JSON, its error text becomes the message instead of the status code; a
        // body that is not JSON falls back to HTTP and the code, as the next assertion shows.
        assertEquals("slow down", assertThrows(IllegalStateException::class.java) { client.refreshProfile() }.message)
        assertEquals("HTTP 500", assertThrows(IllegalStateException::class.java) { client.resendVerificationEmail() }.message)
        assertEquals("/api/v1/attestors/register", request().path)
        // Only the first request lacks the key: registration happens once, and the three later
        // calls reuse the key it returned.
        repeat(3) { assertEquals("Bearer key", request().getHeader("Authorization")) }
        assertEquals("a1", store.attestorId)
    }

    @Test
    fun detailsAreStoredTrimmedAndStayDirtyUntilTheProfilePostSucceeds() {
        store.attestorKey = "key"
        reply("{}", 500)
        assertThrows(IllegalStateException::class.java) { client.saveProfile(MyDetails(" Ada ", " a@b.c ")) }
        assertEquals(MyDetails("Ada", "a@b.c"), store.details)
        assertTrue(store.detailsDirty)
        reply("{}")
        client.syncDetailsIfDirty()
        // Discards the failed POST so that the next request taken is the sync.
        request()
        assertEquals("Ada", org.json.JSONObject(request().body.readUtf8()).getString("fullName"))
        assertFalse(store.detailsDirty)
    }

    @Test
    fun aFailingSyncDoesNotStopTheUploadAndOptionalPartsAreLeftOut() {
        store.attestorKey = "key"
        store.details = MyDetails("Ada")
        // This 500 answers the details sync that the upload tries first; the upload still gets the
        // second reply, and the details stay dirty.
        reply("{}", 500)
        reply("""{"attestId":"x1","verifyUrl":"https://v/x1","pdfBase64":"${Base64.getEncoder().encodeToString("%PDF-s".toByteArray())}"}""")
        val source = AttestedSource("com.example", null, "ab12", null, null, "content_provider_owner")
        val result = client.attestAppShare("%PDF-1.4".toByteArray(), source)
        assertEquals("%PDF-s", String(result.pdfBytes))
        assertEquals("https://v/x1", result.shortUrl)
        assertTrue(store.detailsDirty)
        request()
        val form = request().body.readUtf8()
        assertTrue("name=\"packageName\"" in form && "application/pdf" in form)
        assertFalse("name=\"appLabel\"" in form || "name=\"authority\"" in form)
    }
}
