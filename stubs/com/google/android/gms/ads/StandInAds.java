// Part of the stand-in for the Google Mobile Ads SDK (no counterpart in the real SDK): how the
// stand-in answers a load (on the main looper; the ad's value is one impression at the price sent as "ct" or "fp" targeting).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.function.Consumer;

public final class StandInAds {
    private StandInAds() {
    }

    /** Posts the answer to a load: onFill, or onNoFill with code 3 while MobileAds.setNoFillForTesting(true). */
    public static void answer(String adUnitId, AdManagerAdRequest request, Runnable onFill, Consumer<LoadAdError> onNoFill) {
        boolean noFill = MobileAds.noFill;
        post(() -> {
            if (noFill) {
                onNoFill.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null,
                        new ResponseInfo(adUnitId, request)));
            } else {
                onFill.run();
            }
        });
    }

    /**
     * The ad's value: one impression at the CPM sent in the request's "ct" (or "fp") targeting
     * (hundredths), i.e. CPM / 1000, in micros.
     */
    public static AdValue value(AdManagerAdRequest request) {
        String ct = request.getCustomTargeting().getString("ct", request.getCustomTargeting().getString("fp"));
        return new AdValue(ct == null ? 0L : Long.parseLong(ct) * 10L);
    }

    public static boolean clickOnShow() {
        return MobileAds.clickOnShow;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
