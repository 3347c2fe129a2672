/*
 * Base for interstitial ad sources. Subclasses implement caching, readiness, display and release,
 * and report ad events through the protected on* methods. Each of those methods forwards its event
 * to a native callback on the game thread. The native side supplies a delegate handle through
 * setDelegate, and every callback passes that handle along, reading it when the callback runs
 * rather than when it is queued.
 */
package com.ixvotix.core.adsource;

import com.zf3.core.ZLog;
import com.zf3.threads.a;

public abstract class AndroidAbstractInterstitialAdSource {
    public abstract void cache();
    public abstract boolean isReady();
    public abstract void show();
    public abstract void dealloc();

    public void setDelegate(long delegate) {
        m_delegate = delegate;
    }

    protected void onError() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onErrorNative(m_delegate);
            }
        });
    }

    protected void onWasClosed(final boolean complete) {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onWasClosedNative(m_delegate, complete);
            }
        });
    }

    protected void onWasPressed() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onWasPressedNative(m_delegate);
            }
        });
    }

    protected void onWillBeShown() {
        sendCallback(new Runnable() {
            @Override
            public void run() {
                onWillBeShownNative(m_delegate);
            }
        });
    }


    /**
     * Looks up the thread manager from the shared registry on every call. If the manager is
     * absent, the event is logged and dropped, so no native callback fires for it.
     */
    private void sendCallback(Runnable callback) {
        a threadManager = com.zf3.core.a.e().b(a.class);
        if (threadManager != null) {
            threadManager.runOnGameThread(callback);
        } else {
            ZLog.f(TAG, "Thread manager is absent! Can't send callbacks.");
        }
    }

    private native void onWillBeShownNative(long delegate);
    private native void onWasClosedNative(long delegate, boolean complete);
    private native void onWasPressedNative(long delegate);
    private native void onErrorNative(long delegate);

    /**
     * Zero until setDelegate is called. Because the runnables read this field when they run, a
     * callback queued before setDelegate still sees the value set by then.
     */
    private long m_delegate = 0;

    private static final String TAG = "AndroidAdSource";
}
