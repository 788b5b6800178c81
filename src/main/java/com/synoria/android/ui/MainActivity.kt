/*
 * Home screen with buttons that open the website, its verify page or the details screen, plus a
 * line summarising which personal details are saved. onCreate builds the view, the store and the
 * click handlers. The summary is rebuilt in every onResume from the store's saved details and
 * profile status, so edits made in DetailsActivity show as soon as the user returns.
 */
package com.synoria.android.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.synoria.android.data.AttestorStore
import com.synoria.android.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var store: AttestorStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        // Created here so it already exists when onResume first calls summary().
        store = AttestorStore(this)

        // Shared by both website buttons so they open the same page.
        val openSite = {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example")))
        }
        binding.openWebsite.setOnClickListener { openSite() }
        binding.openWebsiteBtn.setOnClickListener { openSite() }
        binding.openVerify.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example/verify")))
        }
        binding.openDetails.setOnClickListener {
            startActivity(Intent(this, DetailsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        binding.detailsSummary.text = summary()
    }

    // Lists which details are saved (not their values); the email entry is marked
    // "✓" when verified and "(unverified)" otherwise.
    private fun summary(): String {
        val d = store.details
        val status = store.getProfileStatus()
        val parts = mutableListOf<String>()
        if (d.fullName.isNotBlank()) parts.add("name")
        if (d.email.isNotBlank()) {
            // Only show ✓ when the verified flag plausibly refers to the saved email (no stored
            // address, or the addresses match); otherwise show "(unverified)".
            val verified = status.emailVerified &&
                (status.email.isBlank() || status.email.equals(d.email, ignoreCase = true))
            parts.add(if (verified) "email ✓" else "email (unverified)")
        }
        if (d.phone.isNotBlank()) parts.add("phone")
        if (d.address.isNotBlank()) parts.add("address")
        // With nothing saved, the result is a prompt to add a name rather than an empty "Saved:"
        // list.
        return if (parts.isEmpty()) {
            "None added yet (optional). Add a name so verify can check it against the PDF text."
        } else {
            "Saved: ${parts.joinToString(", ")}"
        }
    }
}
