package com.ixvotix.supersonic;

/** Posted on the game's event bus to retry the Supersonic initialization. */
public class TryInitSupersonicSdk {
}
