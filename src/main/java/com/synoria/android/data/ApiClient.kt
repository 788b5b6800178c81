/*
 * Talks to the attestation HTTP API for one device-wide attestor whose key, id, details and
 * verification status live in AttestorStore. ensureAttestor registers lazily and stores the bearer
 * key, and authJson builds authenticated JSON calls on top of it. The profile methods pass the
 * server's returned profile into the store through applyProfile. Local detail edits are flagged
 * dirty by the store and pushed by saveProfile, or by syncDetailsIfDirty before each
 * attestAppShare upload. Every call uses OkHttp's blocking execute, so it holds the calling thread
 * until the response arrives.
 */
package com.synoria.android.data

import android.util.Base64
import com.synoria.android.util.AttestedSource
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The default client allows 30 s to connect and 60 s per read or write, which leaves room for PDF
 * uploads and responses.
 */
class ApiClient(
    private val store: AttestorStore,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Trailing slashes are stripped so that joining with paths such as "/api/v1/..." gives a
     * single slash, not "//".
     */
    private fun base(): String = store.baseUrl.trimEnd('/')

    /**
     * Registers only when no non-blank key is stored, so repeat calls do nothing; a blank stored
     * key counts as missing and triggers a new registration.
     */
    fun ensureAttestor() {
        if (!store.attestorKey.isNullOrBlank()) return
        val body = JSONObject().put("label", "Android NotChanged").toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${base()}/api/v1/attestors/register")
            .header("X-DocProof-Client", "android-app")
            .post(body)
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // On failure this throws IllegalStateException with the code and body, and the stored
            // key and id are left unchanged.
            if (!res.isSuccessful) error("Register failed HTTP ${res.code}: $text")
            val json = JSONObject(text)
            // getString throws if a field is absent; the key is written before the id, so a
            // response lacking attestorId still leaves the new key stored.
            store.attestorKey = json.getString("apiKey")
            store.attestorId = json.getString("attestorId")
        }
        // Setting the flag makes the next syncDetailsIfDirty push any locally stored details to
        // the newly registered attestor.
        store.detailsDirty = true
    }

    /**
     * Registers if needed, sends one authenticated request and returns the parsed body. Only GET
     * and POST are accepted; any other method throws before a call is made. A POST with a null
     * body sends "{}".
     */
    private fun authJson(method: String, path: String, body: JSONObject? = null): JSONObject {
        ensureAttestor()
        val key = store.attestorKey ?: error("Missing attestor key")
        val req = Request.Builder()
            .url("${base()}$path")
            .header("Authorization", "Bearer $key")
            .header("X-DocProof-Client", "android-app")
            .apply {
                when (method) {
                    "GET" -> get()
                    "POST" -> header("Content-Type", "application/json")
                        .post((body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
                    else -> error("unsupported $method")
                }
            }
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) {
                // The server's "error" text becomes the exception message; a non-JSON body or a
                // blank field falls back to a message such as "HTTP 401".
                val err = runCatching { JSONObject(text).optString("error") }.getOrNull()
                error(err?.ifBlank { null } ?: "HTTP ${res.code}")
            }
            // An empty success body becomes an empty object, so callers' opt lookups just return
            // their defaults.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * A null profile keeps the stored status. Missing fields become false or empty, so a partial
     * profile overwrites old values instead of keeping them.
     */
    private fun applyProfile(profile: JSONObject?) {
        if (profile == null) return
        store.setProfileStatus(
            emailVerified = profile.optBoolean("emailVerified", false),
            phoneVerified = profile.optBoolean("phoneVerified", false),
            email = profile.optString("email", ""),
        )
    }

    fun saveProfile(details: MyDetails): SaveProfileResult {
        // The details are saved, and so marked dirty, before the request. If the request throws,
        // they stay dirty and syncDetailsIfDirty retries later.
        store.details = details
        ensureAttestor()
        val json = authJson("POST", "/api/v1/attestors/me/profile", store.detailsJsonForSync())
        applyProfile(json.optJSONObject("profile"))
        store.detailsDirty = false
        val status = store.getProfileStatus()
        // When the server omits the field it defaults to "not_needed"; a blank "error" becomes
        // null.
        val verificationEmail = json.optString("verificationEmail", "not_needed")
        val verificationError = json.optString("error").ifBlank { null }
        return SaveProfileResult(status, verificationEmail, verificationError)
    }

    fun refreshProfile(): ProfileStatus {
        ensureAttestor()
        val json = authJson("GET", "/api/v1/attestors/me/profile")
        applyProfile(json.optJSONObject("profile"))
        return store.getProfileStatus()
    }

    fun resendVerificationEmail(): ProfileStatus {
        ensureAttestor()
        val json = authJson("POST", "/api/v1/attestors/me/verify-email", JSONObject())
        applyProfile(json.optJSONObject("profile"))
        return store.getProfileStatus()
    }

    fun syncDetailsIfDirty() {
        if (!store.detailsDirty) return
        // Failures are ignored; the details stay dirty for the next attempt.
        runCatching {
            val json = authJson("POST", "/api/v1/attestors/me/profile", store.detailsJsonForSync())
            applyProfile(json.optJSONObject("profile"))
            store.detailsDirty = false
        }
    }

    /**
     * Uploads the PDF as multipart form data with the source package, certificate hash and capture
     * time, then decodes the returned PDF from base64.
     */
    fun attestAppShare(
        pdf: ByteArray,
        source: AttestedSource,
        filename: String = "document.pdf",
    ): AppShareResult {
        ensureAttestor()
        // Pending detail edits are pushed before the upload. Sync failures are swallowed, so they
        // never block the attestation.
        syncDetailsIfDirty()
        val key = store.attestorKey ?: error("Missing attestor key")
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, pdf.toRequestBody("application/pdf".toMediaType()))
            .addFormDataPart("packageName", source.packageName)
            .addFormDataPart("certSha256", source.certSha256)
            .addFormDataPart("format", "json")
            .addFormDataPart("mime", source.mime ?: "application/pdf")
            .addFormDataPart("capturedAt", Instant.now().toString())
            .apply {
                // Absent optional fields are left out of the form instead of being sent empty.
                source.appLabel?.let { addFormDataPart("appLabel", it) }
                source.authority?.let { addFormDataPart("authority", it) }
            }
            .build()
        val req = Request.Builder()
            .url("${base()}/api/v1/attest/app-share?format=json")
            .header("Authorization", "Bearer $key")
            .header("X-DocProof-Client", "android-app")
            .post(multipart)
            .build()
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            // Unlike authJson, this reports the raw body text instead of a parsed "error" field.
            if (!res.isSuccessful) error("Attest failed HTTP ${res.code}: $text")
            val json = JSONObject(text)
            val pdfOut = Base64.decode(json.getString("pdfBase64"), Base64.DEFAULT)
            return AppShareResult(
                attestId = json.getString("attestId"),
                verifyUrl = json.getString("verifyUrl"),
                shortUrl = json.optString("shortUrl", json.getString("verifyUrl")),
                pdfBytes = pdfOut,
                packageName = source.packageName,
                appLabel = source.appLabel,
                knownAppName = json.optJSONObject("knownApp")?.optString("name"),
                detailsAttached = json.optBoolean("detailsAttached", false),
            )
        }
    }

    companion object {
        /**
         * The base URL that AttestorStore uses when none has been saved.
         */
        val DEFAULT_BASE = "https://attest-api.example"
    }
}
