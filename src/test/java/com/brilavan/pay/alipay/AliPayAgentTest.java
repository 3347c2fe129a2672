package com.brilavan.pay.alipay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilavan.pay.agents.AliPayAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AliPayAgentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initLoadsTheShippedFeeTable() {
        AliPayAgent agent = new AliPayAgent();
        assertTrue(agent.init(context));
        assertTrue(agent.isInited());

        AliPayAgent withoutFees = new AliPayAgent() {
            @Override
            public String getFeeInfoFileName() {
                return "missing.xml";
            }
        };
        assertFalse(withoutFees.init(context));
        assertFalse(withoutFees.isInited());
    }
}
