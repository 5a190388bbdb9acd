// Part of the stand-in for the Google Mobile Ads SDK (no counterpart in the real SDK): what the four
// full-screen ads (app open, interstitial, rewarded, rewarded interstitial) share.
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class StandInFullScreenAd {
    private final AdValue value;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId, AdManagerAdRequest request) {
        value = StandInAds.value(request);
        responseInfo = new ResponseInfo(adUnitId, request);
    }

    /** Answers the load on the main looper with this ad, or no fill. */
    protected static <T extends StandInFullScreenAd> void answer(T ad, String adUnitId, AdManagerAdRequest request,
                                                                AdLoadCallback<T> callback) {
        StandInAds.answer(adUnitId, request, () -> callback.onAdLoaded(ad), callback::onAdFailedToLoad);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    /** Shown, impression, paid event, (click,) reward, then dismissed; a second show fails. */
    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // The activity is never used and nothing is displayed, unlike the SDK, which opens its own
        // full-screen ad screen; here the callbacks are only posted to the main looper.
        FullScreenContentCallback cb = callback;
        if (shown) {
            StandInAds.post(() -> {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            });
            return;
        }
        shown = true;
        boolean click = StandInAds.clickOnShow();
        StandInAds.post(() -> {
            if (cb != null) cb.onAdShowedFullScreenContent();
            if (cb != null) cb.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(value);
            if (click && cb != null) cb.onAdClicked();
        });
        StandInAds.post(() -> {
            // The reward is always an amount of 1 of type "reward", whereas the SDK hands over the
            // amount and type that the served ad carries.
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem() {
                @Override
                public int getAmount() {
                    return 1;
                }

                @Override
                public String getType() {
                    return "reward";
                }
            });
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
