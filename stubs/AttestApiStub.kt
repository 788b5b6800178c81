/*
 * Stand-in for the attestation API, which can't be had here. It serves on a loopback port (JDK
 * HttpServer) only the calls ApiClient makes, doing their work in memory: registering attestors,
 * storing their profiles, "sending" verification emails as console lines with a link that verifies
 * the address, and stamping shared PDFs (Apache PDFBox).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject

class AttestApiStub : AutoCloseable {
    private class Attestor(val id: String) {
        var details = JSONObject()
        var email = ""
        var emailVerified = false
        fun profile() = JSONObject().put("emailVerified", emailVerified).put("phoneVerified", false).put("email", email)
    }

    private class Reply(val code: Int, val json: JSONObject)

    private val attestors = ConcurrentHashMap<String, Attestor>()
    private val emailTokens = ConcurrentHashMap<String, Pair<Attestor, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val reply = runCatching { route(ex) }.getOrElse { Reply(400, error(it.message ?: "Bad request")) }
            val bytes = reply.json.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        println("[attest-api stub] serving on $url")
    }

    override fun close() = server.stop(0)

    private fun error(text: String) = JSONObject().put("error", text)

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val call = "${ex.requestMethod} $path"
        if (call == "POST /api/v1/attestors/register") {
            val attestor = Attestor(UUID.randomUUID().toString())
            val key = UUID.randomUUID().toString().replace("-", "")
            attestors[key] = attestor
            println("[attest-api stub] registered attestor ${attestor.id}")
            return Reply(200, JSONObject().put("apiKey", key).put("attestorId", attestor.id))
        }
        if (call == "GET /verify-email") {
            val (attestor, email) = emailTokens.remove(ex.requestURI.query?.substringAfter("token="))
                ?: return Reply(404, error("Unknown or used link"))
            if (attestor.email == email) attestor.emailVerified = true
            println("[attest-api stub] $email verified")
            return Reply(200, JSONObject().put("profile", attestor.profile()))
        }
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val attestor = attestors[key] ?: return Reply(401, error("Unknown API key"))
        return when (call) {
            "GET /api/v1/attestors/me/profile" -> Reply(200, JSONObject().put("profile", attestor.profile()))
            "POST /api/v1/attestors/me/profile" -> saveProfile(attestor, JSONObject(ex.requestBody.readBytes().decodeToString()))
            "POST /api/v1/attestors/me/verify-email" -> {
                if (attestor.email.isBlank()) return Reply(400, error("No email to verify"))
                sendVerification(attestor)?.let { return Reply(400, error(it)) }
                Reply(200, JSONObject().put("profile", attestor.profile()))
            }
            "POST /api/v1/attest/app-share" -> attest(attestor, ex)
            else -> Reply(404, error("No such call: $call"))
        }
    }

    private fun saveProfile(attestor: Attestor, body: JSONObject): Reply {
        attestor.details = body
        val email = body.optString("email").trim()
        if (!email.equals(attestor.email, ignoreCase = true)) attestor.emailVerified = false
        attestor.email = email
        val reply = JSONObject()
        val sent = when {
            email.isBlank() || attestor.emailVerified -> "not_needed"
            else -> sendVerification(attestor)?.let { reply.put("error", it); "failed" } ?: "sent"
        }
        return Reply(200, reply.put("verificationEmail", sent).put("profile", attestor.profile()))
    }

    /** Returns the reason when the address can't be sent to. */
    private fun sendVerification(attestor: Attestor): String? {
        if ('@' !in attestor.email) return "Cannot send email to \"${attestor.email}\""
        val token = UUID.randomUUID().toString()
        emailTokens[token] = attestor to attestor.email
        println("[attest-api stub] email to ${attestor.email}: open $url/verify-email?token=$token to verify it")
        return null
    }

    private fun attest(attestor: Attestor, ex: HttpExchange): Reply {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        require(!boundary.isNullOrBlank()) { "Expected a multipart form" }
        val form = HashMap<String, ByteArray>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name != null) form[name] = part.body.readByteArray()
            }
        }
        fun field(name: String) = form[name]?.decodeToString()
        val pdf = form["file"] ?: return Reply(400, error("No file"))
        if (!pdf.copyOf(minOf(5, pdf.size)).contentEquals("%PDF-".toByteArray())) return Reply(400, error("Not a PDF"))
        val packageName = field("packageName") ?: return Reply(400, error("No packageName"))
        val cert = field("certSha256") ?: return Reply(400, error("No certSha256"))
        val attestId = UUID.randomUUID().toString().take(12)
        val verifyUrl = "$url/v/$attestId"
        val line = "Shared from ${field("appLabel") ?: packageName} ($packageName), cert ${cert.take(16)}, " +
            "captured ${field("capturedAt")}, verify at $verifyUrl"
        val stamped = Loader.loadPDF(pdf).use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            for (page in doc.pages) {
                PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                    cs.beginText()
                    cs.setFont(font, 7f)
                    cs.newLineAtOffset(page.mediaBox.lowerLeftX + 12, page.mediaBox.lowerLeftY + 12)
                    cs.showText(line.map { if (it.code in 32..126) it else '?' }.joinToString(""))
                    cs.endText()
                }
            }
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
        val detailsAttached = attestor.details.optString("fullName").isNotBlank()
        println("[attest-api stub] attestation $attestId by ${attestor.id}: $line; details attached: $detailsAttached")
        return Reply(200, JSONObject().put("attestId", attestId).put("verifyUrl", verifyUrl).put("shortUrl", verifyUrl)
            .put("pdfBase64", Base64.getEncoder().encodeToString(stamped)).put("detailsAttached", detailsAttached))
    }
}
