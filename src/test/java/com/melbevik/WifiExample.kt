/*
 * Drives WifiModule by reflection. A call's first word picks a @ReactMethod by name, the later
 * words are converted to its parameter types, and a logging Promise proxy prints how the call
 * settles.
 */
package com.melbevik

import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the app's JavaScript side: runs each call of the system property `calls`
 * ("method arg arg; method ...") on the module that WifiPackage hands React Native, and prints
 * what each call answers. Started by the README's command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class WifiExample {

    @Test
    fun run() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        val module = WifiPackage().createNativeModules(context).single { it.name == "WifiModule" }
        // Without the property only isWifiEnabled runs. An empty segment, such as one after a
        // trailing semicolon, leaves a blank method name that matches nothing, so single() throws.
        for (call in System.getProperty("calls", "isWifiEnabled").split(";")) {
            val words = call.trim().split(Regex("\\s+"))
            val method = module.javaClass.methods.single {
                it.name == words[0] && it.isAnnotationPresent(ReactMethod::class.java)
            }
            // Parameter i takes word i + 1 because word 0 is the method name, and a trailing
            // Promise consumes no word, so "setWifiEnabled false" passes false and a promise.
            val args = method.parameterTypes.mapIndexed { i, type ->
                when (type) {
                    Promise::class.java -> promise(words[0])
                    // toBoolean gives true only for "true" in any letter case, and false for every
                    // other word.
                    Boolean::class.javaPrimitiveType -> words[i + 1].toBoolean()
                    Int::class.javaPrimitiveType -> words[i + 1].toInt()
                    else -> words[i + 1]
                }
            }
            method.invoke(module, *args.toTypedArray())
            if (Promise::class.java !in method.parameterTypes) println("${words[0]} -> done")
            // Lets delayed answers, such as connectToWifi's 15-second timeout, arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        }
    }

    /**
     * resolve prints its value, and any other Promise method prints as a rejection with all its
     * arguments joined.
     */
    private fun promise(method: String) =
        Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, args ->
            if (m.name == "resolve") println("$method -> ${args[0]}")
            else println("$method rejected: ${args.joinToString(": ")}")
            null
        } as Promise
}
