/*
 * Connects the payment manager to the Alipay loader: init loads this channel's fee table and then
 * the loader, and pay fills in a missing description, starts the loader's payment and maps its
 * callbacks onto the request's result code before handing it back through onPayFinish. Result
 * codes set here are 0 success, 1 failure, 2 cancel, -2 not ready and -3 no description.
 */
package com.brilavan.pay.agents;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.pay.alipay.AliPayCallback;
import com.brilavan.pay.alipay.AliPayLoader;
import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.FeeInfo;
import com.brilavan.pay.manager.PayParams;

public class AliPayAgent extends BasePayAgent {

    public static final String PAYFILE = "feedata_ali.xml";
    public static final int PAYTYPE = 10;
    public static final int PAYATTR = 2;

    @Override
    public boolean init(final Context context) {
        // Repeated calls return at once; onInitFinish runs only after both the fee table and the
        // loader report success.
        if (isInited()) {
            return true;
        }
        if (initFeeInfo(context)) {
            if (AliPayLoader.init(context)) {
                onInitFinish();
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void pay(final Activity activity, final PayParams params) {
        // A call before setup starts init with the activity but still fails this attempt with -2,
        // so the caller has to pay again later.
        if (!isInited()) {
            init(activity);
            params.setPayResult(-2);
            onPayFinish(params);
            return;
        }
        int payId = params.getPayId();
        int payPrice = params.getPayPrice();
        String payDesc = params.getPayDesc();
        if (TextUtils.isEmpty(payDesc)) {
            // Looks the item up by both id and price; with an app name of Game and an item
            // description of 100 coins the text becomes Game-100 coins.
            FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(payId, payPrice);
            if (feeItem != null) {
                payDesc = Utils.get_appname() + "-" + feeItem.getDesc();
            }
        }
        if (TextUtils.isEmpty(payDesc)) {
            params.setPayResult(-3);
            onPayFinish(params);
            return;
        }
        // The one description is passed as both subject and body.
        AliPayLoader.pay(activity, payId, payPrice, payDesc, payDesc, params.getTradeId(), new AliPayCallback() {

            @Override
            public void onPayCancel(String message) {
                params.setReason(message);
                params.setPayResult(2);
                onPayFinish(params);
            }

            @Override
            public void onPayFail(String message) {
                params.setReason(message);
                params.setPayResult(1);
                onPayFinish(params);
            }

            @Override
            public void onPaySuccess(String message) {
                params.setReason(message);
                params.setPayResult(0);
                onPayFinish(params);
            }
        });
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
