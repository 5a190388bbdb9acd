// Stand-in for com.mbridge.msdk.out.MBBidNativeHandler of the Mintegral SDK (bidding).
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.Map;

/**
 * Ignores the Context argument, which the SDK's handler uses.
 */
public final class MBBidNativeHandler extends StandInNative {
    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        super(properties);
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        return properties(placementId, unitId);
    }

    public void bidLoad(String token) {
        request(token);
    }

    public void bidRelease() {
        releaseAd();
    }
}
