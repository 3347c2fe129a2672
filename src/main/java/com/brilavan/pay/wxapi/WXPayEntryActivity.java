/*
 * Entry activity that WeChat starts after a pay. Both onCreate and onNewIntent pass the intent to
 * WeChatPayApi.handleIntent with this activity as the handler. onResp forwards the answer to
 * WeChatPayApi and closes the activity.
 */
package com.brilavan.pay.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilavan.pay.wechat.WeChatPayApi;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat opens this activity of the app's wxapi package with the pay's answer.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatPayApi.getInstance().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when an existing instance is reused.
        setIntent(intent);
        WeChatPayApi.getInstance().handleIntent(intent, this);
    }

    /**
     * Requests from WeChat are not used by this activity.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeChatPayApi.getInstance().onResp(resp);
        // Closed after each answer, so the activity does not stay on the back stack.
        finish();
    }
}
