/*
 * Checks that the root classification is the first rule that matches, by changing the default
 * network's shadowed capabilities between full diagnostic runs. Each run uses a fresh
 * NetworkDiagnostics and reads only rootClassification.
 */
package com.privito.networkprobe

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Names resolve to 127.0.0.1 (src/test/resources/hosts), where nothing answers HTTPS. */
@RunWith(RobolectricTestRunner::class)
class NetworkDiagnosticsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)

    /**
     * A new instance with a no-op progress callback on each call, so every result reflects the
     * capabilities set just before it.
     */
    private fun classify(): String = NetworkDiagnostics(app).runAllDiagnostics {}.rootClassification

    @Test
    fun rootCauseIsTheFirstRuleThatMatches() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Wi-Fi with INTERNET but without VALIDATED.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Every name resolves, yet an unvalidated default network comes first.
        assertEquals("UNVALIDATED_NETWORK", classify())

        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The service host resolves, but neither it nor Google answers HTTPS.
        assertEquals("ROUTING_OR_FIREWALL_FAILURE", classify())

        // With no active network info, NO_NETWORK wins even though the capabilities set above are
        // still present.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("NO_NETWORK", classify())
    }
}
