/*
 * Checks the queries of ZAdContext after GameHost.start and ZAdContext.initialize: app version,
 * cache directory, location, orientation, screen size, network, target parameters, and the COPPA
 * and location flags. Several tests show that the context reads AndroidAdSettings and permissions
 * at each call rather than once at initialize. COPPA turns on after the settings are cleaned up,
 * and location becomes allowed once a permission is granted later. Without a settings object the
 * context falls back to empty parameters, COPPA on and location off.
 */
package com.ixvotix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;

import com.ixvotix.plugin.ShadowAndroidAdSettings;
import com.zf3.core.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testing.GameHost;

@RunWith(RobolectricTestRunner.class)
public class ZAdContextTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = GameHost.start();
        // The ShadowAndroidAdSettings fields are static, so each test resets them. Without
        // clear(), a key left by another test would break the singletonMap assertions.
        ShadowAndroidAdSettings.targetParameters.clear();
        ShadowAndroidAdSettings.targetParameters.put("level", "7");
        ShadowAndroidAdSettings.locationAllowed = true;
        ShadowAndroidAdSettings.coppaRestricted = false;
    }

    private ZAdContext initialize() {
        ZAdContext.initialize();
        return a.e().b(ZAdContext.class);
    }

    @Test
    public void initializeAndQueries() throws Exception {
        // Here the settings are built before initialize, and in the next test after it. Both
        // orders give a context that reflects the settings.
        new AndroidAdSettings();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        ZAdContext context = initialize();
        assertEquals("1.0", context.getAppVersion());
        assertTrue(context.getCacheFileDir().isDirectory());
        assertEquals(31.2, context.getCurrentGeoLocation().getLatitude(), 0);
        assertEquals(ZAdContext.Orientation.Both, context.getPreferredDeviceOrientation());
        // 320 dip is the width of Robolectric's default screen qualifiers.
        assertEquals(320, context.getScreenWidthInDip());
        assertFalse(context.isTablet());
        assertTrue(context.hasInternetConnection());
        assertEquals(Collections.singletonMap("level", "7"), context.getTargetParameters());
        assertEquals(Collections.singletonMap("level", "7"), context.getTargetParametersOnGlThread());
        assertFalse(context.isCoppaRestricted());
        assertTrue(context.isLocationAllowed());
        CountDownLatch ran = new CountDownLatch(1);
        // Nothing idles the main looper during the wait, so a task that was only posted to it
        // would make this fail.
        context.runOnAdThread(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void adSettingsAreRegisteredUntilCleanup() {
        ZAdContext context = initialize();
        AndroidAdSettings settings = new AndroidAdSettings();
        assertEquals(settings, a.e().b(AndroidAdSettings.class));
        assertFalse(context.isCoppaRestricted());
        settings.cleanup();
        assertNull(a.e().b(AndroidAdSettings.class));
        assertTrue(context.isCoppaRestricted());
    }

    @Test
    public void defaultsWithoutAdSettings() {
        // Fine location is granted, yet with no settings object built, location stays disallowed
        // and COPPA defaults to restricted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ZAdContext context = initialize();
        assertTrue(context.getTargetParameters().isEmpty());
        assertTrue(context.isCoppaRestricted());
        assertFalse(context.isLocationAllowed());
    }

    @Test
    public void locationNeedsAPermission() {
        new AndroidAdSettings();
        ZAdContext context = initialize();
        // setUp sets locationAllowed, but without a location permission both the flag and the fix
        // are withheld. Granting fine location afterwards flips isLocationAllowed on the same
        // context, so the permission is checked at each call.
        assertFalse(context.isLocationAllowed());
        assertNull(context.getCurrentGeoLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(context.isLocationAllowed());
    }

    @Test
    public void cacheDirectoryIsEmptiedAtStart() throws Exception {
        // A nested directory holding a file is placed under files/ads_cache. The empty listing
        // after initialize shows that the subdirectory itself is removed, not only top-level
        // files.
        File cache = new File(activity.getFilesDir(), "ads_cache/old");
        assertTrue(cache.mkdirs());
        assertTrue(new File(cache, "ad.png").createNewFile());
        ZAdContext context = initialize();
        assertEquals(0, context.getCacheFileDir().list().length);
    }

    @Test
    public void orientationMapping() {
        ZAdContext context = initialize();
        // Each orientation is set on the activity's info and read back at once, so the context
        // must look it up per call. Portrait and user portrait give Portrait, landscape and sensor
        // landscape give Landscape, and full sensor and locked both give Both.
        int[] screenOrientations = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, ActivityInfo.SCREEN_ORIENTATION_LOCKED};
        ZAdContext.Orientation[] expected = {ZAdContext.Orientation.Portrait, ZAdContext.Orientation.Portrait,
                ZAdContext.Orientation.Landscape, ZAdContext.Orientation.Landscape,
                ZAdContext.Orientation.Both, ZAdContext.Orientation.Both};
        for (int i = 0; i < expected.length; i++) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = activity.getPackageName();
            info.name = activity.getComponentName().getClassName();
            info.screenOrientation = screenOrientations[i];
            shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
            assertEquals(expected[i], context.getPreferredDeviceOrientation());
        }
    }

    @Test
    public void tabletThreshold() {
        ZAdContext context = initialize();
        // The tablet boundary lies between 599 and 600 dp of width. 599 dp counts as a phone even
        // with a 2000 dp height. A 360 dp xxhdpi screen is also a phone although it is 1080 pixels
        // wide, so pixel density does not count.
        String[] screens = {"w599dp-h2000dp-mdpi", "w360dp-h640dp-xxhdpi", "w600dp-h960dp-mdpi"};
        boolean[] tablet = {false, false, true};
        for (int i = 0; i < screens.length; i++) {
            RuntimeEnvironment.setQualifiers(screens[i]);
            assertEquals(screens[i], tablet[i], context.isTablet());
        }
    }
}
