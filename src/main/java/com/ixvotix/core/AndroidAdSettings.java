/*
 * Exposes native queries for ad target parameters, location, consent and COPPA flags. The
 * constructor hands the instance to a.e().g, cleanup passes null to a.e().f for this class, and
 * consent changes post GdprConsentStatusChanged.
 */
package com.ixvotix.core;

import com.zf3.core.a;

import java.util.HashMap;

public class AndroidAdSettings {
    public AndroidAdSettings() {
        a.e().g(this);
    }

    public void cleanup() {
        a.e().f(AndroidAdSettings.class, null);
    }

    public native HashMap<String, String> nativeGetTargetParameters();

    public native boolean nativeIsLocationAllowed();

    public native boolean nativeIsConsentGiven();

    public native boolean nativeIsCoppaRestricted();

    public void notifyConsentStatusChanged() {
        a.e().c().post(new GdprConsentStatusChanged());
    }
}
