/*
 * Checks that the callbacks of an AndroidAbstractInterstitialAdSource subclass reach
 * ShadowAndroidAbstractInterstitialAdSource.events in order, each tagged with the delegate. It
 * also checks that none arrive when null is passed for com.zf3.threads.a.
 */
package com.ixvotix.core.adsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvotix.plugin.ShadowAndroidAbstractInterstitialAdSource;
import com.zf3.core.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testing.GameHost;
import testing.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class AndroidAbstractInterstitialAdSourceTest {

    static class Interstitial extends AndroidAbstractInterstitialAdSource {
        public void cache() {
            onError();
        }

        public boolean isReady() {
            return true;
        }

        public void show() {
            onWillBeShown();
            onWasPressed();
            onWasClosed(true);
        }

        public void dealloc() {
        }
    }

    /**
     * The static list is shared, so setUp clears it and one test's events cannot count toward
     * another's.
     */
    private final List<String> events = ShadowAndroidAbstractInterstitialAdSource.events;

    @Before
    public void setUp() {
        GameHost.start();
        events.clear();
    }

    @Test
    public void eventsReachTheNativeDelegateOnTheGameThread() throws Exception {
        Interstitial interstitial = new Interstitial();
        interstitial.setDelegate(0x7f001234L);
        interstitial.cache();
        interstitial.show();
        MainLooper.idleUntil(() -> events.size() == 4);
        // The delegate 0x7f001234 appears in decimal as 2130711092. The error comes first because
        // cache calls onError before show runs.
        assertEquals(List.of("error:2130711092", "willBeShown:2130711092", "wasPressed:2130711092",
                "wasClosed(true):2130711092"), events);
    }

    @Test
    public void eventsAreDroppedWithoutAThreadManager() throws Exception {
        a.e().f(com.zf3.threads.a.class, null);
        new Interstitial().show();
        Thread.sleep(200);
        assertTrue(events.isEmpty());
    }
}
