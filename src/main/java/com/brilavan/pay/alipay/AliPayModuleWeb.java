/*
 * Pays through Alipay's web checkout: a background task asks a signing server for a payment page
 * address, and the UI thread then opens H5PayActivity on it. The callback cannot travel in the
 * Intent, so it is parked in H5PayParam under a numeric id that the activity reads back, and the
 * activity fires it when it finishes.
 */
package com.brilavan.pay.alipay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.kinetic.common.param.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Executors;

public class AliPayModuleWeb extends AliPayModuleBase {

    @Override
    public boolean init() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void pay(final Activity activity, final int payId, final int payPrice, final String subject, final String body, final String userdata, final AliPayCallback payCallback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                final String language = Locale.getDefault().getLanguage();
                if (language.equalsIgnoreCase("zh")) {
                    progressDialog = ProgressDialog.show(activity, "提示", "正在支付...");
                } else {
                    progressDialog = ProgressDialog.show(activity, "Tips", "Waiting for Pay...");
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(String orderStr) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A null or empty address, from a failed request or an encoding error, fails at
                // once and no page is opened.
                if (TextUtils.isEmpty(orderStr)) {
                    payCallback.onPayFail("支付失败，获取支付信息错误，请稍后再试！");
                    return;
                }
                Intent intent = new Intent(activity, H5PayActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("url", orderStr);
                // The id is only a key into H5PayParam's static map; the activity removes the
                // entry once it has read it.
                int param = H5PayParam.nextParam(payCallback);
                bundle.putInt("paramId", param);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }

            @Override
            protected String doInBackground(Void... params) {
                String info = "package=" + Utils.get_package_name();
                info += "&appid=" + Utils.get_appid();
                info += "&pid=" + Utils.get_prjid();
                info += "&lsn=" + Utils.get_lsn();
                info += "&androidid=" + Utils.get_androidid();
                info += "&imsi=" + Utils.get_imsi();
                info += "&chlid=" + Utils.get_mmid();
                info += "&userdata=" + userdata;
                // Differs from the app flow by the aliwap type and the two h5pay addresses below,
                // which the checkout page later loads to hand control back.
                info += "&payType=" + "aliwap";
                info += "&payGoodsId=" + payId;
                info += "&payPrice=" + payPrice;
                info += "&paySubject=" + subject;
                info += "&payBody=" + body;
                // H5PayActivity watches for these schemes: h5payresult carries is_success, and
                // h5quit means the user left the page.
                info += "&return_url=" + "h5pay://h5payresult";
                info += "&show_url=" + "h5pay://h5quit";
                String base64Str = Base64Util.encode(info);
                String encodedStr = null;
                try {
                    encodedStr = URLEncoder.encode(base64Str, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                String url = "https://zf.paysign.example/alisign?value=" + encodedStr;
                HttpClient httpClient = new HttpClient();
                // Unlike the app flow, the body is returned as is; onPostExecute decides what an
                // empty body means.
                return httpClient.get(url).getBody();
            }
        };
        // A new cached pool per payment lets the task start without waiting on other AsyncTasks.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

}
