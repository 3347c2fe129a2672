/*
 * Base for bottom-centred banner ads. Subclasses pass their banner view to showBanner and
 * hideBanner, which attach it to or detach it from the shared RelativeLayout on the UI thread.
 * Clicks go through onClick, which calls the native click handler on the game thread. A volatile
 * shown flag is flipped on the calling thread before the UI work is posted, which keeps repeated
 * show or hide calls from adding or removing the view twice. The thread manager and the container
 * layout are fetched from the shared registry each time, and if either is missing the work is
 * logged and skipped.
 */
package com.ixvotix.core.regularbanner;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.a;

public abstract class AndroidRegularBanner {
    protected abstract void nativeOnClick();

    public AndroidRegularBanner(ZAdContext context) {
        m_context = context;
    }

    protected void runOnGameThread(Runnable runnable) {
        com.zf3.threads.a threadManager = a.e().b(com.zf3.threads.a.class);
        if (threadManager != null) {
            threadManager.runOnGameThread(runnable);
        } else {
            ZLog.f("Ads", "Thread manager is not set.");
        }
    }

    protected void runOnUiThread(Runnable runnable) {
        com.zf3.threads.a threadManager = a.e().b(com.zf3.threads.a.class);
        if (threadManager != null) {
            threadManager.runOnUIThread(runnable);
        } else {
            ZLog.f("Ads", "Thread manager is not set.");
        }
    }

    /**
     * Only clears the shown flag and does not detach any view, so a later showBanner will post
     * another add.
     */
    protected void destroyBanner() {
        m_adIsShown = false;
    }

    protected void showBanner(final View view) {
        showBanner(view, null);
    }

    /**
     * The flag flips before the UI work is posted, so a second call returns early even if the
     * first add has not run yet. A null view still sets the flag but adds nothing, and the extra
     * runnable runs only for a non-null view, right after addView returns.
     */
    protected void showBanner(final View view, final Runnable runnableOnUiThread) {
        if (!m_adIsShown) {
            m_adIsShown = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        addView(view);
                        if (runnableOnUiThread != null)
                            runnableOnUiThread.run();
                    }
                }
            });
        }
    }

    /**
     * Mirrors showBanner: it acts only while the flag is set and clears the flag before posting
     * the removal.
     */
    protected void hideBanner(final View view) {
        if (m_adIsShown) {
            m_adIsShown = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        removeView(view);
                    }
                }
            });
        }
    }

    protected void onClick() {
        runOnGameThread(new Runnable() {
            @Override
            public void run() {
                nativeOnClick();
            }
        });
    }

    protected Activity getMainActivity() {
        return a.e().getActivity();
    }

    /**
     * Builds new params on each call: wrap-content size, pinned to the parent's bottom edge and
     * centred horizontally.
     */
    protected RelativeLayout.LayoutParams getLayoutParams() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.alignWithParent = true;
        return layoutParams;
    }

    protected void addView(final View view) {
        RelativeLayout containerLayout = a.e().b(RelativeLayout.class);
        if (containerLayout != null) {
            containerLayout.addView(view);
        } else {
            ZLog.f("Ads", "Layout is not set.");
        }
    }

    protected void removeView(final View view) {
        RelativeLayout containerLayout = a.e().b(RelativeLayout.class);
        if (containerLayout != null) {
            containerLayout.removeView(view);
        } else {
            ZLog.f("Ads", "Layout is not set.");
        }
    }

    protected final ZAdContext m_context;
    /**
     * Volatile, so a show or hide made on one calling thread is seen by calls made on another.
     */
    private volatile boolean m_adIsShown = false;
}
