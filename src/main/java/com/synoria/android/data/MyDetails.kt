package com.synoria.android.data

/** Your own details for matching against PDF text. */
data class MyDetails(
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val address: String = "",
)
