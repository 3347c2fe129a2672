/*
 * Robolectric tests for WeChatAgent, with a local PaySignServer per test and finished pays
 * collected by the listener. Without a shadow, the real SDK refuses to send, which covers the path
 * with no WeChat app. AcceptingWeChat replaces the factory with a proxy that records and accepts
 * each PayReq, so WeChat's answers can then be fed through WXPayEntryActivity.onResp and checked
 * on the PayParams.
 */
package com.brilavan.pay.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.brilavan.pay.agents.WeChatAgent;
import com.brilavan.pay.manager.PayParams;
import com.brilavan.pay.wxapi.WXPayEntryActivity;
import com.brilavan.paysign.PaySignServer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import testing.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class WeChatAgentTest {
    private PaySignServer server;
    private Activity activity;
    private final WeChatAgent agent = new WeChatAgent();
    private final List<PayParams> finished = new ArrayList<>();

    /** Test only: a WeChat app that takes the pay request. */
    @Implements(WXAPIFactory.class)
    public static class AcceptingWeChat {
        /**
         * Static so the proxy lambda can reach it; weChatAnswersReachTheAgent reads it by loop
         * index as it grows.
         */
        static final List<PayReq> sent = new ArrayList<>();

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String appId) {
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                    (proxy, method, args) -> method.getName().equals("sendReq") && sent.add((PayReq) args[0]));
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

    private PayParams pay(int payId) throws InterruptedException {
        PayParams params = new PayParams(payId, 1200, null, "user-1", "trade-" + payId);
        int before = finished.size();
        agent.pay(activity, params);
        // Waits for the listener rather than a result value, so error paths that finish without
        // WeChat are covered too.
        MainLooper.idleUntil(() -> finished.size() > before);
        return params;
    }

    @Test
    public void initMarksTheAgentInited() {
        assertTrue(agent.init(activity));
        assertTrue(agent.isInited());
    }

    @Test
    public void payIsUnpaidWithoutTheWeChatApp() throws Exception {
        agent.init(activity);
        PayParams params = pay(3);
        // The agent fills payDesc from the WeChat fee table, where item 3 is Remove ads.
        assertEquals("Remove ads", params.getPayDesc());
        assertEquals(1, params.getPayResult());
        // With the real SDK, sendReq fails, and WeChatPayApi reports its could-not-start reason.
        assertEquals("无法启动微信支付", params.getReason());
    }

    @Test
    @Config(shadows = AcceptingWeChat.class)
    public void weChatAnswersReachTheAgent() throws Exception {
        agent.init(activity);
        // WeChatPayResult turns 0, -2 and -1 into retCodes 1, 2 and 0, and the agent must turn
        // those into PayParams results 0 paid, 2 cancel and 1 fail.
        int[] errCodes = {0, -2, -1};
        int[] results = {0, 2, 1};
        for (int i = 0; i < errCodes.length; i++) {
            PayParams params = new PayParams(3, 1200, null, "user-1", "trade-3");
            agent.pay(activity, params);
            // Waiting on the sent count means the sign answer arrived and sendReq ran, so
            // payCallback is already set when onResp is called.
            int sent = i + 1;
            MainLooper.idleUntil(() -> AcceptingWeChat.sent.size() == sent);
            // The prepayid that the sign server returned for trade-3.
            assertEquals("wxtrade-3", AcceptingWeChat.sent.get(i).prepayId);

            PayResp resp = new PayResp();
            resp.errCode = errCodes[i];
            resp.errStr = "answer " + i;
            // A fresh entry activity each time; calling onResp directly skips the intent parsing
            // in handleIntent.
            Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
            assertEquals(results[i], params.getPayResult());
            // The reason and reason code come straight from errStr and errCode.
            assertEquals(errCodes[i], params.getReasonCode());
            assertEquals("answer " + i, params.getReason());
        }
    }

    @Test
    public void payErrors() throws Exception {
        // A pay before init reports -2.
        assertEquals(-2, pay(3).getPayResult());
        agent.init(activity);
        assertEquals(-3, pay(9).getPayResult());

        // Without the server, HttpClient returns a null body, which WeChatPayApi reports as a fail
        // with its fetch-error reason.
        server.stop();
        PayParams params = pay(3);
        assertEquals("no pay request from the sign server", 1, params.getPayResult());
        assertEquals("获取支付信息错误，请稍后再试！", params.getReason());
    }
}
