package com.vallelio.immersivemode;

/**
 * Every method body is empty, so calls into this class have no effect.
 */
public class Log {
    private final static boolean enabled = false;
    private static int logDepth = 0;

    public static void vBegin (String tag, Object value) {
    }

    public static void vEnd (String tag, Object value) {
    }

    public static void v (String tag, Object value) {
    }
}
