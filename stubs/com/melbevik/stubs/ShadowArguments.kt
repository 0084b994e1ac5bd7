// Stand-in for React Native's Arguments.createMap / createArray on a desktop JVM: React Native's
// own versions build WritableNativeMap / WritableNativeArray, which load React Native's JNI library
// and cannot run outside a device. This Robolectric shadow hands on to React Native's JavaOnlyMap
// and JavaOnlyArray instead.
package com.melbevik.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
