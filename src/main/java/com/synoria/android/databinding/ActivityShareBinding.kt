/*
 * Binds the share screen's progress bar, three texts and four buttons to properties, looking each
 * one up by id under root when the binding is constructed. The tests build it over
 * android.R.id.content after the activity has set its layout, and read the screen's state through
 * these properties.
 */
package com.synoria.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.synoria.android.R

/** Written by hand: the view binding of layout/activity_share that the Android Gradle plugin would generate. */
class ActivityShareBinding(val root: View) {
    /**
     * Lookups run in declaration order, and the first id that is not found throws, so no binding
     * is produced.
     */
    val progress: ProgressBar = ViewCompat.requireViewById(root, R.id.progress)
    val status: TextView = ViewCompat.requireViewById(root, R.id.status)
    val detail: TextView = ViewCompat.requireViewById(root, R.id.detail)
    val openTip: TextView = ViewCompat.requireViewById(root, R.id.openTip)
    val saveStamped: Button = ViewCompat.requireViewById(root, R.id.saveStamped)
    val shareStamped: Button = ViewCompat.requireViewById(root, R.id.shareStamped)
    val openResult: Button = ViewCompat.requireViewById(root, R.id.openResult)
    val openVerify: Button = ViewCompat.requireViewById(root, R.id.openVerify)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityShareBinding(inflater.inflate(R.layout.activity_share, null))
    }
}
