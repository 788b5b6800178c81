/*
 * Outcome of one app-share attestation: server ids and links, stamped PDF bytes and source-app
 * details.
 */
package com.synoria.android.data

data class AppShareResult(
    val attestId: String,
    val verifyUrl: String,
    val shortUrl: String,
    val pdfBytes: ByteArray,
    val packageName: String,
    val appLabel: String?,
    val knownAppName: String?,
    val detailsAttached: Boolean,
)
