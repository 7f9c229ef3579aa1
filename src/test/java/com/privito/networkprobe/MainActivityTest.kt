/*
 * Drives the launched screen through its Run tests and Copy report buttons and checks what it
 * shows during and after a diagnostic run. Each test starts the app with StartApp.launch, taps a
 * button, then calls StartApp.awaitRun to pump the main looper until the Run tests button is
 * enabled again. The third test swaps in a ConnectivityManager shadow whose getAllNetworks throws,
 * so the run's error path is checked instead of its report.
 */
package com.privito.networkprobe

import android.net.ConnectivityManager
import android.net.Network
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowToast

/** The screen's jobs, from its own buttons. Names resolve to 127.0.0.1 (src/test/resources/hosts). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun runTestsFollowsProgressThenShowsTheReport() {
        val activity = StartApp.launch()
        val run = activity.findViewById<View>(R.id.btnRunTests)
        val progressBar = activity.findViewById<View>(R.id.progressBar)
        val statuses = mutableListOf<String>()
        // The watcher records every text set on tvStatus, so statuses holds the whole progress
        // history in order, not just the final text.
        activity.findViewById<TextView>(R.id.tvStatus).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                statuses.add(s.toString())
            }
        })

        run.performClick()
        // Checked before awaitRun, so the click itself must disable the button and show the
        // progress bar before any posted work runs.
        assertFalse(run.isEnabled)
        assertEquals(View.VISIBLE, progressBar.visibility)
        StartApp.awaitRun(activity)

        assertTrue(run.isEnabled)
        assertEquals(View.GONE, progressBar.visibility)
        // Counts every status update that starts with "TEST ", including repeats of the same text.
        assertEquals(14, statuses.count { it.startsWith("TEST ") })
        assertTrue(statuses.contains("TEST 20: Computing Root Cause Classification..."))
        // The default network lacks INTERNET, the names resolve and nothing answers HTTPS here.
        assertEquals("Diagnostics Completed. Root: ROUTING_OR_FIREWALL_FAILURE", statuses.last())
        val log = StartApp.text(activity, R.id.tvFullLog)
        // The summary block is the log text between the two section markers; tvSummary must be
        // exactly those lines followed by the root classification.
        val summaryLines = log.substringAfter("--- SUMMARY HIGHLIGHTS ---\n").substringBefore("\n--- DETAILED FORENSIC LOG ---")
        assertEquals(
            "$summaryLines\nROOT CLASSIFICATION:\nROUTING_OR_FIREWALL_FAILURE",
            StartApp.text(activity, R.id.tvSummary)
        )
        // indexOf gives -1 for a missing header, and the sorted comparison requires the headers to
        // appear in this listed order, so TEST 11 and 12 follow TEST 1 and come before TEST 2.
        val sections = listOf(1, 11, 12, 2, 10, 18, 3, 4, 5, 15, 6, 7, 8, 9, 20).map { log.indexOf("[TEST $it] ") }
        assertTrue(sections.none { it < 0 } && sections == sections.sorted())
    }

    @Test
    fun copyReportCopiesTheVisibleLogThenTheLatestReport() {
        val activity = StartApp.launch()
        val copy = activity.findViewById<View>(R.id.btnCopyReport)
        activity.findViewById<View>(R.id.btnRunTests).performClick()

        copy.performClick()
        // Copying mid-run takes whatever tvFullLog shows at that moment, which is only the initial
        // line.
        assertEquals("Initializing test sequence...\n", StartApp.clipboardText(activity))
        StartApp.awaitRun(activity)
        copy.performClick()

        val copied = StartApp.clipboardText(activity)
        assertTrue(copied.contains("ROOT CLASSIFICATION: ROUTING_OR_FIREWALL_FAILURE"))
        assertEquals(StartApp.text(activity, R.id.tvFullLog), copied)
        // One toast per copy click, so both clicks count.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Full forensic report copied to clipboard!", ShadowToast.getTextOfLatestToast())
    }

    /** Android throws this where ACCESS_NETWORK_STATE is not granted. */
    @Implements(ConnectivityManager::class)
    class DeniedConnectivityManager : ShadowConnectivityManager() {
        /**
         * Every call to getAllNetworks fails, as it would without the permission.
         */
        @Implementation
        override fun getAllNetworks(): Array<Network> = throw SecurityException("ACCESS_NETWORK_STATE denied")
    }

    @Test
    @Config(shadows = [DeniedConnectivityManager::class])
    fun runTestsReportsWhatTheDiagnosticsThrow() {
        val activity = StartApp.launch()
        val run = activity.findViewById<View>(R.id.btnRunTests)
        run.performClick()
        StartApp.awaitRun(activity)

        assertTrue(run.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // The status carries the exception message, and the log opens with a fixed heading
        // followed by the exception's class name.
        assertEquals("Execution Error: ACCESS_NETWORK_STATE denied", StartApp.text(activity, R.id.tvStatus))
        assertTrue(StartApp.text(activity, R.id.tvFullLog).startsWith("Fatal diagnostic failure:\njava.lang.SecurityException"))
    }
}
