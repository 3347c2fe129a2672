/*
 * Creates a single instance that starts SDK initialization once several checks pass: an ad
 * context, an activity, a user or advertising id, and, if registered, the native delayed-init
 * gate. initialize builds the instance only when both the ad context and the ad settings are
 * registered. The constructor subscribes to the ad-context bus and the shared bus, and it attempts
 * a start at once if an advertising id is already known. Later attempts come from advertising-id
 * updates, retry events posted by AndroidDelayedInit, and setUserId. All of these go through
 * tryToInitSuperSonic, whose started flag lets the start happen at most once.
 */
package com.ixvotix.supersonic;

import android.app.Activity;
import android.util.JsonReader;

import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import com.ixvotix.core.ZAdContext;
import com.zf3.core.ZLog;
import com.zf3.core.a;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.preferences.AndroidPreferences;

import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SupersonicInitializer {

    /**
     * Synchronized on the class, so concurrent callers create at most one instance. A failed check
     * leaves s_instance null, so a later call can try again.
     */
    public static synchronized void initialize() {
        if (s_instance == null) {
            ZAdContext context = a.e().b(ZAdContext.class);
            if (context != null) {
                AndroidAdSettings adSettings = a.e().b(AndroidAdSettings.class);
                if (adSettings == null) {
                    ZLog.b(TAG, "Supersonic SDK can't be initialized because native part is not ready.");
                } else {
                    s_instance = new SupersonicInitializer(context);
                }
            } else {
                ZLog.b(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            }
        } else {
            ZLog.k(TAG, "Supersonic SDK is already initialized.");
        }
    }

    /**
     * Reads the flag of the current instance, so initialize must already have created one because
     * s_instance is dereferenced directly.
     */
    static public synchronized boolean isInitialized() {
        return s_instance.m_initializationStarted;
    }

    /**
     * An explicit user id takes precedence over the advertising id in tryToInitSuperSonic. Setting
     * it also triggers a new attempt, which returns at once if a start has already happened.
     */
    public static synchronized void setUserId(String userId) {
        s_instance.m_userId = userId;
        s_instance.tryToInitSuperSonic();
    }

    /**
     * Returns early when the preferences lack the key. Otherwise it reads the stored string,
     * defaulting to empty, and wraps it in a JsonReader.
     */
    private static void setupSegmentDefinition() {
        AndroidPreferences preferences = new AndroidPreferences();
        if (!preferences.hasKey(SegmentDefinitionKey)) {
            ZLog.a(TAG, "No segment definition found");
            return;
        }

        String jsonString = preferences.getString(SegmentDefinitionKey, "");

        JsonReader reader = new JsonReader(new StringReader(jsonString));
    }

    /**
     * If no activity is registered, the constructor returns before subscribing. The instance then
     * exists but receives no events, and initialize will not build another.
     */
    private SupersonicInitializer(ZAdContext context) {
        ZLog.c(TAG, "Initializing Supersonic module...");
        Activity mainActivity = a.e().getActivity();
        if (mainActivity == null) {
            ZLog.b(TAG, "SupersonicInitializer: activity is not set.");
            return;
        }

        // An attempt is made here only when the advertising id is already known; otherwise an
        // update event, a retry event or setUserId triggers it later.
        context.getAdEventBus().register(this);
        if (context.getAdvertisingId() != null) {
            tryToInitSuperSonic();
        }


        a.e().c().register(this);
    }

    /**
     * Runs on a background thread; it only checks that ad settings are registered and logs when
     * they are not.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGdprConsentStatusChanged(GdprConsentStatusChanged updated) {
        AndroidAdSettings adSettings = a.e().b(AndroidAdSettings.class);
        if (adSettings == null)
            ZLog.b(TAG, "Couldn't set GDPR consent status: missing AndroidAdSettings.");
    }

    /**
     * Runs on the main thread and defers to the same guarded attempt as the retry event below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertisingIdUpdated(AdvertisingId.Updated updated) {
        tryToInitSuperSonic();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTryInitSupersonicSdk(TryInitSupersonicSdk unused) {
        tryToInitSuperSonic();
    }

    /**
     * Drops only the shared-bus subscription; the registration on the ad-context bus stays.
     */
    @Subscribe()
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled destroyed) {
        a.e().c().unregister(this);
    }

    @Subscribe()
    public void onMainActivityPaused(GameActivityOnPauseCalled paused) {
        Activity mainActivity = a.e().getActivity();
    }

    @Subscribe()
    public void onMainActivityResumed(GameActivityOnResumeCalled resumed) {
        Activity mainActivity = a.e().getActivity();
    }

    /**
     * Synchronized on the instance so that two triggers cannot both pass the started check.
     */
    private synchronized void tryToInitSuperSonic() {
        ZLog.a(TAG, "Trying to initialize Supersonic SDK.");

        if (m_initializationStarted) {
            ZLog.a(TAG, "Already initializing.");
            return;
        }

        ZAdContext context = a.e().b(ZAdContext.class);
        if (context == null) {
            ZLog.k(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        Activity mainActivity = a.e().getActivity();
        if (mainActivity == null) {
            ZLog.b(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }


        // Example: after setUserId("u1"), the id u1 is used even when an advertising id exists.
        // With neither id set, the attempt stops here and waits for a later trigger.
        String userIdString = m_userId != null ? m_userId : context.getAdvertisingId();

        if (userIdString == null) {
            ZLog.k(TAG, "Can't initialize Supersonic - advertising id is empty!");
            return;
        }

        // the native side may postpone initialization
        AndroidDelayedInit delayedInit = a.e().b(AndroidDelayedInit.class);
        // With no AndroidDelayedInit registered, the gate is skipped. With one registered, a false
        // answer from native returns before the flag is set, so a later notifyTryInit can retry.
        if (delayedInit != null) {
            ZLog.a(TAG, "Delayed initialisation enabled.");
            boolean canInit = delayedInit.nativeCanInit();
            if (!canInit)
                return;
        } else {
            ZLog.a(TAG, "Delayed initialisation disabled.");
        }

        // Set before the work is queued, so every later trigger returns at the first check.
        m_initializationStarted = true;

        // A one-thread executor runs the task off the caller's thread. shutdown lets the queued
        // task finish and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Runnable task = () -> {
        };

        executor.execute(task);
        executor.shutdown();
    }

    private static final String SegmentDefinitionKey = "ironsource::segment_definition";

    private boolean m_initializationStarted = false;

    private String m_userId;
    static final private String TAG = "SupersonicInitializer";

    /**
     * Null until initialize succeeds; isInitialized and setUserId dereference it.
     */
    private static SupersonicInitializer s_instance;

}
