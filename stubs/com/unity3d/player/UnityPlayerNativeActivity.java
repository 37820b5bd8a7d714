// Stands in for Unity's class of this name, which the game's own Unity build supplies.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This stub only sets currentActivity, whereas Unity's own onCreate also builds the player
        // view.
        UnityPlayer.currentActivity = this;
    }
}
