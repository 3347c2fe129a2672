/*
 * Keeps the device advertising id and ad-tracking-limited flag for a ZAdContext.
 * GoogleAdvertisingIdUpdater fetches both from Google Play services by reflection on the context's
 * ad thread pool. It runs one second after construction and again on every
 * GameActivityOnResumeCalled event, and posts Updated on the ad event bus whenever either value
 * changes. If no id is cached fifteen seconds after construction, a random UUID kept in the
 * activity's private preferences is cached and posted instead. The instance lock and
 * m_updatingAdvertisingInfo keep lookups from overlapping and keep that fallback from overwriting
 * a fetched id.
 */
package com.ixvotix.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zf3.core.ZLog;
import com.zf3.core.a;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;

public class AdvertisingId {
    final private ZAdContext m_zadContext;
    /**
     * Null until a lookup returns a non-empty id or the fallback runs; it is written only under
     * the instance lock.
     */
    private String m_cachedAdvertisingId = null;
    private boolean m_cachedAdTrackingLimited = false;
    /**
     * True while an updater's run() is in progress, read and written only under the instance lock.
     * A second run, such as one from a resume arriving during the initial lookup, sees it and
     * returns without querying.
     */
    private boolean m_updatingAdvertisingInfo = false;

    private static final long c_idUpdateInitialDelayInSeconds = 1;
    private static final long c_maxGoogleWaitingTimeInSeconds = 15;

    /**
     * Event payload with the values as they were when posted; both the fallback task and a
     * changing lookup post it.
     */
    public class Updated
    {
        public final String newAdvertisingId;
        public final boolean isAdTrackingLimited;

        public Updated(String newAdvertisingId, boolean isAdTrackingLimited) {
            this.newAdvertisingId = newAdvertisingId;
            this.isAdTrackingLimited = isAdTrackingLimited;
        }
    }

