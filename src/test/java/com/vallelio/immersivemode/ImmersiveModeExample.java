/*
 * Walks the plug-in through one session: launch, a low-profile change, a swipe that clears the
 * flags, removal and destroy. After each step it prints what the static call returned and the
 * decor view's visibility in hex, so the flag values at each stage can be read off the console.
 */
package com.vallelio.immersivemode;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the plug-in here: Robolectric plays Android launching the game activity, and the static
 * calls are the ones a game's Unity script makes. Run with mvn -B -q test -Dtest=ImmersiveModeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ImmersiveModeExample {
    /**
     * Read once after launch, so every print reports the game window's flags.
     */
    private View decorView;

    @Test
    public void run () {
        ActivityController<ImmersiveMode> game = Robolectric.buildActivity(ImmersiveMode.class).setup();
        this.decorView = game.get().getWindow().getDecorView();
        this.print("launch ImmersiveMode", "-");

        this.print("containsCurrentActivity()", ImmersiveMode.containsCurrentActivity());

        ImmersiveMode.setLowProfile(false);
        ImmersiveMode.apply();
        this.print("setLowProfile(false), apply()", "void");

        // The user swipes the bars in: Android clears the flags and tells the listeners.
        this.decorView.setSystemUiVisibility(0);
        this.decorView.dispatchSystemUiVisibilityChanged(0);
        this.print("bars swiped in", "-");

        boolean removed = ImmersiveMode.removeCurrentActivity();
        // Removal gives the flags back only once the main looper runs, so the looper is drained
        // before printing.
        shadowOf(Looper.getMainLooper()).idle();
        this.print("removeCurrentActivity()", removed);

        game.destroy();
        this.print("destroy ImmersiveMode", "-");
    }

    private void print (String step, Object returned) {
        // Pads the step and the return value into columns so the hex values line up.
        System.out.println(String.format("%-31s returned %-5s system UI visibility 0x%x",
                step, returned, this.decorView.getSystemUiVisibility()));
    }
}
