/*
 * The three outcomes an Alipay pay route reports, each with a message.
 */
package com.brilavan.pay.alipay;

public interface AliPayCallback {
    void onPayCancel(String message);

    void onPayFail(String message);

    void onPaySuccess(String message);
}
