// Stand-in for the game framework's (zf3) activity event, posted by the engine on the game's event bus.
package com.zf3.core.events;

public class GameActivityOnDestroyCalled {
}
