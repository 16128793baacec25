/*
 * WeChat hands its payment answers to <package>.wxapi.WXPayEntryActivity. It reads them as
 * WXEntryActivity does and passes them to WechatPayModule, which resolves the waiting pay promise.
 */
package com.talnefen.wxapi;

import com.talnefen.wechatpay.WechatPayModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXPayEntryActivity extends WXEntryActivity {

  @Override
  public void onResp(BaseResp resp) {
    WechatPayModule.handlePayResponse(resp);
    finish();
  }
}
