package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdListener

/**
 * Task to handle the loading of an interstitial ad with a specific ad unit id.
 *
 * @param context The context in which the ad is being requested.
 * @param adInfo The ad data containing the necessary configuration.
 * @param adUnitId The ad unit id.
 * @param adListener The listener that handles ad-related callbacks (e.g., onAdLoaded, onAdFailedToLoad).
 * @param bidPrice The bid price of the ad.
 * @param isMuted Flag passed on to the loader.
 * @param onLoadCallback Callback passed on to the loader.
 * @param maxRetries Value passed as the last argument to the loader.
 */
internal class InterstitialWithIdLoadTask(
    private val context: Context,
    private val adInfo: AdConfig,
    private val adUnitId: String,
    private val adListener: CrackleAdListener?,
    private val bidPrice: Double,
    private val isMuted: Boolean,
    private val onLoadCallback: () -> Unit,
    private val maxRetries: Int
) : () -> Unit {

    /**
     * The main method that gets called to execute the task.
     * This method calls the loader of CrackleInterstitialAd,
     * passing the required parameters such as context, ad data, bid price, and other configurations.
     */
    override fun invoke() {
        // This is the same call as InterstitialLoadTask, except that adUnitId, isMuted and
        // onLoadCallback come from the caller. InterstitialLoadTask passes a timestamp, false and
        // an empty lambda there instead. The remaining arguments are fixed, and each run builds
        // its own empty AdResponse.
        CrackleInterstitialAd.runWaterfall(
            context,
            adInfo,
            adUnitId,
            adListener,
            bidPrice,
            isMuted,
            onLoadCallback,
            0,
            0,
            AdResponse(),
            false,
            AdErrors.internalError,
            maxRetries
        )
    }
}
