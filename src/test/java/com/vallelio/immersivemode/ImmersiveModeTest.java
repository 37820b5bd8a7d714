/*
 * Tests ImmersiveMode's static calls under Robolectric: adding, checking and removing activities,
 * the Unity current-activity shortcuts, clear, the low-profile setting and deviceHasKey. It also
 * holds the launch, visibility and idle helpers that ActivityListenerTest imports. The calls keep
 * static state, and the game launch sets UnityPlayer.currentActivity, so every test puts both back
 * afterwards.
 */
package com.vallelio.immersivemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveModeTest {
    @After
    public void putStaticStateBack () {
        ImmersiveMode.setLowProfile(true);
        ImmersiveMode.clear();
        UnityPlayer.currentActivity = null;
    }

    /**
     * setup drives the activity through create, start and resume, so it has a window and a decor
     * view to flag.
     */
    static Activity launch () {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static int visibility (Activity activity) {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    static void idle () {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A closed listener has given the window back its own callback and starting visibility. */
    static void assertGivenBack (Activity activity) {
        // Giving the window back is checked only after pending main-looper work has run, as the
        // removal tests also do before reading the flags.
        idle();
        assertSame(activity, activity.getWindow().getCallback());
        // 0 is the starting visibility of a freshly launched activity, which these tests leave
        // unchanged before add.
        assertEquals(0, visibility(activity));
        assertFalse(ImmersiveMode.contains(activity));
    }

    @Test
    public void launchMakesTheGameImmersiveAndDestroyGivesEveryWindowBack () {
        ActivityController<ImmersiveMode> game = Robolectric.buildActivity(ImmersiveMode.class).setup();
        Activity other = launch();
        ImmersiveMode.add(other);

        // No line here sets UnityPlayer.currentActivity, so launching the game activity must make
        // it current by itself.
        assertTrue(ImmersiveMode.containsCurrentActivity());
        assertTrue(game.get().getWindow().getCallback() instanceof ActivityListener);
        assertEquals(0x1303, visibility(game.get()));

        // Destroying the game closes every listener, not only its own: the other activity is given
        // back too.
        game.destroy();
        assertGivenBack(game.get());
        assertGivenBack(other);
    }

    @Test
    public void addContainsAndRemoveManageAnotherActivity () {
        Activity activity = launch();

        assertTrue(ImmersiveMode.add(activity));
        // A second add of the same activity and an add of null both report false.
        assertFalse(ImmersiveMode.add(activity));
        assertFalse(ImmersiveMode.add(null));
        assertTrue(ImmersiveMode.contains(activity));
        assertEquals(0x1303, visibility(activity));

        assertTrue(ImmersiveMode.remove(activity));
        assertFalse(ImmersiveMode.remove(activity));
        assertGivenBack(activity);
    }

    @Test
    public void currentActivityCallsActOnUnitysCurrentActivity () {
        Activity activity = launch();
        UnityPlayer.currentActivity = activity;

        assertTrue(ImmersiveMode.addCurrentActivity());
        assertTrue(ImmersiveMode.contains(activity));
        assertTrue(ImmersiveMode.containsCurrentActivity());

        assertTrue(ImmersiveMode.removeCurrentActivity());
        assertFalse(ImmersiveMode.containsCurrentActivity());
    }

    @Test
    public void clearClosesEveryListenerOnce () {
        Activity first = launch();
        Activity second = launch();
        ImmersiveMode.add(first);
        ImmersiveMode.add(second);

        // True because listeners were open. The second clear finds none and returns false.
        assertTrue(ImmersiveMode.clear());
        assertGivenBack(first);
        assertGivenBack(second);
        assertFalse(ImmersiveMode.clear());
    }

    @Test
    public void lowProfileChangesOnTheNextApplyOfEveryListener () {
        Activity first = launch();
        Activity second = launch();
        ImmersiveMode.add(first);
        ImmersiveMode.add(second);

        ImmersiveMode.setLowProfile(false);
        assertFalse(ImmersiveMode.isLowProfile());
        // Changing the setting alone leaves the flags as they were until apply runs.
        assertEquals(0x1303, visibility(first));

        ImmersiveMode.apply();
        // apply reaches every added activity. Without low profile the lowest bit drops, so 0x1303
        // becomes 0x1302.
        assertEquals(0x1302, visibility(first));
        assertEquals(0x1302, visibility(second));
    }

    @Test
    public void deviceHasKeyReportsTheDevicesKeys () {
        ShadowInputManager inputManager = shadowOf(launch().getSystemService(InputManager.class));
        // The shadow device reports only the BACK key, so MENU is absent.
        inputManager.addInputDevice(new InputDevice.Builder().setId(-1).setName("keys").build());
        inputManager.addInputDeviceKeys(-1, new int[] {KeyEvent.KEYCODE_BACK});

        assertTrue(ImmersiveMode.deviceHasKey(KeyEvent.KEYCODE_BACK));
        assertFalse(ImmersiveMode.deviceHasKey(KeyEvent.KEYCODE_MENU));
    }
}
