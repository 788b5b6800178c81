/*
 * Takes a PDF shared into the app, works out which app shared it, reads and checks the bytes, and
 * uploads them with that source for attestation, then offers the returned stamped PDF for saving,
 * sharing or opening. onCreate wires the buttons and pulls the shared Uri, and prove runs the
 * steps on lifecycleScope, doing the resolution, reading and upload on Dispatchers.IO and updating
 * views on the main thread in between. stampedFile and verifyUrl stay null until prove succeeds;
 * every button handler returns early while they are null, and prove makes the buttons visible only
 * on success.
 */
package com.synoria.android.ui

import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.synoria.android.R
import com.synoria.android.data.ApiClient
import com.synoria.android.data.AttestorStore
import com.synoria.android.databinding.ActivityShareBinding
import com.synoria.android.util.SourceResolver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareActivity : AppCompatActivity() {
    private lateinit var binding: ActivityShareBinding
    /**
     * Points at the cached stamped copy written by prove; save, share and open all read from it.
     */
    private var stampedFile: File? = null
    private var verifyUrl: String? = null

    /**
     * Registered as a field so the launcher exists before the activity starts, as the result API
     * requires; a null destination means the picker was dismissed, and nothing is written.
     */
    private val saveLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
        if (destination == null) return@registerForActivityResult
        val source = stampedFile ?: return@registerForActivityResult
        try {
            // A null stream from openOutputStream falls through to error, so it is reported by the
            // same catch as a failed copy.
            contentResolver.openOutputStream(destination)?.use { output -> FileInputStream(source).use { it.copyTo(output) } }
                ?: error("Could not open destination")
            Toast.makeText(this, R.string.saved_ok, Toast.LENGTH_SHORT).show()
            binding.status.text = getString(R.string.saved_ok)
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "Save failed", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.hide()
        // The string is only the suggested file name shown in the document picker.
        binding.saveStamped.setOnClickListener { if (stampedFile != null) saveLauncher.launch("notchanged-verified.pdf") }
        binding.shareStamped.setOnClickListener { shareExactStamped() }
        binding.openResult.setOnClickListener {
            val file = stampedFile ?: return@setOnClickListener
            // The content Uri plus FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the private
            // cache file without it being exposed by path.
            val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
            val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(open, getString(R.string.open_stamped)))
        }
        binding.openVerify.setOnClickListener {
            val url = verifyUrl ?: return@setOnClickListener
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }

        // API 33 added the class-typed overload; older versions can only use the deprecated
        // untyped one.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        }
        // Anything but an ACTION_SEND carrying a stream ends here with a message and no network
        // work.
        if (intent?.action != Intent.ACTION_SEND || uri == null) {
            binding.progress.visibility = View.GONE
            binding.status.text = "No PDF was shared."
            return
        }
        prove(uri, intent.type)
    }

    private fun shareExactStamped() {
        val file = stampedFile ?: return
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData as well as EXTRA_STREAM lets the read grant carry through the
            // chooser to the chosen app.
            clipData = ClipData.newUri(contentResolver, "stamped", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, getString(R.string.share_title))
        // Keeps this activity out of the chooser so the stamped PDF is not shared back into
        // itself.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf(ComponentName(this, ShareActivity::class.java)))
        startActivity(chooser)
    }

    /**
     * Any exception from resolving, reading, checking or uploading lands in the single catch below
     * and is shown in the status line.
     */
    private fun prove(uri: Uri, mime: String?) = lifecycleScope.launch {
        try {
            binding.status.text = "Resolving OS-attested source app…"
            val source = withContext(Dispatchers.IO) { SourceResolver.resolve(this@ShareActivity, uri, mime) }
            binding.detail.text = "Shared from ${source.appLabel ?: source.packageName}\n${source.packageName}\ncert ${source.certSha256}\nvia ${source.resolution}"

            binding.status.text = "Reading PDF…"
            // Reads at most one buffer past 4 MB, so an oversized file fails the size check below
            // instead of filling memory.
            val bytes = withContext(Dispatchers.IO) {
                contentResolver.openInputStream(uri)?.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    // The size is checked before each read, so a file of exactly 4,194,304 bytes
                    // still reaches end of stream and passes, while a larger one stops by
                    // 4,202,496 bytes and is then rejected.
                    while (out.size() <= 4_194_304) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                    }
                    out.toByteArray()
                }
            } ?: error("Could not read shared PDF bytes")
            // minOf keeps copyOfRange in bounds for files shorter than five bytes; an empty file
            // gives an empty header and fails the check.
            val header = String(bytes.copyOfRange(0, minOf(5, bytes.size)), Charsets.ISO_8859_1)
            if (header != "%PDF-") error("Shared file is not a PDF")
            // 4_194_304 is 4 × 1024 × 1024.
            if (bytes.size > 4_194_304) error("PDF exceeds 4 MB limit")

            binding.status.text = "Uploading attestation to NotChanged…"
            // A new client is built for each proof, backed by an AttestorStore for this activity.
            val client = ApiClient(AttestorStore(this@ShareActivity))
            val result = withContext(Dispatchers.IO) { client.attestAppShare(bytes, source, "shared.pdf") }
            // The fixed name means each successful proof overwrites the previous stamped file in
            // cache/verified.
            val out = File(File(cacheDir, "verified").also { it.mkdirs() }, "shared-verified.pdf")
            out.writeBytes(result.pdfBytes)
            stampedFile = out
            verifyUrl = result.verifyUrl
            binding.progress.visibility = View.GONE
            // For example, a known app with details attached gives "Verified. Shared from Label ·
            // known: Name · My Details attached".
            binding.status.text = "Verified. Shared from ${result.appLabel ?: result.packageName}${result.knownAppName?.let { " · known: $it" } ?: ""}${if (result.detailsAttached) " · My Details attached" else " · no My Details"}"
            binding.openTip.visibility = View.VISIBLE
            binding.saveStamped.visibility = View.VISIBLE
            binding.shareStamped.visibility = View.VISIBLE
            binding.openResult.visibility = View.VISIBLE
            binding.openVerify.visibility = View.VISIBLE
        } catch (e: Exception) {
            binding.progress.visibility = View.GONE
            binding.status.text = "Could not prove this PDF: ${e.message}"
        }
    }
}
