/*
 * Robolectric tests for NetworkUtils: connection type and Wi-Fi check from the active network's
 * transports, RSSI from WifiManager, the IP fallback, default-network callback registration, and
 * the ping command line. Each test writes state into the shadowed ConnectivityManager or
 * WifiManager, then calls NetworkUtils with the application context and compares its result.
 */
package com.ixnebex.wifinet

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Every case also gets the internet capability, so only the transports vary; network defaults
     * to the active one, and passing another lets a test change a non-default network.
     */
    private fun setTransports(vararg transports: Int, network: Network? = cm.activeNetwork) {
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(network, caps)
    }

    @Test
    fun connectionTypeFollowsTheFirstMatchingTransport() {
        // Only the last entry has two transports, and its WIFI result shows that WIFI wins over
        // VPN; Bluetooth maps to NONE, so transports other than these four are not recognised.
        val expected = mapOf(
            intArrayOf(NetworkCapabilities.TRANSPORT_WIFI) to NetworkUtils.NetworkType.WIFI,
            intArrayOf(NetworkCapabilities.TRANSPORT_CELLULAR) to NetworkUtils.NetworkType.CELLULAR,
            intArrayOf(NetworkCapabilities.TRANSPORT_ETHERNET) to NetworkUtils.NetworkType.ETHERNET,
            intArrayOf(NetworkCapabilities.TRANSPORT_VPN) to NetworkUtils.NetworkType.VPN,
            intArrayOf(NetworkCapabilities.TRANSPORT_BLUETOOTH) to NetworkUtils.NetworkType.NONE,
            intArrayOf(NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.TRANSPORT_WIFI) to NetworkUtils.NetworkType.WIFI,
        )
        for ((transports, type) in expected) {
            setTransports(*transports)
            assertEquals(type, NetworkUtils.getConnectionType(context))
            // isConnectedToWifi agrees with getConnectionType in every case: true only for WIFI.
            assertEquals(type == NetworkUtils.NetworkType.WIFI, NetworkUtils.isConnectedToWifi(context))
        }
    }

    @Test
    fun noCapabilitiesOrNoActiveNetworkIsNone() {
        // An active network with null capabilities still yields NONE.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        assertEquals(NetworkUtils.NetworkType.NONE, NetworkUtils.getConnectionType(context))

        setTransports(NetworkCapabilities.TRANSPORT_WIFI)
        // Clearing the active network info leaves activeNetwork null, as the next line confirms,
        // so the Wi-Fi capabilities just set are not reached.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(null, cm.activeNetwork)
        assertEquals(NetworkUtils.NetworkType.NONE, NetworkUtils.getConnectionType(context))
        assertFalse(NetworkUtils.isConnectedToWifi(context))
    }

    @Test
    fun signalStrengthIsTheConnectionRssi() {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setRssi(-63)
        shadowOf(context.getSystemService(WifiManager::class.java)!!).setConnectionInfo(info)
        // The RSSI comes back unchanged in dBm, with no mapping to levels.
        assertEquals(-63, NetworkUtils.getWifiSignalStrength(context))
    }

    @Test
    fun ipAddressIsNaWithoutWlanInterface() {
        // Expects the N.A. fallback when no wlan address is found in the test environment.
        assertEquals("N.A.", NetworkUtils.getIpAddress())
    }

    @Test
    fun defaultNetworkCallbackIsRegisteredAndRemoved() {
        val available = mutableListOf<Network>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                available += network
            }
        }
        // A null callback is ignored: nothing is registered and no exception is thrown.
        NetworkUtils.registerNetworkChangeCallback(context, null)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())

        NetworkUtils.registerNetworkChangeCallback(context, callback)
        assertEquals(setOf(callback), shadowOf(cm).networkCallbacks)
        // Only the default network reaches a default-network callback
        setTransports(NetworkCapabilities.TRANSPORT_CELLULAR, network = cm.allNetworks.first { it != cm.activeNetwork })
        setTransports(NetworkCapabilities.TRANSPORT_WIFI)
        // Runs callbacks posted to the main looper, so onAvailable calls land before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one onAvailable arrives, for the active network; the change on the other network
        // produced none.
        assertEquals(listOf(cm.activeNetwork), available)

        // Unregistering null is ignored and leaves the existing registration in place.
        NetworkUtils.unregisterNetworkChangeCallback(context, null)
        assertEquals(setOf(callback), shadowOf(cm).networkCallbacks)
        NetworkUtils.unregisterNetworkChangeCallback(context, callback)
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun pingCommandAddsOnlyPositiveOptionsAndHostLast() {
        // With only a host, no options are added.
        assertEquals("ping host", NetworkUtils.PingCommand("host").cmd())
        // Interval is printed before count, and the options not given are left out.
        assertEquals("ping -i 0.5 -c 3 host", NetworkUtils.PingCommand("host", count = 3, interval = 0.5).cmd())
        // Positional arguments run host, count, interval, then the values printed after -w and -W;
        // the host always comes last.
        assertEquals(
            "ping -i 1.5 -c 4 -w 10 -W 2 example.org",
            NetworkUtils.PingCommand("example.org", 4, 1.5, 10, 2).cmd()
        )
    }
}
