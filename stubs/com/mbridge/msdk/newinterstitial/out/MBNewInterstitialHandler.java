// Stand-in for com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler of the Mintegral SDK (waterfall).
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

/**
 * Ignores the Context, which the SDK's handler uses.
 */
public final class MBNewInterstitialHandler extends StandInNewInterstitial {
    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public void load() {
        request(null);
    }

    public boolean isReady() {
        return ready();
    }

    public void show() {
        present();
    }
}
