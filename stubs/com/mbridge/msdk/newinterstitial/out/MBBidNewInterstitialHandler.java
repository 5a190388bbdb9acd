// Stand-in for com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler of the Mintegral SDK (bidding).
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

/**
 * Ignores the Context argument, which the SDK's handler uses.
 */
public final class MBBidNewInterstitialHandler extends StandInNewInterstitial {
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {
        super(placementId, unitId);
    }

    public void loadFromBid(String token) {
        request(token);
    }

    public boolean isBidReady() {
        return ready();
    }

    public void showFromBid() {
        present();
    }
}
