/*
 * Holds one app module and one web module, and sends each pay to one of them. The choice is made
 * at pay time by asking the package manager whether the Alipay app is installed. init must run
 * first, because that check uses the stored context.
 */
package com.brilavan.pay.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Chooses the module for a pay: the Alipay app when it is installed, else the web page.
 */
public class AliPayLoader {

    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private static Context sContext;
    private static final AliPayModuleBase appModule = new AliPayModuleApp();
    private static final AliPayModuleBase webModule = new AliPayModuleWeb();

    public static boolean init(Context context) {
        sContext = context.getApplicationContext();
        // && skips the web module's init when the app module's init fails, and false is returned.
        return appModule.init() && webModule.init();
    }

    public static void pay(Activity activity, int payId, int payPrice, String subject, String body, String userdata, AliPayCallback payCallback) {
        // Decided anew for every pay, so installing or removing the app changes the route of the
        // next pay.
        AliPayModuleBase module = isAlipayInstalled() ? appModule : webModule;
        module.pay(activity, payId, payPrice, subject, body, userdata, payCallback);
    }

    private static boolean isAlipayInstalled() {
        try {
            sContext.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
