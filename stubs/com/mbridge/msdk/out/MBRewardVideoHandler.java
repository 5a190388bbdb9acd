// Stand-in for com.mbridge.msdk.out.MBRewardVideoHandler of the Mintegral SDK (waterfall).
package com.mbridge.msdk.out;

import android.content.Context;

public final class MBRewardVideoHandler extends StandInRewardVideo {
    /**
     * The context is ignored in this stub, while the Mintegral SDK's handler keeps it for loading
     * and showing.
     */
    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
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
