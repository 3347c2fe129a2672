/*
 * Singleton that runs a WeChat pay in two halves. pay builds a query from Utils and the order, and
 * fetches the signed pay request from the sign server on a background thread. Then, on the main
 * thread, it fills a PayReq and hands it to the WeChat SDK. The only state joining the two halves
 * is payCallback, which stays set until onResp, called from WXPayEntryActivity, clears it and maps
 * WeChat's errCode to a result. init must run before pay, because api is created there.
 */
package com.brilavan.pay.wechat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.kinetic.common.param.Utils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executors;

/**
 * WeChat pay: the pay request comes from the sign server and goes to the WeChat app; its answer
 * comes back through the app's wxapi.WXPayEntryActivity to onResp.
 */
public class WeChatPayApi {

    public interface WeChatPayInitCallback {
        void onInitFinish();
    }

    public interface WeChatPayCallback {
        void onResult(WeChatPayResult result);
    }

    private static final WeChatPayApi instance = new WeChatPayApi();

    /**
     * Stays null until init; handleIntent returns false while it is null.
     */
    private IWXAPI api;
    /**
     * Callback of the pay last handed to WeChat; it is set just before sendReq and cleared by
     * onResp or by a refused send.
     */
    private WeChatPayCallback payCallback;

    public static WeChatPayApi getInstance() {
        return instance;
    }

    public void init(Context context, WeChatPayInitCallback callback) {
        // No app id is given here; registerApp receives it later from the sign server's answer.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), null);
        // Called synchronously, before init returns.
        callback.onInitFinish();
    }

    public void pay(final int payPrice, final String payDesc, final String userdata, final String tradeId, final WeChatPayCallback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPostExecute(String payInfo) {
                // Null covers HttpClient's non-200 and exception cases; both become a fail with
                // ERR_COMM, and no PayReq is built.
                if (payInfo == null || payInfo.length() == 0) {
                    callback.onResult(new WeChatPayResult(0, "支付失败", "获取支付信息错误，请稍后再试！", BaseResp.ErrCode.ERR_COMM));
                    return;
                }
                PayReq req = new PayReq();
                // A missing key among the seven, or text that is not JSON, makes getString or the
                // constructor throw, and the pay is reported as a fail instead of sending a
                // partial request.
                try {
                    JSONObject json = new JSONObject(payInfo);
                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.prepayId = json.getString("prepayid");
                    req.packageValue = json.getString("package");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.sign = json.getString("sign");
                } catch (Exception e) {
                    callback.onResult(new WeChatPayResult(0, "支付失败", "支付信息错误", BaseResp.ErrCode.ERR_COMM));
                    return;
                }
                // Stored before sending so that onResp can find it; it is undone below when
                // sendReq refuses the request, so a later stray answer is ignored.
                payCallback = callback;
                api.registerApp(req.appId);
                // sendReq returns false when the request cannot be handed over; WeChatAgentTest
                // shows this happens when no WeChat app is present.
                if (!api.sendReq(req)) {
                    payCallback = null;
                    callback.onResult(new WeChatPayResult(0, "支付失败", "无法启动微信支付", BaseResp.ErrCode.ERR_COMM));
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // Plain key=value pairs joined by &. The values are not escaped one by one: the
                // whole string is Base64-encoded, then URL-encoded once.
                String info = "package=" + Utils.get_package_name();
                info += "&appid=" + Utils.get_appid();
                info += "&pid=" + Utils.get_prjid();
                info += "&lsn=" + Utils.get_lsn();
                info += "&androidid=" + Utils.get_androidid();
                info += "&imsi=" + Utils.get_imsi();
                info += "&chlid=" + Utils.get_mmid();
                info += "&userdata=" + userdata;
                info += "&tradeId=" + tradeId;
                // payType is fixed to wx for this API, and payDesc fills both paySubject and
                // payBody. A price of 1200 is sent as payPrice=1200.
                info += "&payType=" + "wx";
                info += "&payPrice=" + payPrice;
                info += "&paySubject=" + payDesc;
                info += "&payBody=" + payDesc;
                try {
                    // Base64 output can contain +, / and =, which URLEncoder turns into %2B, %2F
                    // and %3D, so the value survives as a single query parameter.
                    String url = "https://cfg.paysign.example/wxsign/v3?value=" + URLEncoder.encode(Base64Util.encode(info), "UTF-8");
                    // The body is null on any HTTP failure; onPostExecute handles that case.
                    return new HttpClient().get(url).getBody();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        // A fresh executor lets this task start at once, instead of queueing behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        return api != null && api.handleIntent(intent, handler);
    }

    /** WeChat's errCode 0 is paid, -2 cancelled, anything else a fail. */
    public void onResp(BaseResp resp) {
        // The callback is taken and cleared first, so a repeated or late answer for the same pay
        // reports nothing.
        WeChatPayCallback callback = payCallback;
        payCallback = null;
        if (callback == null) {
            return;
        }
        // Only ERR_OK and ERR_USER_CANCEL are told apart. For example, errCode -1 falls to the
        // fail branch with retCode 0 and keeps -1 as the reason code.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            callback.onResult(new WeChatPayResult(1, "支付成功", resp.errStr, resp.errCode));
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onResult(new WeChatPayResult(2, "支付取消", resp.errStr, resp.errCode));
        } else {
            callback.onResult(new WeChatPayResult(0, "支付失败", resp.errStr, resp.errCode));
        }
    }
}
