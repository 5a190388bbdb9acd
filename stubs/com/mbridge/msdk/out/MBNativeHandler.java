// Stand-in for com.mbridge.msdk.out.MBNativeHandler of the Mintegral SDK (waterfall).
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.Map;

public final class MBNativeHandler extends StandInNative {
    /**
     * The context is ignored in this stub, while the Mintegral SDK's handler uses it to load the
     * ad.
     */
    public MBNativeHandler(Map<String, Object> properties, Context context) {
        super(properties);
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        return properties(placementId, unitId);
    }

    public void load() {
        request(null);
    }

    public void release() {
        releaseAd();
    }
}
