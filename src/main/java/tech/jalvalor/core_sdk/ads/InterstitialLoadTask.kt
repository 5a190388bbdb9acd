package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Task to handle the loading of an interstitial ad.
 * This task calls the loader of `CrackleInterstitialAd`, which performs the actual loading.
 *
 * @param context The context in which the ad is being requested.
 * @param adInfo The ad data containing the necessary configuration.
 * @param adListener The listener that handles ad-related callbacks (e.g., onAdLoaded, onAdFailedToLoad).
 * @param bidPrice The bid price of the ad.
 * @param maxRetries Value passed as the last argument to the loader.
 */
internal class InterstitialLoadTask(
    private val context: Context,
    private val adInfo: AdConfig,
    private val adListener: CrackleAdListener?,
    private val bidPrice: Double,
    private val maxRetries: Int
) : () -> Unit {

    /**
     * This method is called to execute the task.
     * It invokes the loader to load the interstitial ad.
     */
    override fun invoke() {
        // The timestamp is taken when the task runs, not when it is built. It goes in the position
        // where InterstitialWithIdLoadTask passes adUnitId. The other arguments are fixed: false,
        // an empty lambda, two zeros, a new AdResponse, false and AdErrors.internalError. Only
        // maxRetries varies.
        CrackleInterstitialAd.runWaterfall(
            context,
            adInfo,
            AdRequest.currentTimestamp(),
            adListener,
            bidPrice,
            false,
            {},
            0,
            0,
            AdResponse(),
            false,
            AdErrors.internalError,
            maxRetries
        )
    }
}
