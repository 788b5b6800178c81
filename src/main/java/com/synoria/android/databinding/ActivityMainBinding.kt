/*
 * Gives typed access to the home screen's five views, each found by id under root as soon as the
 * binding is built; inflate creates a fresh view tree for it that is not attached to anything.
 */
package com.synoria.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.synoria.android.R

/** Written by hand: the view binding of layout/activity_main that the Android Gradle plugin would generate. */
class ActivityMainBinding(val root: View) {
    val openWebsite: TextView = ViewCompat.requireViewById(root, R.id.openWebsite)
    val openWebsiteBtn: Button = ViewCompat.requireViewById(root, R.id.openWebsiteBtn)
    val openVerify: Button = ViewCompat.requireViewById(root, R.id.openVerify)
    val openDetails: Button = ViewCompat.requireViewById(root, R.id.openDetails)
    val detailsSummary: TextView = ViewCompat.requireViewById(root, R.id.detailsSummary)

    companion object {
        // A null parent means no container builds LayoutParams for the layout's root, so its
        // layout_ attributes have nothing to apply to.
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
