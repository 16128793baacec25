/*
 * These tests drive the WeChat module through a JsSide instance under Robolectric: its module
 * method supplies the module under test, and its deviceEvents mock receives the events the module
 * emits. Mocked promises record whether each call resolved or rejected. Calls made before
 * registerApp get neutral answers or NOT_INITIALIZED. After registration, the SDK, with no WeChat
 * present, refuses requests. WeChat's answers are fed in through WXEntryActivity.onResp, which
 * must turn them into device events and then finish.
 */
package com.talnefen.wechat;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.talnefen.JsSide;
import com.talnefen.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatcher;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat itself is not on these machines: the real SDK finds it missing and refuses requests. */
@RunWith(RobolectricTestRunner.class)
public class WeChatSDKTest {
  /**
   * JUnit builds a new test instance for each test method, so every test starts with its own
   * JsSide and an unregistered module.
   */
  private final JsSide js = new JsSide();
  private final WeChatSDKModule module = js.module(WeChatSDKModule.class);

  @After
  public void closeJs() {
    // Closing after each test keeps one test's JsSide from carrying over into the next.
    js.close();
  }

  private static Promise promise() {
    // Each call makes a fresh unstubbed mock, so verify can tell which of resolve or reject the
    // module called.
    return mock(Promise.class);
  }

  @Test
  public void registerAppNeedsAnId() {
    Promise blank = promise();
    // A whitespace-only id counts as blank and is rejected before registration happens.
    module.registerApp(" ", null, blank);
    verify(blank).reject(eq("INVALID_APP_ID"), anyString());

    Promise registered = promise();
    module.registerApp("wx1234567890", null, registered);
    verify(registered).resolve(true);
  }

  @Test
  public void beforeRegistrationNothingIsSent() {
    // Queries answer with neutral values (false or an empty string) while the auth and share
    // requests reject.
    Promise installed = promise(), support = promise(), version = promise(), open = promise();
    Promise auth = promise(), share = promise();
    module.isWXAppInstalled(installed);
    module.isWXAppSupportApi(support);
    module.getApiVersion(version);
    module.openWXApp(open);
    module.sendAuthRequest(null, null, auth);
    module.shareWebpage("https://example.com", "标题", "描述", 0, share);

    verify(installed).resolve(false);
    verify(support).resolve(false);
    verify(version).resolve("");
    verify(open).resolve(false);
    verify(auth).reject(eq("NOT_INITIALIZED"), anyString());
    verify(share).reject(eq("NOT_INITIALIZED"), anyString());
  }

  @Test
  public void afterRegistrationWithoutWeChatRequestsAreRefused() {
    module.registerApp("wx1234567890", null, promise());
    Promise installed = promise(), auth = promise(), share = promise();
    module.isWXAppInstalled(installed);
    // With a valid app id registered, auth reaches the SDK and fails there, giving SEND_REQ_FAILED
    // rather than NOT_INITIALIZED.
    module.sendAuthRequest("snsapi_userinfo", "login-1", auth);
    // A whitespace URL is rejected as INVALID_URL, a different code from the one the auth request
    // gets.
    module.shareWebpage(" ", "标题", "描述", 1, share);

    verify(installed).resolve(false);
    verify(auth).reject(eq("SEND_REQ_FAILED"), anyString());
    verify(share).reject(eq("INVALID_URL"), anyString());
  }

  /** WeChat's answer, delivered as the SDK delivers it: through the entry activity's onResp. */
  private void answer(BaseResp resp) {
    // A fresh activity is built and taken through setup for each answer, so one answer never sees
    // another's activity.
    WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
    activity.onResp(resp);
    // The entry activity has to finish itself after handling an answer.
    assertTrue(activity.isFinishing());
  }

  private void verifyEvent(String name, ArgumentMatcher<ReadableMap> data) {
    verify(js.deviceEvents).emit(eq(name), argThat(data));
  }

  @Test
  public void loginAnswerBecomesAuthEvent() {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.code = "code-42";
    resp.state = "login-1";
    answer(resp);
    // errCode is not set on this Resp, yet the event must carry 0.
    verifyEvent("WechatAuthResponse", data -> data.getInt("errCode") == 0
      && "code-42".equals(data.getString("code")) && "login-1".equals(data.getString("state")));
  }

  @Test
  public void shareAnswersBecomeShareEvents() {
    int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_SENT_FAILED};
    String[] statuses = {"success", "cancelled", "failed"};
    // codes and statuses are parallel arrays: for example, index 1 pairs ERR_USER_CANCEL with
    // "cancelled" and expects success false.
    for (int i = 0; i < codes.length; i++) {
      SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
      resp.errCode = codes[i];
      answer(resp);
      String status = statuses[i];
      int code = codes[i];
      // Each matcher accepts only its own status, so the default once-only verify holds even
      // though earlier iterations' events are still recorded.
      verifyEvent("WechatShareResponse", data -> status.equals(data.getString("status"))
        && data.getBoolean("success") == (code == BaseResp.ErrCode.ERR_OK) && data.getInt("errCode") == code);
    }
  }
}
