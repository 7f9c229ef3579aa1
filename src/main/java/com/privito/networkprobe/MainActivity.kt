/*
 * Screen that runs the network diagnostics on a worker thread, then shows and copies the result.
 * The run button starts NetworkDiagnostics.runAllDiagnostics on a new Thread, and progress
 * messages and the final report come back through runOnUiThread, because views may only be changed
 * on the main thread. A successful report is kept in latestReport for the copy button. On any
 * Throwable the controls are restored and the stack trace is shown instead.
 */
package com.privito.networkprobe

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class MainActivity : AppCompatActivity() {

    private lateinit var btnRunTests: MaterialButton
    private lateinit var btnCopyReport: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var tvSummary: TextView
    private lateinit var tvFullLog: TextView

    /**
     * Null until a run succeeds; a failed run leaves the previous report in place.
     */
    private var latestReport: DiagnosticReport? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        btnRunTests = findViewById(R.id.btnRunTests)
        btnCopyReport = findViewById(R.id.btnCopyReport)
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        tvSummary = findViewById(R.id.tvSummary)
        tvFullLog = findViewById(R.id.tvFullLog)

        btnRunTests.setOnClickListener {
            startFullDiagnostics()
        }

        btnCopyReport.setOnClickListener {
            // Copies the last successful report, or falls back to whatever the log view shows,
            // such as the init text or a stack trace, when no run has succeeded.
            val textToCopy = latestReport?.toFullText() ?: tvFullLog.text.toString()
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Norval Network Report", textToCopy)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Full forensic report copied to clipboard!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The run button stays disabled until one of the two completion paths re-enables it, so a
     * second run cannot start while one is in progress.
     */
    private fun startFullDiagnostics() {
        // Reset UI states
        btnRunTests.isEnabled = false
        progressBar.visibility = View.VISIBLE
        tvStatus.text = "Executing comprehensive forensics..."
        tvSummary.text = "Running tests across all network layers..."
        tvFullLog.text = "Initializing test sequence...\n"

        val diagnostics = NetworkDiagnostics(this)

        // Execute tests in background thread to keep UI fully responsive
        Thread {
            try {
                // The callback may run off the main thread, so each progress message is posted to
                // the UI thread.
                val report = diagnostics.runAllDiagnostics { progressMsg ->
                    runOnUiThread {
                        tvStatus.text = progressMsg
                    }
                }

                runOnUiThread {
                    latestReport = report
                    progressBar.visibility = View.GONE
                    btnRunTests.isEnabled = true
                    tvStatus.text = "Diagnostics Completed. Root: ${report.rootClassification}"

                    // Format summary text
                    val sumSb = StringBuilder()
                    for (s in report.summaryLines) {
                        sumSb.append("$s\n")
                    }
                    sumSb.append("\nROOT CLASSIFICATION:\n${report.rootClassification}")
                    tvSummary.text = sumSb.toString()

                    // Full details log
                    tvFullLog.text = report.toFullText()
                }
            } catch (t: Throwable) {
                // Catching Throwable keeps a failure from escaping the worker thread and leaving
                // the button disabled and the progress bar spinning.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    btnRunTests.isEnabled = true
                    tvStatus.text = "Execution Error: ${t.message}"
                    tvFullLog.text = "Fatal diagnostic failure:\n${t.stackTraceToString()}"
                }
            }
        }.start()
    }
}
