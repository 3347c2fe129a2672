/*
 * Drives the ads code through one run by hand and prints what it sees instead of asserting. It
 * sets up an activity, a layout container, a location fix and the ad settings, then calls
 * ZAdContext.initialize and reads each context query. Next it holds Supersonic initialization
 * behind a closed gate, waits for the advertising id and then opens the gate. After that it goes
 * through a banner, an interstitial, the Supersonic interstitial wrapper, a consent change, and
 * resume and destroy events. Each wait uses MainLooper.idleUntil, which gives up silently after 20
 * s, so a printed value is the only sign that a step did not finish.
 */
package com.ixvotix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.ixvotix.core.regularbanner.AndroidRegularBanner;
import com.ixvotix.plugin.ShadowAndroidAbstractInterstitialAdSource;
import com.ixvotix.plugin.ShadowAndroidAdSettings;
import com.ixvotix.plugin.ShadowAndroidDelayedInit;
import com.ixvotix.supersonic.AndroidDelayedInit;
import com.ixvotix.supersonic.SupersonicInitializer;
import com.ixvotix.supersonic.SupersonicInterstitialWrapper;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.zf3.core.a;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testing.MainLooper;

/**
 * The game engine's part in loading the ads code: run with mvn -q test -Dtest=AdsExample. The
 * framework and the C++ plugin are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

    /**
     * Subclass that lets this test, which lives outside AndroidRegularBanner's package, call
     * showBanner, hideBanner and onClick. Instead of calling into native code, nativeOnClick
     * prints the thread it is reached on.
     */
    static class Banner extends AndroidRegularBanner {
        Banner(ZAdContext context) {
            super(context);
        }

        void show(View view) {
            showBanner(view);
        }

        void hide(View view) {
            hideBanner(view);
        }

        void click() {
            onClick();
        }

        @Override
        protected void nativeOnClick() {
            System.out.println("  banner click reached nativeOnClick on thread " + Thread.currentThread().getName());
        }
    }

    /**
     * Interstitial whose show fires will-be-shown, pressed and closed(true) in that order on the
     * calling thread. isReady always answers true, and cache and dealloc do nothing, so no error
     * event is sent in this run.
     */
    static class Interstitial extends AndroidAbstractInterstitialAdSource {
        public void cache() {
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
     * Counts the lines logged under tag Ads that begin with the failed Google lookup message. The
     * count only grows, so the steps below compare it before and after an event.
     */
    private static long googleLookups() {
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("Unable to obtain Google")).count();
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The application context, the activity, a com.zf3.threads.a instance and the container go
        // to a.e().f and a.e().g before ZAdContext.initialize, in the order GameHost.start uses
        // for the other tests.
        a.e().f(Context.class, activity.getApplicationContext());
        a.e().f(Activity.class, activity);
        a.e().g(new com.zf3.threads.a());
        RelativeLayout container = new RelativeLayout(activity);
        a.e().f(RelativeLayout.class, container);
        // Without a location permission getCurrentGeoLocation returns null, as ZAdContextTest
        // shows, and reading the latitude below would throw a NullPointerException.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // These are set before the settings object and the context are built, so the queries below
        // print the two parameters, location allowed and COPPA off.
        ShadowAndroidAdSettings.targetParameters.put("level", "12");
        ShadowAndroidAdSettings.targetParameters.put("segment", "whales");
        ShadowAndroidAdSettings.locationAllowed = true;
        ShadowAndroidAdSettings.consentGiven = true;
        ShadowAndroidAdSettings.coppaRestricted = false;
        AndroidAdSettings settings = new AndroidAdSettings();

        ZAdContext.initialize();
        ZAdContext context = a.e().b(ZAdContext.class);
        System.out.println("app version: " + context.getAppVersion());
        System.out.println("cache dir: " + context.getCacheFileDir());
        Location location = context.getCurrentGeoLocation();
        System.out.println("geo location: " + location.getLatitude() + ", " + location.getLongitude());
        System.out.println("preferred orientation: " + context.getPreferredDeviceOrientation());
        System.out.println("screen width: " + context.getScreenWidthInDip() + " dip, tablet: " + context.isTablet());
        System.out.println("internet connection: " + context.hasInternetConnection());
        System.out.println("target parameters: " + context.getTargetParameters()
                + ", on the game thread: " + context.getTargetParametersOnGlThread());
        System.out.println("COPPA restricted: " + context.isCoppaRestricted() + ", location allowed: " + context.isLocationAllowed());
        // The runnable prints from a thread of its own, so its line may appear after later output.
        context.runOnAdThread(() -> System.out.println("  ran on the ad thread " + Thread.currentThread().getName()));

        // The gate is closed before AndroidDelayedInit and SupersonicInitializer.initialize, so
        // the check after the advertising id prints false.
        ShadowAndroidDelayedInit.canInit = false;
        AndroidDelayedInit delayedInit = new AndroidDelayedInit();
        SupersonicInitializer.initialize();
        System.out.println("waiting for the advertising id (no Google Play services here)...");
        MainLooper.idleUntil(() -> context.getAdvertisingId() != null);
        // idleUntil(() -> true) idles the main looper exactly once, because its condition already
        // holds. After the short sleep, that last idle lets pending work finish before the log
        // count is read.
        Thread.sleep(200);
        MainLooper.idleUntil(() -> true);
        System.out.println("advertising id: " + context.getAdvertisingId() + ", Google lookups logged: " + googleLookups());
        System.out.println("Supersonic initialized with the gate closed: " + SupersonicInitializer.isInitialized());
        // The gate is opened and notifyTryInit then asks for another attempt. The wait ends once
        // isInitialized turns true.
        ShadowAndroidDelayedInit.canInit = true;
        delayedInit.notifyTryInit();
        MainLooper.idleUntil(SupersonicInitializer::isInitialized);
        System.out.println("Supersonic initialized after notifyTryInit: " + SupersonicInitializer.isInitialized());
        SupersonicInitializer.setUserId("player-42");

        Banner banner = new Banner(context);
        View view = new View(activity);
        banner.show(view);
        // The second show must not add the view again, so the printed child count is 1, as
        // AndroidRegularBannerTest checks.
        banner.show(view);
        MainLooper.idleUntil(() -> container.getChildCount() > 0);
        System.out.println("banner shown twice, container children: " + container.getChildCount());
        // nativeOnClick prints on another thread, so the sleep gives it time to print before the
        // banner is hidden.
        banner.click();
        Thread.sleep(200);
        banner.hide(view);
        MainLooper.idleUntil(() -> container.getChildCount() == 0);
        System.out.println("banner hidden, container children: " + container.getChildCount());

        Interstitial interstitial = new Interstitial();
        // With no cache call, only three events reach the plugin list, each tagged with delegate
        // 4242, for example willBeShown:4242.
        interstitial.setDelegate(4242L);
        interstitial.show();
        MainLooper.idleUntil(() -> ShadowAndroidAbstractInterstitialAdSource.events.size() == 3);
        System.out.println("interstitial events at the plugin: " + ShadowAndroidAbstractInterstitialAdSource.events);

        SupersonicInterstitialWrapper wrapper = SupersonicInterstitialWrapper.getInstance();
        SupersonicRequestListener request = () -> System.out.println("  interstitial ready");
        SupersonicShowListener show = new SupersonicShowListener() { };
        wrapper.requestInterstitial(request);
        // Removal works once: the first call prints true and the second prints false, because the
        // listener is no longer queued.
        System.out.println("removeRequestListener: " + wrapper.removeRequestListener(request)
                + ", again: " + wrapper.removeRequestListener(request));
        wrapper.showInterstitial(show);
        wrapper.removeShowListener(show);

        // Nothing here waits for or prints a result of the consent change.
        settings.notifyConsentStatusChanged();
        System.out.println("consent status change posted");
        // The count is taken before the resume event, so the wait can end on the first new lookup,
        // one more than this value.
        long lookups = googleLookups();
        a.e().c().post(new GameActivityOnResumeCalled());
        MainLooper.idleUntil(() -> googleLookups() > lookups);
        System.out.println("after a resume event, Google lookups logged: " + googleLookups());
        // After the destroy event a further resume is expected to add no lookup. There is no
        // condition to wait for, so a fixed sleep gives any background lookup time to be logged.
        a.e().c().post(new GameActivityOnDestroyCalled());
        a.e().c().post(new GameActivityOnResumeCalled());
        Thread.sleep(500);
        System.out.println("after a destroy and another resume, Google lookups logged: " + googleLookups());
    }
}