    public AdvertisingId(final ZAdContext zadContext) {
        m_zadContext = zadContext;
        zadContext.getAdThreadScheduler().schedule(new GoogleAdvertisingIdUpdater(),
                c_idUpdateInitialDelayInSeconds, TimeUnit.SECONDS);

        zadContext.getAdThreadScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                // This only fires if no Google id was cached within fifteen seconds. A later
                // successful lookup still replaces the fallback id and posts Updated. The lock keeps
                // a Google id cached meanwhile on the other ad thread from being overwritten.
                synchronized (AdvertisingId.this) {
                    if (m_cachedAdvertisingId == null) {
                        // No ID from Google Play services in time => fall back to a locally stored unique ID.
                        m_cachedAdvertisingId = getZadUniqueId();
                        m_zadContext.getAdEventBus().post(new Updated(m_cachedAdvertisingId,
                                m_cachedAdTrackingLimited));
                    }
                }
            }
        }, c_maxGoogleWaitingTimeInSeconds, TimeUnit.SECONDS);

        // Paired with the unregister call in onDestroy; onResume and onDestroy are the @Subscribe
        // handlers of this object.
        a.e().c().register(this);
    }

    private static final String c_zadUniqueIdPreferencesKey = "ZAD_PREFS_ADVERTISING_ID_KEY";

    /**
     * Returns the stored fallback id when it is non-empty, so the same id is reused across
     * launches. Otherwise it creates a UUID, saves it and returns it. With no activity it returns
     * an empty string and stores nothing.
     */
    private String getZadUniqueId() {
        final Activity activity = a.e().getActivity();
        if (activity == null) {
            ZLog.f("Ads", "ZAD unique id requested before activity creation.");
            return "";
        }

        // Activity.getPreferences uses a file named after the activity class, so the id lives in
        // that activity's preferences.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        {
            String restoredId = restoreZadUniqueId();
            if (restoredId != null && restoredId.length() > 0)
                return restoredId;
        }

        String uniqueId = UUID.randomUUID().toString();
        // Generate and store Zad's "analogue" of the advertising id:
        SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();
        sharedPreferencesEditor.putString(c_zadUniqueIdPreferencesKey, uniqueId);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next restoreZadUniqueId call already sees the new id.
        sharedPreferencesEditor.apply();
        return uniqueId;
    }

    /**
     * Returns null when nothing was stored. It does not check the activity for null; its only
     * caller, getZadUniqueId, has already done so.
     */
    private String restoreZadUniqueId() {
        final Activity activity = a.e().getActivity();
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        {
            return preferences.getString(c_zadUniqueIdPreferencesKey, null);
        }
    }

    public String get() {
        return m_cachedAdvertisingId;
    }

    public boolean isAdTrackingLimited() {
        return m_cachedAdTrackingLimited;
    }

    @Subscribe
    public void onDestroy(GameActivityOnDestroyCalled event) {
        a.e().c().unregister(this);
    }

    @Subscribe
    public void onResume(GameActivityOnResumeCalled event) {
        // The advertising id info has to be requested from a background thread,
        // so the update is scheduled on the ad thread:
        m_zadContext.getAdThreadScheduler().schedule(new GoogleAdvertisingIdUpdater(),
                0, TimeUnit.SECONDS);
    }

    private class GoogleAdvertisingIdUpdater implements Runnable {
        /**
         * Play services classes are looked up by name so this code runs without them; when they
         * are absent, Class.forName throws and run() ends in its catch.
         */
        final private static String s_advertisingIdClientClassName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        final private static String s_playServicesUtilClassName = "com.google.android.gms.common.GooglePlayServicesUtil";
        final private static int GOOGLE_PLAY_SUCCESS_CODE = 0;

        public boolean areGooglePlayServicesAvailable(Context context) {
            boolean areAvailable = false;

            try {
                Object result = new ReflectionHelper.MethodBuilder("isGooglePlayServicesAvailable")
                        .setStatic(Class.forName(s_playServicesUtilClassName))
                        .addParameter(Context.class, context)
                        .execute();

                areAvailable = result != null && (Integer) result == GOOGLE_PLAY_SUCCESS_CODE;
            } catch (Exception e) { }

            return areAvailable;
        }

        /**
         * A null or empty id, or any reflection failure, leaves the cached id unchanged, so a
         * failed read never wipes a fallback or earlier id. Failures are printed and swallowed, so
         * the flag is still read afterwards.
         */
        void reflectedCacheAdvertisingId(Object infoObject) {
            try {
                // Google Play Services might not be present in the client's build,
                // so the advertising id is retrieved through reflection:
                String newAdvertisingId = (String) (new ReflectionHelper.MethodBuilder(infoObject, "getId")).execute();
                if (newAdvertisingId != null && newAdvertisingId.length() > 0) {
                    synchronized (AdvertisingId.this) {
                        m_cachedAdvertisingId = newAdvertisingId;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the flag from the same info object; a null Boolean keeps the previous value.
         */
        void reflectedCacheIsLimitAdTrackingEnabled(Object infoObject) {
            try {
                Boolean isAdTrackingLimited = (Boolean) (new ReflectionHelper.MethodBuilder(infoObject, "isLimitAdTrackingEnabled")).execute();
                if (isAdTrackingLimited != null) {
                    m_cachedAdTrackingLimited = isAdTrackingLimited;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void run() {
            // Prevent simultaneous requests:
            synchronized (AdvertisingId.this) {
                if (m_updatingAdvertisingInfo) {
                    // This return comes before the try, so the finally below does not clear a flag
                    // owned by the run already in progress.
                    return;
                }

                m_updatingAdvertisingInfo = true;
            }

            try {
                try {
                    ZLog.i("Ads", "Updating ID...");
                    Context context = a.e().d();

                    Object infoObject = (new ReflectionHelper.MethodBuilder("getAdvertisingIdInfo"))
                            .setStatic(Class.forName(s_advertisingIdClientClassName))
                            .addParameter(Context.class, context)
                            .execute();

                    // Old values are captured before caching so that a change can be detected. For
                    // example, id null and flag false before, then a fetched id with flag true,
                    // posts Updated. An identical id and flag on a later resume post nothing, and
                    // TextUtils.equals treats two nulls as equal.
                    String oldAdvertisingId = m_cachedAdvertisingId;
                    boolean oldAdTrackingLimited = m_cachedAdTrackingLimited;

                    reflectedCacheAdvertisingId(infoObject);
                    reflectedCacheIsLimitAdTrackingEnabled(infoObject);

                    boolean adIdWasChanged = !TextUtils.equals(m_cachedAdvertisingId, oldAdvertisingId) ||
                            m_cachedAdTrackingLimited != oldAdTrackingLimited;
                    if (adIdWasChanged) {
                        ZLog.d("Ads", "New info:\n" +
                                "---> ID: " + m_cachedAdvertisingId + "\n" +
                                "---> AdTrackingLimited: " + m_cachedAdTrackingLimited);

                        m_zadContext.getAdEventBus().post(new Updated(m_cachedAdvertisingId, m_cachedAdTrackingLimited));
                    }
                } catch (Exception e) {
                    // A missing class or a throwing getAdvertisingIdInfo lands here before
                    // anything is cached or posted.
                    ZLog.e("Ads", "Unable to obtain Google AdvertisingIdClient.Info via reflection.", e);
                }
            }
            finally {
                // The flag is cleared even when the lookup throws, so a later resume can start a
                // new update.
                synchronized (AdvertisingId.this) {
                    m_updatingAdvertisingInfo = false;
                }
            }
        }
    }

}
