/*
 * Opens DetailsActivity over a MockWebServer with a stored key, so no registration request is
 * made. The tests check how the fields, the email status line, the resend button and the result
 * text follow the stored details and the profile replies. settle waits for the activity's
 * coroutines, so each assertion sees the screen after all network work from the last action has
 * ended.
 */
package com.synoria.android.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.synoria.android.MockApiTest
import com.synoria.android.data.MyDetails
import com.synoria.android.databinding.ActivityDetailsBinding
import com.synoria.android.idleUntil
import kotlinx.coroutines.job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest : MockApiTest() {
    private lateinit var activity: DetailsActivity

    private fun open(): ActivityDetailsBinding {
        store.attestorKey = "key"
        activity = Robolectric.buildActivity(DetailsActivity::class.java).setup().get()
        return ActivityDetailsBinding(activity.findViewById<View>(android.R.id.content)!!)
    }

    /**
     * lifecycleScope's job has one child for each coroutine still running, so when none are left,
     * the launched work, including its return to the main thread, is done.
     */
    private fun settle() = idleUntil { activity.lifecycleScope.coroutineContext.job.children.none() }

    private fun profile(verified: Boolean, email: String) =
        JSONObject().put("profile", JSONObject().put("emailVerified", verified).put("email", email)).toString()

    @Test
    fun openingFillsTheFieldsAndRefreshesTheStatus() {
        store.details = MyDetails("Ada", "ada@example.com", "123", "1 Road")
        reply(profile(true, "ada@example.com"))
        val b = open()
        assertEquals(listOf("Ada", "ada@example.com", "123", "1 Road"), listOf(b.fullName, b.email, b.phone, b.address).map { it.text.toString() })
        idleUntil { b.emailStatus.text == "✓ Email verified" }
        val get = request()
        assertEquals("GET /api/v1/attestors/me/profile", "${get.method} ${get.path}")
        assertEquals("Bearer key", get.getHeader("Authorization"))

        // The second activity's refresh fails, yet the status stays verified from what the first
        // refresh stored; a total of two requests shows that the refresh was still attempted.
        reply("{}", 500)
        val again = open()
        settle()
        assertEquals(2, server.requestCount)
        assertEquals("✓ Email verified", again.emailStatus.text.toString())
    }

    @Test
    fun savingFollowsTheVerificationEmailOrKeepsTheDetailsOnTheDevice() {
        val b = open()
        fun save(body: String, code: Int = 200): String {
            reply(body, code)
            b.save.performClick()
            settle()
            return b.result.text.toString()
        }
        b.fullName.setText(" Ada ")
        b.email.setText("ada@example.com")
        // The new email is unverified and the server reports the verification email as sent; a
        // successful POST clears the dirty flag.
        assertEquals("Saved. Verification email sent — open the link to verify.",
            save(JSONObject(profile(false, "ada@example.com")).put("verificationEmail", "sent").toString()))
        val post = request()
        assertEquals("POST /api/v1/attestors/me/profile", "${post.method} ${post.path}")
        assertEquals("Ada", JSONObject(post.body.readUtf8()).getString("fullName"))
        assertFalse(store.detailsDirty)

        // A failed send appends the server's error text after the fixed sentence.
        assertEquals("Saved locally, but the verification email couldn’t be sent. No mailbox",
            save("""{"verificationEmail":"failed","error":"No mailbox"}"""))
        assertEquals("Saved. Your details will be attached to new proofs.", save("{}"))

        b.phone.setText("555")
        // An HTTP error keeps the edited details on the device, marks them dirty and shows the
        // server's error text in parentheses.
        assertEquals("Saved on this device; will sync on next proof. (down)", save("""{"error":"down"}""", 503))
        assertEquals("555", store.details.phone)
        assertTrue(store.detailsDirty)
    }

    @Test
    fun emailStatusAndResend() {
        // The cached verification belongs to a different address from the saved one, so the screen
        // shows the email as unverified and offers resend, even though the refresh made on opening
        // fails.
        store.setProfileStatus(emailVerified = true, phoneVerified = false, email = "old@example.com")
        store.details = MyDetails(email = "new@example.com")
        reply("{}", 500)
        val b = open()
        settle()
        assertEquals("Email not verified — check your inbox for the confirmation link.", b.emailStatus.text.toString())
        assertEquals(View.VISIBLE, b.resend.visibility)

        reply(profile(true, "new@example.com"))
        b.resend.performClick()
        settle()
        // Skips the failed refresh request made when the activity opened.
        request()
        assertEquals("POST /api/v1/attestors/me/verify-email", request().let { "${it.method} ${it.path}" })
        assertEquals("Verification email sent. Check inbox (and spam).", b.result.text.toString())
        assertEquals("✓ Email verified", b.emailStatus.text.toString())
        assertEquals(View.GONE, b.resend.visibility)

        // A blank email clears the status line and hides resend.
        b.email.setText(" ")
        reply(profile(false, ""))
        b.save.performClick()
        settle()
        assertEquals("", b.emailStatus.text.toString())
        assertEquals(View.GONE, b.resend.visibility)
    }
}
