/*
 * Collects one diagnostic run's findings as two ordered lists of text lines plus a classification,
 * and renders them as one banner-framed plain-text report. Callers append lines through log and
 * summary, set rootClassification, then call toFullText, which writes all summary lines before all
 * log lines, each in insertion order.
 */
package com.privito.networkprobe

// Data class to store the result of all diagnostics and findings
data class DiagnosticReport(
    val timestamp: String,
    val summaryLines: MutableList<String> = mutableListOf(),
    val logLines: MutableList<String> = mutableListOf(),
    var rootClassification: String = "PENDING"
) {
    fun log(msg: String) {
        logLines.add(msg)
    }

    fun summary(msg: String) {
        summaryLines.add(msg)
    }

    fun toFullText(): String {
        val sb = StringBuilder()
        sb.append("====================================================\n")
        sb.append("      NORVAL NETWORK FORENSICS REPORT               \n")
        sb.append("====================================================\n")
        sb.append("TIMESTAMP: $timestamp\n")
        // The classification reads "PENDING" unless a caller assigns it before rendering.
        sb.append("ROOT CLASSIFICATION: $rootClassification\n\n")
        sb.append("--- SUMMARY HIGHLIGHTS ---\n")
        for (s in summaryLines) {
            sb.append("$s\n")
        }
        sb.append("\n--- DETAILED FORENSIC LOG ---\n")
        for (l in logLines) {
            sb.append("$l\n")
        }
        sb.append("====================================================\n")
        return sb.toString()
    }
}
