/*
 * Exposes Wi-Fi and location state to React Native JavaScript through promise-based methods. These
 * methods read the radio state, the current SSID, signal and link details, and the scan results,
 * and they join or leave a network. System queries go through WifiManager and ConnectivityManager,
 * each created lazily. Many methods settle failures with an empty string, false or an empty array,
 * while others reject with the code "ERROR". connectToWifi on Android 10+ adds a suggestion and
 * then requests a specifier-bound network, with callbacks and timers racing over one
 * AtomicBoolean; older versions add and enable a WifiConfiguration. The callback kept in
 * wifiNetworkCallback is released before each new request, in disconnectFromWifi and in
 * invalidate, and each release also clears the process network binding.
 */
package com.melbevik

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.atomic.AtomicBoolean

class WifiModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private var scanReceiver: BroadcastReceiver? = null

    // The request of the last connectToWifi on Android 10+, kept until the next connect, a
    // disconnect or the module's end.
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Lazy, so the system service is fetched from the application context on first use, not at
     * construction.
     */
    private val wifiManager: WifiManager by lazy {
        reactApplicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    private val connectivityManager: ConnectivityManager by lazy {
        reactApplicationContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * JavaScript looks up this module in NativeModules under this name.
     */
    override fun getName(): String = "WifiModule"

    /**
     * Any exception rejects with code "ERROR", unlike the SSID and connection checks below, which
     * resolve a fallback value.
     */
    @ReactMethod
    fun isWifiEnabled(promise: Promise) {
        try {
            promise.resolve(wifiManager.isWifiEnabled)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * On Android 10 (Q) and later the promise resolves false and the radio is left unchanged;
     * below that it resolves the boolean WifiManager.setWifiEnabled returns.
     */
    @ReactMethod
    fun setWifiEnabled(enabled: Boolean, promise: Promise) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                promise.resolve(false)
            } else {
                val result = wifiManager.setWifiEnabled(enabled)
                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Resolves an empty string instead of rejecting when the active network is not a connected
     * Wi-Fi network, when no SSID is known, or when anything throws.
     */
    @ReactMethod
    fun getCurrentWifiSSID(promise: Promise) {
        try {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected) {
                val wifiInfo = wifiManager.connectionInfo
                var ssid = wifiInfo?.ssid ?: ""
                // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so removing every quote
                // turns "Home" into Home.
                ssid = ssid.replace("\"", "")
                // Both placeholder values become an empty string, so callers test a single "no
                // SSID" value.
                if (ssid == "<unknown ssid>" || ssid == "0x") ssid = ""
                Log.d("WifiModule", "Current SSID: $ssid")
                promise.resolve(ssid)
            } else {
                Log.d("WifiModule", "WiFi not connected")
                promise.resolve("")
            }
        } catch (e: Exception) {
            Log.e("WifiModule", "Error getting SSID", e)
            promise.resolve("")
        }
    }

    /**
     * Uses the legacy activeNetworkInfo, so only a connected network of TYPE_WIFI counts; any
     * exception resolves false.
     */
    @ReactMethod
    fun isWifiConnected(promise: Promise) {
        try {
            val networkInfo = connectivityManager.activeNetworkInfo
            val isConnected = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected
            promise.resolve(isConnected)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Resolves true if either the GPS or the network provider is on, and false when both are off
     * or the lookup throws.
     */
    @ReactMethod
    fun isLocationEnabled(promise: Promise) {
        try {
            val locationManager = reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            promise.resolve(isGpsEnabled || isNetworkEnabled)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * Reads the results WifiManager already holds and starts no scan itself, so what it returns
     * depends on an earlier scan such as one started by startWifiScan.
     */
    @ReactMethod
    fun getWifiNetworks(promise: Promise) {
        try {
            Log.d("WifiModule", "Getting WiFi networks...")
            // A SecurityException here becomes an empty list, so the call still resolves an empty
            // array instead of failing.
            val scanResults: List<ScanResult> = try {
                wifiManager.scanResults ?: emptyList()
            } catch (e: SecurityException) {
                Log.e("WifiModule", "Security exception getting scan results", e)
                emptyList()
            }

            Log.d("WifiModule", "Scan results count: ${scanResults.size}")

            val networks = Arguments.createArray()
            // Only the first result for each SSID is kept, and entries with an empty SSID are
            // skipped. Two access points both named Cafe therefore yield one entry, carrying the
            // BSSID and level of whichever came first.
            val seenSSIDs = mutableSetOf<String>()

            for (result: ScanResult in scanResults) {
                val ssid = result.SSID ?: ""
                if (ssid.isEmpty() || seenSSIDs.contains(ssid)) continue
                seenSSIDs.add(ssid)

                val networkMap = Arguments.createMap()
                networkMap.putString("ssid", ssid)
                networkMap.putString("bssid", result.BSSID ?: "")
                // calculateSignalLevel with 5 levels maps the RSSI in dBm onto 0 through 4, the
                // same scale getWifiStrength uses.
                networkMap.putInt("level", WifiManager.calculateSignalLevel(result.level, 5))
                networkMap.putInt("frequency", result.frequency)
                val caps = result.capabilities ?: ""
                // A plain substring test on the capabilities text: "[WPA2-PSK-CCMP][ESS]" counts
                // as secure, while "[ESS]" alone does not.
                val isSecure = caps.contains("WPA") || caps.contains("WEP") || caps.contains("PSK")
                networkMap.putBoolean("isSecure", isSecure)
                networkMap.putString("capabilities", caps)
                networks.pushMap(networkMap)

                Log.d("WifiModule", "Found network: $ssid")
            }

            promise.resolve(networks)
        } catch (e: Exception) {
            Log.e("WifiModule", "Error getting networks", e)
            promise.resolve(Arguments.createArray())
        }
    }

    /**
     * Resolves whether the scan request was accepted; the results arrive later and are read
     * through getWifiNetworks.
     */
    @ReactMethod
    fun startWifiScan(promise: Promise) {
        try {
            val success = wifiManager.startScan()
            promise.resolve(success)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * Every failure path resolves false and none rejects. On Android 10+ the promise settles later
     * from a callback or a timer, not before this method returns.
     */
    @ReactMethod
    fun connectToWifi(ssid: String, password: String, promise: Promise) {
        try {
            Log.d("WifiModule", "Attempting to connect to: $ssid")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d("WifiModule", "Using Android 10+ WifiNetworkSuggestion method")

                val suggestion = WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .setIsAppInteractionRequired(false)
                    .build()

                val suggestions = listOf(suggestion)
                // Removing the same suggestion before adding it lets a repeated call replace an
                // earlier one, and a duplicate status is still accepted below.
                wifiManager.removeNetworkSuggestions(suggestions)

                val suggestionStatus = wifiManager.addNetworkSuggestions(suggestions)
                Log.d("WifiModule", "Network suggestion status: $suggestionStatus")

                // Only success or duplicate continue. Any other status resolves false before a
                // network request is made.
                if (suggestionStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS &&
                    suggestionStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
                    Log.e("WifiModule", "Failed to add network suggestion: $suggestionStatus")
                    promise.resolve(false)
                    return
                }

                Log.d("WifiModule", "Network suggestion added successfully")

                val specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(password)
                    .build()

                // Removing NET_CAPABILITY_INTERNET keeps the request from being limited to
                // networks that offer internet access.
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build()

                // The promise may be settled only once. This flag is shared by onAvailable, the
                // delayed check in onUnavailable, the 15-second timeout and the requestNetwork
                // failure path, and whichever runs first wins. It is atomic because onAvailable
                // runs on another thread than the timers.
                val promiseResolved = AtomicBoolean(false)

                val networkCallback = object : ConnectivityManager.NetworkCallback() {
                    // Binds the whole process to the granted network, so later sockets use it even
                    // if another network stays the system default. It then resolves true if
                    // nothing has settled yet.
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        Log.d("WifiModule", "Network available!")
                        connectivityManager.bindProcessToNetwork(network)
                        if (promiseResolved.compareAndSet(false, true)) {
                            promise.resolve(true)
                        }
                    }

                    // Waits 2 s on the main thread before checking the real connection. If the
                    // device joined the SSID by other means, such as the suggestion, the call
                    // still reports true.
                    override fun onUnavailable() {
                        super.onUnavailable()
                        Log.d("WifiModule", "Network unavailable - checking if connected anyway")
                        // Even if network is "unavailable" for internet, we might be connected to the network
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (promiseResolved.compareAndSet(false, true)) {
                                val actuallyConnected = isActuallyConnected(ssid)
                                Log.d("WifiModule", "Actually connected: $actuallyConnected")
                                promise.resolve(actuallyConnected)
                            }
                        }, 2000)
                    }

                    // Undoes the process binding so traffic falls back to the default network. The
                    // promise is left alone because it has usually settled by now.
                    override fun onLost(network: Network) {
                        super.onLost(network)
                        Log.d("WifiModule", "Network lost")
                        connectivityManager.bindProcessToNetwork(null)
                    }
                }

                // Set a timeout - if after 15 seconds we're still connected to the right network, success!
                Handler(Looper.getMainLooper()).postDelayed({
                    // The timer is posted before requestNetwork and is never cancelled, so it also
                    // fires after an early result; the failed compareAndSet then makes it do
                    // nothing.
                    if (promiseResolved.compareAndSet(false, true)) {
                        Log.d("WifiModule", "Connection timeout - checking status")
                        val actuallyConnected = isActuallyConnected(ssid)
                        promise.resolve(actuallyConnected)
                    }
                }, 15000)

                try {
                    // Releases the previous call's request first, so only one is live at a time.
                    // The new callback is stored only after requestNetwork returns, so a throwing
                    // request leaves the field null.
                    releaseWifiRequest()
                    connectivityManager.requestNetwork(request, networkCallback)
                    wifiNetworkCallback = networkCallback
                } catch (e: Exception) {
                    Log.e("WifiModule", "Error requesting network", e)
                    if (promiseResolved.compareAndSet(false, true)) {
                        promise.resolve(false)
                    }
                }

            } else {
                // Quoting marks the SSID and key as ASCII strings in WifiConfiguration, so MyNet
                // is stored as "MyNet".
                @Suppress("DEPRECATION")
                val wifiConfig = WifiConfiguration().apply {
                    SSID = "\"$ssid\""
                    // An empty password means an open network.
                    if (password.isEmpty()) {
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    } else {
                        preSharedKey = "\"$password\""
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                    }
                }

                // addNetwork returns -1 when the configuration is rejected.
                val netId = wifiManager.addNetwork(wifiConfig)
                if (netId == -1) {
                    Log.e("WifiModule", "Failed to add network")
                    promise.resolve(false)
                    return
                }

                // Drops the current link, enables the new entry with attemptConnect true, and
                // reconnects. The resolved value is enableNetwork's result, which means the entry
                // was enabled, not that a connection finished.
                wifiManager.disconnect()
                val success = wifiManager.enableNetwork(netId, true)
                wifiManager.reconnect()

                Log.d("WifiModule", "Network enabled: $success")
                promise.resolve(success)
            }

        } catch (e: Exception) {
            Log.e("WifiModule", "Error connecting to WiFi", e)
            promise.resolve(false)
        }
    }

    /**
     * With nothing stored, it only sets the field to null. Otherwise it unregisters the callback,
     * which ends the request, and clears the process binding.
     */
    private fun releaseWifiRequest() {
        wifiNetworkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            connectivityManager.bindProcessToNetwork(null)
        }
        wifiNetworkCallback = null
    }

    /**
     * Runs when React tears the module down, so the network request and the process binding do not
     * outlive it.
     */
    override fun invalidate() {
        releaseWifiRequest()
        super.invalidate()
    }

    /**
     * Returns true only when the active network has Wi-Fi transport and the current SSID, with its
     * quotes removed, matches targetSsid. A null network or null capabilities, or any exception,
     * gives false.
     */
    private fun isActuallyConnected(targetSsid: String): Boolean {
        try {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return false
            }

            val wifiInfo = wifiManager.connectionInfo
            val currentSsid = wifiInfo?.ssid?.replace("\"", "") ?: ""

            return currentSsid == targetSsid || currentSsid == "\"$targetSsid\""
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Resolves the SDK level, for example 29 on Android 10, so JavaScript can tell which
     * connectToWifi path will run.
     */
    @ReactMethod
    fun getAndroidVersion(promise: Promise) {
        promise.resolve(Build.VERSION.SDK_INT)
    }

    /**
     * Releases any pending request first, so the process binding is cleared too, then resolves
     * true whatever wifiManager.disconnect returns.
     */
    @ReactMethod
    fun disconnectFromWifi(promise: Promise) {
        try {
            releaseWifiRequest()
            wifiManager.disconnect()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getWifiStrength(promise: Promise) {
        try {
            // connectionInfo is used without a null check here, so any exception from it rejects
            // with "ERROR".
            val rssi = wifiManager.connectionInfo.rssi
            val level = WifiManager.calculateSignalLevel(rssi, 5)
            promise.resolve(level)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    /**
     * When connectionInfo is null, the fields fall back to empty strings and zeros, and
     * signalLevel is computed from -100.
     */
    @ReactMethod
    fun getConnectionInfo(promise: Promise) {
        try {
            val wifiInfo = wifiManager.connectionInfo
            val result = Arguments.createMap().apply {
                var ssid = wifiInfo?.ssid ?: ""
                ssid = ssid.replace("\"", "")
                if (ssid == "<unknown ssid>") ssid = ""
                putString("ssid", ssid)
                putString("bssid", wifiInfo?.bssid ?: "")
                putInt("rssi", wifiInfo?.rssi ?: 0)
                putInt("signalLevel", WifiManager.calculateSignalLevel(wifiInfo?.rssi ?: -100, 5))
                putInt("linkSpeed", wifiInfo?.linkSpeed ?: 0)
                putInt("frequency", wifiInfo?.frequency ?: 0)
                putString("ipAddress", intToIp(wifiInfo?.ipAddress ?: 0))
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    private fun intToIp(ip: Int): String {
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context, which
     * is not an Activity. Failures are only logged because there is no promise to settle.
     */
    @ReactMethod
    fun openWifiSettings() {
        try {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(intent)
        } catch (e: Exception) {
            Log.e("WifiModule", "Error opening WiFi settings", e)
        }
    }

    /**
     * Both methods have empty bodies, so listener calls from JavaScript are accepted and have no
     * effect here.
     */
    @ReactMethod
    fun addListener(eventName: String) { }

    @ReactMethod
    fun removeListeners(count: Int) { }
}
