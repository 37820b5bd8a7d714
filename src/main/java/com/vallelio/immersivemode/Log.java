/*
 * An indented verbose logger: vBegin logs and then indents, and vEnd unindents and then logs, so
 * nested pairs indent two spaces per level. Because enabled is false, nothing is written, but the
 * depth is still tracked.
 */
package com.vallelio.immersivemode;

public class Log {
    private final static boolean enabled = false;
    private static int logDepth = 0;

    public static void vBegin (String tag, Object value) {
        Log.v(tag, value);

        Log.logDepth++;
    }

    public static void vEnd (String tag, Object value) {
        Log.logDepth--;

        Log.v(tag, value);
    }

    public static void v (String tag, Object value) {
        if (Log.enabled) {
            StringBuilder line = new StringBuilder();

            for (int i = 0; i < Log.logDepth; i++) {
                line.append("  ");
            }

            android.util.Log.v(tag, line.append(value).toString());
        }
    }
}
