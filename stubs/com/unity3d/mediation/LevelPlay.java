// Stand-in for com.unity3d.mediation.LevelPlay of the LevelPlay (ironSource) mediation host (not served by any registry): only the SDK version is asked for.
package com.unity3d.mediation;

public final class LevelPlay {
    private LevelPlay() {
    }

    public static String getSdkVersion() {
        // This is a fixed string here, while the real call reports the version of the linked SDK.
        return "8.7.0";
    }
}
