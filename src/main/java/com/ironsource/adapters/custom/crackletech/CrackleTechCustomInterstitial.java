/*
 * Interstitial adapter: loadAd stores the activity, creates a core interstitial for the configured
 * unit, maps its callbacks onto the mediation listener and starts the load, and showAd shows the
 * ad on the stored activity once it is ready. The interstitialAd field is the shared state,
 * released and set to null after dismissal, a load failure or a show failure, so each show needs a
 * fresh load.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Arrays;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleInterstitialAd;
import tech.jalvalor.core_sdk.core.ErrorReporter;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;

public class CrackleTechCustomInterstitial extends BaseInterstitial<CrackleTechCustomAdapter> {

    /**
     * Kept from loadAd because showAd receives no activity; the ad itself is built with the
     * application context.
     */
    public Activity activity;
    public CrackleInterstitialAd interstitialAd;

    public CrackleTechCustomInterstitial(NetworkSettings settings) {
        super(settings);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        try {
            // Before the first load or after a release the field is null, so isReady throws
            // NullPointerException, which is reported and gives false.
            return interstitialAd.isReady();
        } catch (Throwable error) {
            ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
        }
        return false;
    }

    @Override
    public void loadAd(AdData adData, Activity activity, InterstitialAdListener listener) {
        try {
            ErrorReporter.INSTANCE.setB("2");
            CrackleMediationUtil.getInstance().setMediationData();

            this.activity = activity;
            String adUnitId = (String) adData.getConfiguration().get("adUnitId");
            // A missing adUnitId becomes the empty string rather than stopping the load.
            if (adUnitId == null) {
                adUnitId = "";
            }
            interstitialAd = new CrackleInterstitialAd(activity.getApplicationContext(), adUnitId);
            interstitialAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    // Close is signalled before end, then the instance is released, so
                    // isAdAvailable returns false until the next load.
                    listener.onAdClosed();
                    listener.onAdEnded();
                    if (interstitialAd != null) {
                        interstitialAd.releaseInstance();
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdDisplayed() {
                    // One core display event fires all four mediation callbacks, in this order.
                    listener.onAdOpened();
                    listener.onAdShowSuccess();
                    listener.onAdStarted();
                    listener.onAdVisible();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adsError.getCode(), adsError.getMessage());
                    if (interstitialAd != null) {
                        interstitialAd.releaseInstance();
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    listener.onAdShowFailed(adsError.getCode(), adsError.getMessage());
                    if (interstitialAd != null) {
                        interstitialAd.releaseInstance();
                        interstitialAd = null;
                    }
                }

                @Override
                public void onAdLoaded(double price) {
                    // The price from the core is not passed on; only success is signalled.
                    listener.onAdLoadSuccess();
                }
            });
            try {
                String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (floorPrice != null) {
                    // floorPrice is read as an integer in hundredths, e.g. "120" gives 1.2; a
                    // parse or cast error is reported and the load goes on without a floor.
                    interstitialAd.sfp((Integer.parseInt(floorPrice) / 100.00));
                }
            } catch (Throwable error) {
                ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            }
            interstitialAd.loadAd();
        } catch (Throwable error) {
            ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Failed to load interstitial ad");
        }
    }

    @Override
    public void showAd(AdData adData, InterstitialAdListener listener) {
        try {
            // A null activity, a null ad or an ad not yet ready each lead to the failure branch.
            if (activity != null && interstitialAd != null && interstitialAd.isReady()) {
                interstitialAd.showAd(activity);
            } else {
                // The message records both flags, e.g. "Activity exists = true and ad ready =
                // false"; the instance is then released, so a retry needs a new loadAd.
                ErrorReporter.INSTANCE.report("Failed to show interstitial ad. Activity exists = " + (activity != null) + " and ad ready = " + (interstitialAd != null && interstitialAd.isReady()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
                listener.onAdShowFailed(-1, "Failed to show interstitial ad");

                if (interstitialAd != null) {
                    interstitialAd.releaseInstance();
                    interstitialAd = null;
                }
            }
        } catch (Throwable error) {
            // Unlike the not-ready branch, this path keeps the instance.
            ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            listener.onAdShowFailed(-1, "Failed to show interstitial ad");
        }
    }
}
