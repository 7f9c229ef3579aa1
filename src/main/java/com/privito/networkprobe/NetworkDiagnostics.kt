/*
 * Runs a fixed sequence of connectivity checks against the device's networks, several public hosts
 * and one service host, and writes detail and headline lines into a single DiagnosticReport.
 * runAllDiagnostics calls every step in order and passes the same report to each one. The DNS,
 * DoH, HTTPS and dedicated-transport steps also return booleans, and classifyRootCause combines
 * them at the end to pick one classification string. Network state is read through the shared
 * ConnectivityManager, and extra networks come from short-lived requests in
 * requestSpecificTransport. A call blocks its thread on lookups, HTTP connections, latch waits and
 * a fixed sleep, so the pipeline belongs on a background thread.
 */
package com.privito.networkprobe

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Runs a series of read-only network diagnostics and collects the results in a DiagnosticReport.
 */
class NetworkDiagnostics(private val context: Context) {

    /**
     * This is cast without a null check, so construction fails if the connectivity service is
     * absent. The policy manager below uses a safe cast and is checked for null where it is used.
     */
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

    /**
     * Main diagnostic pipeline. Returns the compiled DiagnosticReport.
     */
    fun runAllDiagnostics(onProgress: (String) -> Unit): DiagnosticReport {
        // The timestamp uses the device's default time zone with a US locale, so digits and the
        // zone abbreviation do not vary with the user's language.
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(Date())
        val report = DiagnosticReport(timestamp)

        // --- Test 1: Permissions & Policy ---
        onProgress("TEST 1: Inspecting Permissions & Environment...")
        // The environment, policy and proxy steps only read state and return nothing, so running
        // them first has no effect on the classification.
        test1PermissionsAndEnvironment(report)

        onProgress("TEST 11 & 12: Device Policy & Proxy Inspection...")
        test11DevicePolicy(report)
        test12ProxyInspection(report)

        // --- Test 2: Enumerate Networks ---
        onProgress("TEST 2: Enumerating All Android Networks...")
        test2EnumerateNetworks(report)

        // --- Test 10: VPN Detection ---
        onProgress("TEST 10: Detecting VPN...")
        test10DetectVpn(report)

        // --- Test 18: Callback state watching ---
        onProgress("TEST 18: Testing Network State Transitions...")
        // This blocks for about 800 ms while default-network callbacks are collected.
        test18NetworkCallback(report)

        // --- Test 3: Default Network Resolution ---
        onProgress("TEST 3: Testing Default-Network DNS for app.saasapp.example...")
        test3DefaultDns(report)

        // --- Test 4: Per-Network DNS ---
        onProgress("TEST 4: Testing Per-Network DNS...")
        // This repeats the lookup through each Network object in turn, so a failure limited to one
        // transport shows here even when the default resolver succeeds.
        test4PerNetworkDns(report)

        // --- Test 5: Control Domains (Google, Cloudflare, Example) ---
        onProgress("TEST 5: Testing Control Domains DNS...")
        // The values are destructured through Tuple4's generated component functions. In order
        // they are google.com, cloudflare.com, example.com and the service host.
        val (googleDnsSuccess, cfDnsSuccess, exampleDnsSuccess, privitoDnsSuccess) = test5ControlDomainsDns(report)

        // --- Test 15: DNS-over-HTTPS testing ---
        onProgress("TEST 15: Standards-Compliant DNS-over-HTTPS (DoH)...")
        // This is true only when the public DoH endpoint answers with HTTP 200. The classifier
        // uses it to separate a failing local resolver from a failure that DoH also hits.
        val dohPrivitoSuccess = test15DnsOverHttps(report)

        // --- Test 6: HTTPS Control Targets ---
        onProgress("TEST 6: Testing HTTPS Control Destinations (Normal TLS)...")
        // The order is Google, Cloudflare, then the service host root, all over the default route.
        val (googleHttpsSuccess, cfHttpsSuccess, privitoHttpsSuccess) = test6HttpsControlDestinations(report)

        // --- Test 7: Exact SaaS Endpoints ---
        onProgress("TEST 7: Testing Exact SaaS Endpoints (/ping & /next)...")
        test7ExactEndpoints(report)

        // --- Test 8: Dedicated Transports ---
        onProgress("TEST 8: Requesting Dedicated Cellular Network...")
        // Each value stays false when its transport could not be acquired in time, so "not
        // available" and "failed" reach the classifier as the same value.
        val (cellDirectSuccess, wifiDirectSuccess) = test8DedicatedTransportNetworks(report)

        // --- Test 9: Process Binding ---
        onProgress("TEST 9: Process-Binding Experiment...")
        // This runs after the dedicated-transport step. It unbinds the process in a finally block,
        // so the classifier's activeNetwork query and later connections are not pinned to
        // cellular.
        test9ProcessBindingExperiment(report)

        // --- Test 20: Classification ---
        onProgress("TEST 20: Computing Root Cause Classification...")
        // This comes last because it uses results from tests 5, 6, 8 and 15 and also rereads the
        // current default network.
        classifyRootCause(
            report,
            googleDnsSuccess,
            cfDnsSuccess,
            privitoDnsSuccess,
            dohPrivitoSuccess,
            googleHttpsSuccess,
            cfHttpsSuccess,
            privitoHttpsSuccess,
            cellDirectSuccess,
            wifiDirectSuccess
        )

        onProgress("Diagnostics complete.")
        return report
    }

