/*
 * Hands the app's own native modules and the chart view manager to React Native. MainApplication
 * lists this package beside React's MainReactPackage.
 */
package com.talnefen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.talnefen.progressnotification.ProgressNotificationModule;
import com.talnefen.sanhechart.SanheChartViewManager;
import com.talnefen.share.SystemImageShareModule;
import com.talnefen.update.ApkInstallerModule;
import com.talnefen.wechat.WeChatSDKModule;
import com.talnefen.wechatpay.WechatPayModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each call builds new instances of all five modules, bound to the given context. JsSide looks
 * modules up through this list, so every lookup there gets a fresh module.
 */
public class TalnefenPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
      new ProgressNotificationModule(reactContext),
      new SystemImageShareModule(reactContext),
      new ApkInstallerModule(reactContext),
      new WeChatSDKModule(reactContext),
      new WechatPayModule(reactContext)
    );
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The chart manager is the only view manager, so SanheChartViewTest takes it as element 0 of
    // this fixed-size list.
    return Collections.<ViewManager>singletonList(new SanheChartViewManager());
  }
}
