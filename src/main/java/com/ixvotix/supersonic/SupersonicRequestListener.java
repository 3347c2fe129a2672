/*
 * Single-method listener; implementers are told when an interstitial request succeeds.
 */
package com.ixvotix.supersonic;

public interface SupersonicRequestListener {
    void onInterstitialRequestSucceeded();
}
