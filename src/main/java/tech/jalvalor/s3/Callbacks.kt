/*
 * Declares internal aliases so code in tech.jalvalor.s3 can use format-specific names for the
 * shared callback classes of tech.jalvalor.ads. An alias adds no new type. Every name mapped to
 * FullScreenCallback, for example, is that same class, so a change to it affects every format at
 * once, and overloads cannot tell the aliases apart.
 */
package tech.jalvalor.s3

import tech.jalvalor.ads.FullScreenCallback
import tech.jalvalor.ads.FullScreenNativeListener
import tech.jalvalor.ads.InterstitialRewardCallback
import tech.jalvalor.ads.ViewAdListener

// ZZS17 runs the same Google Mobile Ads callbacks as ZZS3 (package tech.jalvalor.ads), under the
// names its calls give them.
internal typealias RewardedLoadCallback = tech.jalvalor.ads.RewardedLoadCallback
internal typealias InterstitialLoadCallback = tech.jalvalor.ads.InterstitialLoadCallback
/**
 * The alias name and its target name do not match, so trace behaviour through
 * AdManagerRewardedLoadCallback.
 */
internal typealias RewardedInterstitialFromRewardedCallback = tech.jalvalor.ads.AdManagerRewardedLoadCallback
internal typealias RewardedInterstitialInterstitialCallback = tech.jalvalor.ads.RewardedInterstitialAdManagerCallback
internal typealias RewardedInterstitialLoadCallback = tech.jalvalor.ads.RewardedInterstitialLoadCallback
internal typealias RewardedInterstitialFailureCallback = tech.jalvalor.ads.RewardedInterstitialManagerLoadCallback

/**
 * These five full-screen names are one class and can be used interchangeably.
 */
internal typealias AppOpenFullScreenCallback = FullScreenCallback
internal typealias InterstitialFullScreenCallback = FullScreenCallback
internal typealias RewardedFullScreenCallback = FullScreenCallback
internal typealias RewardedInterstitialFullScreenCallback = FullScreenCallback
internal typealias RewardedInterstitialOnlyFullScreenCallback = FullScreenCallback
/**
 * The two Ad Manager rewarded names share InterstitialRewardCallback rather than
 * FullScreenCallback.
 */
internal typealias AdManagerRewardedFullScreenCallback = InterstitialRewardCallback
internal typealias AdManagerRewardedInterstitialFullScreenCallback = InterstitialRewardCallback

/**
 * All four full-screen native names are the same FullScreenNativeListener.
 */
internal typealias AppOpenNativeAdListener = FullScreenNativeListener
internal typealias InterstitialNativeAdListener = FullScreenNativeListener
internal typealias RewardedNativeAdListener = FullScreenNativeListener
internal typealias RewardedInterstitialNativeAdListener = FullScreenNativeListener
/**
 * Native, banner, banner failure and unified loads all go through one ViewAdListener class.
 */
internal typealias NativeLoadCallback = ViewAdListener
internal typealias BannerLoadCallback = ViewAdListener
internal typealias BannerNativeFailedListener = ViewAdListener
internal typealias UnifiedLoadCallback = ViewAdListener
/**
 * This is MediaPlaceholderView under another name.
 */
internal typealias PlaceholderView = tech.jalvalor.ads.MediaPlaceholderView
