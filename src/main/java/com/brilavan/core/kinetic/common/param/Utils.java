/*
 * Static accessors for facts about the app and the device: its label, package name, Android ID,
 * IMSI and four manifest meta-data values, all read through a Context stored by init. WeChatPayApi
 * puts these into the query it sends to the sign server. The IMSI and meta-data getters turn
 * failures into empty strings, so the query can still be built.
 */
package com.brilavan.core.kinetic.common.param;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Facts about the app and the device that the sign requests carry. The app's own ids come from the
 * meta-data of its manifest.
 */
public class Utils {

    /**
     * Every getter dereferences this, so init must run before any of them;
     * BasePayAgent.initFeeInfo calls it with the application context.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static String get_appname() {
        return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
    }

    public static String get_package_name() {
        return sContext.getPackageName();
    }

    public static String get_androidid() {
        return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Without the phone-state permission getSubscriberId can throw a SecurityException; the catch
     * below turns that, and a null IMSI, into "".
     */
    @SuppressLint("MissingPermission")
    public static String get_imsi() {
        try {
            TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String get_appid() {
        return getMetaData("appid");
    }

    public static String get_prjid() {
        return getMetaData("prjid");
    }

    public static String get_lsn() {
        return getMetaData("lsn");
    }

    public static String get_mmid() {
        return getMetaData("mmid");
    }

    /**
     * Reads one key from the manifest meta-data. A missing bundle, a missing key or an unknown
     * package all give "". Other value types become text through String.valueOf, so an integer
     * meta-data value 1001 returns "1001".
     */
    private static String getMetaData(String name) {
        try {
            ApplicationInfo info = sContext.getPackageManager().getApplicationInfo(
                    sContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
