/*
 * A Unity native activity that keeps a static registry of ActivityListener objects, one per
 * activity, plus a global low-profile setting that each listener reads in its apply. add wraps an
 * activity only on Ice Cream Sandwich or later, and only once per activity. remove and clear close
 * listeners before dropping them. The activity registers itself on create and closes every
 * registered listener on destroy. All of this state is static and shared by every instance.
 */
package com.vallelio.immersivemode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyCharacterMap;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ImmersiveMode extends UnityPlayerNativeActivity {
    private static final String TAG = "ImmersiveMode";
    /**
     * Starts true in the static block below; ActivityListener.apply reads it on each call.
     */
    private static boolean lowProfile;
    private static ArrayList<ActivityListener> listeners;

    static {
        Log.vBegin(TAG, "static");

        ImmersiveMode.listeners = new ArrayList<ActivityListener>();
        ImmersiveMode.lowProfile = true;

        Log.vEnd(TAG, "void");
    }

    public static boolean isLowProfile () {
        return ImmersiveMode.lowProfile;
    }

    /**
     * Only stores the value; windows change at their next apply, or at once through the static
     * apply below.
     */
    public static void setLowProfile (boolean lowProfile) {
        ImmersiveMode.lowProfile = lowProfile;
    }

    public static boolean add (Activity activity) {
        Log.vBegin(TAG, "add(" + activity + ")");

        boolean done = false;

        // Returns false for a null activity, API levels below Ice Cream Sandwich, or an activity
        // that already has a listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && activity != null && ImmersiveMode.listeners != null && !ImmersiveMode.contains(activity)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setImmersive(true);
            }

            // ArrayList.add always returns true, so done is true whenever this line runs.
            done = ImmersiveMode.listeners.add(new ActivityListener(activity));
        }

        Log.vEnd(TAG, done);

        return done;
    }

    public static boolean addCurrentActivity () {
        Log.vBegin(TAG, "addCurrentActivity()");

        // If UnityPlayer.currentActivity is null, add returns false.
        boolean done = ImmersiveMode.add(UnityPlayer.currentActivity);

        Log.vEnd(TAG, done);

        return done;
    }

    public static boolean clear () {
        Log.vBegin(TAG, "clear()");

        boolean done = false;

        if (ImmersiveMode.listeners != null && ImmersiveMode.listeners.size() > 0) {
            // Each listener is closed before the list is emptied; returns false when there was
            // nothing to clear.
            for (ActivityListener listener : ImmersiveMode.listeners) {
                listener.close();
            }

            ImmersiveMode.listeners.clear();

            done = true;
        }

        Log.vEnd(TAG, done);

        return done;
    }

    public static boolean contains (Activity activity) {
        Log.vBegin(TAG, "contains(" + activity + ")");

        boolean contains = activity != null && ImmersiveMode.findListener(activity) != null;

        Log.vEnd(TAG, contains);

        return contains;
    }

    public static boolean containsCurrentActivity () {
        Log.vBegin(TAG, "containsCurrentActivity()");

        boolean contains = ImmersiveMode.contains(UnityPlayer.currentActivity);

        Log.vEnd(TAG, contains);

        return contains;
    }

    public static boolean deviceHasKey (int keyCode) {
        return KeyCharacterMap.deviceHasKey(keyCode);
    }

    private static ActivityListener findListener (Activity activity) {
        Log.vBegin(TAG, "findListener(" + activity + ")");

        ActivityListener found = null;

        if (ImmersiveMode.listeners != null && activity != null) {
            for (ActivityListener listener : ImmersiveMode.listeners) {
                // The loop does not stop at a match, so the last matching listener is returned;
                // add keeps at most one per activity.
                if (activity.equals(listener.getActivity())) {
                    found = listener;
                }
            }
        }

        Log.vEnd(TAG, found);

        return found;
    }

    public static boolean remove (Activity activity) {
        Log.vBegin(TAG, "remove(" + activity + ")");

        boolean done = false;
        ActivityListener listener = ImmersiveMode.findListener(activity);

        if (listener != null) {
            listener.close();

            // Removed by object identity after close, so the listener is no longer reachable
            // through the registry.
            ImmersiveMode.listeners.remove(listener);

            done = true;
        }

        Log.vEnd(TAG, done);

        return done;
    }

    public static boolean removeCurrentActivity () {
        Log.vBegin(TAG, "removeCurrentActivity()");

        boolean done = ImmersiveMode.remove(UnityPlayer.currentActivity);

        Log.vEnd(TAG, done);

        return done;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        Log.vBegin(TAG, "onCreate(" + savedInstanceState + ")");

        super.onCreate(savedInstanceState);

        ImmersiveMode.addCurrentActivity();

        Log.vEnd(TAG, "void");
    }

    @Override
    public void onDestroy () {
        Log.vBegin(TAG, "onDestroy()");

        super.onDestroy();

        // Closes every registered listener, not only the one for this activity.
        ImmersiveMode.clear();

        Log.vEnd(TAG, "void");
    }

    static void apply () {
        Log.vBegin(TAG, "apply()");

        // Each listener touches its views, so this belongs on the UI thread.
        for (ActivityListener listener : ImmersiveMode.listeners) {
            listener.apply();
        }

        Log.vEnd(TAG, "void");
    }
}
