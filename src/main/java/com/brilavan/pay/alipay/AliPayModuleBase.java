/*
 * Contract for one Alipay pay route: init reports readiness, and pay starts a pay and reports
 * through the callback.
 */
package com.brilavan.pay.alipay;

import android.app.Activity;

public abstract class AliPayModuleBase {
    public abstract boolean init();

    public abstract void pay(Activity activity, int payId, int payPrice, String subject, String body, String userdata, AliPayCallback payCallback);
}
