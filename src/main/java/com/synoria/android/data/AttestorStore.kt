/*
 * Persists the attestor's credentials, base URL, personal details and verification status in one
 * private SharedPreferences file. Each property reads and writes straight through, with no cache.
 * Writes use apply: they reach disk in the background but are visible to later reads at once.
 * Saving details also sets detailsDirty, which ApiClient clears after a successful sync.
 */
package com.synoria.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class AttestorStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("notchanged", Context.MODE_PRIVATE)

    var attestorKey: String?
        get() = prefs.getString("attestorKey", null)
        set(v) {
            prefs.edit().putString("attestorKey", v).apply()
        }

    var attestorId: String?
        get() = prefs.getString("attestorId", null)
        set(v) {
            prefs.edit().putString("attestorId", v).apply()
        }

    /**
     * Falls back to ApiClient's default whenever no base URL has been saved.
     */
    var baseUrl: String
        get() = prefs.getString("baseUrl", null) ?: ApiClient.DEFAULT_BASE
        set(v) {
            prefs.edit().putString("baseUrl", v).apply()
        }

    var detailsDirty: Boolean
        get() = prefs.getBoolean("detailsDirty", false)
        set(v) {
            prefs.edit().putBoolean("detailsDirty", v).apply()
        }

    /**
     * Values are trimmed on write, and missing keys read as empty strings. The details and the
     * dirty flag go through one editor, so they are applied together.
     */
    var details: MyDetails
        get() = MyDetails(
            fullName = prefs.getString("detail_fullName", "") ?: "",
            email = prefs.getString("detail_email", "") ?: "",
            phone = prefs.getString("detail_phone", "") ?: "",
            address = prefs.getString("detail_address", "") ?: "",
        )
        set(d) {
            prefs.edit()
                .putString("detail_fullName", d.fullName.trim())
                .putString("detail_email", d.email.trim())
                .putString("detail_phone", d.phone.trim())
                .putString("detail_address", d.address.trim())
                .putBoolean("detailsDirty", true)
                .apply()
        }

    /**
     * The "status_email" key is kept apart from the user-entered "detail_email", so the
     * server-reported address never overwrites a local edit.
     */
    fun getProfileStatus(): ProfileStatus = ProfileStatus(
        emailVerified = prefs.getBoolean("emailVerified", false),
        phoneVerified = prefs.getBoolean("phoneVerified", false),
        email = prefs.getString("status_email", "") ?: "",
    )

    /**
     * A null email is stored as empty, which matches the getter's default.
     */
    fun setProfileStatus(emailVerified: Boolean, phoneVerified: Boolean, email: String?) {
        prefs.edit()
            .putBoolean("emailVerified", emailVerified)
            .putBoolean("phoneVerified", phoneVerified)
            .putString("status_email", email ?: "")
            .apply()
    }

    /**
     * Builds the sync payload from the stored details, which were already trimmed when saved.
     */
    fun detailsJsonForSync(): JSONObject {
        val d = details
        return JSONObject()
            .put("fullName", d.fullName)
            .put("email", d.email)
            .put("phone", d.phone)
            .put("address", d.address)
    }
}
