/*
 * Base of the pay agents. A subclass names its fee XML asset and, from its init, calls initFeeInfo
 * and then onInitFinish. Pay results go through onPayFinish, which counts the finished pay and
 * then passes the params to the listener.
 */
package com.brilavan.pay.manager;

import android.app.Activity;
import android.content.Context;

import com.brilavan.core.kinetic.common.param.Utils;

import java.io.InputStream;

/**
 * Common part of the pay agents: the fee table, the inited state, and handing finished pays to
 * the caller's listener.
 */
public abstract class BasePayAgent {

    public interface PayListener {
        void onPayFinish(PayParams params);
    }

    protected FeeInfo mFeeInfo;
    private boolean inited = false;
    private PayListener payListener;

    public abstract boolean init(Context context);

    public abstract void pay(Activity activity, PayParams params);

    public abstract String getFeeInfoFileName();

    public abstract int getPayType();

    public abstract int getPayAttribute();

    public void setPayListener(PayListener listener) {
        payListener = listener;
    }

    protected boolean initFeeInfo(Context context) {
        // The Utils getters need a context, so this must come before anything that builds a sign
        // request.
        Utils.init(context.getApplicationContext());
        try {
            InputStream in = context.getAssets().open(getFeeInfoFileName());
            try {
                mFeeInfo = FeeInfo.parse(in);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void onInitFinish() {
        inited = true;
    }

    public boolean isInited() {
        return inited;
    }

    protected void onPayFinish(PayParams params) {
        // Counted before the listener runs, so the listener already sees the new count; PayExample
        // waits on this count to know a pay ended.
        params.addPayTimes();
        if (payListener != null) {
            payListener.onPayFinish(params);
        }
    }
}
