/*
 * Pays through the Alipay app SDK in a background task: it asks a signing server for an order
 * string built from device and purchase fields, passes that string to the SDK's payV2 call and
 * turns the SDK's result map into one callback. A progress dialog covers the whole exchange and is
 * dismissed on the UI thread before the callback runs.
 */
package com.brilavan.pay.alipay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.kinetic.common.param.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class AliPayModuleApp extends AliPayModuleBase {
    @Override
    public boolean init() {
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void pay(final Activity activity, final int payId, final int payPrice, final String subject, final String body, final String userdata, final AliPayCallback payCallback) {
        // pay returns at once; the callback fires later on the UI thread from onPostExecute.
        AsyncTask<Void, Void, Map<String, String>> task = new AsyncTask<Void, Void, Map<String, String>>() {

            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Picks Chinese or English dialog text from the device's default language.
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
            protected void onPostExecute(Map<String, String> result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // A null map means the order string could not be encoded or fetched, which is
                // reported as failure with a retry hint.
                if (result == null) {
                    payCallback.onPayFail("支付失败，获取支付信息错误，请稍后再试！");
                    return;
                }
                String resultStatus = null;
                String resultInfo = null;
                String resultMemo = null;
                for (String key : result.keySet()) {
                    if (TextUtils.equals(key, "resultStatus")) {
                        resultStatus = result.get(key);
                        continue;
                    }
                    if (TextUtils.equals(key, "result")) {
                        resultInfo = result.get(key);
                        continue;
                    }
                    if (TextUtils.equals(key, "memo")) {
                        resultMemo = result.get(key);
                        continue;
                    }
                }
                // Status 9000 is success and 6001 is a user cancel; any other status, including a
                // missing one, counts as failure.
                if ("9000".equals(resultStatus)) {
                    payCallback.onPaySuccess("支付成功");
                } else if ("6001".equals(resultStatus)) {
                    payCallback.onPayCancel("支付取消");
                } else {
                    payCallback.onPayFail("支付失败");
                }
            }

            @Override
            protected Map<String, String> doInBackground(Void... params) {
                // Joins app, device and order fields into one query-style string; values are
                // appended as given, and the whole string is then Base64-encoded and URL-encoded
                // so it travels as the single value parameter.
                String info = "package=" + Utils.get_package_name();
                info += "&appid=" + Utils.get_appid();
                info += "&pid=" + Utils.get_prjid();
                info += "&lsn=" + Utils.get_lsn();
                info += "&androidid=" + Utils.get_androidid();
                info += "&imsi=" + Utils.get_imsi();
                info += "&chlid=" + Utils.get_mmid();
                info += "&userdata=" + userdata;
                info += "&payType=" + "ali";
                info += "&payGoodsId=" + payId;
                info += "&payPrice=" + payPrice;
                info += "&paySubject=" + subject;
                info += "&payBody=" + body;
                String base64Str = Base64Util.encode(info);
                String encodedStr = null;
                try {
                    encodedStr = URLEncoder.encode(base64Str, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                String url = "https://cfg.paysign.example/alisign/v3?value=" + encodedStr;
                HttpClient httpClient = new HttpClient();
                // The response body is the signed order string; a null or empty body ends the task
                // with null.
                String orderInfo = httpClient.get(url).getBody();
                if (orderInfo == null || orderInfo.length() == 0) {
                    return null;
                }
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the Alipay flow returns, which is why it runs here off the UI
                // thread; false asks the SDK not to show its own loading view.
                Map<String, String> map = alipay.payV2(orderInfo, false);
                Log.i("AliPayApp", map.toString());
                return map;
            }
        };

        // Each payment gets its own executor, so the task does not queue behind AsyncTask's shared
        // serial executor.
        task.executeOnExecutor(Executors.newCachedThreadPool());
    }

}
