/*
 * Checks SupersonicInitializer and the two Supersonic wrappers. The initializer stays
 * uninitialized while the ad context, the ad settings or the activity is missing, or while the
 * delayed-init gate is closed. It initializes on a later setUserId or notifyTryInit once the
 * missing piece is back. A consent change reaches the initializer, which logs when the settings
 * are gone. Both wrappers drop a queued request listener by identity and clear the show listener
 * only when given the same object.
 */
package com.ixvotix.supersonic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.plugin.ShadowAndroidDelayedInit;
import com.zf3.core.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import testing.GameHost;
import testing.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class SupersonicTest {
    private Activity activity;

    /**
     * Returns a private field made accessible, used to read and reset the classes' internal state.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Before
    public void setUp() throws Exception {
        activity = GameHost.start();
        // s_instance is static, so it is reset to null here to keep one test's initializer from
        // carrying into the next.
        field(SupersonicInitializer.class, "s_instance").set(null, null);
    }

    @Test
    public void initializesWhenTheGateOpens() throws Exception {
        ZAdContext.initialize();
        new AndroidAdSettings();
        AndroidDelayedInit delayedInit = new AndroidDelayedInit();
        ShadowAndroidDelayedInit.canInit = false;
        SupersonicInitializer.initialize();
        SupersonicInitializer.setUserId("player-1");
        assertFalse("gate closed", SupersonicInitializer.isInitialized());

        ShadowAndroidDelayedInit.canInit = true;
        delayedInit.notifyTryInit();
        MainLooper.idleUntil(SupersonicInitializer::isInitialized);
        assertTrue(SupersonicInitializer.isInitialized());
    }

    @Test
    public void initializerGates() throws Exception {
        Field instance = field(SupersonicInitializer.class, "s_instance");
        SupersonicInitializer.initialize();
        // Missing pieces are added in turn. With no ZAdContext, and then with no
        // AndroidAdSettings, initialize creates no instance at all.
        assertNull("no ad context", instance.get(null));
        ZAdContext.initialize();
        SupersonicInitializer.initialize();
        assertNull("no ad settings", instance.get(null));

        new AndroidAdSettings();
        // With null passed for the activity, the initializer is created but not initialized. Once
        // the activity is back, setUserId alone completes initialization, since no
        // AndroidDelayedInit is built in this test to hold it back.
        a.e().f(Activity.class, null);
        SupersonicInitializer.initialize();
        SupersonicInitializer.setUserId("player-1");
        assertFalse("no activity", SupersonicInitializer.isInitialized());
        a.e().f(Activity.class, activity);
        SupersonicInitializer.setUserId("player-1");
        assertTrue("no gate", SupersonicInitializer.isInitialized());
    }

    @Test
    public void consentChangeReachesTheInitializer() throws Exception {
        ZAdContext.initialize();
        AndroidAdSettings settings = new AndroidAdSettings();
        SupersonicInitializer.initialize();
        // The settings are cleaned up before the change is announced. The initializer must
        // therefore read them at that moment and log that they are missing.
        settings.cleanup();
        settings.notifyConsentStatusChanged();
        String missing = "Couldn't set GDPR consent status: missing AndroidAdSettings.";
        MainLooper.idleUntil(() -> ShadowLog.getLogsForTag("SupersonicInitializer").stream().anyMatch(log -> log.msg.equals(missing)));
        // idleUntil gives up after 20 s without failing, so the same check is repeated as an
        // assertion.
        assertTrue(ShadowLog.getLogsForTag("SupersonicInitializer").stream().anyMatch(log -> log.msg.equals(missing)));
    }

    @Test
    public void wrappersQueueRequestsAndKeepTheShowListener() throws Exception {
        ZAdContext.initialize();
        SupersonicRequestListener request = () -> { };
        SupersonicRequestListener otherRequest = () -> { };
        SupersonicShowListener show = new SupersonicShowListener() { };
        SupersonicShowListener otherShow = new SupersonicShowListener() { };

        SupersonicInterstitialWrapper interstitial = SupersonicInterstitialWrapper.getInstance();
        interstitial.requestInterstitial(request);
        // Two lambdas with the same empty body are different objects, so removing the other one
        // fails. The queued one can be removed exactly once.
        assertFalse("removal by identity", interstitial.removeRequestListener(otherRequest));
        assertTrue(interstitial.removeRequestListener(request));
        assertFalse(interstitial.removeRequestListener(request));
        interstitial.showInterstitial(show);
        // Removing a different show listener leaves the stored one in place.
        interstitial.removeShowListener(otherShow);
        assertNotNull(field(SupersonicInterstitialWrapper.class, "m_showListener").get(interstitial));
        interstitial.removeShowListener(show);
        assertNull(field(SupersonicInterstitialWrapper.class, "m_showListener").get(interstitial));

        SupersonicVideoWrapper video = SupersonicVideoWrapper.getInstance();
        video.requestInterstitial(request);
        assertFalse("removal by identity", video.removeRequestListener(otherRequest));
        assertTrue(video.removeRequestListener(request));
        video.showInterstitial(show);
        video.removeShowListener(otherShow);
        assertNotNull(field(SupersonicVideoWrapper.class, "m_showListener").get(video));
        video.removeShowListener(show);
        assertNull(field(SupersonicVideoWrapper.class, "m_showListener").get(video));

        // The wrapper's readiness flag is set through reflection. While it is true,
        // requestInterstitial must answer the listener by the time the call returns and queue
        // nothing. The flag is put back before the assertions.
        AtomicBoolean ready = (AtomicBoolean) field(SupersonicVideoWrapper.class, "m_isReady").get(video);
        AtomicBoolean answered = new AtomicBoolean();
        SupersonicRequestListener readyRequest = () -> answered.set(true);
        ready.set(true);
        video.requestInterstitial(readyRequest);
        ready.set(false);
        assertTrue("a ready video answers at once", answered.get());
        assertFalse("and queues nothing", video.removeRequestListener(readyRequest));
    }
}
