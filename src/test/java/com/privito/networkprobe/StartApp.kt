/*
 * Launches the app under Robolectric, runs one diagnostic as a user would and prints the three
 * text views, the clipboard and the latest toast. Its companion holds the helpers the other tests
 * share: launch, awaitRun, and readers for view text and the clipboard.
 */
package com.privito.networkprobe

import android.app.Activity
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host here, Robolectric standing in for Android, and plays the user: taps Run
 * tests, prints the screen once the run ends, taps Copy report and prints the clipboard and the toast.
 * Not a test (the default test run leaves it out): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = launch()
        activity.findViewById<View>(R.id.btnRunTests).performClick()
        awaitRun(activity)
        println("=== tvStatus ===\n${text(activity, R.id.tvStatus)}")
        println("=== tvSummary ===\n${text(activity, R.id.tvSummary)}")
        println("=== tvFullLog ===\n${text(activity, R.id.tvFullLog)}")
        activity.findViewById<View>(R.id.btnCopyReport).performClick()
        // Runs the copy click's posted work so the clipboard and toast are set before they are
        // printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("=== clipboard ===\n${clipboardText(activity)}")
        println("=== toast ===\n${ShadowToast.getTextOfLatestToast()}")
    }

    companion object {
        /** Launches the activity that the manifest's launcher intent names, as Android would. */
        @Suppress("UNCHECKED_CAST")
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            // Fails with a NullPointerException if the manifest declares no launcher activity.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            // setup takes the activity through create, start and resume, so its views exist and
            // are attached when the caller looks them up.
            return Robolectric.buildActivity(activityClass, intent).setup().get()
        }

        /** Runs the UI thread's posted work until the run's worker hands the Run tests button back. */
        fun awaitRun(activity: Activity) {
            val button = activity.findViewById<View>(R.id.btnRunTests)
            // Gives up after 120 seconds; awaitRun then returns quietly and the caller's
            // assertions report the unfinished run.
            val deadline = System.currentTimeMillis() + 120_000
            do {
                // The sleep lets the worker thread progress, and idle then runs the UI updates it
                // posted, which is how the button is eventually re-enabled.
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            } while (!button.isEnabled && System.currentTimeMillis() < deadline)
        }

        fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

        fun clipboardText(activity: Activity): String =
            activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
    }
}
