package com.synoria.android.data

/**
 * Result of saving the profile: the updated status, the verification email address and an
 * optional error message.
 */
data class SaveProfileResult(
    val profile: ProfileStatus,
    val verificationEmail: String,
    val error: String? = null,
)
