/*
 * Robolectric tests that start the app through its launcher intent and check what the main screen
 * shows for a given Wi-Fi state. setWifi writes a transport and an RSSI into the shadowed
 * ConnectivityManager and WifiManager, launch builds the activity, and refresh advances the main
 * looper so the screen's repeating update reads the new state. The expected values fix the WEAK,
 * MEDIUM and GOOD boundaries, the 700 ms period, the text colours and the icon drawables. Each
 * test sets the Wi-Fi state before launch, because the first display is asserted right after
 * setup.
 */
package com.ixnebex.wifinet

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Not connected is modelled as a cellular transport, not as missing capabilities, so an active
     * network still exists; the RSSI is written in both cases and defaults to 0.
     */
    private fun setWifi(connected: Boolean, rssi: Int = 0) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(
            if (connected) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR
        )
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setRssi(rssi)
        shadowOf(context.getSystemService(WifiManager::class.java)!!).setConnectionInfo(info)
    }

    /** Starts the activity that the launcher intent of the manifest names. */
    private fun launch(): Activity {
        // Resolving the class from the manifest's launcher intent lets the first test check that
        // the launcher really starts MainActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume, so the first display is
        // complete when this returns.
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /**
     * idleFor moves the looper clock forward by ms and runs every task that falls due in that
     * span, such as a pending refresh.
     */
    private fun refresh(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * createdFromResId gives the drawable resource the ImageView currently shows, so icons are
     * compared by resource id.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<ImageView>(id)!!.drawable).createdFromResId

    private fun assertShows(activity: Activity, strength: String, icon: Int) {
        assertEquals(strength, activity.text(R.id.tv_wifi_strength))
        assertEquals(icon, activity.icon(R.id.iv_wifi))
        // Every connected case expects ic_wifi_shadow behind the level icon.
        assertEquals(R.drawable.ic_wifi_shadow, activity.icon(R.id.iv_wifi_bg))
    }

    @Test
    fun launcherStartsMainActivityShowingSignalAndIp() {
        setWifi(true, -70)
        val activity = launch()

        assertEquals(MainActivity::class.java, activity.javaClass)
        // -70 dBm lies between the WEAK and GOOD boundaries pinned in the next test, so it shows
        // MEDIUM with ic_wifi_2; in portrait the dBm goes on a second line.
        assertShows(activity, "WiFi Strength: MEDIUM\n[-70 dBm]", R.drawable.ic_wifi_2)
        assertEquals("IP Address: N.A.", activity.text(R.id.tv_wifi_ip))
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.tv_wifi_strength)!!.currentTextColor)
    }

    @Test
    fun eachLevelShowsAfterThe700msRefresh() {
        setWifi(true, -80)
        val activity = launch()
        // -80 dBm is the strongest value still shown as WEAK.
        assertShows(activity, "WiFi Strength: WEAK\n[-80 dBm]", R.drawable.ic_wifi_1)

        setWifi(true, -79)
        val looper = shadowOf(Looper.getMainLooper())
        // Runs only the pending refresh, which reads -79 and queues the next one, whose time the
        // following lines check.
        looper.runToNextTask()
        // -79 dBm is the weakest value shown as MEDIUM.
        assertShows(activity, "WiFi Strength: MEDIUM\n[-79 dBm]", R.drawable.ic_wifi_2)
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 700), looper.nextScheduledTaskTime)

        setWifi(true, -68)
        refresh(700)
        assertShows(activity, "WiFi Strength: MEDIUM\n[-68 dBm]", R.drawable.ic_wifi_2)

        setWifi(true, -67)
        refresh(700)
        // -68 stayed MEDIUM and -67 is GOOD, so GOOD starts at -67 dBm.
        assertShows(activity, "WiFi Strength: GOOD\n[-67 dBm]", R.drawable.ic_wifi_3)
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeKeepsDbmInline() {
        setWifi(true, -50)
        // Under the land qualifier the expected text has no line break before the dBm bracket.
        assertShows(launch(), "WiFi Strength: GOOD[-50 dBm]", R.drawable.ic_wifi_3)
    }

    @Test
    fun notConnectedShowsRedMessageUntilWifiComesBack() {
        setWifi(false)
        val activity = launch()
        val strength = activity.findViewById<TextView>(R.id.tv_wifi_strength)!!

        assertEquals("WiFi is not connected !", strength.text.toString())
        assertEquals(Color.RED, strength.currentTextColor)
        // Disconnected, the background switches to ic_wifi_off and the level icon is made
        // INVISIBLE, so it keeps its layout space.
        assertEquals(R.drawable.ic_wifi_off, activity.icon(R.id.iv_wifi_bg))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.iv_wifi)!!.visibility)

        setWifi(true, -60)
        // The same repeating refresh restores the connected display without a relaunch, including
        // the white colour and the visible icon.
        refresh(700)
        assertShows(activity, "WiFi Strength: GOOD\n[-60 dBm]", R.drawable.ic_wifi_3)
        assertEquals(Color.WHITE, strength.currentTextColor)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_wifi)!!.visibility)
    }
}
