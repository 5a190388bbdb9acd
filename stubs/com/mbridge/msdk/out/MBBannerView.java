// Stand-in for com.mbridge.msdk.out.MBBannerView of the Mintegral SDK: a banner view; a load answers on the main
// looper, the impression comes when the loaded view is first attached to a window, a click on performClick.
package com.mbridge.msdk.out;

import android.content.Context;
import android.widget.RelativeLayout;

import com.mbridge.msdk.StandIn;

public final class MBBannerView extends RelativeLayout {
    private String placementId;
    private String unitId;
    private BannerAdListener listener;
    private MBridgeIds ids;
    private boolean loaded;
    private boolean impressed;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
    }

    /**
     * Ignored here, so this banner never refreshes itself, whereas the Mintegral banner reloads on
     * the given interval.
     */
    public void setRefreshTime(int seconds) {
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        request(null);
    }

    public void loadFromBid(String token) {
        request(token);
    }

    public void release() {
        released = true;
    }

    private void request(String token) {
        String reason = StandIn.noFillReason(unitId, token);
        ids = new MBridgeIds(placementId, unitId, token);
        StandIn.post(() -> {
            if (listener == null || released) return;
            if (reason != null) {
                listener.onLoadFailed(ids, reason);
                return;
            }
            loaded = true;
            listener.onLoadSuccessed(ids);
            if (isAttachedToWindow()) impression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) impression();
    }

    @Override
    public boolean performClick() {
        if (loaded && !released && listener != null) {
            listener.onClick(ids);
            listener.onLeaveApp(ids);
        }
        return super.performClick();
    }

    private void impression() {
        if (impressed || released || listener == null) return;
        impressed = true;
        StandIn.post(() -> {
            listener.onLogImpression(ids);
            if (StandIn.clickOnShow()) performClick();
        });
    }
}
