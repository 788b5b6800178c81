/*
 * Fills a profile form from AttestorStore, sends edits to the server through ApiClient on the IO
 * dispatcher, and shows email verification from the store's cached profile status. onCreate must
 * run first, because it creates the binding, store and client that every other method reads. Save
 * and resend disable their own button while the IO call runs and re-enable it in finally. Each
 * then calls renderEmailStatus again, so the label and the Resend visibility follow whatever
 * status the store now holds.
 */
package com.synoria.android.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.synoria.android.data.ApiClient
import com.synoria.android.data.AttestorStore
import com.synoria.android.data.MyDetails
import com.synoria.android.databinding.ActivityDetailsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * My Details screen: edits the profile details and shows whether the entered
 * email has been verified, with an option to resend the verification email.
 */
class DetailsActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDetailsBinding
    private lateinit var store: AttestorStore
    lateinit var client: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "My Details"

        store = AttestorStore(this)
        // The client gets this same store instance, and renderEmailStatus reads status only from
        // the store, so it is re-run after each client call.
        client = ApiClient(store)

        val d = store.details
        binding.fullName.setText(d.fullName)
        binding.email.setText(d.email)
        binding.phone.setText(d.phone)
        binding.address.setText(d.address)
        renderEmailStatus()

        binding.save.setOnClickListener { save() }
        binding.resend.setOnClickListener { resend() }
        // Refresh verification status when the screen opens; failures are ignored
        // and the cached status stays.
        if (d.email.isNotBlank()) {
            lifecycleScope.launch {
                try { withContext(Dispatchers.IO) { client.refreshProfile() }; renderEmailStatus() } catch (_: Throwable) {}
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Null editor text becomes an empty string, so every field of the built MyDetails is non-null;
     * the values are not trimmed here.
     */
    internal fun currentDetails() = MyDetails(
        fullName = binding.fullName.text?.toString().orEmpty(),
        email = binding.email.text?.toString().orEmpty(),
        phone = binding.phone.text?.toString().orEmpty(),
        address = binding.address.text?.toString().orEmpty(),
    )

    private fun renderEmailStatus() {
        // The email is trimmed so that spaces alone never count as an entry, and padding cannot
        // break the comparison below.
        val email = binding.email.text?.toString()?.trim().orEmpty()
        val status = store.getProfileStatus()
        if (email.isBlank()) { binding.emailStatus.text = ""; binding.resend.visibility = View.GONE; return }
        val verified = status.emailVerified && (status.email.isBlank() || status.email.equals(email, true))
        if (verified) {
            binding.emailStatus.text = "✓ Email verified"
            binding.emailStatus.setTextColor(android.graphics.Color.parseColor("#047857"))
            binding.resend.visibility = View.GONE
        } else {
            binding.emailStatus.text = "Email not verified — check your inbox for the confirmation link."
            binding.emailStatus.setTextColor(android.graphics.Color.parseColor("#B45309"))
            binding.resend.visibility = View.VISIBLE
        }
    }

    private fun save() {
        binding.save.isEnabled = false
        binding.result.text = "Saving…"
        lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { client.saveProfile(currentDetails()) }
                renderEmailStatus()
                // Any other value, including null, falls to the plain saved message. A failed
                // result with no error text ends with "Try Resend."
                binding.result.text = when (r.verificationEmail) {
                    "sent" -> "Saved. Verification email sent — open the link to verify."
                    "failed" -> "Saved locally, but the verification email couldn’t be sent. ${r.error ?: "Try Resend."}"
                    else -> "Saved. Your details will be attached to new proofs."
                }
            } catch (e: Exception) {
                // Saving to the server failed: keep the values on-device.
                store.details = currentDetails()
                binding.result.text = "Saved on this device; will sync on next proof. (${e.message})"
                renderEmailStatus()
            } finally { binding.save.isEnabled = true }
        }
    }

    private fun resend() {
        // Only the Resend button is disabled here. On failure the exception message is shown, or a
        // default when the exception has no message.
        binding.resend.isEnabled = false
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { client.resendVerificationEmail() }
                binding.result.text = "Verification email sent. Check inbox (and spam)."
                renderEmailStatus()
            } catch (e: Exception) { binding.result.text = e.message ?: "Could not resend" }
            finally { binding.resend.isEnabled = true }
        }
    }
}
