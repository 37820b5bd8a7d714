/*
 * Checks, under Robolectric, how the listener that ImmersiveMode.add puts on a window keeps the
 * system UI flags set. It sets them again after the bars are swiped in, one second after focus
 * returns, and whenever any activity resumes. Other window callbacks still reach the activity.
 * Each test launches an activity, adds it, disturbs the flags and then reads the decor view's
 * visibility.
 */
package com.vallelio.immersivemode;

import static com.vallelio.immersivemode.ImmersiveModeTest.idle;
import static com.vallelio.immersivemode.ImmersiveModeTest.launch;
import static com.vallelio.immersivemode.ImmersiveModeTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityListenerTest {
    /** An activity that notes the window callbacks that reach it. */
    public static class Game extends Activity {
        final List<String> calls = new ArrayList<String>();

        @Override
        public boolean dispatchKeyEvent (KeyEvent event) {
            // ArrayList.add always returns true, so a true coming back through the window callback
            // shows the activity's own result was passed on.
            return this.calls.add("key " + event.getKeyCode());
        }

        @Override
        public boolean onMenuOpened (int featureId, Menu menu) {
            return this.calls.add("menu " + featureId);
        }

        @Override
        public boolean onSearchRequested (SearchEvent searchEvent) {
            return this.calls.add("search event");
        }

        @Override
        public ActionMode onWindowStartingActionMode (ActionMode.Callback callback, int type) {
            this.calls.add("action mode " + type);
            return null;
        }
    }

    /**
     * ImmersiveMode's settings are static and outlive the test, so low profile goes back on and
     * every listener is closed before the next test runs.
     */
    @After
    public void putStaticStateBack () {
        ImmersiveMode.setLowProfile(true);
        ImmersiveMode.clear();
    }

    @Test
    public void flagsComeBackAfterTheBarsAreSwipedIn () {
        Activity activity = launch();
        ImmersiveMode.add(activity);
        View decorView = activity.getWindow().getDecorView();

        // Setting the flags alone triggers nothing: the listener acts only once the change is
        // dispatched, as Android does after a swipe.
        decorView.setSystemUiVisibility(0);
        assertEquals(0, visibility(activity));
        decorView.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0x1303, visibility(activity));
    }

    @Test
    public void flagsComeBackOneSecondAfterFocusIsRegained () {
        Activity activity = launch();
        ImmersiveMode.add(activity);
        Window.Callback callback = activity.getWindow().getCallback();
        // Runs work that is already posted, so later changes to the flags can come only from the
        // focus calls below.
        idle();
        ImmersiveMode.setLowProfile(false);

        callback.onWindowFocusChanged(false);
        // Losing focus starts no reapply: two seconds later the flags are still the ones add set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0x1303, visibility(activity));

        callback.onWindowFocusChanged(true);
        // At 999 ms nothing has run yet. The next millisecond brings the reapply, which now leaves
        // out low profile, so 0x1303 becomes 0x1302.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0x1303, visibility(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0x1302, visibility(activity));

        // A reapply is pending when remove runs. The window still ends at its starting 0, so that
        // reapply must not take effect once the activity is removed.
        callback.onWindowFocusChanged(true);
        ImmersiveMode.remove(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, visibility(activity));
    }

    @Test
    public void flagsComeBackWhenAnyActivityResumes () {
        // This activity is set up and paused before the other one is added, so its resume below is
        // the only event that can reapply the flags.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup().pause();
        Activity activity = launch();
        ImmersiveMode.add(activity);
        idle();
        ImmersiveMode.setLowProfile(false);

        other.resume();
        assertEquals(0x1302, visibility(activity));
    }

    @Test
    public void onlyTheStartingBitsIn0x505AreKeptAndGivenBack () {
        Activity activity = launch();
        activity.getWindow().getDecorView().setSystemUiVisibility(0x406);
        idle();

        ImmersiveMode.add(activity);
        // The listener ORs its flags onto what was already there: 0x1303 | 0x406 = 0x1707.
        assertEquals(0x1707, visibility(activity));

        ImmersiveMode.remove(activity);
        idle();
        // Only the kept bits come back: 0x406 & 0x505 = 0x404, so the 0x002 bit set before add is
        // dropped.
        assertEquals(0x404, visibility(activity));
    }

    @Test
    public void windowCallbacksReachTheActivity () {
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        ImmersiveMode.add(game);
        Window.Callback callback = game.getWindow().getCallback();

        // Each call goes through the listener's callback and must reach the Game override with its
        // argument, returning that override's result unchanged.
        assertTrue(callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(callback.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null));
        assertTrue(callback.onSearchRequested(null));
        assertNull(callback.onWindowStartingActionMode(null, ActionMode.TYPE_FLOATING));
        assertEquals(Arrays.asList("key " + KeyEvent.KEYCODE_BACK, "menu " + Window.FEATURE_OPTIONS_PANEL,
                "search event", "action mode " + ActionMode.TYPE_FLOATING), game.calls);
    }
}
