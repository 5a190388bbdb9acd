package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Task that triggers the load operation for a view ad.
 * This task interacts with the `CrackleAdLoader` to initiate the loading process.
 *
 * @param context The context in which the ad is being requested, i.e., the activity or application context.
 * @param adInfo Contains the configuration of the ad.
 * @param viewListener The listener that will handle events related to the ad.
 * @param bidPrice The price of the ad.
 * @param maxRetries Value passed as the last argument to the loader.
 */
internal class ViewAdLoadTask(
    private val context: Context,
    private val adInfo: AdConfig,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val maxRetries: Int
) : () -> Unit {
    /**
     * This is the main method that gets executed
     * It triggers the actual ad loading process through the Crackle SDK
     */
    override fun invoke() {
        // Initiate the ad loading process through CrackleAdLoader
        CrackleAdLoader.requestNativeFromSsps(
            context,
            adInfo,
            AdRequest.currentTimestamp(),
            viewListener,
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
