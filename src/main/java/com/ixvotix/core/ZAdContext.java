/*
 * Gathers what the ad layer shares: a private event bus, a two-thread scheduled pool for ad work,
 * and the AdvertisingId tracker. All are built through initialize(), the only caller of the
 * private constructor, which hands the instance to a.e().g. The remaining methods answer device
 * questions on demand: app version, cache directory, last network location, preferred orientation,
 * screen width, tablet size and connectivity. Target-parameter, COPPA and location questions go to
 * the AndroidAdSettings found via a.e().b, with fixed fallbacks when it is absent.
 * getTargetParametersOnGlThread runs that lookup through a game-thread runner and waits at most
 * three seconds.
 */
package com.ixvotix.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.zf3.core.ZLog;
import com.zf3.core.a;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class ZAdContext {
    /**
     * Deletes depth first and returns true only when the whole tree is gone; a null or missing
     * path returns false and touches nothing.
     */
    static private boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            boolean childrenDeleted = true;
            if (fileOrDirectory.isDirectory()) {
                // Stops deleting children after the first failure
                for (File child : fileOrDirectory.listFiles()) {
                    childrenDeleted = childrenDeleted && deleteRecursive(child);
                }
            }
            // A directory is removed only after all its children, since File.delete fails on a
            // non-empty directory.
            result = childrenDeleted && fileOrDirectory.delete();
        }
        return result;
    }

    /**
     * getCacheFileDir creates ads_cache if it is missing, and deleteRecursive then removes that
     * directory too. It stays absent until the next getCacheFileDir call recreates it. This body
     * runs after all field initializers.
     */
    private ZAdContext() {
        deleteRecursive(getCacheFileDir());
    }

    /**
     * With these flags, posting an event that has no subscriber logs nothing and posts no
     * NoSubscriberEvent.
     */
    private final EventBus m_eventBus = EventBus.builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .build();

    /**
     * Two threads are shared by AdvertisingId's delayed tasks, its resume lookups and
     * runOnAdThread callers.
     */
    final private ScheduledExecutorService m_adThreadScheduler = Executors.newScheduledThreadPool(2);

    /**
     * Must stay after the bus and scheduler fields, because initializers run in textual order and
     * the AdvertisingId constructor calls getAdThreadScheduler() at once. Placed earlier, it would
     * get null and throw a NullPointerException at schedule.
     */
    private final AdvertisingId m_advertisingId = new AdvertisingId(this);

    /**
     * Seconds that getTargetParametersOnGlThread waits for its result.
     */
    private static final int s_maxTargetParametersTimeout = 3;

    public static void initialize()
    {
        a.e().g(new ZAdContext());
    }

    public final EventBus getAdEventBus() {
        return m_eventBus;
    }

    public ScheduledExecutorService getAdThreadScheduler() {
        return m_adThreadScheduler;
    }

    public String getAdvertisingId() { return m_advertisingId.get(); }

    /**
     * Returns an empty string when the package lookup throws NameNotFoundException.
     */
    public String getAppVersion() {
        Context context = a.e().d();
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";

        try {
            PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns null if the directory is missing and mkdir fails. mkdir creates only this last
     * level, under the app's files directory.
     */
    public final File getCacheFileDir() {
        Context context = a.e().d();
        File directory = new File(context.getFilesDir() + "/ads_cache");

        if (!directory.exists()) {
            if (!directory.mkdir()) {
                ZLog.d("Ads", "Can't create directory.");
                return null;
            }
        }

        return directory;
    }

    /**
     * Only the network provider's last cached fix is read, never a fresh one. Returns null when
     * location is not allowed, the service is unavailable, no fix is cached, or the call throws.
     */
    public Location getCurrentGeoLocation() {
        if (!isLocationAllowed()) {
            return null;
        }

        Location bestLocation = null;
        LocationManager lm = (LocationManager)a.e().d().getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
            try {
                bestLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                ZLog.j("Ads", "Geolocation permission is not granted.");
                return null;
            }
        }

        return bestLocation;
    }

    public enum Orientation {
        Portrait,
        Landscape,
        Both
    }

    /**
     * Landscape and portrait variants map to Landscape or Portrait. Every other value keeps the
     * default Both, whether it has an empty case or no case at all, such as SENSOR or USER. A
     * failed activity lookup also returns Both.
     */
    @SuppressLint("SwitchIntDef")
    public Orientation getPreferredDeviceOrientation() {
        final Activity activity = a.e().getActivity();
        final PackageManager pm = activity.getPackageManager();
        ActivityInfo info = null;
        Orientation orientation = Orientation.Both;

        try {
            info = pm.getActivityInfo(activity.getComponentName(), 0);

            switch (info.screenOrientation) {
                case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    orientation = Orientation.Landscape;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    orientation = Orientation.Portrait;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    orientation = Orientation.Landscape;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    orientation = Orientation.Portrait;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    orientation = Orientation.Landscape;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    orientation = Orientation.Portrait;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                    orientation = Orientation.Landscape;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                    orientation = Orientation.Portrait;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * Pixels divided by density: 1080 px at density 2.625 gives 411.43, truncated to 411. Returns
     * 0 without an activity.
     */
    public int getScreenWidthInDip() {
        final Activity activity = a.e().getActivity();
        if (activity != null) {
            final Resources resources = activity.getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            return (int)(metrics.widthPixels / metrics.density);
        }
        return 0;
    }

    /**
     * Returns an empty map while no AndroidAdSettings is found, otherwise whatever the native
     * method returns.
     */
    public Map<String, String> getTargetParameters()
    {
        AndroidAdSettings settings = a.e().b(AndroidAdSettings.class);
        if (settings == null)
        {
            ZLog.f("Ads", "`getTargetParameters` was called before C++ plugin initialization.");
            return new HashMap<>();
        }

        return settings.nativeGetTargetParameters();
    }

    public Map<String, String> getTargetParametersOnGlThread()
    {
        FutureTask<Map<String, String>> futureTask = new FutureTask<>(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                return getTargetParameters();
            }
        });
        // If no runner is found, the task never runs, so get waits the full three seconds and
        // times out, and the method returns an empty map. The same happens when the game thread
        // does not run the task in time.
        com.zf3.threads.a glThreadRunner = a.e().b(com.zf3.threads.a.class);
        if (glThreadRunner != null) {
            glThreadRunner.runOnGameThread(futureTask);
        }

        try {
            // Any failure, including timeout, interruption or an exception thrown inside
            // getTargetParameters, is printed and ends in the empty map below.
            return futureTask.get(s_maxTargetParametersTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new HashMap<>();
    }

    private boolean permissionGranted(String permission)
    {
        return ContextCompat.checkSelfPermission(a.e().d(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True whenever the system reports an active network, without checking whether it is
     * connected.
     */
    public boolean hasInternetConnection() {
        final Activity activity = a.e().getActivity();
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo() != null;
   }

    public boolean isCoppaRestricted()
    {
        AndroidAdSettings settings = a.e().b(AndroidAdSettings.class);
        // Without AndroidAdSettings this answers true, treating the user as restricted, while
        // isLocationAllowed answers false in the same case.
        if (settings == null)
        {
            ZLog.f("Ads", "`isCoppaRestricted` was called before C++ plugin initialization.");
            return true;
        }

        return settings.nativeIsCoppaRestricted();
    }

    public boolean isLocationAllowed()
    {
        // Either coarse or fine permission is enough; with neither, the native setting is never
        // consulted.
        if (!permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION))
        {
            return false;
        }

        AndroidAdSettings settings = a.e().b(AndroidAdSettings.class);
        if (settings == null)
        {
            ZLog.f("Ads", "`isLocationAllowed` was called before C++ plugin initialization.");
            return false;
        }

        return settings.nativeIsLocationAllowed();
    }

    public boolean isTablet() {
        final Activity activity = a.e().getActivity();
        if (activity != null) {
            final Resources resources = activity.getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            // Checks raw pixels, not dip, so a 480 x 800 px screen is rejected here whatever its
            // density.
            if (metrics.widthPixels < 600)
                return false;

            // Pixels divided by pixels per inch. For example, 1600 x 2560 px at 320 dpi gives 5 x 8
            // in and a 9.43 in diagonal, which is above the 6.5 in threshold.
            float widthInches = metrics.widthPixels / metrics.xdpi;
            float heightInches = metrics.heightPixels / metrics.ydpi;
            double screenInches = Math.sqrt( (widthInches * widthInches) + (heightInches * heightInches) );
            return screenInches > 6.5;
        }
        return false;
    }

    public void runOnAdThread(Runnable runnable)
    {
        // Zero delay, but the task still waits for one of the pool's two threads to be free.
        m_adThreadScheduler.schedule(runnable, 0, TimeUnit.SECONDS);
    }

    public boolean isDebug()
    {
        // Fixed false; nothing is read to decide it.
        return false;
    }
}
