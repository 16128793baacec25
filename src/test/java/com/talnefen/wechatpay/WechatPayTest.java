/*
 * These tests check WechatPayModule.pay, which rejects malformed payloads, passes valid ones to
 * the SDK, and holds at most one waiting promise. While a payment waits, a second pay is rejected.
 * An answer delivered through WXPayEntryActivity.onResp both resolves the waiting promise and
 * emits a WechatPayResult event, and it frees the slot for the next payment. One test replaces
 * WXAPIFactory with a static mock so that sendReq reports success.
 */
package com.talnefen.wechatpay;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.talnefen.JsSide;
import com.talnefen.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatcher;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatPayTest {
  private final JsSide js = new JsSide();
  private final WechatPayModule module = js.module(WechatPayModule.class);

  @After
  public void closeJs() {
    js.close();
  }

  /** A pay payload as the app's server signs it, without the field named by leaveOut. */
  private static JavaOnlyMap order(String leaveOut) {
    // The array holds flat key/value pairs, so the loop steps by two and reads the value at i + 1.
    String[] fields = {"appId", "wx1234567890", "partnerId", "1900000109", "prepayId", "wx2014102720093955",
      "nonceStr", "5K8264ILTKCH16CQ", "timeStamp", "1412000000", "packageValue", "Sign=WXPay",
      "sign", "C380BEC2BFD727A4B6845133519F3AD6"};
    JavaOnlyMap order = new JavaOnlyMap();
    for (int i = 0; i < fields.length; i += 2) {
      // leaveOut null matches no key, so order() has all seven fields, while order("sign") has
      // six.
      if (!fields[i].equals(leaveOut)) {
        order.putString(fields[i], fields[i + 1]);
      }
    }
    return order;
  }

  private static JavaOnlyMap order() {
    return order(null);
  }

  @Test
  public void missingOrBlankFieldsAreRejected() {
    JavaOnlyMap missing = order("sign");
    JavaOnlyMap blank = order();
    blank.putString("prepayId", " ");
    // The three bad payloads are a null map, a map missing sign, and a map whose prepayId is
    // whitespace only; each must be rejected as INVALID_PARAMS.
    for (ReadableMap payload : new ReadableMap[] {null, missing, blank}) {
      Promise promise = mock(Promise.class);
      module.pay(payload, promise);
      verify(promise).reject(eq("INVALID_PARAMS"), anyString());
    }
  }

  @Test
  public void refusedRequestFreesTheSlot() {
    // No WeChat here: the real SDK refuses, and a second try is refused the same way.
    for (int i = 0; i < 2; i++) {
      Promise promise = mock(Promise.class);
      // If a refused request left the slot held, the second pass would get PAY_IN_PROGRESS instead
      // of SEND_REQ_FAILED.
      module.pay(order(), promise);
      verify(promise).reject(eq("SEND_REQ_FAILED"), anyString());
    }
  }

  private void verifyResult(Promise promise, ArgumentMatcher<ReadableMap> result) {
    // The captor keeps the exact map object that was resolved, so the check below can compare by
    // identity.
    ArgumentCaptor<ReadableMap> resolved = ArgumentCaptor.forClass(ReadableMap.class);
    verify(promise).resolve(resolved.capture());
    // The same matcher has to hold for both the resolved value and the emitted event.
    assertTrue(result.matches(resolved.getValue()));
    verify(js.deviceEvents).emit(eq("WechatPayResult"), argThat(result));
    // React consumes a native map once it is handed to JS, so the event needs a map of its own.
    verify(js.deviceEvents, never()).emit(any(), same(resolved.getValue()));
  }

  @Test
  public void weChatAnswerResolvesTheWaitingPayment() {
    // A test-only stand-in for the SDK, saying WeChat took the request.
    IWXAPI weChat = mock(IWXAPI.class);
    when(weChat.sendReq(any())).thenReturn(true);
    // The static mock lasts only for the try block; closing it restores the real factory for other
    // tests.
    try (MockedStatic<WXAPIFactory> factory = mockStatic(WXAPIFactory.class)) {
      // Any context, app id and flag get the mocked API, whatever arguments the module passes.
      factory.when(() -> WXAPIFactory.createWXAPI(any(Context.class), any(), anyBoolean())).thenReturn(weChat);
      Promise waiting = mock(Promise.class);
      module.pay(order(), waiting);
      // An accepted request leaves the promise pending until WeChat answers.
      verifyNoInteractions(waiting);

      Promise second = mock(Promise.class);
      module.pay(order(), second);
      // The first payment still holds the slot, so a second one is turned away.
      verify(second).reject(eq("PAY_IN_PROGRESS"), anyString());

      WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
      PayResp resp = new PayResp();
      resp.errCode = BaseResp.ErrCode.ERR_OK;
      resp.transaction = "tx-7";
      activity.onResp(resp);
      // errStr is not set on the response, yet the result must carry an empty string for it, plus
      // the fixed success message.
      verifyResult(waiting, result -> result.getBoolean("success") && "success".equals(result.getString("status"))
        && result.getInt("errCode") == 0 && "支付成功".equals(result.getString("message"))
        && "".equals(result.getString("errStr")) && "tx-7".equals(result.getString("transaction")));

      // The slot is free again; a null answer reports a failure.
      Promise third = mock(Promise.class);
      module.pay(order(), third);
      // A null answer on the same activity must still settle the waiting promise, with errCode -1
      // and status failed.
      activity.onResp(null);
      verifyResult(third, result -> !result.getBoolean("success") && "failed".equals(result.getString("status"))
        && result.getInt("errCode") == -1);
    }
  }
}
