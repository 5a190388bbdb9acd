/*
 * Declares the callbacks a full-screen ad reports through: the load result with its price,
 * display, show failure, dismissal and clicks.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Events of a full-screen ad (interstitial, rewarded, rewarded interstitial, app open).
 */
interface CrackleAdListener {
    fun onAdLoaded(price: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdDisplayed()
    fun onAdFailedToShow(adsError: AdsError)
    fun onAdDismissed()
    fun onAdClicked()
}
