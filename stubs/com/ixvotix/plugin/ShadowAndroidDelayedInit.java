// Stand-in for the C++ plugin's part of AndroidDelayedInit (a Robolectric shadow of its native
// method): the gate is open while canInit is true.
package com.ixvotix.plugin;

import com.ixvotix.supersonic.AndroidDelayedInit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidDelayedInit.class)
public class ShadowAndroidDelayedInit {
    public static volatile boolean canInit = false;

    @Implementation
    protected boolean nativeCanInit() {
        return canInit;
    }
}