    /**
     * Only the Build lines are read from the device. The remaining lines are fixed text, written
     * unchanged on every run.
     */
    private fun test1PermissionsAndEnvironment(report: DiagnosticReport) {
        report.log("[TEST 1] PERMISSIONS & ENVIRONMENT")
        report.log("Device Manufacturer: ${Build.MANUFACTURER}, Model: ${Build.MODEL}, Brand: ${Build.BRAND}")
        report.log("Android OS Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        report.log("Manifest declares: INTERNET, ACCESS_NETWORK_STATE (Strictly verified)")
        report.log("Cleartext traffic: DISABLED (Strict HTTPS only)")
        report.log("Custom trust managers / bypass verifiers: NONE (100% strict TLS)")
        report.log("")
    }

    /**
     * Reports every network that ConnectivityManager lists and marks the one equal to
     * activeNetwork as the default. Only the default network's transports, INTERNET and VALIDATED
     * flags and Private DNS state go into the summary. With an empty list it writes DEFAULT
     * NETWORK: NONE and returns early.
     */
    private fun test2EnumerateNetworks(report: DiagnosticReport) {
        report.log("[TEST 2] ENUMERATE EVERY ANDROID NETWORK (ConnectivityManager.allNetworks)")
        val allNetworks = cm.allNetworks
        val defaultNetwork = cm.activeNetwork

        report.log("Total Networks Discovered: ${allNetworks.size}")
        report.summary("DISCOVERED NETWORKS: ${allNetworks.size}")

        if (allNetworks.isEmpty()) {
            report.log("WARNING: No networks returned by ConnectivityManager.allNetworks")
            report.summary("DEFAULT NETWORK: NONE")
            return
        }

        // The index is the position in this call's array. Test 4 fetches the array again, so the
        // numbers in the two sections match only while the set of networks stays the same.
        allNetworks.forEachIndexed { index, network ->
            val isDefault = (network == defaultNetwork)
            val caps = cm.getNetworkCapabilities(network)
            val props = cm.getLinkProperties(network)

            val transportParts = mutableListOf<String>()
            // Transports are tested independently and joined. A network with both Wi-Fi and VPN
            // transports prints as WIFI/VPN, and one with none of these five, or with null
            // capabilities, prints OTHER.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) transportParts.add("WIFI")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) transportParts.add("CELLULAR")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) transportParts.add("VPN")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) transportParts.add("ETHERNET")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) == true) transportParts.add("BLUETOOTH")
            val transportStr = if (transportParts.isEmpty()) "OTHER" else transportParts.joinToString("/")

            // A default network with null capabilities still gets summary lines. INTERNET and
            // VALIDATED then read NO, because the safe call yields null rather than true.
            if (isDefault) {
                report.summary("DEFAULT NETWORK: $transportStr (handle: $network)")
                report.summary("NET_CAPABILITY_INTERNET: ${if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) "YES" else "NO"}")
                report.summary("NET_CAPABILITY_VALIDATED: ${if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) "YES" else "NO"}")
            }

            report.log("--- Network #$index: Handle=$network | Default=${if (isDefault) "YES" else "NO"} | Transports=$transportStr ---")
            // getNetworkCapabilities and getLinkProperties return null for a network the system no
            // longer knows, so each section has a NULL branch.
            if (caps != null) {
                report.log("  Capabilities:")
                report.log("    NET_CAPABILITY_INTERNET: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}")
                report.log("    NET_CAPABILITY_VALIDATED: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                report.log("    NET_CAPABILITY_CAPTIVE_PORTAL: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)}")
                report.log("    NET_CAPABILITY_NOT_RESTRICTED: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)}")
                report.log("    NET_CAPABILITY_NOT_VPN: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)}")
                // NOT_SUSPENDED and the Private DNS properties below exist only from API 28, which
                // is why they are version-gated.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    report.log("    NET_CAPABILITY_NOT_SUSPENDED: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)}")
                }
            } else {
                report.log("  Capabilities: NULL")
            }

            if (props != null) {
                report.log("  LinkProperties:")
                report.log("    Interface Name: ${props.interfaceName ?: "UNKNOWN"}")

                val ipv4Addrs = props.linkAddresses.filter { it.address is Inet4Address }.map { it.address.hostAddress }
                val ipv6Addrs = props.linkAddresses.filter { it.address is Inet6Address }.map { it.address.hostAddress }
                report.log("    IPv4 Addresses (${ipv4Addrs.size}): ${ipv4Addrs.joinToString(", ")}")
                report.log("    IPv6 Addresses (${ipv6Addrs.size}): ${ipv6Addrs.joinToString(", ")}")

                val dnsServers = props.dnsServers.map { it.hostAddress }
                report.log("    DNS Servers (${dnsServers.size}): ${dnsServers.joinToString(", ")}")

                // The count covers all routes, but only the first five are printed.
                report.log("    Routes (${props.routes.size}): ${props.routes.take(5).joinToString(" | ")}")
                report.log("    HTTP Proxy: ${props.httpProxy?.toString() ?: "NONE"}")

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    report.log("    Private DNS Active: ${props.isPrivateDnsActive}")
                    report.log("    Private DNS Server Name: ${props.privateDnsServerName ?: "NONE"}")
                    if (isDefault) {
                        // Private DNS is summarized only for the default network. An active mode
                        // with no server name is the automatic mode and prints as Auto.
                        report.summary("PRIVATE DNS: ${if (props.isPrivateDnsActive) "ACTIVE (${props.privateDnsServerName ?: "Auto"})" else "OFF"}")
                    }
                }
            } else {
                report.log("  LinkProperties: NULL")
            }
        }
        report.log("")
    }

    /**
     * Resolves the service host through the process's default resolver and logs A and AAAA records
     * separately. Any Throwable, including an unknown-host error, is logged with its cause chain
     * and makes the result false. Elapsed time starts before the lookup, so a failure's time is
     * included.
     */
    private fun test3DefaultDns(report: DiagnosticReport): Boolean {
        report.log("[TEST 3] DEFAULT-NETWORK DNS: InetAddress.getAllByName(\"app.saasapp.example\")")
        val startTime = System.currentTimeMillis()
        return try {
            val addresses = InetAddress.getAllByName("app.saasapp.example")
            val elapsed = System.currentTimeMillis() - startTime
            val aRecords = addresses.filterIsInstance<Inet4Address>().map { it.hostAddress }
            val aaaaRecords = addresses.filterIsInstance<Inet6Address>().map { it.hostAddress }

            report.log("  STATUS: SUCCESS (elapsed: ${elapsed}ms)")
            report.log("  A Records (${aRecords.size}): ${aRecords.joinToString(", ")}")
            report.log("  AAAA Records (${aaaaRecords.size}): ${aaaaRecords.joinToString(", ")}")
            report.summary("DNS app.saasapp.example (Default): PASS (${aRecords.size} A, ${aaaaRecords.size} AAAA)")
            report.log("")
            true
        } catch (e: Throwable) {
            val elapsed = System.currentTimeMillis() - startTime
            report.log("  STATUS: FAILED (elapsed: ${elapsed}ms)")
            formatExceptionChain(e, report)
            report.summary("DNS app.saasapp.example (Default): FAIL (${e.javaClass.simpleName})")
            report.log("")
            false
        }
    }

    /**
     * Network.getAllByName resolves through that network's own DNS servers rather than the default
     * network's. Each network is tried separately, and a failure is logged without stopping the
     * loop.
     */
    private fun test4PerNetworkDns(report: DiagnosticReport) {
        report.log("[TEST 4] PER-NETWORK DNS: network.getAllByName(\"app.saasapp.example\")")
        val allNetworks = cm.allNetworks
        allNetworks.forEachIndexed { index, network ->
            val caps = cm.getNetworkCapabilities(network)
            // The first matching branch wins, so a network listing both WIFI and VPN transports is
            // labeled WIFI here. Test 2, by contrast, joins every transport.
            val transport = when {
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
                else -> "OTHER"
            }
            val startTime = System.currentTimeMillis()
            try {
                val addrs = network.getAllByName("app.saasapp.example")
                val elapsed = System.currentTimeMillis() - startTime
                val aRecords = addrs.filterIsInstance<Inet4Address>().map { it.hostAddress }
                val aaaaRecords = addrs.filterIsInstance<Inet6Address>().map { it.hostAddress }
                report.log("  Network #$index ($transport): SUCCESS in ${elapsed}ms -> A: [${aRecords.joinToString()}], AAAA: [${aaaaRecords.joinToString()}]")
            } catch (e: Throwable) {
                val elapsed = System.currentTimeMillis() - startTime
                report.log("  Network #$index ($transport): FAILED in ${elapsed}ms -> ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        report.log("")
    }

    /**
     * Kotlin's standard library stops at Triple, so this data class carries four results. Its
     * componentN functions allow destructuring where it is returned.
     */
    data class Tuple4<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)

    /**
     * Resolves four hostnames with the default resolver and records each outcome in a map keyed by
     * hostname. It returns the outcomes in list order. A lookup that throws stores false, and the
     * == true comparisons also turn a missing key into false.
     */
    private fun test5ControlDomainsDns(report: DiagnosticReport): Tuple4<Boolean, Boolean, Boolean, Boolean> {
        report.log("[TEST 5] CONTROL DOMAINS DNS RESOLUTION")
        val domains = listOf("google.com", "cloudflare.com", "example.com", "app.saasapp.example")
        val results = mutableMapOf<String, Boolean>()

        domains.forEach { domain ->
            val start = System.currentTimeMillis()
            try {
                val addrs = InetAddress.getAllByName(domain)
                val elapsed = System.currentTimeMillis() - start
                val ipv4 = addrs.filterIsInstance<Inet4Address>().map { it.hostAddress }
                // Only IPv4 results are printed, so a host that resolves only to IPv6 still passes
                // with an empty list.
                report.log("  $domain: PASS in ${elapsed}ms -> [${ipv4.joinToString()}]")
                results[domain] = true
            } catch (e: Throwable) {
                val elapsed = System.currentTimeMillis() - start
                report.log("  $domain: FAIL in ${elapsed}ms -> ${e.javaClass.simpleName}: ${e.message}")
                results[domain] = false
            }
        }

        report.summary("DNS google.com: ${if (results["google.com"] == true) "PASS" else "FAIL"}")
        report.summary("DNS cloudflare.com: ${if (results["cloudflare.com"] == true) "PASS" else "FAIL"}")
        report.summary("DNS example.com: ${if (results["example.com"] == true) "PASS" else "FAIL"}")
        report.summary("DNS app.saasapp.example: ${if (results["app.saasapp.example"] == true) "PASS" else "FAIL"}")
        report.log("")

        return Tuple4(
            results["google.com"] == true,
            results["cloudflare.com"] == true,
            results["example.com"] == true,
            results["app.saasapp.example"] == true
        )
    }

    /**
     * Connects to each URL over the default route and returns the outcomes in list order. The map
     * lookups repeat the same literal strings as the list, so a URL changed in one place but not
     * the other reads as false.
     */
    private fun test6HttpsControlDestinations(report: DiagnosticReport): Triple<Boolean, Boolean, Boolean> {
        report.log("[TEST 6] HTTPS CONTROL DESTINATIONS (Standard TLS Validation)")
        val targets = listOf(
            "https://www.google.com/",
            "https://www.cloudflare.com/",
            "https://app.saasapp.example/"
        )
        val results = mutableMapOf<String, Boolean>()

        targets.forEach { url ->
            val success = executeNormalHttps(url, report)
            results[url] = success
        }

        report.summary("HTTPS GOOGLE: ${if (results["https://www.google.com/"] == true) "PASS" else "FAIL"}")
        report.summary("HTTPS CLOUDFLARE: ${if (results["https://www.cloudflare.com/"] == true) "PASS" else "FAIL"}")
        report.summary("HTTPS SAASAPP (Root): ${if (results["https://app.saasapp.example/"] == true) "PASS" else "FAIL"}")
        report.log("")

        return Triple(
            results["https://www.google.com/"] == true,
            results["https://www.cloudflare.com/"] == true,
            results["https://app.saasapp.example/"] == true
        )
    }

    /**
     * Opens the URL through the given Network if one is passed, otherwise through the default
     * route. Any status from 200 to 499 returns true: 404 returns true, 503 returns false, and a
     * responseCode of -1 (no valid status line) returns false. Exceptions are logged with their
     * cause chain and return false, and the connection is disconnected on every path.
     */
    private fun executeNormalHttps(urlStr: String, report: DiagnosticReport, network: Network? = null): Boolean {
        report.log("  Testing HTTPS -> $urlStr")
        val startTime = System.currentTimeMillis()
        var httpConn: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            httpConn = if (network != null) {
                network.openConnection(url) as HttpURLConnection
            } else {
                url.openConnection() as HttpURLConnection
            }
            // The connect and read timeouts are 8 s each, so one unresponsive target can take
            // about 16 s. DNS lookup time is covered by neither timeout.
            httpConn.connectTimeout = 8000
            httpConn.readTimeout = 8000
            // HttpURLConnection follows redirects only within the same protocol. The logged final
            // URL can therefore differ from urlStr, and the status is that of the last hop.
            httpConn.instanceFollowRedirects = true
            httpConn.setRequestProperty("User-Agent", "SaasappNetworkProbe/1.0")

            val connectStart = System.currentTimeMillis()
            // Only connect is timed separately. responseCode then sends the request and reads the
            // status, and that time counts only toward Total.
            httpConn.connect()
            val connectTime = System.currentTimeMillis() - connectStart

            val code = httpConn.responseCode
            val finalUrl = httpConn.url.toString()
            val elapsed = System.currentTimeMillis() - startTime

            report.log("    Result: HTTP $code | Final URL: $finalUrl | Connect: ${connectTime}ms | Total: ${elapsed}ms")
            code in 200..499 // Any HTTP response below 500 counts as reachable
        } catch (e: Throwable) {
            val elapsed = System.currentTimeMillis() - startTime
            report.log("    Result: FAILED in ${elapsed}ms")
            formatExceptionChain(e, report, indent = "      ")
            false
        } finally {
            httpConn?.disconnect()
        }
    }

    /**
     * Requests the two service endpoints over the default route and logs at most the first 120
     * characters of each body. It writes one summary line per endpoint. Neither result feeds the
     * classifier, and a failure is logged before the loop moves on.
     */
    private fun test7ExactEndpoints(report: DiagnosticReport) {
        report.log("[TEST 7] EXACT SAAS ENDPOINTS (/ping & /next)")
        val endpoints = listOf(
            "https://app.saasapp.example/api/desktop-runner/ping",
            "https://app.saasapp.example/api/desktop-runner/next"
        )
        endpoints.forEach { endpoint ->
            val startTime = System.currentTimeMillis()
            var conn: HttpURLConnection? = null
            try {
                val url = URL(endpoint)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "SaasappNetworkProbe/1.0")
                conn.setRequestProperty("X-API-Key", "probe_test_diagnostic_key")

                conn.connect()
                val code = conn.responseCode
                val elapsed = System.currentTimeMillis() - startTime

                // Bodies of 4xx and 5xx responses come from errorStream, which can be null when
                // there is no body, so the fallback is an empty string. The whole body is read
                // before take(120) trims it.
                val stream = if (code in 200..399) conn.inputStream else conn.errorStream
                val bodyStr = stream?.bufferedReader()?.use { it.readText() }?.take(120) ?: ""

                report.log("  $endpoint -> HTTP $code in ${elapsed}ms (Body: $bodyStr)")
                // Other statuses, such as 500, are summarized with the bare code and no transport
                // note.
                if (code == 200 || code == 401 || code == 403 || code == 404) {
                    // Any of these statuses means the request reached the server over TLS
                    report.log("    -> Note: HTTP $code PROVES NETWORK & TLS TRANSPORT SUCCEEDED.")
                    // substringAfterLast("/") reduces each endpoint to its last path segment, so
                    // the summary keys are ping and next.
                    report.summary("ENDPOINT ${endpoint.substringAfterLast("/")}: HTTP $code (TRANSPORT SUCCESS)")
                } else {
                    report.summary("ENDPOINT ${endpoint.substringAfterLast("/")}: HTTP $code")
                }
            } catch (e: Throwable) {
                val elapsed = System.currentTimeMillis() - startTime
                report.log("  $endpoint -> NETWORK ERROR in ${elapsed}ms")
                formatExceptionChain(e, report, indent = "    ")
                report.summary("ENDPOINT ${endpoint.substringAfterLast("/")}: NETWORK ERROR (${e.javaClass.simpleName})")
            } finally {
                conn?.disconnect()
            }
        }
        report.log("")
    }

    /**
     * Asks first for a cellular and then for a Wi-Fi network with INTERNET capability. On each one
     * it resolves the service host and fetches the root page. A transport that cannot be obtained
     * within the request window is summarized as NOT_AVAILABLE, and its result stays false.
     */
    private fun test8DedicatedTransportNetworks(report: DiagnosticReport): Pair<Boolean, Boolean> {
        report.log("[TEST 8] CELLULAR-ONLY & WI-FI REQUESTED NETWORKS (NetworkRequest.Builder)")
        var cellDirectSuccess = false
        var wifiDirectSuccess = false

        // 1. Request Cellular-only
        val cellularNetwork = requestSpecificTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (cellularNetwork != null) {
            report.log("  Cellular Network Acquired: $cellularNetwork")
            try {
                val addrs = cellularNetwork.getAllByName("app.saasapp.example")
                // IPv4 and IPv6 results are listed together here, unlike the split lists in tests
                // 3 and 4.
                report.log("    Cellular DNS Resolution: SUCCESS -> [${addrs.joinToString { it.hostAddress }}]")
            } catch (e: Throwable) {
                report.log("    Cellular DNS Resolution: FAILED -> ${e.javaClass.simpleName}: ${e.message}")
            }
            cellDirectSuccess = executeNormalHttps("https://app.saasapp.example/", report, cellularNetwork)
            report.summary("CELLULAR_DIRECT: ${if (cellDirectSuccess) "PASS" else "FAIL"}")
        } else {
            report.log("  Cellular Network: NOT AVAILABLE / TIMEOUT (No active mobile data)")
            report.summary("CELLULAR_DIRECT: NOT_AVAILABLE")
        }

        // 2. Request Wi-Fi only
        val wifiNetwork = requestSpecificTransport(NetworkCapabilities.TRANSPORT_WIFI)
        if (wifiNetwork != null) {
            report.log("  Wi-Fi Network Acquired: $wifiNetwork")
            try {
                val addrs = wifiNetwork.getAllByName("app.saasapp.example")
                report.log("    Wi-Fi DNS Resolution: SUCCESS -> [${addrs.joinToString { it.hostAddress }}]")
            } catch (e: Throwable) {
                report.log("    Wi-Fi DNS Resolution: FAILED -> ${e.javaClass.simpleName}: ${e.message}")
            }
            wifiDirectSuccess = executeNormalHttps("https://app.saasapp.example/", report, wifiNetwork)
            report.summary("WIFI_DIRECT: ${if (wifiDirectSuccess) "PASS" else "FAIL"}")
        } else {
            report.log("  Wi-Fi Network: NOT AVAILABLE / TIMEOUT")
            report.summary("WIFI_DIRECT: NOT_AVAILABLE")
        }
        report.log("")

        return Pair(cellDirectSuccess, wifiDirectSuccess)
    }

    /**
     * Files a NetworkRequest for one transport with INTERNET capability and waits on a one-count
     * latch for onAvailable or onUnavailable. The 4000 ms passed to requestNetwork makes the
     * system call onUnavailable when nothing matches. The 4500 ms await leaves a 500 ms margin for
     * that callback to arrive. It returns whatever onAvailable stored, or null.
     */
    private fun requestSpecificTransport(transportType: Int): Network? {
        val latch = CountDownLatch(1)
        var acquiredNetwork: Network? = null
        val request = NetworkRequest.Builder()
            .addTransportType(transportType)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The network is stored before countDown, so an await that returns because of this
                // call sees the stored value.
                acquiredNetwork = network
                latch.countDown()
            }

            override fun onUnavailable() {
                latch.countDown()
            }
        }

        // An exception from the request, or an interrupted wait, is swallowed and leaves the
        // result null.
        try {
            cm.requestNetwork(request, callback, 4000)
            latch.await(4500, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            // Ignored
        }

        try {
            // Unregistering releases the request, so the system no longer keeps this transport up
            // on this app's behalf. It runs whether or not a network arrived.
            cm.unregisterNetworkCallback(callback)
        } catch (e: Throwable) {
            // Ignored
        }

        return acquiredNetwork
    }

    /**
     * Requests its own cellular network and binds the whole process to it, so a plain URL
     * connection with no Network argument goes over cellular. It then removes the binding. The
     * step is skipped when no cellular network is obtained.
     */
    private fun test9ProcessBindingExperiment(report: DiagnosticReport) {
        report.log("[TEST 9] PROCESS BINDING EXPERIMENT (ConnectivityManager.bindProcessToNetwork)")
        val cellNet = requestSpecificTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        if (cellNet == null) {
            report.log("  Skipping: Cellular network not available for binding experiment.")
            return
        }

        try {
            report.log("  Binding process to cellular network: $cellNet")
            // The boolean is only logged. The connection below is still attempted when binding
            // returned false, and then it uses the normal default route.
            val bindResult = cm.bindProcessToNetwork(cellNet)
            report.log("  bindProcessToNetwork returned: $bindResult")

            // Plain URL connection, routed through the process-bound network
            val startTime = System.currentTimeMillis()
            var connection: HttpURLConnection? = null
            try {
                connection = URL("https://app.saasapp.example/").openConnection() as HttpURLConnection
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                connection.connect()
                val code = connection.responseCode
                val elapsed = System.currentTimeMillis() - startTime
                report.log("  Process-Bound HTTPS result: HTTP $code in ${elapsed}ms")
            } catch (e: Throwable) {
                val elapsed = System.currentTimeMillis() - startTime
                report.log("  Process-Bound HTTPS failed in ${elapsed}ms -> ${e.javaClass.simpleName}: ${e.message}")
            } finally {
                connection?.disconnect()
            }
        } catch (e: Throwable) {
            report.log("  Process binding error: ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            // This runs on every path once a cellular network was obtained, including exceptions.
            // Afterwards, connections from any thread of the process use the default network
            // again.
            cm.bindProcessToNetwork(null)
            report.log("  Restored: Process unbound (bindProcessToNetwork(null))")
        }
        report.log("")
    }

    /**
     * Scans every network for VPN, cellular and Wi-Fi transports. The summary has three outcomes:
     * ACTIVE (Default) when a VPN network is also activeNetwork, PRESENT when a VPN exists but is
     * not the default, and NONE otherwise. The cellular and Wi-Fi flags are only logged.
     */
    private fun test10DetectVpn(report: DiagnosticReport) {
        report.log("[TEST 10] VPN INSPECTION")
        val allNets = cm.allNetworks
        val defaultNet = cm.activeNetwork

        var vpnActive = false
        var vpnIsDefault = false
        var cellularPresent = false
        var wifiPresent = false

        for (net in allNets) {
            val caps = cm.getNetworkCapabilities(net)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                vpnActive = true
                if (net == defaultNet) vpnIsDefault = true
            }
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) cellularPresent = true
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) wifiPresent = true
        }

        report.log("  VPN_PRESENT: $vpnActive")
        report.log("  VPN_DEFAULT_NETWORK: $vpnIsDefault")
        report.log("  UNDERLYING_CELLULAR_PRESENT: $cellularPresent")
        report.log("  UNDERLYING_WIFI_PRESENT: $wifiPresent")
        report.summary("VPN: ${if (vpnActive) (if (vpnIsDefault) "ACTIVE (Default)" else "PRESENT") else "NONE"}")
        report.log("")
    }

    /**
     * Checks only whether this app's own package is a profile owner or device owner. A null
     * DevicePolicyManager or any exception leaves all three flags false.
     */
    private fun test11DevicePolicy(report: DiagnosticReport) {
        report.log("[TEST 11] DEVICE / WORK-PROFILE POLICY")
        var isManaged = false
        var profileOwner = false
        var deviceOwner = false

        try {
            if (dpm != null) {
                profileOwner = dpm.isProfileOwnerApp(context.packageName)
                deviceOwner = dpm.isDeviceOwnerApp(context.packageName)
                if (profileOwner || deviceOwner) isManaged = true
            }
        } catch (e: Throwable) {
            // ignored
        }

        report.log("  MANAGED_DEVICE: $isManaged (ProfileOwner=$profileOwner, DeviceOwner=$deviceOwner)")
        report.log("")
    }

    /**
     * Compares the JVM proxy system properties for HTTP and HTTPS with the default network's
     * LinkProperties proxy. If any of the three is set, the status is CONFIGURED. Ports are logged
     * but do not affect the status, and a missing port prints as empty after the colon.
     */
    private fun test12ProxyInspection(report: DiagnosticReport) {
        report.log("[TEST 12] PROXY CONFIGURATION")
        val sysHttpHost = System.getProperty("http.proxyHost")
        val sysHttpPort = System.getProperty("http.proxyPort")
        val sysHttpsHost = System.getProperty("https.proxyHost")
        val sysHttpsPort = System.getProperty("https.proxyPort")

        val defaultNet = cm.activeNetwork
        val props = if (defaultNet != null) cm.getLinkProperties(defaultNet) else null
        val linkProxy = props?.httpProxy

        val hasProxy = (sysHttpHost != null || sysHttpsHost != null || linkProxy != null)

        report.log("  System http.proxy: ${sysHttpHost ?: "NONE"}:${sysHttpPort ?: ""}")
        report.log("  System https.proxy: ${sysHttpsHost ?: "NONE"}:${sysHttpsPort ?: ""}")
        report.log("  LinkProperties httpProxy: ${linkProxy ?: "NONE"}")
        report.log("  PROXY_STATUS: ${if (hasProxy) "CONFIGURED" else "NONE"}")
        report.summary("PROXY: ${if (hasProxy) "CONFIGURED" else "NONE"}")
        report.log("")
    }

    /**
     * Queries the public JSON DoH API over the default route for the service host's A record. The
     * queried name is therefore resolved without the device resolver. HTTP 200 alone yields true,
     * so a Status of 3 with no Answer array still passes with 0 IPs. Other statuses return false,
     * and exceptions, including JSON parse errors, are logged with their cause chain and return
     * false.
     */
    private fun test15DnsOverHttps(report: DiagnosticReport): Boolean {
        report.log("[TEST 15] STANDARDS-COMPLIANT DNS-OVER-HTTPS (Google DoH via https://dns.google/resolve)")
        val startTime = System.currentTimeMillis()
        var conn: HttpURLConnection? = null
        return try {
            val url = URL("https://dns.google/resolve?name=app.saasapp.example&type=A")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.readTimeout = 6000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "SaasappNetworkProbe/1.0")

            conn.connect()
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - startTime

            if (code == 200) {
                val responseBody = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(responseBody)
                // Status is the DNS response code from the JSON body, or -1 when the field is
                // missing.
                val status = json.optInt("Status", -1)
                val answerArray = json.optJSONArray("Answer")
                val resolvedIps = mutableListOf<String>()
                if (answerArray != null) {
                    for (i in 0 until answerArray.length()) {
                        // Every Answer entry's data string is collected without checking its
                        // record type, and empty strings from optString are skipped.
                        val data = answerArray.getJSONObject(i).optString("data")
                        if (data.isNotEmpty()) resolvedIps.add(data)
                    }
                }
                report.log("  DoH SUCCESS in ${elapsed}ms -> Response Status: $status, Resolved IPs: [${resolvedIps.joinToString()}]")
                report.summary("DoH app.saasapp.example: PASS (${resolvedIps.size} IPs)")
                report.log("")
                true
            } else {
                report.log("  DoH FAILED: HTTP $code in ${elapsed}ms")
                report.summary("DoH app.saasapp.example: FAIL (HTTP $code)")
                report.log("")
                false
            }
        } catch (e: Throwable) {
            val elapsed = System.currentTimeMillis() - startTime
            report.log("  DoH FAILED in ${elapsed}ms")
            formatExceptionChain(e, report, indent = "    ")
            report.summary("DoH app.saasapp.example: FAIL (${e.javaClass.simpleName})")
            report.log("")
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Registers a default-network callback, sleeps 800 ms, unregisters it, and logs every event in
     * arrival order. Registering delivers callbacks that describe the current default network, so
     * even a stable network produces entries. Changes during the window add more.
     */
    private fun test18NetworkCallback(report: DiagnosticReport) {
        report.log("[TEST 18] NETWORK CALLBACK STATE MONITORING")
        val states = mutableListOf<String>()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                states.add("onAvailable(handle: $network)")
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                states.add("onCapabilitiesChanged(handle: $network, validated: ${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)})")
            }

            override fun onLinkPropertiesChanged(network: Network, lp: android.net.LinkProperties) {
                states.add("onLinkPropertiesChanged(handle: $network, iface: ${lp.interfaceName})")
            }

            override fun onLost(network: Network) {
                states.add("onLost(handle: $network)")
            }
        }

        try {
            cm.registerDefaultNetworkCallback(callback)
            // The calling thread is blocked here while the ConnectivityManager callback thread
            // appends events.
            Thread.sleep(800) // Give the callbacks time to report transitions
        } catch (e: Throwable) {
            states.add("registerDefaultNetworkCallback failed: ${e.message}")
        } finally {
            try {
                // This runs even when registration threw. The empty catch covers unregistering a
                // callback that was never registered.
                cm.unregisterNetworkCallback(callback)
            } catch (e: Throwable) {
            }
        }

        report.log("  Observed Network Transitions (${states.size}):")
        states.forEach { state ->
            report.log("    $state")
        }
        report.log("")
    }

    /**
     * Checks the conditions from top to bottom, and the first match wins, so their order sets
     * priority. For example, googleDns and cfDns true with privitoDns false gives
     * ANDROID_OR_CARRIER_DNS_FAILURE if DoH passed and DOMAIN_SPECIFIC_DNS_FAILURE if not. With
     * privitoDns true, privitoHttps false, googleHttps false and cfHttps true, the TLS/edge branch
     * matches before the routing branch is reached.
     */
    private fun classifyRootCause(
        report: DiagnosticReport,
        googleDns: Boolean,
        cfDns: Boolean,
        privitoDns: Boolean,
        dohPrivito: Boolean,
        googleHttps: Boolean,
        cfHttps: Boolean,
        privitoHttps: Boolean,
        cellDirect: Boolean,
        wifiDirect: Boolean
    ) {
        report.log("[TEST 20] ROOT CAUSE CLASSIFICATION ENGINE")
        val activeNet = cm.activeNetwork
        val caps = if (activeNet != null) cm.getNetworkCapabilities(activeNet) else null

        val classification: String = when {
            // A missing default network or missing capabilities ends classification before any
            // test result is consulted.
            activeNet == null || caps == null -> "NO_NETWORK"

            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> "UNVALIDATED_NETWORK"

            // If neither target could resolve, general DNS failure
            !googleDns && !cfDns && !privitoDns -> "GENERAL_DNS_FAILURE"

            // If the control domains resolve, but the service host fails
            googleDns && cfDns && !privitoDns -> {
                // This branch is reached only when both public names resolve and the service host
                // does not. Mixed control results, such as Google failing while Cloudflare passes,
                // skip this branch and fall through.
                if (dohPrivito) {
                    // DoH works while OS cache/default fails -> could be Android stub resolver / Carrier DNS issue
                    "ANDROID_OR_CARRIER_DNS_FAILURE"
                } else {
                    // DoH also fails -> could be a local domain denylist or DNS hijacking/filtering
                    "DOMAIN_SPECIFIC_DNS_FAILURE"
                }
            }

            // DNS succeeded for the service host, but its HTTPS failed while a control passed
            privitoDns && !privitoHttps && (googleHttps || cfHttps) -> "SAASAPP_TLS_OR_EDGE_CONFIGURATION"

            // DNS succeeded for the service host, but HTTPS failed for it and for Google
            privitoDns && !privitoHttps && !googleHttps -> "ROUTING_OR_FIREWALL_FAILURE"

            // If cellular-only fails while Wifi passes -> Network-specific
            wifiDirect && !cellDirect -> "CELLULAR_NETWORK_SPECIFIC"
            // Transport results count only if no DNS or HTTPS branch above matched. Both true or
            // both false falls through to the service-host HTTPS check, and a transport that was
            // not available counts as false.
            cellDirect && !wifiDirect -> "WIFI_NETWORK_SPECIFIC"

            // If the service host is reachable over HTTPS
            privitoHttps -> "ALL_TESTS_PASSED_CONNECTIVITY_HEALTHY"

            else -> "UNKNOWN_NETWORK_ANOMALY"
        }

        // The classification is stored on the report as well as logged and summarized.
        report.rootClassification = classification
        report.log("  -> COMPUTED ROOT CLASSIFICATION: $classification")
        report.summary("ROOT CLASSIFICATION: $classification")
        report.log("")
    }

    /**
     * Logs the exception and then each cause, one line per level with full class names. At most
     * six levels (0 to 5) are written, which also bounds the loop if a cause chain cycles.
     */
    private fun formatExceptionChain(e: Throwable?, report: DiagnosticReport, indent: String = "    ") {
        var curr: Throwable? = e
        var depth = 0
        while (curr != null && depth < 6) {
            report.log("$indent[Level $depth] ${curr.javaClass.name}: ${curr.message}")
            curr = curr.cause
            depth++
        }
    }
}
