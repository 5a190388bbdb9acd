/*
 * Adapts a CrackleRewardedAd to the ironSource rewarded-video adapter. loadAd builds a fresh ad,
 * maps its callbacks onto the mediation listener and starts loading. showAd shows that ad on the
 * activity saved during load, and isAdAvailable asks the ad whether it is ready. The shared
 * rewardedAd field is released and nulled after dismissal, load failure or show failure, so
 * another loadAd is needed before the next show. Each of the three ad methods catches Throwable,
 * reports the stack trace and returns a failure result instead of throwing.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Arrays;

import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleRewardedAd;
import tech.jalvalor.core_sdk.core.ErrorReporter;
import tech.jalvalor.core_sdk.listener.CrackleAdListener;

public class CrackleTechCustomRewardedVideo extends BaseRewardedVideo<CrackleTechCustomAdapter> {

    /**
     * Null before the first load and after any release. While it is null, isReady throws inside
     * isAdAvailable, which then reports the error and returns false.
     */
    public CrackleRewardedAd rewardedAd;

    /**
     * Kept from loadAd because showAd is not given an activity of its own.
     */
    public Activity activity;

    public CrackleTechCustomRewardedVideo(NetworkSettings networkSettings) {
        super(networkSettings);
    }

    @Override
    public boolean isAdAvailable(AdData adData) {
        try {
            return rewardedAd.isReady();
        } catch (Throwable t) {
            ErrorReporter.INSTANCE.report(Arrays.toString(t.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            return false;
        }
    }

    @Override
    public void loadAd(AdData adData, Activity activity, RewardedVideoAdListener listener) {
        try {
            ErrorReporter.INSTANCE.setB("2");
            CrackleMediationUtil.getInstance().setMediationData();

            this.activity = activity;
            // A missing adUnitId becomes an empty string, so the ad is still built rather than
            // failing here.
            String adUnitId = (String) adData.getConfiguration().get("adUnitId");
            if (adUnitId == null) {
                adUnitId = "";
            }
            // Built on the application context; the activity is only used later, by showAd.
            rewardedAd = new CrackleRewardedAd(activity.getApplicationContext(), adUnitId);
            rewardedAd.setListener(new CrackleAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

                @Override
                public void onAdDismissed() {
                    // Close and end are reported before release, so isAdAvailable returns false
                    // until the next load.
                    listener.onAdClosed();
                    listener.onAdEnded();
                    if(rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdDisplayed() {
                    // One display event is reported to the listener as opened, show success,
                    // started and visible, in that order.
                    listener.onAdOpened();
                    listener.onAdShowSuccess();
                    listener.onAdStarted();
                    listener.onAdVisible();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every load failure from the ad is reported as no-fill, with the ad's own
                    // code and message passed through.
                    listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adsError.getCode(), adsError.getMessage());
                    if(rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdFailedToShow(AdsError adsError) {
                    listener.onAdShowFailed(adsError.getCode(), adsError.getMessage());
                    if(rewardedAd != null) {
                        rewardedAd.releaseInstance();
                        rewardedAd = null;
                    }
                }

                @Override
                public void onAdLoaded(double price) {
                    // The price given with the load is not forwarded; only success is reported.
                    listener.onAdLoadSuccess();
                }
            });

            // Any reward event triggers onAdRewarded; the reward's contents are not passed on.
            rewardedAd.setRewardedListener(reward -> listener.onAdRewarded());

            // This step has its own catch, so a malformed floor is reported but loading still goes
            // ahead without one.
            try {
                String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (floorPrice != null) {
                    // The configured value is read as hundredths: "250" becomes 2.5. A value like
                    // "2.5" makes parseInt throw.
                    rewardedAd.sfp(Integer.parseInt(floorPrice) / 100.0);
                }
            } catch (Throwable t) {
                ErrorReporter.INSTANCE.report(Arrays.toString(t.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            }

            rewardedAd.loadAd();
        } catch (Throwable t) {
            ErrorReporter.INSTANCE.report(Arrays.toString(t.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            // Any setup exception is mapped to no-fill with code -1.
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Failed to load rewarded ad");
        }
    }

    @Override
    public void showAd(AdData adData, RewardedVideoAdListener listener) {
        try {
            // All three conditions must hold, and isReady is only asked once the ad exists.
            if (activity != null && rewardedAd != null && rewardedAd.isReady()) {
                rewardedAd.showAd(activity);
            } else {
                ErrorReporter.INSTANCE.report("Failed to show rewarded ad. Activity exists = " + (activity != null)
                        + " and ad ready = " + (rewardedAd != null && rewardedAd.isReady()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
                listener.onAdShowFailed(-1, "Failed to show rewarded ad");
                // A not-ready ad is released as well, so a new loadAd is required.
                if(rewardedAd != null) {
                    rewardedAd.releaseInstance();
                    rewardedAd = null;
                }
            }
        } catch (Throwable t) {
            ErrorReporter.INSTANCE.report(Arrays.toString(t.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            listener.onAdShowFailed(-1, "Failed to show rewarded ad");
        }
    }
}
