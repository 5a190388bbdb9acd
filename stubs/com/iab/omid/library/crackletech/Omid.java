/*
 * Stand-in for the Open Measurement SDK (com.iab.omid.library.crackletech), which no registry serves:
 * only the public members the RTB SDK calls; measurement itself is inert.
 */
package com.iab.omid.library.crackletech;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
