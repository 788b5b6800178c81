package com.synoria.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.synoria.android.data.AttestorStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.AttestApiStub

/**
 * The app's start here, where Robolectric is its host: serves the attestation API stand-in on a
 * loopback port and points the app's baseUrl setting at it, starts the launcher activity from the
 * manifest and, given -Dpdf=path, shares that PDF to the app as another app would.
 * Run: mvn -q test -Dtest=Launch [-Dpdf=path/to/file.pdf]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() = AttestApiStub().use { api ->
        AttestorStore(app).baseUrl = api.url
        show(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!), "home")
        val pdf = System.getProperty("pdf")?.ifBlank { null } ?: return
        SourceApp.install()
        val share = start(SourceApp.share(File(pdf).absoluteFile))
        val progress = share.findViewById<View>(R.id.progress)!!
        idleUntil { progress.visibility != View.VISIBLE }
        show(share, "share")
        val stamped = File(app.cacheDir, "verified/shared-verified.pdf")
        if (stamped.exists()) println("Stamped PDF: $stamped, copied to ${stamped.copyTo(File("target/shared-verified.pdf"), true)}")
    }

    /** Starts the activity the manifest resolves [intent] to, as Android would. */
    private fun start(intent: Intent): Activity {
        val info = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
    }

    /** Prints the texts on the screen and saves a screenshot to target/[name].png. */
    private fun show(activity: Activity, name: String) {
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}\n" + texts(root).filter { it.isNotBlank() }.joinToString("\n"))
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val png = File("target/$name.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}
