// Stand-in for com.mbridge.msdk.out.MBSplashHandler of the Mintegral SDK: a preload answers on the main looper
// (reqType 1); a show puts the splash view in the container and reports shown, (click,) one tick, then
// dismiss by countdown end (type 2), removing the view.
package com.mbridge.msdk.out;

import android.view.View;
import android.view.ViewGroup;

import com.mbridge.msdk.StandIn;

public final class MBSplashHandler {
    private final String placementId;
    private final String unitId;
    private MBSplashLoadListener loadListener;
    private MBSplashShowListener showListener;
    private MBridgeIds ids;
    private String readyToken;
    private boolean ready;
    private boolean destroyed;

    public MBSplashHandler(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        ids = new MBridgeIds(placementId, unitId, null);
    }

    public void setSplashLoadListener(MBSplashLoadListener listener) {
        loadListener = listener;
    }

    public void setSplashShowListener(MBSplashShowListener listener) {
        showListener = listener;
    }

    public void preLoad() {
        request(null);
    }

    public void preLoadByToken(String token) {
        request(token);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isReady(String token) {
        return ready && token != null && token.equals(readyToken);
    }

    public void show(ViewGroup container) {
        present(container, isReady());
    }

    public void show(ViewGroup container, String token) {
        present(container, isReady(token));
    }

    public void onDestroy() {
        destroyed = true;
        ready = false;
    }

    private void request(String token) {
        String reason = StandIn.noFillReason(unitId, token);
        ids = new MBridgeIds(placementId, unitId, token);
        StandIn.post(() -> {
            if (loadListener == null || destroyed) return;
            if (reason != null) {
                loadListener.onLoadFailed(ids, reason, 1);
                return;
            }
            ready = true;
            readyToken = token;
            loadListener.onLoadSuccessed(ids, 1);
        });
    }

    private void present(ViewGroup container, boolean canShow) {
        MBSplashShowListener l = showListener;
        if (l == null) return;
        if (!canShow || destroyed) {
            StandIn.post(() -> l.onShowFailed(ids, "ad is not ready"));
            return;
        }
        ready = false;
        // A blank View takes the place of the ad creative that the Mintegral SDK would render in
        // the container.
        View splash = new View(container.getContext());
        container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        boolean click = StandIn.clickOnShow();
        StandIn.post(() -> {
            l.onShowSuccessed(ids);
            if (click) l.onAdClicked(ids);
            // Only one tick, fixed at 5000 ms, is sent here, while the Mintegral SDK sends ticks
            // repeatedly as its countdown runs.
            l.onAdTick(ids, 5000L);
        });
        StandIn.post(() -> {
            container.removeView(splash);
            l.onDismiss(ids, 2);
        });
    }
}
