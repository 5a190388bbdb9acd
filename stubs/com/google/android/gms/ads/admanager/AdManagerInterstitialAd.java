// Stand-in for com.google.android.gms.ads.admanager.AdManagerInterstitialAd of the Google Mobile Ads SDK.
package com.google.android.gms.ads.admanager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.StandInFullScreenAd;

/**
 * load ignores its Context, unlike the SDK, which rejects a null context.
 */
public final class AdManagerInterstitialAd extends StandInFullScreenAd {
    private AdManagerInterstitialAd(String adUnitId, AdManagerAdRequest request) {
        super(adUnitId, request);
    }

    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            AdManagerInterstitialAdLoadCallback callback) {
        answer(new AdManagerInterstitialAd(adUnitId, request), adUnitId, request, callback);
    }

    public void show(Activity activity) {
        present(activity, null);
    }
}
