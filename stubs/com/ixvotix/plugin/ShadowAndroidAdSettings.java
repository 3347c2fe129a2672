// Stand-in for the C++ plugin's part of AndroidAdSettings (a Robolectric shadow of its native
// methods): it answers with the settings that an example or a test puts in its fields.
package com.ixvotix.plugin;

import com.ixvotix.core.AndroidAdSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(AndroidAdSettings.class)
public class ShadowAndroidAdSettings {
    public static final HashMap<String, String> targetParameters = new HashMap<>();
    public static boolean locationAllowed = false;
    public static boolean consentGiven = false;
    public static boolean coppaRestricted = true;

    @Implementation
    protected HashMap<String, String> nativeGetTargetParameters() {
        return new HashMap<>(targetParameters);
    }

    @Implementation
    protected boolean nativeIsLocationAllowed() {
        return locationAllowed;
    }

    @Implementation
    protected boolean nativeIsConsentGiven() {
        return consentGiven;
    }

    @Implementation
    protected boolean nativeIsCoppaRestricted() {
        return coppaRestricted;
    }
}
