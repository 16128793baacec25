/*
 * The launcher. It shows PrivacyConsentGate until the current policy version is accepted and only
 * then starts React Native, whose root view becomes the content. Lifecycle calls and the back
 * button go on to React through a ReactDelegate.
 */
package com.talnefen

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.talnefen.privacy.PrivacyConsentGate

class MainActivity : Activity(), DefaultHardwareBackBtnHandler {
  private var reactDelegate: ReactDelegate? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (PrivacyConsentGate.isAccepted(this)) {
      startReact()
    } else {
      PrivacyConsentGate.show(this) { startReact() }
    }
  }

  private fun startReact() {
    SoLoader.init(this, OpenSourceMergedSoMapping)
    val host = (application as ReactApplication).reactNativeHost
    reactDelegate = ReactDelegate(this, host, MAIN_COMPONENT, null).apply {
      loadApp()
      setContentView(reactRootView)
    }
  }

  override fun onResume() {
    super.onResume()
    reactDelegate?.onHostResume()
  }

  override fun onPause() {
    super.onPause()
    reactDelegate?.onHostPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    reactDelegate?.onHostDestroy()
  }

  @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
  override fun onBackPressed() {
    if (reactDelegate?.onBackPressed() != true) {
      super.onBackPressed()
    }
  }

  override fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }

  private companion object {
    /** The name under which the JS bundle registers its root component. */
    const val MAIN_COMPONENT = "talnefen"
  }
}
