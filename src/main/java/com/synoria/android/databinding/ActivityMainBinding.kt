package com.synoria.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.synoria.android.R

/** Written by hand: the view binding of layout/activity_main that the Android Gradle plugin would generate. */
class ActivityMainBinding(val root: View) {
    val openWebsite: TextView = root.requireViewById(R.id.openWebsite)
    val openWebsiteBtn: Button = root.requireViewById(R.id.openWebsiteBtn)
    val openVerify: Button = root.requireViewById(R.id.openVerify)
    val openDetails: Button = root.requireViewById(R.id.openDetails)
    val detailsSummary: TextView = root.requireViewById(R.id.detailsSummary)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}
