/*
 * Starts MainActivity with the manifest's launch intent and checks two things: that the details
 * summary is rebuilt from AttestorStore on each resume, and that each control starts the expected
 * intent, read back from Robolectric's record of started activities.
 */
package com.synoria.android.ui

import android.content.Intent
import android.widget.TextView
import com.synoria.android.R
import com.synoria.android.data.AttestorStore
import com.synoria.android.data.MyDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AttestorStore(app)
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Test
    fun summaryFollowsSavedDetailsOnEveryResume() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val summary = controller.get().findViewById<TextView>(R.id.detailsSummary)!!
        assertEquals(true, summary.text.startsWith("None added yet"))

        store.details = MyDetails(fullName = "Ada", email = "ada@example.com", phone = "123")
        // Pausing and then resuming runs the resume path again, which is where the summary must
        // pick up details saved in the meantime.
        controller.pause().resume()
        assertEquals("Saved: name, email (unverified), phone", summary.text.toString())

        // The verified email differs from the saved one only in letter case, and the summary still
        // shows the tick.
        store.setProfileStatus(emailVerified = true, phoneVerified = false, email = "ADA@example.com")
        controller.pause().resume()
        assertEquals("Saved: name, email ✓, phone", summary.text.toString())

        // A verification held for a different address reads as unverified.
        store.setProfileStatus(emailVerified = true, phoneVerified = false, email = "old@example.com")
        controller.pause().resume()
        assertEquals("Saved: name, email (unverified), phone", summary.text.toString())
    }

    @Test
    fun controlsOpenTheSiteTheVerifyPageAndMyDetails() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Each call clicks the view and then takes the next recorded start, consuming one entry
        // per click, so the checks stay paired with their clicks.
        fun started(id: Int): Intent {
            activity.findViewById<android.view.View>(id)!!.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        for (id in listOf(R.id.openWebsite, R.id.openWebsiteBtn)) {
            val site = started(id)
            assertEquals(Intent.ACTION_VIEW, site.action)
            assertEquals("https://website.example", site.dataString)
        }
        val verify = started(R.id.openVerify)
        assertEquals(Intent.ACTION_VIEW, verify.action)
        assertEquals("https://website.example/verify", verify.dataString)
        // My Details opens DetailsActivity by an explicit component rather than by a URL.
        assertEquals(DetailsActivity::class.java.name, started(R.id.openDetails).component?.className)
    }
}
