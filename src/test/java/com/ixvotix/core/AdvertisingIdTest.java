/*
 * Checks how ZAdContext settles on an advertising id when the Google lookup fails. Either an id is
 * generated and stored in the activity's preferences, or a stored one is reused. In both cases
 * exactly one AdvertisingId.Updated event on the context's ad event bus carries it. The first test
 * also checks that a resume event triggers a new lookup only until a destroy event is posted.
 */
package com.ixvotix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.zf3.core.a;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.GameHost;
import testing.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    private static final String NO_GOOGLE = "Unable to obtain Google AdvertisingIdClient.Info via reflection.";
    private Activity activity;
    /**
     * A copy-on-write list, because the listener may be called on another thread while the test
     * thread reads it.
     */
    private final List<String> updates = new CopyOnWriteArrayList<>();

    public class UpdateListener {
        @Subscribe
        public void onUpdated(AdvertisingId.Updated updated) {
            updates.add(updated.newAdvertisingId);
        }
    }

    @Before
    public void setUp() {
        activity = GameHost.start();
    }

    private ZAdContext initialize() {
        ZAdContext.initialize();
        ZAdContext context = a.e().b(ZAdContext.class);
        context.getAdEventBus().register(new UpdateListener());
        return context;
    }

    private long googleLookups() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals(NO_GOOGLE)).count();
    }

    @Test
    public void storedIdAfterFifteenSecondsWithoutGoogle() throws Exception {
        ZAdContext context = initialize();
        MainLooper.idleUntil(() -> googleLookups() > 0);
        assertTrue("the Google lookup fails and is logged", googleLookups() > 0);

        // idleUntil returns after 20 s without failing, so the assertions below are what catch a
        // missing update.
        MainLooper.idleUntil(() -> !updates.isEmpty());
        String stored = activity.getPreferences(Context.MODE_PRIVATE).getString("ZAD_PREFS_ADVERTISING_ID_KEY", null);
        // Only the length of the generated id is checked. Its value must match both the single
        // update and getAdvertisingId.
        assertEquals(36, stored.length());
        assertEquals(List.of(stored), updates);
        assertEquals(stored, context.getAdvertisingId());

        long lookups = googleLookups();
        a.e().c().post(new GameActivityOnResumeCalled());
        MainLooper.idleUntil(() -> googleLookups() > lookups);
        assertEquals("a resume asks Google again", lookups + 1, googleLookups());
        // Once destroyed, the context should ignore the next resume. Nothing can be waited for, so
        // a fixed sleep gives a lookup time to be logged before the count is compared.
        a.e().c().post(new GameActivityOnDestroyCalled());
        a.e().c().post(new GameActivityOnResumeCalled());
        Thread.sleep(500);
        assertEquals("no longer subscribed after destroy", lookups + 1, googleLookups());
    }

    @Test
    public void storedIdIsReused() throws Exception {
        // commit writes synchronously, so the id is stored before initialize reads the
        // preferences.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("ZAD_PREFS_ADVERTISING_ID_KEY", "stored-id").commit();
        ZAdContext context = initialize();
        MainLooper.idleUntil(() -> !updates.isEmpty());
        assertEquals(List.of("stored-id"), updates);
        assertEquals("stored-id", context.getAdvertisingId());
    }
}
