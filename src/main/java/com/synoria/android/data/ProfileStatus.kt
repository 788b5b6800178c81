package com.synoria.android.data

/**
 * Verification state of the account's email and phone, plus the email address it refers to.
 */
data class ProfileStatus(
    val emailVerified: Boolean = false,
    val phoneVerified: Boolean = false,
    val email: String = "",
)
