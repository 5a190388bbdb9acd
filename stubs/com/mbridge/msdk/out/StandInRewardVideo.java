// Part of the stand-in for the Mintegral SDK (no counterpart in the real SDK): what the waterfall and the
// bidding rewarded video handlers share. A load answers on the main looper; a show reports show, (click,)
// video complete, then close with the reward info of a complete view.
package com.mbridge.msdk.out;

import com.mbridge.msdk.StandIn;

public abstract class StandInRewardVideo {
    private final String placementId;
    private final String unitId;
    private RewardVideoListener listener;
    private MBridgeIds ids;
    private boolean ready;

    StandInRewardVideo(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        ids = new MBridgeIds(placementId, unitId, null);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    /**
     * The body is empty, so the mute setting is ignored here, whereas the Mintegral SDK uses it to
     * decide whether the video plays muted.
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
                listener.onVideoLoadFail(ids, reason);
                return;
            }
            ready = true;
            listener.onLoadSuccess(ids);
            listener.onVideoLoadSuccess(ids);
        });
    }

    boolean ready() {
        return ready;
    }

    void present() {
        RewardVideoListener l = listener;
        if (l == null) return;
        if (!ready) {
            StandIn.post(() -> l.onShowFail(ids, "ad is not ready"));
            return;
        }
        ready = false;
        boolean click = StandIn.clickOnShow();
        StandIn.post(() -> {
            l.onAdShow(ids);
            if (click) l.onVideoAdClicked(ids);
            l.onVideoComplete(ids);
        });
        StandIn.post(() -> l.onAdClose(ids, new RewardInfo(true)));
    }
}
