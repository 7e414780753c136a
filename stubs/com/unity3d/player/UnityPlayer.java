/*
 * A plain stand-in for the Unity engine's player class, which the game's own build supplies. It
 * holds only the one member that NBSync reads, so that the plug-in can run outside Unity; it is on
 * the test class path alone.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
