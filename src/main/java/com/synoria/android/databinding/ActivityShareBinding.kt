package com.synoria.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.synoria.android.R

/** Written by hand: the view binding of layout/activity_share that the Android Gradle plugin would generate. */
class ActivityShareBinding(val root: View) {
    val progress: ProgressBar = root.requireViewById(R.id.progress)
    val status: TextView = root.requireViewById(R.id.status)
    val detail: TextView = root.requireViewById(R.id.detail)
    val openTip: TextView = root.requireViewById(R.id.openTip)
    val saveStamped: Button = root.requireViewById(R.id.saveStamped)
    val shareStamped: Button = root.requireViewById(R.id.shareStamped)
    val openResult: Button = root.requireViewById(R.id.openResult)
    val openVerify: Button = root.requireViewById(R.id.openVerify)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityShareBinding(inflater.inflate(R.layout.activity_share, null))
    }
}
