/*
 * Sends PDFs to ShareActivity the way the installed source app would, with MockWebServer answering
 * the API. The tests check the status line, the stamped file kept in the cache, the requests sent,
 * and the intents behind save, share, open and verify. share waits for the progress bar to go
 * away, so each test reads the screen only after the proof has finished or failed; proved is the
 * successful path that the action tests build on.
 */
package com.synoria.android.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.View
import com.synoria.android.MockApiTest
import com.synoria.android.SourceApp
import com.synoria.android.data.MyDetails
import com.synoria.android.databinding.ActivityShareBinding
import com.synoria.android.idleUntil
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : MockApiTest() {
    private lateinit var activity: ShareActivity
    private val stamped = "%PDF-1.4 stamped".toByteArray()

    /**
     * Each call builds a new activity and replaces the one that started reads from.
     */
    private fun share(intent: Intent): ActivityShareBinding {
        activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        val b = ActivityShareBinding(activity.findViewById<View>(android.R.id.content)!!)
        idleUntil { b.progress.visibility == View.GONE }
        return b
    }

    /**
     * The file sits in the app's cache, and SourceApp's provider serves it by path, so install
     * must have run before the activity opens the URI.
     */
    private fun pdf(bytes: ByteArray) = SourceApp.share(File(app.cacheDir, "in.pdf").apply { writeBytes(bytes) })

    /**
     * The store has no key, so the queue opens with registration; the three replies are used in
     * order, ending with the attestation that carries the stamped bytes and detailsAttached true.
     */
    private fun proved(): ActivityShareBinding {
        SourceApp.install()
        reply("""{"apiKey":"key","attestorId":"a1"}""")
        reply("""{"profile":{}}""")
        reply(JSONObject().put("attestId", "x1").put("verifyUrl", "https://verify.example/v/x1")
            .put("pdfBase64", Base64.getEncoder().encodeToString(stamped)).put("detailsAttached", true).toString())
        return share(pdf("%PDF-1.4 original".toByteArray()))
    }

    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun aSharedPdfIsProvedAndStamped() {
        store.details = MyDetails(fullName = "Ada")
        val b = proved()
        // Files is the label given to the installed package, and the last clause follows from
        // detailsAttached.
        assertEquals("Verified. Shared from Files · My Details attached", b.status.text.toString())
        assertArrayEquals(stamped, File(app.cacheDir, "verified/shared-verified.pdf").readBytes())
        for (v in listOf(b.openTip, b.saveStamped, b.shareStamped, b.openResult, b.openVerify)) assertEquals(View.VISIBLE, v.visibility)
        assertEquals("/api/v1/attestors/register", request().path)
        assertEquals("Ada", JSONObject(request().body.readUtf8()).getString("fullName"))
        val upload = request()
        assertEquals("/api/v1/attest/app-share?format=json", upload.path)
        val form = upload.body.readUtf8()
        // The upload form carries the original bytes, the source package, its signer's fingerprint
        // and its label.
        for (part in listOf("%PDF-1.4 original", SourceApp.PACKAGE, SourceApp.CERT_SHA256, "Files")) assertTrue(part, part in form)
    }

    @Test
    fun errorsEndInAReadableStatusLine() {
        // This intent has no EXTRA_STREAM at all, and it is checked before SourceApp is installed.
        assertEquals("No PDF was shared.", share(Intent(Intent.ACTION_SEND).setType("application/pdf")).status.text.toString())
        SourceApp.install()
        // Four bytes, %PDF with no dash, are refused as not a PDF.
        assertEquals("Could not prove this PDF: Shared file is not a PDF", share(pdf("%PDF".toByteArray())).status.text.toString())
        // A 3 GB file, sparse on disk: a whole read of it would not fit in memory.
        val huge = File(app.cacheDir, "huge.pdf").apply { writeBytes("%PDF-".toByteArray()); RandomAccessFile(this, "rw").use { it.setLength(3L shl 30) } }
        // 3L shl 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes, far past 4 MB.
        assertEquals("Could not prove this PDF: PDF exceeds 4 MB limit", share(SourceApp.share(huge)).status.text.toString())
        // With a stored key there is no registration, so the 401 answers the upload itself, and
        // its body is quoted after the status.
        store.attestorKey = "key"
        reply("""{"error":"unknown key"}""", 401)
        val refused = share(pdf("%PDF-1.4".toByteArray()))
        assertEquals("""Could not prove this PDF: Attest failed HTTP 401: {"error":"unknown key"}""", refused.status.text.toString())
        // A failed proof leaves the save button hidden.
        assertEquals(View.GONE, refused.saveStamped.visibility)
    }

    @Test
    fun theStampedPdfIsSavedWhereTheUserPicks() {
        val b = proved()
        b.saveStamped.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.action)
        val picked = File(app.filesDir, "picked.pdf")
        // Hands back a file URI as the user's pick; the stamped bytes must end up in that file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertArrayEquals(stamped, picked.readBytes())
        assertEquals("Stamped PDF saved", b.status.text.toString())
    }

    @Test
    fun theStampedPdfIsSharedAndOpened() {
        val b = proved()
        b.shareStamped.performClick()
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser leaves out ShareActivity, so the app is not offered its own result.
        assertEquals(ComponentName(app, ShareActivity::class.java), chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)!!.single())
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.synoria.android.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver checks that the app's own files authority serves
        // the stamped copy.
        assertArrayEquals(stamped, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        b.openResult.performClick()
        // Open result also goes through a chooser, whose inner ACTION_VIEW points at the same URI
        // with the PDF type.
        val view = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(uri, view.data)
        assertEquals("application/pdf", view.type)
    }

    @Test
    fun theVerifyPageOpens() {
        // The verify page is the verifyUrl from the attestation reply.
        proved().openVerify.performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://verify.example/v/x1", view.dataString)
    }
}
