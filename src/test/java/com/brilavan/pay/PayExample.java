/*
 * Robolectric walkthrough that drives AliPayAgent and WeChatAgent through several pays against a
 * local PaySignServer, printing each step and result. pay starts a pay and, if asked, answers the
 * Alipay web page by feeding a result URL to its WebViewClient. It then idles the main looper
 * until the finished-pay count rises, so each printed result belongs to that pay. Installing the
 * Alipay package halfway through moves later Alipay pays from the web page to the app route.
 */
package com.brilavan.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilavan.pay.agents.AliPayAgent;
import com.brilavan.pay.agents.WeChatAgent;
import com.brilavan.pay.alipay.H5PayActivity;
import com.brilavan.pay.manager.BasePayAgent;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.paysign.PaySignServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.MainLooper;

/**
 * An app's part of paying: run with mvn -q test -Dtest=PayExample. The sign server is the
 * stand-in of stubs/; no Alipay or WeChat app is installed, so nothing gets paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    private Activity activity;

    private void pay(String what, BasePayAgent agent, PayParams params, String pageAnswer) throws InterruptedException {
        System.out.println(what + " (" + params.getTradeId() + ")");
        // Snapshot taken before the pay; the final wait compares against it, because onPayFinish
        // raises the count once per finished pay.
        int times = params.getPayTimes();
        agent.pay(activity, params);
        if (pageAnswer != null) {
            Intent[] started = new Intent[1];
            // The web route starts H5PayActivity asynchronously, so this idles until the started
            // intent appears; the assignment inside the lambda keeps that intent.
            MainLooper.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
            System.out.println("  pay page: " + started[0].getStringExtra("url"));
            H5PayActivity page = Robolectric.buildActivity(H5PayActivity.class, started[0]).setup().get();
            ViewGroup content = page.findViewById(android.R.id.content);
            // Assumes the page's WebView is the first child of the first child of its content
            // view.
            WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
            // Passing an h5pay URL to shouldOverrideUrlLoading plays the page's answer;
            // AliPayAgentTest shows that is_success=F gives result 1 and that h5quit triggers the
            // cancel callback.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pageAnswer);
        }
        MainLooper.idleUntil(() -> params.getPayTimes() > times);
    }

    private static void onPayFinish(PayParams params) {
        System.out.println("  finished " + params.getTradeId() + ": result " + params.getPayResult()
                + ", reason " + params.getReason() + ", pays finished " + params.getPayTimes());
    }

    @Test
    public void run() throws Exception {
        PaySignServer server = new PaySignServer();
        try {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            AliPayAgent aliPay = new AliPayAgent();
            WeChatAgent weChat = new WeChatAgent();
            aliPay.setPayListener(PayExample::onPayFinish);
            weChat.setPayListener(PayExample::onPayFinish);

            // A pay before init; AliPayAgentTest shows it reports -2 but starts the init, which
            // the next line prints.
            pay("Alipay before init", aliPay, new PayParams(1, 600, null, "user-1", "trade-1"), null);
            System.out.println("Alipay inited by that pay: " + aliPay.isInited());
            // WeChat is inited explicitly, so its first pay below goes through to the sign server.
            System.out.println("WeChat init: " + weChat.init(activity) + ", inited " + weChat.isInited());

            pay("Alipay web page, answered is_success=F", aliPay, new PayParams(1, 600, null, "user-1", "trade-2"),
                    "h5pay://h5payresult?is_success=F");
            pay("Alipay web page, quit", aliPay, new PayParams(2, 3000, null, "user-1", "trade-3"), "h5pay://h5quit");

            PackageInfo alipayApp = new PackageInfo();
            alipayApp.packageName = "com.eg.android.AlipayGphone";
            // Once this package is installed, the next Alipay pay takes the app route instead of
            // the page.
            shadowOf(activity.getPackageManager()).installPackage(alipayApp);
            pay("Alipay app", aliPay, new PayParams(2, 3000, null, "user-1", "trade-4"), null);

            pay("WeChat", weChat, new PayParams(3, 1200, null, "user-1", "trade-5"), null);
            // Id 9 is not in the WeChat fee table; WeChatAgentTest shows this finishes with -3.
            pay("WeChat, item not in the fee table", weChat, new PayParams(9, 100, null, "user-1", "trade-6"), null);
        } finally {
            // Stopped in finally, so a failing pay does not leave the server running.
            server.stop();
        }
    }
}
