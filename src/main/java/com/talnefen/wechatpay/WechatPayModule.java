/*
 * Bridges WeChat Pay to React Native under the name WechatPay. pay validates seven string fields
 * and builds a PayReq. It then parks the caller's promise in a static slot and sends the request.
 * The result comes later through the static handlePayResponse, which resolves the parked promise
 * and also emits a WechatPayResult event with the same contents. Only one payment can be
 * outstanding at a time. Unlike the share module, the app id is passed with each pay and
 * isWXAppInstalled call, and each of those calls registers the handle again for that id.
 */
package com.talnefen.wechatpay;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付原生模块
 * 提供 JS 可调用的微信支付方法，并处理支付回传结果。
 */
public class WechatPayModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "WechatPay";
  private static final String EVENT_NAME = "WechatPayResult";

  private static ReactApplicationContext sReactContext;
  /**
   * Holds the promise of the one payment awaiting a result; non-null means a payment is in
   * progress. It is cleared when a result arrives, when sendReq returns false, or when pay throws.
   */
  private static Promise pendingPayPromise;

  private IWXAPI wxapi;
  private String currentAppId = "";

  public WechatPayModule(ReactApplicationContext reactContext) {
    super(reactContext);
    sReactContext = reactContext;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Callers check first that the id is non-blank; this method does not handle null. A changed id
   * replaces the handle, and registerApp runs on every call.
   */
  private IWXAPI ensureApi(String appId) {
    if (wxapi == null || !appId.equals(currentAppId)) {
      wxapi = WXAPIFactory.createWXAPI(getReactApplicationContext(), appId, true);
      currentAppId = appId;
    }
    wxapi.registerApp(appId);
    return wxapi;
  }

  @ReactMethod
  public void registerApp(String appId, Promise promise) {
    try {
      if (appId == null || appId.trim().isEmpty()) {
        promise.reject("INVALID_APP_ID", "微信 APP_ID 未配置");
        return;
      }
      IWXAPI api = ensureApi(appId.trim());
      promise.resolve(api != null);
    } catch (Exception e) {
      promise.reject("REGISTER_FAILED", "注册微信 SDK 失败", e);
    }
  }

  @ReactMethod
  public void isWXAppInstalled(String appId, Promise promise) {
    try {
      if (appId == null || appId.trim().isEmpty()) {
        promise.resolve(false);
        return;
      }
      IWXAPI api = ensureApi(appId.trim());
      // Because ensureApi runs first, this check also switches the shared handle to the given app
      // id.
      boolean installed = api != null && api.isWXAppInstalled();
      promise.resolve(installed);
    } catch (Exception e) {
      promise.reject("CHECK_INSTALL_FAILED", "检查微信安装状态失败", e);
    }
  }

  @ReactMethod
  public void openWXApp(Promise promise) {
    try {
      // Only checks that a handle exists, so any earlier registerApp, isWXAppInstalled or pay call
      // makes this work.
      if (wxapi == null) {
        promise.resolve(false);
        return;
      }
      boolean opened = wxapi.openWXApp();
      promise.resolve(opened);
    } catch (Exception e) {
      promise.reject("OPEN_WECHAT_FAILED", "打开微信失败", e);
    }
  }

  @ReactMethod
  public synchronized void pay(ReadableMap payload, Promise promise) {
    try {
      if (payload == null) {
        promise.reject("INVALID_PARAMS", "支付参数为空");
        return;
      }

      // safeGet returns "" for absent or null keys, so the blank check below rejects missing
      // fields and empty fields alike.
      String appId = safeGet(payload, "appId");
      String partnerId = safeGet(payload, "partnerId");
      String prepayId = safeGet(payload, "prepayId");
      String nonceStr = safeGet(payload, "nonceStr");
      String timeStamp = safeGet(payload, "timeStamp");
      String packageValue = safeGet(payload, "packageValue");
      String sign = safeGet(payload, "sign");

      if (
        isBlank(appId)
          || isBlank(partnerId)
          || isBlank(prepayId)
          || isBlank(nonceStr)
          || isBlank(timeStamp)
          || isBlank(packageValue)
          || isBlank(sign)
      ) {
        promise.reject("INVALID_PARAMS", "微信支付参数缺失");
        return;
      }

      // Checked after validation, so a malformed payload is rejected without touching an in-flight
      // payment's promise.
      if (pendingPayPromise != null) {
        promise.reject("PAY_IN_PROGRESS", "当前有未完成的微信支付请求");
        return;
      }

      IWXAPI api = ensureApi(appId);

      PayReq request = new PayReq();
      request.appId = appId;
      request.partnerId = partnerId;
      request.prepayId = prepayId;
      request.packageValue = packageValue;
      request.nonceStr = nonceStr;
      request.timeStamp = timeStamp;
      request.sign = sign;

      // Stored before sendReq so that a response delivered right after the send finds the promise.
      // It is cleared again if the SDK refuses the request.
      pendingPayPromise = promise;
      boolean accepted = api.sendReq(request);
      if (!accepted) {
        pendingPayPromise = null;
        promise.reject("SEND_REQ_FAILED", "调起微信支付失败");
      }
    } catch (Exception e) {
      pendingPayPromise = null;
      promise.reject("PAY_FAILED", "微信支付调用失败", e);
    }
  }

  public static synchronized void handlePayResponse(BaseResp resp) {
    WritableMap result = Arguments.createMap();
    // A null response is reported as a failure with errCode -1 and empty errStr and transaction.
    int errCode = resp == null ? BaseResp.ErrCode.ERR_COMM : resp.errCode;
    String errStr = resp == null || resp.errStr == null ? "" : resp.errStr;
    String transaction = resp == null || resp.transaction == null ? "" : resp.transaction;

    // ERR_OK resolves success, ERR_USER_CANCEL resolves cancelled, and anything else, including
    // the -1 from a null response, resolves failed.
    boolean success = errCode == BaseResp.ErrCode.ERR_OK;
    String status;
    String message;
    if (success) {
      status = "success";
      message = "支付成功";
    } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      status = "cancelled";
      message = "用户取消支付";
    } else {
      status = "failed";
      message = "支付失败";
    }

    result.putBoolean("success", success);
    result.putString("status", status);
    result.putInt("errCode", errCode);
    result.putString("message", message);
    result.putString("errStr", errStr);
    result.putString("transaction", transaction);

    // The promise is resolved at most once and the slot is freed, which allows the next pay call.
    // It gets a copy, since React consumes a map once it is handed to JS and the event needs one.
    if (pendingPayPromise != null) {
      pendingPayPromise.resolve(result.copy());
      pendingPayPromise = null;
    }

    // The event is emitted whether or not a promise was waiting, and it is dropped when no active
    // bridge exists.
    if (sReactContext != null && sReactContext.hasActiveCatalystInstance()) {
      sReactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(EVENT_NAME, result);
    }
  }

  private static String safeGet(ReadableMap payload, String key) {
    // Both conditions are needed: a present key can still hold null, and either case yields ""
    // instead of null.
    if (payload.hasKey(key) && !payload.isNull(key)) {
      return payload.getString(key);
    }
    return "";
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
