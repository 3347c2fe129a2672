/*
 * Robolectric tests for AliPayAgent against a local PaySignServer that is started before each test
 * and stopped after it. Results are read from the PayParams handed to the listener, which setUp
 * collects in finished; pay waits until that list grows. The app route is chosen by installing the
 * Alipay package in the shadow package manager, and PaidPayTask replaces PayTask.payV2 to give a
 * paid answer. The web route is answered by feeding h5pay URLs to H5PayActivity's WebViewClient.
 */
package com.brilavan.pay.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;
import com.brilavan.pay.agents.AliPayAgent;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.paysign.PaySignServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import testing.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class AliPayAgentTest {
    private PaySignServer server;
    private Activity activity;
    /**
     * JUnit builds a new test instance for each method, so the agent's inited state never carries
     * over between tests.
     */
    private final AliPayAgent agent = new AliPayAgent();
    private final List<PayParams> finished = new ArrayList<>();

    /** Test only: the Alipay app answers paid. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        protected Map<String, String> payV2(String orderInfo, boolean showLoading) {
            // The status this test treats as paid; payInAlipayAppPaid expects result 0 with it.
            return Collections.singletonMap("resultStatus", "9000");
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new PaySignServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        agent.setPayListener(finished::add);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PayParams pay(int payId, int payPrice) throws InterruptedException {
        PayParams params = new PayParams(payId, payPrice, null, "user-1", "trade-" + payId);
        // Counted before the pay, so the wait ends on this pay's finish and not on an earlier one.
        int before = finished.size();
        agent.pay(activity, params);
        // Idles the main looper repeatedly until the listener has fired.
        MainLooper.idleUntil(() -> finished.size() > before);
        return params;
    }

    private void installAlipay() {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(activity.getPackageManager()).installPackage(alipay);
    }

    private H5PayActivity openPage(Intent intent) {
        return Robolectric.buildActivity(H5PayActivity.class, intent).setup().get();
    }

    private H5PayActivity startedPage() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // only once.
        MainLooper.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return openPage(started[0]);
    }

    @Test
    public void initLoadsTheShippedFeeTable() {
        assertTrue(agent.init(activity));
        assertTrue(agent.isInited());

        // Overriding the asset name makes initFeeInfo fail to open it, so init returns false and
        // the agent stays not inited.
        AliPayAgent withoutFees = new AliPayAgent() {
            @Override
            public String getFeeInfoFileName() {
                return "missing.xml";
            }
        };
        assertFalse(withoutFees.init(activity));
        assertFalse(withoutFees.isInited());
    }

    @Test
    public void payInAlipayAppIsUnpaidHere() throws Exception {
        installAlipay();
        agent.init(activity);
        // Without the PaidPayTask shadow, the app route ends as a fail: result 1, the fail reason,
        // and one finished pay.
        PayParams params = pay(2, 3000);
        assertEquals(1, params.getPayResult());
        assertEquals("支付失败", params.getReason());
        assertEquals(1, params.getPayTimes());
    }

    @Test
    @Config(shadows = PaidPayTask.class)
    public void payInAlipayAppPaid() throws Exception {
        installAlipay();
        agent.init(activity);
        // With PaidPayTask active, the same pay finishes with result 0.
        assertEquals(0, pay(2, 3000).getPayResult());
    }

    @Test
    public void payInWebPage() throws Exception {
        agent.init(activity);
        PayParams params = new PayParams(1, 600, null, "user-1", "trade-1");
        agent.pay(activity, params);
        H5PayActivity page = startedPage();
        // The page URL carries the trade id and the price divided by 100 with two decimals, so 600
        // becomes 6.00.
        assertTrue(page.webView.getUrl().contains("out_trade_no=trade-1&total_fee=6.00"));
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "h5pay://h5payresult?is_success=F");
        MainLooper.idleUntil(() -> finished.size() == 1);
        assertEquals(1, params.getPayResult());
        assertEquals("支付失败", params.getReason());
    }

    @Test
    public void webPageAnswers() throws Exception {
        // Each answer is paired with the callback it must trigger; null stands for the back
        // button.
        String[] answers = {"h5pay://h5payresult?is_success=T", "h5pay://h5payresult?is_success=F", "h5pay://h5quit", null};
        String[] expected = {"paid", "fail", "cancel", "cancel"};
        for (int i = 0; i < answers.length; i++) {
            List<String> results = new ArrayList<>();
            Intent intent = new Intent(activity, H5PayActivity.class)
                    .putExtra("url", "https://zf.paysign.example/h5pay")
                    .putExtra("paramId", H5PayParam.nextParam(new AliPayCallback() {
                        public void onPayCancel(String message) { results.add("cancel"); }
                        public void onPayFail(String message) { results.add("fail"); }
                        public void onPaySuccess(String message) { results.add("paid"); }
                    }));
            H5PayActivity page = openPage(intent);
            if (answers[i] == null) {
                // A back press must count as a cancel, the same as h5quit.
                page.onBackPressed();
            } else {
                shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, answers[i]);
            }
            MainLooper.idleUntil(() -> !results.isEmpty());
            // Exactly one callback per answer; a second call would make the list longer than one.
            assertEquals(Collections.singletonList(expected[i]), results);
        }
    }

    @Test
    public void payErrors() throws Exception {
        // Before init, the pay reports -2; the next assertion shows that it also starts the init.
        assertEquals(-2, pay(1, 600).getPayResult());
        assertTrue("a pay before init starts the init", agent.isInited());
        // There is no fee item for id 9 at 600, so there is no description and the result is -3.
        assertEquals(-3, pay(9, 600).getPayResult());

        // With the server down, the web route gets no page and the app route gets no order; both
        // finish with result 1.
        server.stop();
        assertEquals("no pay page from the sign server", 1, pay(1, 600).getPayResult());
        installAlipay();
        assertEquals("no order from the sign server", 1, pay(1, 600).getPayResult());
    }
}
