/*
 * WeChat hands its login and share answers to <package>.wxapi.WXEntryActivity. The WeChat Open SDK
 * reads the answer from the intent and calls onResp, which passes it to WeChatSDKModule to become a
 * JS event; the activity then finishes. WXPayEntryActivity does the same for payments.
 */
package com.talnefen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talnefen.wechat.WeChatSDKModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
  private IWXAPI api;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reading an answer needs no app id: the modules register the app before any request.
    api = WXAPIFactory.createWXAPI(this, null, false);
    api.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    finish();
  }

  @Override
  public void onResp(BaseResp resp) {
    WeChatSDKModule.handleWxResponse(resp);
    finish();
  }
}
