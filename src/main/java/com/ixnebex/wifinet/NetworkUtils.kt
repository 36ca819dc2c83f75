package com.ixnebex.wifinet

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

object NetworkUtils {
    const val TAG = "NetworkUtils"

    object NetworkType {
        const val WIFI = "WiFi"         //Wifi network
        const val CELLULAR = "Cellular" //cellular network
        const val ETHERNET = "Ethernet"
        const val VPN = "VPN"           //VPN network
        const val NONE = "none"
    }

    /**
     * Builds a ping command line from the given options
     *
     * @param host -> host to ping
     * @param count -> number of times the packet is to be sent
     * @param interval -> time interval between 2 packets
     * @param timeout -> total time to wait for the process
     * @param responseTimeout -> specify timeout in sec for each packet [Default is 0]
     */
    class PingCommand(
        val host: String,
        val count: Int = 0,
        val interval: Double = 0.0, //in sec
        val timeout: Int = 0,
        val responseTimeout: Int = 0, //in sec
    ) {
        /**
         * Each option is added only when positive, so a default of 0 leaves its flag out, and the
         * host always comes last. For example, count = 3 and interval = 0.5 give "ping -i 0.5 -c 3
         * host".
         */
        fun cmd(): String {
            val builder = StringBuilder()
            builder.append("ping")
            if (interval > 0) builder.append(" -i $interval")
            if (count > 0)    builder.append(" -c $count")
            if (timeout > 0)  builder.append(" -w $timeout")
            if (responseTimeout > 0)  builder.append(" -W $responseTimeout")
            builder.append(" $host")

            return builder.toString()
        }
    }


    /**
     * Returns the current wifi signal strength
     *
     * @return returns wifi signal in dbm
     */
    @JvmStatic
    fun getWifiSignalStrength(context: Context): Int {
        // rssi comes from the current connection info in dBm, so values closer to zero mean a
        // stronger signal.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        return wifiInfo.rssi
    }

    /**
     * Returns the current IP address
     *
     * @return returns IP address of the current network else N.A.
     */
    fun getIpAddress(): String {
        // This value is returned unchanged when no wlan interface has a non-loopback IPv4 address,
        // or when listing interfaces throws SocketException.
        var ip = "N.A."
        try {
            val enumeration = NetworkInterface.getNetworkInterfaces()
            while (enumeration.hasMoreElements()) {
                val networkInterface = enumeration.nextElement()
                val enumIpAddr = networkInterface.inetAddresses
                val displayName = networkInterface.displayName
                val name = networkInterface.name
                // An interface is skipped unless its name or display name contains "wlan".
                if (!(displayName.contains("wlan") or name.contains("wlan"))) {
                    continue
                } else {
                    while (enumIpAddr.hasMoreElements()) {
                        val inetAddress = enumIpAddr.nextElement()
                        if (!inetAddress.isLoopbackAddress and (inetAddress is Inet4Address)) {
                            ip = inetAddress.hostAddress.toString()
                            // The break leaves only the address loop, so a later wlan interface
                            // overwrites this and the last matching interface wins.
                            break
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
        }
        return ip
    }

    /**
     * Check if the connected network is wifi or not
     * @return Returns true if wifi is connected else false
     */
    @JvmStatic
    fun isConnectedToWifi(context: Context): Boolean {
        return getConnectionType(context) == NetworkType.WIFI
    }

    /**
     * Returns the current Wifi Band
     *
     * @return W2(2.4 Ghz), W5(5 Ghz)
     */
    private fun getWifiBand(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // frequency is in MHz, so 2437 gives W2 and 5180 gives W5.
        return if (wifiInfo.frequency > 4000) "W5" else "W2"
    }

    private fun getActiveNetwork(connectivityManager: ConnectivityManager): Network? {
        var result: Network? = null
        val networks = connectivityManager.allNetworks
        // Every network is checked, so the last connected one in allNetworks is returned, or null
        // when none is connected.
        for (network in networks) {
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if (networkInfo?.isConnected == true) {
                result = network
            }
        }

        return result
    }

    private fun getNetworkInterfaceName(networkType: String): String {
        return when (networkType) {
            NetworkType.WIFI -> "wlan"
            NetworkType.CELLULAR -> ""
            NetworkType.ETHERNET -> "eth"
            else -> "xyz"
        }
    }

    /**
     * Return current connection type (wifi, cellular data...)
     *
     * @return [String] current connection type
     */
    @JvmStatic
    fun getConnectionType(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        var result = NetworkType.ETHERNET //default
        // activeNetwork and getNetworkCapabilities need API 23, so older devices use NetworkInfo
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager?.let {
                val activeNetwork = connectivityManager.activeNetwork
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                networkCapabilities?.let {
                    // The first matching transport wins, so a network reporting both WiFi and VPN
                    // transports counts as WiFi.
                    result = when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
                        else -> NetworkType.NONE
                    }
                    return result
                }
            }
        } else {//Below API 23
            connectivityManager?.let {
                val networkInfo = connectivityManager.activeNetworkInfo
                networkInfo?.let {
                    result = when (networkInfo.type) {
                        ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
                        ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
                        ConnectivityManager.TYPE_MOBILE -> NetworkType.CELLULAR
                        else -> NetworkType.NONE
                    }
                    return result
                }
            }
        }
        // Reached when the manager, the active network info or the capabilities is null. The
        // ETHERNET initial value is never returned, because every return of result follows a
        // reassignment.
        return NetworkType.NONE
    }


    /**
     * Register NetworkChangeCallback for any network changes
     *
     * @param context
     * @param networkCallback callback for the request
     */
    @JvmStatic
    fun registerNetworkChangeCallback(context: Context, networkCallback: NetworkCallback?) {
        // A null callback makes this a no-op.
        networkCallback?.let {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // From API 24 only the default network is tracked. Before that, any network with
            // internet capability triggers the callback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
            } else {
                val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
                connectivityManager.registerNetworkCallback(request, networkCallback)
            }
        }
    }

    /**
     * Unregister NetworkChangeCallback for any network changes
     *
     * @param context
     * @param networkCallback callback to unregister
     */
    @JvmStatic
    fun unregisterNetworkChangeCallback(context: Context, networkCallback: NetworkCallback?) {
        // A null callback is ignored.
        networkCallback?.let {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
        }
    }

}
