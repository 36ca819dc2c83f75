/*
 * Polls the device's network state every 700 ms and shows the WiFi signal on screen. The loop runs
 * in a coroutine tied to the activity's lifecycle. Each pass asks NetworkUtils whether WiFi is the
 * active connection. If it is, the RSSI is sorted into one of three levels, which picks an icon,
 * and the text shows the level, the dBm value and the IP address. Otherwise the UI switches to a
 * disconnected state.
 */
package com.ixnebex.wifinet

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.supriya.wifinet.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before updateWiFiStrength starts the loop, so every later access finds
     * it set.
     */
    private lateinit var binding: ActivityMainBinding

    companion object {
        private const val STRENGTH_PREFIX = "WiFi Strength: "
        private const val IP_PREFIX = "IP Address: "
    }

    //WiFi Strength
    private enum class WiFiStrength {
        GOOD,
        MEDIUM,
        WEAK
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        updateWiFiStrength()
    }

    /**
     * Must be called once from onCreate. Each call launches another endless loop.
     */
    private fun updateWiFiStrength() {
        // Refreshes the WiFi state every 700 ms while the activity's lifecycle is alive
        lifecycleScope.launch {
            while (true) {
                if (NetworkUtils.isConnectedToWifi(applicationContext)) {
                    enableWiFiUi(true)
                    val wifiSignalStrength = NetworkUtils.getWifiSignalStrength(applicationContext)
                    val wiFiStrength = getWiFiStrengthConstant(wifiSignalStrength)
                    setWiFiImageBar(wiFiStrength)
                    // Read on every pass, so after a rotation the next refresh uses the matching
                    // layout. In portrait the dBm value goes on its own line.
                    val orientation = resources.configuration.orientation
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        binding.tvWifiStrength.setText(STRENGTH_PREFIX + wiFiStrength + "\n[" + wifiSignalStrength + " dBm]")
                        binding.tvWifiIp.setText(IP_PREFIX + NetworkUtils.getIpAddress())
                    } else {
                        binding.tvWifiStrength.setText(STRENGTH_PREFIX + wiFiStrength + "[" + wifiSignalStrength + " dBm]")
                        binding.tvWifiIp.setText(IP_PREFIX + NetworkUtils.getIpAddress())
                    }
                } else {
                    enableWiFiUi(false)
                }
                // The loop suspends here without blocking the main thread. It ends only when
                // lifecycleScope is cancelled.
                delay(700)
            }
        }
    }

    private fun setWiFiImageBar(wifiStrength: WiFiStrength) {
        val resId = when (wifiStrength) {
            WiFiStrength.WEAK -> R.drawable.ic_wifi_1
            WiFiStrength.MEDIUM -> R.drawable.ic_wifi_2
            WiFiStrength.GOOD -> R.drawable.ic_wifi_3
        }
        binding.ivWifi.setImageDrawable(ContextCompat.getDrawable(applicationContext, resId))
    }

    /**
     * Checks run in order, and until excludes -67. So -85 gives WEAK, -79 fails the first test and
     * gives MEDIUM, and -67 gives GOOD.
     */
    private fun getWiFiStrengthConstant(wifiStrength: Int): WiFiStrength = when {
        wifiStrength < -79 -> WiFiStrength.WEAK
        wifiStrength in -81 until -67 -> WiFiStrength.MEDIUM
        else -> WiFiStrength.GOOD
    }

    private fun enableWiFiUi(isWiFiOn: Boolean) {
        // The connected branch leaves the strength text alone because the caller writes it right
        // after. This replaces the disconnected message on the next pass.
        if (isWiFiOn) {
            binding.ivWifi.visibility = View.VISIBLE
            binding.ivWifiBg.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_wifi_shadow))
            binding.tvWifiStrength.setTextColor(Color.WHITE)
        } else {
            binding.ivWifi.visibility = View.INVISIBLE
            binding.ivWifiBg.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_wifi_off))
            binding.tvWifiStrength.setText("WiFi is not connected !")
            binding.tvWifiStrength.setTextColor(Color.RED)
        }
    }
}
