/*
 * Keeps one activity's window in immersive system UI mode and undoes that on request. The
 * constructor stores the baseline visibility bits, registers with the application's lifecycle
 * callbacks, and puts itself in front of the window's existing Window.Callback. It then listens
 * for system UI visibility changes and does a first apply on the UI thread. apply ORs immersive
 * flags onto the stored baseline. It runs again on every activity resume, on every visibility
 * change, and one second after the window gains focus. close reverses each registration and
 * restores the baseline bits.
 */
package com.vallelio.immersivemode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ActivityListener
        implements Application.ActivityLifecycleCallbacks, Window.Callback, View.OnSystemUiVisibilityChangeListener {
    private static final String TAG = "ActivityListener";
    /**
     * Set once by the constructor; ImmersiveMode.findListener matches on it through getActivity.
     */
    private Activity activity;
    /**
     * The window's callback from before this listener replaced it; every Window.Callback method
     * forwards to it, and close puts it back.
     */
    private Window.Callback callback;
    private View decorView;
    private Window window;
    /**
     * Baseline system UI bits taken at construction; apply adds flags to a copy and close restores
     * this exact value.
     */
    private int visibility;
    /**
     * Kept as a single field so the same instance posted in onWindowFocusChanged can be removed by
     * removeCallbacks in close.
     */
    private final Runnable delayedApply = new Runnable() {
        @Override
        public void run () {
            ActivityListener.this.apply();
        }
    };

    public Activity getActivity () {
        return this.activity;
    }

    public ActivityListener (Activity activity) {
        Log.vBegin(TAG, "ImmersiveListener");

        this.activity = activity;

        if (activity != null) {
            // Registered on the Application, so lifecycle events arrive for every activity of the
            // app, not only this one.
            activity.getApplication().registerActivityLifecycleCallbacks(this);

            this.window = activity.getWindow();

            if (this.window != null) {
                // The previous callback must be read before setCallback replaces it, or forwarding
                // and close would lose it.
                this.callback = this.window.getCallback();
                this.window.setCallback(this);
                this.decorView = this.window.getDecorView();

                if (this.decorView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Only the bits in the mask are kept; below Jelly Bean the baseline stays
                        // 0.
                        this.visibility = (this.decorView.getSystemUiVisibility() & 0x505);
                    }

                    // View calls belong on the UI thread; runOnUiThread runs this at once when
                    // already there and otherwise queues it, so the first apply may happen after
                    // the constructor returns.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            ActivityListener.this.decorView.setOnSystemUiVisibilityChangeListener(ActivityListener.this);
                            ActivityListener.this.apply();
                        }
                    });
                }
            }
        }

        Log.vEnd(TAG, "ctor");
    }

    /**
     * Undoes the constructor in the same order: lifecycle registration, window callback, then the
     * view listener and flags.
     */
    public void close () {
        Log.vBegin(TAG, "close()");

        if (this.activity != null) {
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);

            if (this.window != null) {
                // Restores the callback saved at construction, so events stop passing through this
                // listener.
                this.window.setCallback(this.callback);

                if (this.decorView != null) {

                    // Posted so the view changes run on the UI thread after any work already
                    // queued there.
                    this.decorView.post(new Runnable() {
                        @Override
                        public void run () {
                            // The listener and a pending delayed apply are removed first, so
                            // nothing puts the flags back after the restoring
                            // setSystemUiVisibility below.
                            ActivityListener.this.decorView.setOnSystemUiVisibilityChangeListener(null);
                            ActivityListener.this.decorView.removeCallbacks(ActivityListener.this.delayedApply);
                            ActivityListener.this.apply();
                            ActivityListener.this.decorView.setSystemUiVisibility(ActivityListener.this.visibility);
                        }
                    });
                }
            }
        }

        Log.vEnd(TAG, "void");
    }

    /**
     * Builds the flags from the baseline and the API level, then sets them on the decor view; does
     * nothing without a decor view. Example on KitKat or later with baseline 0 and low profile on:
     * LOW_PROFILE, LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION, HIDE_NAVIGATION and IMMERSIVE_STICKY are
     * all set. Below Ice Cream Sandwich, the baseline alone is set.
     */
    public void apply () {
        Log.vBegin(TAG, "apply()");

        if (this.decorView != null) {
            // A local copy, so repeated calls never add flags to the stored baseline.
            int visibility = this.visibility;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Read on each call, so a change to the global setting takes effect at the next
                // apply.
                if (ImmersiveMode.isLowProfile()) {
                    visibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // With the sticky flag, bars the user swipes into view hide again on their
                        // own.
                        visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }
                }
            }

            this.decorView.setSystemUiVisibility(visibility);
        }

        Log.vEnd(TAG, "void");
    }

    // --- Application.ActivityLifecycleCallbacks ---

    @Override
    public void onActivityCreated (Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted (Activity activity) {
    }

    @Override
    public void onActivityResumed (Activity activity) {
        // Fires for any resumed activity of the application, since the callbacks are registered on
        // the Application.
        this.apply();
    }

    @Override
    public void onActivityPaused (Activity activity) {
    }

    @Override
    public void onActivityStopped (Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState (Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed (Activity activity) {
    }

    // --- Window.Callback ---

    @Override
    public boolean dispatchGenericMotionEvent (MotionEvent event) {
        // Returns false, so the event counts as unhandled, when no previous callback was saved;
        // the other boolean forwards below follow the same pattern.
        return this.callback != null && this.callback.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        return this.callback != null && this.callback.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent (KeyEvent event) {
        return this.callback != null && this.callback.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent event) {
        return this.callback != null && this.callback.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        return this.callback != null && this.callback.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent (MotionEvent event) {
        return this.callback != null && this.callback.dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeFinished (ActionMode mode) {
        this.callback.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted (ActionMode mode) {
        this.callback.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow () {
        this.callback.onAttachedToWindow();
    }

    @Override
    public void onContentChanged () {
        this.callback.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu (int featureId, Menu menu) {
        return this.callback != null && this.callback.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView (int featureId) {
        // A null result means no custom panel view, which also covers the case with no saved
        // callback.
        return this.callback != null ? this.callback.onCreatePanelView(featureId) : null;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onDetachedFromWindow () {
        if (this.callback != null) {
            this.callback.onDetachedFromWindow();
        }
    }

    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {
        return this.callback != null && this.callback.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened (int featureId, Menu menu) {
        return this.callback != null && this.callback.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed (int featureId, Menu menu) {
        this.callback.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel (int featureId, View view, Menu menu) {
        return this.callback != null && this.callback.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onSearchRequested () {
        return this.callback != null && this.callback.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested (SearchEvent searchEvent) {
        return this.callback != null && this.callback.onSearchRequested(searchEvent);
    }

    @Override
    public void onWindowAttributesChanged (WindowManager.LayoutParams attrs) {
        this.callback.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        Log.vBegin(TAG, "onWindowFocusChanged(" + hasFocus + ")");

        // Forwarded first, so the activity handles the focus change before the flags are
        // re-applied.
        this.callback.onWindowFocusChanged(hasFocus);

        if (hasFocus && this.decorView != null) {
            // Each focus gain queues one more delayed run 1000 ms later; earlier pending runs are
            // not replaced.
            this.decorView.postDelayed(this.delayedApply, 1000);
        }

        Log.vEnd(TAG, "void");
    }

    @Override
    public ActionMode onWindowStartingActionMode (ActionMode.Callback callback) {
        return this.callback != null ? this.callback.onWindowStartingActionMode(callback) : null;
    }

    @Override
    public ActionMode onWindowStartingActionMode (ActionMode.Callback callback, int type) {
        return this.callback != null ? this.callback.onWindowStartingActionMode(callback, type) : null;
    }

    // --- View.OnSystemUiVisibilityChangeListener

    @Override
    public void onSystemUiVisibilityChange (int visibility) {
        Log.vBegin(TAG, "onSystemUiVisibilityChange(" + visibility + ")");

        // The reported bits are ignored; the full flag set is rebuilt from the baseline, so bars
        // the system showed are hidden again.
        this.apply();

        Log.vEnd(TAG, "void");
    }
}
