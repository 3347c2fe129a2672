/*
 * Checks that AndroidRegularBanner adds the view to the container once, however often showBanner
 * is called. hideBanner removes it, and the next show adds it again. onClick must turn into one
 * nativeOnClick call on a thread other than the main looper's.
 */
package com.ixvotix.core.regularbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.ZAdContext;
import com.zf3.core.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.GameHost;
import testing.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidRegularBannerTest {

    static class Banner extends AndroidRegularBanner {
        /**
         * Records the thread of each nativeOnClick call. It is a copy-on-write list because
         * another thread may write it while the test reads it.
         */
        final List<Thread> clicks = new CopyOnWriteArrayList<>();

        Banner(ZAdContext context) {
            super(context);
        }

        @Override
        protected void nativeOnClick() {
            clicks.add(Thread.currentThread());
        }
    }

    @Test
    public void bannerIsShownOnceHiddenAndClicked() throws Exception {
        // GameHost.start runs inside the View constructor call, so it has already run before
        // ZAdContext.initialize.
        View view = new View(GameHost.start());
        ZAdContext.initialize();
        RelativeLayout container = a.e().b(RelativeLayout.class);
        Banner banner = new Banner(a.e().b(ZAdContext.class));

        banner.showBanner(view);
        banner.showBanner(view);
        MainLooper.idleUntil(() -> container.getChildCount() > 0);
        assertEquals("added once until hidden", 1, container.getChildCount());
        banner.hideBanner(view);
        MainLooper.idleUntil(() -> container.getChildCount() == 0);
        assertEquals(0, container.getChildCount());
        banner.showBanner(view);
        MainLooper.idleUntil(() -> container.getChildCount() > 0);
        assertEquals(1, container.getChildCount());

        banner.onClick();
        MainLooper.idleUntil(() -> !banner.clicks.isEmpty());
        assertEquals(1, banner.clicks.size());
        assertNotEquals("on the game thread", Looper.getMainLooper().getThread(), banner.clicks.get(0));
    }
}
