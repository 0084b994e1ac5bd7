/*
 * Tests WifiModule under Robolectric. The module is obtained through WifiPackage as React Native
 * would, radio, network, location and scan state is set on the framework shadows, and the tests
 * read what each promise settles with. A Proxy stands in for the JavaScript promise and records
 * every resolve value or rejection code, so a test can see whether a call settled once, not yet,
 * or with which value. Delayed work such as the connect timeout runs by advancing the main
 * looper's clock. Tests without @Config run at SDK 35, as androidVersionIsTheSdk asserts, and
 * those pinned to 28 cover the paths before Android 10.
 */
package com.melbevik

import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager

@RunWith(RobolectricTestRunner::class)
class WifiModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    private val wifiManager = app.getSystemService(WifiManager::class.java)!!
    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
    private val wifi = shadowOf(wifiManager)
    private val connectivity = shadowOf(connectivityManager)
    /**
     * The cast lets tests call the module's methods directly, and single fails if the package
     * lists no module or two named WifiModule.
     */
    private val module = WifiPackage().createNativeModules(BridgeReactContext(app))
        .single { it.name == "WifiModule" } as WifiModule

    /** Every value a call settles its promise with; a rejection shows as "rejected CODE". */
    private fun answers(call: (Promise) -> Unit): List<Any?> {
        val settled = mutableListOf<Any?>()
        // resolve records its value, and any other call records its first argument, the code,
        // after "rejected". A list rather than one value lets a test see a promise that has not
        // settled yet.
        call(Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            settled.add(if (m.name == "resolve") args[0] else "rejected ${args[0]}")
            // Promise's methods return nothing, so the handler answers null.
            null
        } as Promise)
        return settled
    }

    /**
     * single throws when the call settled zero times or more than once, so every use also asserts
     * exactly one settlement.
     */
    private fun answer(call: (Promise) -> Unit) = answers(call).single()

    /**
     * Runs any posted work that falls due within the given seconds, such as the connect timeout.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Sets all three views of a Wi-Fi link: active network info of TYPE_WIFI, capabilities with
     * TRANSPORT_WIFI, and the Wi-Fi info's SSID. The SSID is stored as given, so callers quote it
     * the way Android reports it.
     */
    private fun onWifi(ssid: String) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(connectivityManager.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            })
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
    }

    @Test
    fun packageHandsReactNativeTheModuleAndNoViews() {
        assertEquals("WifiModule", module.name)
        assertTrue(WifiPackage().createViewManagers(BridgeReactContext(app)).isEmpty())
    }

    @Test
    fun isWifiEnabledFollowsTheRadio() {
        wifiManager.isWifiEnabled = false
        assertEquals(false, answer { module.isWifiEnabled(it) })
        wifiManager.isWifiEnabled = true
        assertEquals(true, answer { module.isWifiEnabled(it) })
    }

    @Test
    fun setWifiEnabledLeavesTheRadioFromAndroid10() {
        // At the default SDK 35 the call answers false and leaves the radio alone.
        assertEquals(false, answer { module.setWifiEnabled(false, it) })
        assertTrue(wifiManager.isWifiEnabled)
    }

    @Test
    @Config(sdk = [28])
    fun setWifiEnabledTogglesBeforeAndroid10() {
        // At SDK 28 the same request succeeds and turns the radio off.
        assertEquals(true, answer { module.setWifiEnabled(false, it) })
        assertFalse(wifiManager.isWifiEnabled)
    }

    @Test
    fun currentSsidIsBareAndEmptyOffWifi() {
        // Off Wi-Fi the answer is an empty string. Surrounding quotes are stripped, and the
        // placeholder "<unknown ssid>" also maps to empty.
        assertEquals("", answer { module.getCurrentWifiSSID(it) })
        onWifi("\"Home\"")
        assertEquals("Home", answer { module.getCurrentWifiSSID(it) })
        onWifi("<unknown ssid>")
        assertEquals("", answer { module.getCurrentWifiSSID(it) })
    }

    @Test
    fun withoutWifiStatePermissionSsidIsEmptyAndWifiEnabledRejects() {
        onWifi("Home")
        // With the permission revoked, getCurrentWifiSSID still resolves, with an empty string,
        // while isWifiEnabled settles as a rejection with code ERROR.
        wifi.setAccessWifiStatePermission(false)
        assertEquals("", answer { module.getCurrentWifiSSID(it) })
        assertEquals("rejected ERROR", answer { module.isWifiEnabled(it) })
    }

    @Test
    fun isWifiConnectedOnlyOnWifi() {
        assertEquals(false, answer { module.isWifiConnected(it) })
        onWifi("Home")
        assertEquals(true, answer { module.isWifiConnected(it) })
    }

    @Test
    fun locationIsOnWithEitherProvider() {
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Either provider alone is enough, so only turning both off gives false.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals(true, answer { module.isLocationEnabled(it) })
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(false, answer { module.isLocationEnabled(it) })
    }

    @Test
    fun startWifiScanReportsTheScanStarting() {
        // The answer is whatever starting the scan returned, and here the shadow is told to fail.
        wifi.setStartScanSucceeds(false)
        assertEquals(false, answer { module.startWifiScan(it) })
    }

    @Test
    fun wifiNetworksKeepTheFirstEntryPerNamedSsid() {
        // The shadow reports every signal level as this fraction of the top one, so on levels 0 to
        // 4 the first Home entry gets 2 whatever its RSSI.
        ShadowWifiManager.setSignalLevelInPercent(0.5f)
        wifi.setScanResults(listOf(
            ShadowScanResult.newInstance("Home", "aa:aa", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
            ShadowScanResult.newInstance("Home", "bb:bb", "[ESS]", -40, 5180),
            ShadowScanResult.newInstance("", "cc:cc", "[ESS]", -40, 2412),
            ShadowScanResult.newInstance("Cafe", "dd:dd", "[ESS]", -70, 2437)))
        // Of four results two remain, in order of first appearance. The second Home is dropped
        // even though its -40 is stronger than the first's -50, and the empty SSID is dropped
        // outright.
        val networks = answer { module.getWifiNetworks(it) } as ReadableArray
        assertEquals(2, networks.size())
        val home = networks.getMap(0)!!
        // isSecure follows the capabilities string: the WPA2-PSK entry is secure and the plain
        // [ESS] Cafe entry is not.
        assertEquals(listOf("Home", "aa:aa", 2, 2412, true, "[WPA2-PSK-CCMP][ESS]"), listOf(home.getString("ssid"),
            home.getString("bssid"), home.getInt("level"), home.getInt("frequency"), home.getBoolean("isSecure"),
            home.getString("capabilities")))
        assertEquals("Cafe", networks.getMap(1)!!.getString("ssid"))
        assertFalse(networks.getMap(1)!!.getBoolean("isSecure"))
    }

    @Test
    fun connectResolvesTrueAndBindsWhenTheRequestedNetworkComes() {
        // At SDK 35, connecting adds a network suggestion for the SSID and registers exactly one
        // network callback.
        val settled = answers { module.connectToWifi("Home", "secret123", it) }
        assertEquals("Home", wifiManager.networkSuggestions.single().ssid)
        val network = connectivityManager.activeNetwork!!
        // Firing onAvailable by hand plays the system granting the request, which resolves true
        // and binds the process to that network.
        connectivity.networkCallbacks.single().onAvailable(network)
        // Running past the 15-second timeout shows that it adds no second answer.
        idle(16)
        assertEquals(listOf(true), settled)
        assertEquals(network, connectivityManager.boundNetworkForProcess)
        connectivity.networkCallbacks.single().onLost(network)
        assertEquals(null, connectivityManager.boundNetworkForProcess)
    }

    @Test
    fun eachConnectOrDisconnectReleasesTheLastRequest() {
        answers { module.connectToWifi("Home", "secret123", it) }
        connectivity.networkCallbacks.single().onAvailable(connectivityManager.activeNetwork!!)
        // A new connect unbinds the earlier network and drops its callback, leaving only the new
        // request's callback, which disconnectFromWifi then removes.
        answers { module.connectToWifi("Cafe", "secret123", it) }
        assertEquals(null, connectivityManager.boundNetworkForProcess)
        assertEquals(1, connectivity.networkCallbacks.size)
        assertEquals(true, answer { module.disconnectFromWifi(it) })
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun connectTimeoutResolvesByTheCurrentSsid() {
        // The device is already on Home and neither callback fires, so both promises wait for the
        // timeout.
        onWifi("\"Home\"")
        val home = answers { module.connectToWifi("Home", "secret123", it) }
        val elsewhere = answers { module.connectToWifi("Cafe", "secret123", it) }
        // At 14 seconds nothing has settled. By 16 both timers have run, because the second
        // connect did not cancel the first one's timer, and each request resolves by whether the
        // current SSID matches its own.
        idle(14)
        assertEquals(listOf<Any?>(), home)
        idle(2)
        assertEquals(listOf(true), home)
        assertEquals(listOf(false), elsewhere)
    }

    @Test
    @Config(sdk = [28])
    fun connectBeforeAndroid10StoresAQuotedWpaConfigurationAndEnablesIt() {
        assertEquals(true, answer { module.connectToWifi("Home", "secret123", it) })
        // lastEnabledNetwork pairs the enabled network id with the attemptConnect flag, and true
        // asks Android to connect to it now.
        val netId = wifi.lastEnabledNetwork.first
        val config = wifi.getWifiConfiguration(netId)
        // SSID and key are wrapped in double quotes, the form WifiConfiguration takes for text
        // values, and a password selects WPA_PSK.
        assertEquals("\"Home\"", config.SSID)
        assertEquals("\"secret123\"", config.preSharedKey)
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
        assertTrue(wifi.lastEnabledNetwork.second)
        // An empty password gives an open network, with no pre-shared key and KeyMgmt NONE.
        assertEquals(true, answer { module.connectToWifi("Cafe", "", it) })
        val open = wifi.getWifiConfiguration(wifi.lastEnabledNetwork.first)
        assertEquals(null, open.preSharedKey)
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
    }

    @Test
    fun disconnectFromWifiResolvesTrue() {
        assertEquals(true, answer { module.disconnectFromWifi(it) })
    }

    @Test
    fun wifiStrengthIsALevelFromZeroToFour() {
        ShadowWifiManager.setSignalLevelInPercent(0.75f)
        // The shadow scales its fixed fraction to the top level 4, so 0.75 gives 3.
        assertEquals(3, answer { module.getWifiStrength(it) })
    }

    @Test
    fun connectionInfoReportsTheLinkWithDottedAddress() {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID("\"Home\"")
            setBSSID("aa:bb:cc:dd:ee:ff")
            setRssi(-60)
            setLinkSpeed(72)
            setFrequency(2412)
            // The address must come back in dotted form. The quoted SSID comes back bare, and the
            // signal level of 2 comes from the 0.5 fraction set below, not from the -60 RSSI.
            setInetAddress(InetAddress.getByName("192.168.1.1"))
        }
        wifi.setConnectionInfo(info)
        ShadowWifiManager.setSignalLevelInPercent(0.5f)
        val map = answer { module.getConnectionInfo(it) } as ReadableMap
        assertEquals(listOf("Home", "aa:bb:cc:dd:ee:ff", -60, 2, 72, 2412, "192.168.1.1"), listOf(map.getString("ssid"),
            map.getString("bssid"), map.getInt("rssi"), map.getInt("signalLevel"), map.getInt("linkSpeed"),
            map.getInt("frequency"), map.getString("ipAddress")))
    }

    @Test
    fun androidVersionIsTheSdk() {
        assertEquals(35, answer { module.getAndroidVersion(it) })
    }

    @Test
    fun openWifiSettingsStartsTheScreenAsANewTask() {
        // The screen is started from the application context, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        module.openWifiSettings()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.action)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun eventEmitterHooksAreReactMethodsThatDoNothing() {
        // React Native's NativeEventEmitter calls these two methods on a module, so they must be
        // @ReactMethods even though they do nothing. Calling them here shows they do not throw.
        module.addListener("change")
        module.removeListeners(1)
        assertTrue(listOf("addListener", "removeListeners").all { name ->
            WifiModule::class.java.methods.single { it.name == name }.isAnnotationPresent(ReactMethod::class.java)
        })
    }
}
