/*
 * Registers itself in the shared registry so SupersonicInitializer can ask nativeCanInit, posts
 * retry events on request, and clears that registration in cleanup.
 */
package com.ixvotix.supersonic;

import com.zf3.core.a;

public class AndroidDelayedInit
{

	public AndroidDelayedInit()
	{
		a.e().g(this);
	}

	public native boolean nativeCanInit();

	public void notifyTryInit() {
		a.e().c().post(new TryInitSupersonicSdk());
	}

	public void cleanup() {
		a.e().f(AndroidDelayedInit.class, null);

	}
}
