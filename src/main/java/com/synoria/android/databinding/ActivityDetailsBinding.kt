package com.synoria.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.synoria.android.R

/** Written by hand: the view binding of layout/activity_details that the Android Gradle plugin would generate. */
class ActivityDetailsBinding(val root: View) {
    val fullName: EditText = root.requireViewById(R.id.fullName)
    val email: EditText = root.requireViewById(R.id.email)
    val phone: EditText = root.requireViewById(R.id.phone)
    val address: EditText = root.requireViewById(R.id.address)
    val emailStatus: TextView = root.requireViewById(R.id.emailStatus)
    val resend: Button = root.requireViewById(R.id.resend)
    val save: Button = root.requireViewById(R.id.save)
    val result: TextView = root.requireViewById(R.id.result)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityDetailsBinding(inflater.inflate(R.layout.activity_details, null))
    }
}
