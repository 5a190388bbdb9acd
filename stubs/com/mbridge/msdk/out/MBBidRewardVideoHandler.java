// Stand-in for com.mbridge.msdk.out.MBBidRewardVideoHandler of the Mintegral SDK (bidding).
package com.mbridge.msdk.out;

import android.content.Context;

/**
 * Ignores the Context, which the SDK's handler uses.
 */
public final class MBBidRewardVideoHandler extends StandInRewardVideo {
    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {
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
