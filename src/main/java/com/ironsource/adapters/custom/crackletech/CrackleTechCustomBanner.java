/*
 * Banner adapter: loadAd builds a core ad view, maps the mediation size onto a core AdSize, wires
 * the core listener to the mediation listener, applies optional adUnitId and floorPrice from the
 * network configuration, and starts the load. destroyAd releases the view. Errors are reported
 * with the "adapter=s2&av=" tag plus the adapter version and, during loading, turned into a
 * no-fill load failure.
 */
package com.ironsource.adapters.custom.crackletech;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.adunit.adapter.BaseBanner;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.util.Arrays;

import tech.jalvalor.core_sdk.AdSize;
import tech.jalvalor.core_sdk.AdsError;
import tech.jalvalor.core_sdk.ads.CrackleMediationAdView;
import tech.jalvalor.core_sdk.core.ErrorReporter;
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener;

public class CrackleTechCustomBanner extends BaseBanner<CrackleTechCustomAdapter> {

    /**
     * Holds only the latest view; each loadAd replaces it, and destroyAd acts on whichever one is
     * held then.
     */
    public CrackleMediationAdView adView;

    public CrackleTechCustomBanner(NetworkSettings settings) {

        super(settings);
    }

    @Override
    public void loadAd(AdData adData, Activity activity, ISBannerSize size, BannerAdListener listener) {
        try {
            ErrorReporter.INSTANCE.setB("2");
            CrackleMediationUtil.getInstance().setMediationData();
            adView = new CrackleMediationAdView(activity);
            // Sizes are compared by reference to three predefined constants; any other object
            // falls to the CUSTOM branch with its own width and height, e.g. 320 by 50 gives new
            // AdSize.CUSTOM(320, 50).
            if (size == ISBannerSize.BANNER) {
                adView.setAdSizes(AdSize.BANNER.INSTANCE);
            } else if (size == ISBannerSize.LARGE) {
                adView.setAdSizes(AdSize.LARGE.INSTANCE);
            } else if (size == ISBannerSize.RECTANGLE) {
                adView.setAdSizes(AdSize.RECTANGLE.INSTANCE);
            } else {
                adView.setAdSizes(new AdSize.CUSTOM(size.getWidth(), size.getHeight()));
            }
            adView.setListener(new CrackleAdViewAdListener() {
                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }

                @Override
                public void onAdFailedToLoad(AdsError adsError) {
                    // Every core load failure becomes NO_FILL, keeping the core's own code and
                    // message.
                    listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, adsError.getCode(), adsError.getMessage());
                }

                @Override
                public void onAdLoaded(double price) {
                    try {
                        // The view is fetched only on success and centered at wrap size; a throw
                        // here turns the success into a load failure.
                        listener.onAdLoadSuccess(adView.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    } catch (Throwable error) {
                        ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
                        listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Failed to load banner ad");
                    }
                }
            });

            // Configuration errors, including a non-String value failing the cast, are reported
            // but don't stop the load; adUnitId is applied first, so a bad floor still leaves the
            // unit set.
            try {
                String adUnitId = (String) adData.getConfiguration().get("adUnitId");
                if (adUnitId != null) {
                    adView.setAdUnit(adUnitId);
                }
                String floorPrice = (String) adData.getConfiguration().get("floorPrice");
                if (floorPrice != null) {
                    // The floor is an integer string in hundredths, e.g. "250" gives 250 / 100.00
                    // = 2.5; a value such as "2.5" throws NumberFormatException, is reported, and
                    // the ad loads without a floor.
                    adView.sfp((Integer.parseInt(floorPrice) / 100.00));
                }
            } catch (Throwable error) {
                ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            }

            adView.loadAd();

        } catch (Throwable error) {
            // Failures here are reported through ErrorReporter, and to the listener as a failed load.
            ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL, -1, "Failed to load banner ad");
        }
    }

    @Override
    public void destroyAd(AdData adData) {
        try {
            // Null before any load; the field still holds the view after destroy.
            if (adView != null)
                adView.destroy();
        } catch (Throwable error) {
            ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
        }
    }
}
