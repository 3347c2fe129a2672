/*
 * Connects the payment manager to the WeChat pay API: init loads the fee table and starts the API,
 * whose own callback later raises onInitFinish, and pay resolves a description and translates the
 * API's return code into the manager's result codes before calling onPayFinish. Requests that stop
 * before reaching the API finish at once with -2 when not ready or -3 when no description is
 * found.
 */
package com.brilavan.pay.agents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.wechat.WeChatPayApi;
import com.brilavan.pay.wechat.WeChatPayResult;

public class WeChatAgent extends BasePayAgent {

    public static final String PAYFILE = "feedata_wx.xml";
    public static final int PAYTYPE = 11;
    public static final int PAYATTR = 2;

    /**
     * Set once init has started the API, so a second init call does nothing; pay checks the base
     * class's isInited instead of this flag.
     */
    boolean initialized = false;

    public String TAG = "WeChatAgent";

    @Override
    public boolean init(final Context context) {
        if (initialized) {
            return true;
        }
        if (initFeeInfo(context)) {
            WeChatPayApi.getInstance().init(context, new WeChatPayApi.WeChatPayInitCallback() {
                @Override
                public void onInitFinish() {
                    WeChatAgent.this.onInitFinish();
                }
            });
        } else {
            return false;
        }
        // Reached as soon as the API's init has been started, before its callback has fired.
        initialized = true;
        return true;
    }

    @Override
    public void pay(Activity activity, final PayParams params) {
        if (!isInited()) {
            params.setPayResult(-2);
            onPayFinish(params);
            return;
        }
        int payId = params.getPayId();
        int payPrice = params.getPayPrice();
        String payDesc = params.getPayDesc();
        String userdata = params.getUserdata();
        if (payDesc == null || payDesc.length() <= 0) {
            // Unlike the price-aware lookup in the Alipay agent, this matches on id alone, and the
            // text found is written back into params.
            FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(payId);
            if (feeItem != null) {
                payDesc = feeItem.getDesc();
                params.setPayDesc(payDesc);
            }
        }
        if (payDesc == null || payDesc.length() <= 0) {
            params.setPayResult(-3);
            onPayFinish(params);
        } else {
            WeChatPayApi.getInstance().pay(payPrice, payDesc, userdata, params.getTradeId(), new WeChatPayApi.WeChatPayCallback() {
                @Override
                public void onResult(WeChatPayResult result) {
                    Log.i(TAG, "onResult" + result.getDesc() + "-" + result.getReason());
                    params.setReason(result.getReason());
                    params.setReasonCode(result.getReasonCode());
                    int resultCode = result.getRetCode();
                    // The API uses 1 for success and 0 for failure, the reverse of the manager's
                    // codes, so they are swapped; 2 means cancel on both sides.
                    if (resultCode == 1) {
                        params.setPayResult(0);
                    } else if (resultCode == 0) {
                        params.setPayResult(1);
                    } else if (resultCode == 2) {
                        params.setPayResult(2);
                    }
                    Log.i(TAG, "onResult" + params.getPayResult() + "-" + params.getPayTimes());
                    onPayFinish(params);
                }
            });
        }

    }

    @Override
    public String getFeeInfoFileName() {
        return PAYFILE;
    }

    @Override
    public int getPayType() {
        return PAYTYPE;
    }

    @Override
    public int getPayAttribute() {
        return PAYATTR;
    }

}
