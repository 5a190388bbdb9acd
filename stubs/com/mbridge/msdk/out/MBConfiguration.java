// Stand-in for com.mbridge.msdk.out.MBConfiguration of the Mintegral SDK (SDK_VERSION is read by reflection).
package com.mbridge.msdk.out;

public final class MBConfiguration {
    public static final String SDK_VERSION = "MAL_17.0.91";

    private MBConfiguration() {
    }
}
