package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Task that handles the loading of a view ad for a list of ad formats.
 * This task loads the ad through the `CrackleAdLoader.requestUnifiedFromSsps()` method.
 *
 * @param context The context in which the ad is being requested, i.e., the activity or application context.
 * @param adInfoList The list of ad formats to be loaded.
 * @param adInfo The ad configuration used for requesting the ad.
 * @param viewListener The listener that will handle events related to the ad.
 * @param bidPrice The price of the ad.
 * @param maxRetries Value passed as the last argument to the loader.
 */
internal class ViewAdListLoadTask(
    private val context: Context,
    private val adInfoList: List<AdFormat>,
    private val adInfo: AdConfig,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val maxRetries: Int
) : () -> Unit {
    /**
     * The main method that triggers the ad loading process.
     */
    override fun invoke() {
        // Call the `CrackleAdLoader.requestUnifiedFromSsps()` method to load the list of ad formats
        CrackleAdLoader.requestUnifiedFromSsps(
            context,
            adInfoList,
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
