// Stand-in for com.google.android.gms.ads.admanager.AdManagerAdView of the Google Mobile Ads SDK: a banner
// view; its impression and paid event come when it is first attached to a window, a click on performClick.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

public final class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener = new AdListener() {
    };
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private AdValue value;
    private boolean impressed;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... sizes) {
        adSizes = sizes;
    }

    public AdSize getAdSize() {
        return adSizes.length == 0 ? null : adSizes[0];
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void loadAd(AdManagerAdRequest request) {
        StandInAds.answer(adUnitId, request, () -> {
            responseInfo = new ResponseInfo(adUnitId, request);
            value = StandInAds.value(request);
            adListener.onAdLoaded();
            if (isAttachedToWindow()) impression();
        }, error -> adListener.onAdFailedToLoad(error));
    }

    public void destroy() {
        // Only sets a flag that stops later impressions and clicks from being reported, whereas
        // the SDK's destroy tears the banner down.
        destroyed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (value != null) impression();
    }

    @Override
    public boolean performClick() {
        // Only calls the listener's onAdClicked; a click in the SDK also opens the ad's
        // destination.
        if (value != null && !destroyed) adListener.onAdClicked();
        return super.performClick();
    }

    private void impression() {
        if (impressed || destroyed) return;
        impressed = true;
        StandInAds.post(() -> {
            adListener.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(value);
            if (StandInAds.clickOnShow()) performClick();
        });
    }
}
