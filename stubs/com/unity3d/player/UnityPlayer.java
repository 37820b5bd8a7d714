// Stands in for Unity's class of this name, which the game's own Unity build supplies.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
