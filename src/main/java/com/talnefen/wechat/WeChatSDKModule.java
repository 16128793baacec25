/*
 * Exposes the WeChat Open SDK to React Native JavaScript under the name WeChatSDK. registerApp
 * must run first: it creates and registers the IWXAPI handle for an app id. Every other bridge
 * method checks that handle, and when it is missing it resolves false or an empty value, or
 * rejects with NOT_INITIALIZED. Auth and share calls only report whether the SDK accepted the
 * request. The user's outcome arrives later through the static handleWxResponse, which turns it
 * into a WechatAuthResponse or WechatShareResponse event for JavaScript.
 */
package com.talnefen.wechat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatSDKModule extends ReactContextBaseJavaModule {
  private static final String MODULE_NAME = "WeChatSDK";
  private static final String EVENT_AUTH = "WechatAuthResponse";
  private static final String EVENT_SHARE = "WechatShareResponse";

  /**
   * Static so that handleWxResponse, which has no instance, can reach the event emitter; each new
   * module instance overwrites it.
   */
  private static ReactApplicationContext sReactContext;

  private IWXAPI wxapi;
  /**
   * Stays empty until a registration succeeds, and every guard below treats a blank value as "not
   * initialized".
   */
  private String currentAppId = "";

  public WeChatSDKModule(ReactApplicationContext reactContext) {
    super(reactContext);
    sReactContext = reactContext;
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Returns null for a blank id. A new handle is created only when none exists or the id differs
   * from the recorded one, so repeated calls with the same id reuse it. registerApp on the handle
   * runs on every call. Synchronized so the replace-handle and record-id steps are not interleaved
   * by concurrent calls.
   */
  private synchronized IWXAPI ensureApi(String appId) {
    if (isBlank(appId)) {
      return null;
    }
    if (wxapi == null || !appId.equals(currentAppId)) {
      wxapi = WXAPIFactory.createWXAPI(getReactApplicationContext(), appId, true);
      currentAppId = appId;
    }
    if (wxapi != null) {
      wxapi.registerApp(appId);
    }
    return wxapi;
  }

  @ReactMethod
  public void registerApp(String appId, String universalLink, Promise promise) {
    try {
      // Trimming means "abc" and " abc " map to the same handle instead of forcing a recreation.
      String normalized = appId == null ? "" : appId.trim();
      if (normalized.isEmpty()) {
        promise.reject("INVALID_APP_ID", "微信 APP_ID 未配置");
        return;
      }
      IWXAPI api = ensureApi(normalized);
      // Resolves false only if ensureApi returned null, since the id here is already known to be
      // non-blank.
      promise.resolve(api != null);
    } catch (Exception e) {
      promise.reject("REGISTER_FAILED", "注册微信 SDK 失败", e);
    }
  }

  @ReactMethod
  public void isWXAppInstalled(Promise promise) {
    try {
      // Before registration this resolves false rather than rejecting, so JS can call it at any
      // time.
      if (wxapi == null || isBlank(currentAppId)) {
        promise.resolve(false);
        return;
      }
      promise.resolve(wxapi.isWXAppInstalled());
    } catch (Exception e) {
      promise.reject("CHECK_INSTALL_FAILED", "检查微信安装状态失败", e);
    }
  }

  @ReactMethod
  public void isWXAppSupportApi(Promise promise) {
    try {
      if (wxapi == null || isBlank(currentAppId)) {
        promise.resolve(false);
        return;
      }
      int supportApi = wxapi.getWXAppSupportAPI();
      // Any positive support level counts as supported; zero or a negative value resolves false.
      promise.resolve(supportApi > 0);
    } catch (Exception e) {
      promise.reject("CHECK_SUPPORT_FAILED", "检查微信 API 支持失败", e);
    }
  }

  @ReactMethod
  public void getApiVersion(Promise promise) {
    try {
      if (wxapi == null || isBlank(currentAppId)) {
        // Before registration the result is an empty string; afterwards it is the numeric support
        // level from the SDK.
        promise.resolve("");
        return;
      }
      promise.resolve(wxapi.getWXAppSupportAPI());
    } catch (Exception e) {
      promise.reject("GET_VERSION_FAILED", "获取微信 API 版本失败", e);
    }
  }

  @ReactMethod
  public void sendAuthRequest(String scope, String state, Promise promise) {
    try {
      if (wxapi == null || isBlank(currentAppId)) {
        promise.reject("NOT_INITIALIZED", "微信 SDK 未初始化");
        return;
      }

      SendAuth.Req req = new SendAuth.Req();
      // A blank scope falls back to snsapi_userinfo and a blank state to wechat_auth.
      // handleWxResponse copies the response's state into the event, so JS can match it to this
      // request.
      req.scope = isBlank(scope) ? "snsapi_userinfo" : scope;
      req.state = isBlank(state) ? "wechat_auth" : state;
      boolean ok = wxapi.sendReq(req);
      // True means only that the SDK accepted the request. The user's answer arrives later as a
      // WechatAuthResponse event.
      if (ok) {
        promise.resolve(true);
      } else {
        promise.reject("SEND_REQ_FAILED", "发送微信授权请求失败");
      }
    } catch (Exception e) {
      promise.reject("SEND_AUTH_FAILED", "微信授权请求失败", e);
    }
  }

  @ReactMethod
  public void shareWebpage(
    String url,
    String title,
    String description,
    int scene,
    Promise promise
  ) {
    try {
      if (wxapi == null || isBlank(currentAppId)) {
        promise.reject("NOT_INITIALIZED", "微信 SDK 未初始化");
        return;
      }
      if (isBlank(url)) {
        promise.reject("INVALID_URL", "分享链接不能为空");
        return;
      }

      WXWebpageObject webpage = new WXWebpageObject();
      webpage.webpageUrl = url;

      WXMediaMessage msg = new WXMediaMessage();
      msg.mediaObject = webpage;
      // A null title or description becomes an empty string, so the message never carries null
      // text.
      msg.title = title == null ? "" : title;
      msg.description = description == null ? "" : description;

      SendMessageToWX.Req req = new SendMessageToWX.Req();
      // The tag is "webpage_" followed by the current epoch milliseconds, so each call gets a
      // distinct transaction value.
      req.transaction = "webpage_" + System.currentTimeMillis();
      req.message = msg;
      // Only 1 selects the timeline. Any other value, such as 0 or 2, falls back to a chat session
      // share.
      req.scene = scene == SendMessageToWX.Req.WXSceneTimeline
        ? SendMessageToWX.Req.WXSceneTimeline
        : SendMessageToWX.Req.WXSceneSession;

      boolean ok = wxapi.sendReq(req);
      if (ok) {
        promise.resolve(true);
      } else {
        promise.reject("SEND_SHARE_FAILED", "发送微信分享请求失败");
      }
    } catch (Exception e) {
      promise.reject("SHARE_FAILED", "微信分享失败", e);
    }
  }

  @ReactMethod
  public void openWXApp(Promise promise) {
    try {
      if (wxapi == null || isBlank(currentAppId)) {
        promise.resolve(false);
        return;
      }
      boolean ok = wxapi.openWXApp();
      promise.resolve(ok);
    } catch (Exception e) {
      promise.reject("OPEN_WECHAT_FAILED", "打开微信失败", e);
    }
  }

  /**
   * Ignores null, and ignores any response type other than auth and send-message. It is
   * synchronized on the class, so responses are converted and emitted one at a time.
   */
  public static synchronized void handleWxResponse(BaseResp resp) {
    if (resp == null) {
      return;
    }

    if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
      WritableMap data = Arguments.createMap();
      data.putInt("errCode", resp.errCode);
      data.putString("errStr", resp.errStr == null ? "" : resp.errStr);
      // A response typed as auth that is not a SendAuth.Resp still emits the event, with empty
      // code, state, lang and country, so the JS payload always has the same keys.
      if (resp instanceof SendAuth.Resp) {
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        data.putString("code", authResp.code == null ? "" : authResp.code);
        data.putString("state", authResp.state == null ? "" : authResp.state);
        data.putString("lang", authResp.lang == null ? "" : authResp.lang);
        data.putString("country", authResp.country == null ? "" : authResp.country);
      } else {
        data.putString("code", "");
        data.putString("state", "");
        data.putString("lang", "");
        data.putString("country", "");
      }
      emitEvent(EVENT_AUTH, data);
      return;
    }

    if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
      WritableMap data = Arguments.createMap();
      // ERR_OK maps to success, ERR_USER_CANCEL maps to cancelled, and every other code maps to
      // failed. The raw errCode and errStr are sent alongside.
      boolean success = resp.errCode == BaseResp.ErrCode.ERR_OK;
      String status;
      String message;
      if (success) {
        status = "success";
        message = "分享成功";
      } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
        status = "cancelled";
        message = "用户取消分享";
      } else {
        status = "failed";
        message = "分享失败";
      }
      data.putBoolean("success", success);
      data.putString("status", status);
      data.putInt("errCode", resp.errCode);
      data.putString("message", message);
      data.putString("errStr", resp.errStr == null ? "" : resp.errStr);
      emitEvent(EVENT_SHARE, data);
    }
  }

  private static void emitEvent(String eventName, WritableMap data) {
    // Events are dropped when there is no context or no active bridge. Nothing is queued, so a
    // response that arrives then is lost.
    if (sReactContext == null || !sReactContext.hasActiveCatalystInstance()) {
      return;
    }
    sReactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, data);
  }

  private static boolean isBlank(String value) {
    // Whitespace-only strings count as blank.
    return value == null || value.trim().isEmpty();
  }
}
