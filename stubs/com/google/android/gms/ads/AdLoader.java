// Stand-in for com.google.android.gms.ads.AdLoader of the Google Mobile Ads SDK: answers with a banner view
// when banner sizes were asked for, else with a native ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader {
    private final Builder b;

    private AdLoader(Builder b) {
        this.b = b;
    }

    public void loadAd(AdManagerAdRequest request) {
        AdListener listener = b.adListener;
        // With both listeners set, this always loads a banner view, while the SDK serves whichever
        // format wins.
        if (b.viewListener != null) {
            AdManagerAdView view = new AdManagerAdView(b.context);
            view.setAdUnitId(b.adUnitId);
            view.setAdSizes(b.sizes);
            view.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    b.viewListener.onAdManagerAdViewLoaded(view);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    listener.onAdFailedToLoad(error);
                }

                @Override
                public void onAdImpression() {
                    listener.onAdImpression();
                }

                @Override
                public void onAdClicked() {
                    listener.onAdClicked();
                }
            });
            view.loadAd(request);
        } else {
            StandInAds.answer(b.adUnitId, request,
                    () -> b.nativeListener.onNativeAdLoaded(new NativeAd(b.context, b.adUnitId, request, listener)),
                    listener::onAdFailedToLoad);
        }
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener viewListener;
        private AdSize[] sizes;
        private AdListener adListener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            viewListener = listener;
            this.sizes = sizes;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // The options are dropped here, while the SDK applies them to the native ads it loads.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
