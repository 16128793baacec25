/*
 * Gives JavaScript a small command API that drives ProgressNotificationService through intents.
 * Each bridge method puts an "action" extra and its arguments into an explicit intent. It resolves
 * the promise once the intent is handed off, so resolution means the command was sent, not that
 * the notification changed. Calls are expected in the order start, any number of updates, then
 * end, and the service holds all state between them. When the user cancels from the notification,
 * JavaScript gets a ProgressNotificationCancelled event.
 */
package com.talnefen.progressnotification;

import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ProgressNotificationModule extends ReactContextBaseJavaModule {

  private static final String MODULE_NAME = "ProgressNotification";
  private static final String EVENT_CANCELLED = "ProgressNotificationCancelled";
  /** Static so that the service, which has no module instance, can reach the event emitter. */
  private static ReactApplicationContext sReactContext;
  private final ReactApplicationContext reactContext;

  public ProgressNotificationModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
    sReactContext = context;
  }

  /** Called by the service when the user cancels; dropped when no active bridge exists. */
  static void emitCancelled() {
    if (sReactContext != null && sReactContext.hasActiveCatalystInstance()) {
      sReactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EVENT_CANCELLED, null);
    }
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  @ReactMethod
  public void isSupported(Promise promise) {
    try {
      // Resolves true from API 26 (O) upward, where notification channels and
      // startForegroundService exist.
      boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
      promise.resolve(supported);
    } catch (Exception e) {
      promise.reject("ERROR", "Failed to check support", e);
    }
  }

  @ReactMethod
  public void start(String title, int total, String message, Promise promise) {
    try {
      Intent intent = new Intent(reactContext, ProgressNotificationService.class);
      intent.putExtra("action", "START");
      intent.putExtra("title", title);
      intent.putExtra("total", total);
      // Empty messages are left out, so the service reads null and shows its own default text
      // instead.
      if (message != null && !message.isEmpty()) {
        intent.putExtra("message", message);
      }

      // On O and later a service started this way must call startForeground promptly, which the
      // service does in its START branch; older versions use a plain start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(intent);
      } else {
        reactContext.startService(intent);
      }

      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("START_ERROR", "Failed to start progress notification", e);
    }
  }

  @ReactMethod
  public void update(int current, int total, String message, Promise promise) {
    try {
      Intent intent = new Intent(reactContext, ProgressNotificationService.class);
      intent.putExtra("action", "UPDATE");
      intent.putExtra("current", current);
      intent.putExtra("total", total);
      if (message != null && !message.isEmpty()) {
        intent.putExtra("message", message);
      }

      // A plain start works here because start has already put the service in the foreground, and
      // the intent reaches the running instance.
      reactContext.startService(intent);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("UPDATE_ERROR", "Failed to update progress notification", e);
    }
  }

  @ReactMethod
  public void end(Promise promise) {
    try {
      Intent intent = new Intent(reactContext, ProgressNotificationService.class);
      intent.putExtra("action", "END");
      reactContext.startService(intent);
      promise.resolve(null);
    } catch (Exception e) {
      promise.reject("END_ERROR", "Failed to end progress notification", e);
    }
  }
}
