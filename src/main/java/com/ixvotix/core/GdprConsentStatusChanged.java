package com.ixvotix.core;

/** Posted on the game's event bus when the plugin's consent status changes. */
public class GdprConsentStatusChanged {
}
