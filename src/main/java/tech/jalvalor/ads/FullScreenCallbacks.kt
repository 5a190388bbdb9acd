/*
 * Adapts Google Mobile Ads full-screen content callbacks to the core's `CrackleAdListener`. An
 * open class forwards display, dismissal, click and show-failure events, and sends the impression
 * to the core's lambda instead of the listener. A subclass adds a default reward on dismissal. The
 * type aliases give each ad kind its own callback name while they all share these two classes.
 */
package tech.jalvalor.ads

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Passes a shown full-screen ad's events on to the core's listener. [onImpression] is the lambda
 * the core hands to show, which it runs when the ad makes its impression.
 */
internal open class FullScreenCallback(
    private val listener: CrackleAdListener,
    private val owner: SSP,
    private val onImpression: () -> Unit,
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        listener.onAdDisplayed()
    }

    override fun onAdDismissedFullScreenContent() {
        listener.onAdDismissed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        // The failure is reported with the SSP name prefixed by "s", fixed version strings and the
        // Mobile Ads SDK version, all before the listener hears it.
        ErrorReporter.report(
            "adShowError=$error",
            "ssp=s${owner.name}&core=1.2.4&sv=${MobileAds.getVersion()}&av=1.2.4.3"
        )
        // Only the error's code and message reach the core.
        listener.onAdFailedToShow(AdsError(error.code, error.message))
    }

    override fun onAdImpression() {
        // The listener gets no impression call; only the core's lambda runs.
        onImpression()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
    }
}

internal typealias AppOpenFullScreenCallback = FullScreenCallback
internal typealias InterstitialFullScreenCallback = FullScreenCallback
// The reward of a RewardedAd or RewardedInterstitialAd arrives through the listener given to show.
internal typealias RewardedFullScreenCallback = FullScreenCallback
internal typealias RewardedInterstitialFullScreenCallback = FullScreenCallback
internal typealias RewardedInterstitialFullScreenCallbackB = FullScreenCallback

/**
 * For an AdManagerInterstitialAd shown in a rewarded or rewarded interstitial slot. It has no
 * reward event of its own, so closing it earns the default reward.
 */
internal class InterstitialRewardCallback(
    listener: CrackleAdListener,
    private val rewardListener: CrackleUserRewardListener,
    owner: SSP,
    onImpression: () -> Unit,
) : FullScreenCallback(listener, owner, onImpression) {

    override fun onAdDismissedFullScreenContent() {
        // `super` comes first, so the listener hears the dismissal before the reward listener is
        // called with a default `CrackleReward()`.
        super.onAdDismissedFullScreenContent()
        rewardListener.onUserRewarded(CrackleReward())
    }
}

internal typealias ManagerInterstitialRewardCallback = InterstitialRewardCallback
internal typealias ManagerInterstitialRewardCallbackB = InterstitialRewardCallback
