// Stand-in for com.google.android.gms.ads.nativead.NativeAd of the Google Mobile Ads SDK. Its assets come
// from the request: the ad unit as headline, the targeting as body, the app as advertiser.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String advertiser;
    private final Image image;
    private final ResponseInfo responseInfo;
    private final AdValue value;
    final AdListener listener;
    private OnPaidEventListener paidListener;
    private boolean impressed;
    boolean destroyed;

    /** Stand-in only: made by AdLoader when a native ad fills. */
    public NativeAd(Context context, String adUnitId, AdManagerAdRequest request, AdListener listener) {
        headline = adUnitId;
        body = request.getCustomTargeting().toString();
        advertiser = context.getPackageName();
        // The icon and the only image are the same solid colour, with red taken from the low byte
        // of the ad unit id's hash, and a null Uri; in the SDK, images come from the ad response.
        image = new Image(new ColorDrawable(Color.rgb(adUnitId.hashCode() & 0xff, 128, 128)),
                null);
        responseInfo = new ResponseInfo(adUnitId, request);
        value = StandInAds.value(request);
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getStore() {
        return null;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return image;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public MediaContent getMediaContent() {
        // Always reports no video and returns a new object on each call, whereas the SDK reports
        // whether the served ad has video.
        return () -> false;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    void impression() {
        if (impressed || destroyed) return;
        impressed = true;
        StandInAds.post(() -> {
            listener.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(value);
        });
    }

    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
