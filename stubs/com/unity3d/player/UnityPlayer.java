// Stand-in for the Unity engine's player class: only the static field that holds the game's
// current activity, which the Unity game (here the example or a test) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Unity sets this itself; in this stub only callers set it.
     */
    public static Activity currentActivity;
}
