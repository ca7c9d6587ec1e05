// Stand-in for the player animation library's com.zigythebird.playeranimcore.enums.PlayState (plain stand-in, not the real class).
package com.zigythebird.playeranimcore.enums;

/** What a controller's state handler answers each frame: here only that it plays nothing of its own. */
public enum PlayState {
    STOP
}
