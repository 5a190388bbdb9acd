// Part of the stand-in for the Mintegral SDK (no counterpart in the real SDK): what the waterfall and the
// bidding native handlers share. A load answers on the main looper with one campaign; a registered view logs
// the impression when it is (or gets) attached to a window, and a click on it reports onAdClick.
package com.mbridge.msdk.out;

import android.view.View;

import com.mbridge.msdk.StandIn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInNative {
    private final String placementId;
    private final String unitId;
    private NativeListener.NativeAdListener listener;
    private boolean impressed;
    private boolean released;

    StandInNative(Map<String, Object> properties) {
        placementId = (String) properties.get("placement_id");
        unitId = (String) properties.get("unit_id");
    }

    static Map<String, Object> properties(String placementId, String unitId) {
        Map<String, Object> map = new HashMap<>();
        map.put("placement_id", placementId);
        map.put("unit_id", unitId);
        return map;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void registerView(View view, Campaign campaign) {
        registerView(view, Collections.singletonList(view), campaign);
    }

    public void registerView(View view, List<View> clickableViews, Campaign campaign) {
        for (View v : clickableViews) {
            v.setOnClickListener(clicked -> {
                if (!released && listener != null) listener.onAdClick(campaign);
            });
        }
        if (view.isAttachedToWindow()) {
            impression(clickableViews);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    impression(clickableViews);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    void request(String token) {
        String reason = StandIn.noFillReason(unitId, token);
        StandIn.post(() -> {
            if (listener == null || released) return;
            if (reason != null) {
                listener.onAdLoadError(reason);
                return;
            }
            listener.onAdLoaded(Collections.singletonList(new Campaign(placementId, unitId)), 0);
        });
    }

    void releaseAd() {
        released = true;
    }

    private void impression(List<View> clickableViews) {
        if (impressed || released || listener == null) return;
        impressed = true;
        StandIn.post(() -> {
            listener.onLoggingImpression(1);
            if (StandIn.clickOnShow() && !clickableViews.isEmpty()) clickableViews.get(0).performClick();
        });
    }
}
