/*
 * Inflates the main layout and resolves four of its views once, giving typed fields for the Wi-Fi
 * icon, its background, the IP text and the strength text.
 */
package org.supriya.wifinet.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixnebex.wifinet.R

/**
 * View binding of res/layout/activity_main.xml, as Android's view binding generates it, with the
 * members that MainActivity uses.
 */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val ivWifi: ImageView,
    val ivWifiBg: ImageView,
    val tvWifiIp: TextView,
    val tvWifiStrength: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated without a parent, so the caller must attach root itself.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Every lookup uses !!, so a layout missing one of these ids throws here.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.iv_wifi)!!,
                root.findViewById(R.id.iv_wifi_bg)!!,
                root.findViewById(R.id.tv_wifi_ip)!!,
                root.findViewById(R.id.tv_wifi_strength)!!,
            )
        }
    }
}
