/*
 * The app's Application: it gives React Native the host that lists React's own package and the
 * app's TalnefenPackage, on the old architecture that the modules' bridge calls use, with the JS
 * bundle read from assets. Nothing starts in onCreate: MainActivity starts React, and with it
 * every SDK, only after privacy consent.
 */
package com.talnefen

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), TalnefenPackage())

      override fun getJSMainModuleName(): String = "index"

      override fun getUseDeveloperSupport(): Boolean = false
    }
}
