// Stand-in for the game framework's thread manager (zf3): a game thread of its own, and the UI
// thread (the main looper).
package com.zf3.threads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a {
    private final ExecutorService m_gameThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "game"));
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper());

    public void runOnGameThread(Runnable runnable) {
        m_gameThread.execute(runnable);
    }

    public void runOnUIThread(Runnable runnable) {
        m_uiHandler.post(runnable);
    }
}
