/*
 * Declares the load-result and click callbacks of banner and native ads, with the loaded price.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.AdsError

/**
 * Events of a banner or native ad.
 */
interface CrackleAdViewAdListener {
    fun onAdLoaded(price: Double)
    fun onAdFailedToLoad(adsError: AdsError)
    fun onAdClicked()
}
