/*
 * Implements the empty NativeAdCallback marker, so it has no methods of its own. Its whole effect
 * happens at construction.
 */
package tech.jalvalor.cracklertbsdk.ads;

import tech.jalvalor.cracklertbsdk.core.domain.native_.NativeAdCallback;

/**
 * Native ad callback created for a CrackleRtbNative.
 */
public final class CrackleRtbNativeBinder implements NativeAdCallback {

    /**
     * Calls CrackleRtbNative.getAdData on the given ad fifteen times in a row. Each result is
     * discarded, and no reference to the ad is kept.
     */
    public CrackleRtbNativeBinder(CrackleRtbNative nativeAd) {
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
        CrackleRtbNative.getAdData(nativeAd);
    }
}
