// Stand-in for the C++ plugin's part of AndroidAbstractInterstitialAdSource (a Robolectric shadow
// of its native callbacks): each event is recorded as "name:delegate".
package com.ixvotix.plugin;

import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric runs these bodies instead of the native callbacks, so no C++ runs, and every
 * instance appends to the one static list.
 */
@Implements(AndroidAbstractInterstitialAdSource.class)
public class ShadowAndroidAbstractInterstitialAdSource {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    @Implementation
    protected void onWillBeShownNative(long delegate) {
        events.add("willBeShown:" + delegate);
    }

    @Implementation
    protected void onWasClosedNative(long delegate, boolean complete) {
        events.add("wasClosed(" + complete + "):" + delegate);
    }

    @Implementation
    protected void onWasPressedNative(long delegate) {
        events.add("wasPressed:" + delegate);
    }

    @Implementation
    protected void onErrorNative(long delegate) {
        events.add("error:" + delegate);
    }
}
