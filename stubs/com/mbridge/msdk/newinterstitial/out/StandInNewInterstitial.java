// Part of the stand-in for the Mintegral SDK (no counterpart in the real SDK): what the waterfall and the
// bidding interstitial handlers share. A load answers on the main looper; a show reports show, (click,)
// video complete, then close.
package com.mbridge.msdk.newinterstitial.out;

import com.mbridge.msdk.StandIn;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;

public abstract class StandInNewInterstitial {
    private final String placementId;
    private final String unitId;
    private NewInterstitialListener listener;
    private MBridgeIds ids;
    private boolean ready;

    StandInNewInterstitial(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        ids = new MBridgeIds(placementId, unitId, null);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here, so muting never changes, whereas the Mintegral handlers set whether the video
     * plays muted.
     */
    public void playVideoMute(int mute) {
    }

    public void clearVideoCache() {
        ready = false;
    }

    void request(String token) {
        String reason = StandIn.noFillReason(unitId, token);
        ids = new MBridgeIds(placementId, unitId, token);
        StandIn.post(() -> {
            if (listener == null) return;
            if (reason != null) {
                listener.onResourceLoadFail(ids, reason);
                return;
            }
            ready = true;
            listener.onLoadCampaignSuccess(ids);
            listener.onResourceLoadSuccess(ids);
        });
    }

    boolean ready() {
        return ready;
    }

    void present() {
        NewInterstitialListener l = listener;
        if (l == null) return;
        if (!ready) {
            StandIn.post(() -> l.onShowFail(ids, "ad is not ready"));
            return;
        }
        ready = false;
        boolean click = StandIn.clickOnShow();
        StandIn.post(() -> {
            l.onAdShow(ids);
            if (click) l.onAdClicked(ids);
            l.onVideoComplete(ids);
        });
        StandIn.post(() -> l.onAdClose(ids, new RewardInfo(true)));
    }
}
