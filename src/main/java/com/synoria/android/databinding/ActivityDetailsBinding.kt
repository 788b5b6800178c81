/*
 * Finds the details screen's eight views once, in the constructor, and exposes them as typed
 * properties. Lookups search the whole subtree under root, so any ancestor of the layout can serve
 * as root; the tests use this to wrap an activity's content frame.
 */
package com.synoria.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.synoria.android.R

/** Written by hand: the view binding of layout/activity_details that the Android Gradle plugin would generate. */
class ActivityDetailsBinding(val root: View) {
    /**
     * Each requireViewById throws when no descendant has the id, so a layout missing any of these
     * views fails when the binding is built, not at a later click.
     */
    val fullName: EditText = ViewCompat.requireViewById(root, R.id.fullName)
    val email: EditText = ViewCompat.requireViewById(root, R.id.email)
    val phone: EditText = ViewCompat.requireViewById(root, R.id.phone)
    val address: EditText = ViewCompat.requireViewById(root, R.id.address)
    val emailStatus: TextView = ViewCompat.requireViewById(root, R.id.emailStatus)
    val resend: Button = ViewCompat.requireViewById(root, R.id.resend)
    val save: Button = ViewCompat.requireViewById(root, R.id.save)
    val result: TextView = ViewCompat.requireViewById(root, R.id.result)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityDetailsBinding(inflater.inflate(R.layout.activity_details, null))
    }
}
