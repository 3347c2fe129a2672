/*
 * Lazily created singleton that tracks video request and show listeners through weak references,
 * so a listener held nowhere else can be collected. Readiness comes from an atomic flag that
 * starts false. A request is answered at once when the flag is true; otherwise the listener is
 * queued under the list's own lock and a timeout task is scheduled on the ad context's scheduler.
 * Only one show listener is held at a time.
 */
package com.ixvotix.supersonic;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.a;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoWrapper {
    public static SupersonicVideoWrapper getInstance() {
        return LazyHolder.s_instance;
    }

    /**
     * Reads the atomic flag. While it is false, which is its initial value, every request is
     * queued rather than answered at once.
     */
    public boolean isReady() {
        return m_isReady.get();
    }

    /**
     * Matches by identity under the list lock and skips cleared references. Returns true only when
     * a matching entry was found and removed.
     */
    public boolean removeRequestListener(SupersonicRequestListener listener) {
        synchronized (m_requestListeners) {
            WeakReference<SupersonicRequestListener> listenerItem = null;
            for (WeakReference<SupersonicRequestListener> reference : m_requestListeners) {
                SupersonicRequestListener requestListener = reference.get();
                if (requestListener != null && requestListener == listener) {
                    listenerItem = reference;
                    break;
                }
            }
            return listenerItem != null && m_requestListeners.remove(listenerItem);
        }
    }

    /**
     * Clears the slot only if it still holds this exact listener, so removing an older listener
     * cannot drop one set later.
     */
    public void removeShowListener(SupersonicShowListener listener) {
        if (m_showListener == null)
            return;
        SupersonicShowListener showListener = m_showListener.get();
        if (showListener != null && showListener == listener)
            m_showListener = null;
    }

    /**
     * Null listeners are ignored. Without a registered ad context the listener is still queued,
     * but no timeout is scheduled.
     */
    public void requestInterstitial(SupersonicRequestListener listener) {
        if (listener == null)
            return;

        if (isReady()) {
            listener.onInterstitialRequestSucceeded();
        } else {
            synchronized (m_requestListeners) {
                m_requestListeners.add(new WeakReference<>(listener));
            }
            ZAdContext context = a.e().b(ZAdContext.class);

            if (context != null)
                context.getAdThreadScheduler().schedule(new RequestTooLongNotifier(listener), c_requestTimeoutInSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Replaces any previous show listener.
     */
    public void showInterstitial(SupersonicShowListener listener) {
        m_showListener = new WeakReference<>(listener);
    }

    private final List<WeakReference<SupersonicRequestListener>> m_requestListeners = new ArrayList<>();
    private WeakReference<SupersonicShowListener> m_showListener = null;
    /**
     * Atomic so that a value set on one thread is read consistently by isReady on another.
     */
    private AtomicBoolean m_isReady = new AtomicBoolean(false);

    private static final String TAG = "SupersonicVideoWrapper";
    private SupersonicVideoWrapper() {
    }

    private class SupersonicVideoListener {
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    static private class LazyHolder {
        static final private SupersonicVideoWrapper s_instance = new SupersonicVideoWrapper();
    }

    /**
     * Keeps only a weak reference, so a pending timeout does not keep the listener alive. It
     * returns early if the listener has been collected.
     */
    private class RequestTooLongNotifier implements Runnable {
        RequestTooLongNotifier(SupersonicRequestListener listener) {
            m_requester = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            SupersonicRequestListener listener = m_requester.get();
            if (listener == null)
                return;
        }

        private final WeakReference<SupersonicRequestListener> m_requester;
    }

    /**
     * Used with TimeUnit.SECONDS, so the timeout task runs 12 seconds after a request is queued.
     */
    private static final long c_requestTimeoutInSeconds = 12;
}
