package com.peltevio.servicebay.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.peltevio.servicebay.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The host's part of a first run, since no device runs the app here: starts the app through its
 * manifest's launcher activity, enters the server URL (Advanced Options) and the PIN or password
 * given as -Dserver and -Dcredential, taps Connect and Login, and at each screen prints its visible
 * texts and saves a PNG to target/screens. Run by start.sh (Maven profile "start"), not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstRun {

    private var screen = 0

    @Test
    fun firstRun() {
        val server = System.getProperty("server") ?: error("give -Dserver=<server URL>")
        val credential = System.getProperty("credential") ?: error("give -Dcredential=<PIN or password>")
        val app = RuntimeEnvironment.getApplication()

        var activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        activity.findViewById<View>(R.id.btnAdvanced).performClick()
        activity.findViewById<EditText>(R.id.etServerUrl).setText(server)
        settle(500)
        show(activity)
        activity.findViewById<View>(R.id.btnConnect).performClick()
        activity = follow(activity) ?: return

        activity.findViewById<EditText>(R.id.etPassword).setText(credential)
        show(activity)
        activity.findViewById<View>(R.id.btnLogin).performClick()
        activity = follow(activity) ?: return
        settle(3000)
        show(activity)
    }

    /** Starts the activity of the intent; one that sends the user on is followed. */
    private fun start(intent: Intent): Activity {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className)
            .asSubclass(Activity::class.java), intent).create()
        if (controller.get().isFinishing) return start(shadowOf(controller.get()).nextStartedActivity)
        controller.start().postCreate(null).resume().visible()
        settle(1500)
        return controller.get()
    }

    /** Waits for the screen to open the next one; a screen that stays is printed as it is. */
    private fun follow(activity: Activity): Activity? {
        repeat(200) {
            shadowOf(activity).nextStartedActivity?.let { return start(it) }
            settle(50)
        }
        show(activity)
        println("Stayed on ${activity.javaClass.simpleName}: ${ShadowToast.getTextOfLatestToast() ?: ""}")
        return null
    }

    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun show(activity: Activity) {
        screen++
        println("\n=== Screen $screen: ${activity.javaClass.simpleName} - ${activity.title}")
        printTexts(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("  [dialog]")
            printTexts(it.window!!.decorView)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(screen, activity.javaClass.simpleName))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: $file)")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        when (view) {
            is TextInputLayout -> view.hint?.let { println("  [${it}]") }
            is EditText -> println("  > " + if (view.transformationMethod is PasswordTransformationMethod)
                "*".repeat(view.text.length) else view.text)
            is TextView -> if (view.text.isNotBlank()) println("  ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
