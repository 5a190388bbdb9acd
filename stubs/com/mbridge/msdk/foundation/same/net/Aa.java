// Stand-in for com.mbridge.msdk.foundation.same.net.Aa of the Mintegral SDK: the project hands it the
// mediation name through the static b(String), found by reflection.
package com.mbridge.msdk.foundation.same.net;

public final class Aa {
    private static String mediationName;

    private Aa() {
    }

    private static void b(String name) {
        mediationName = name;
    }
}
