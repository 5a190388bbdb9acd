package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener

/**
 * Task that loads a view ad for a list of ad formats with a specific ad unit ID.
 * This task triggers the `CrackleAdLoader.requestUnifiedFromSsps()` method with the provided ad formats, ad data, and other configurations.
 *
 * @param context The context in which the ad is being requested, i.e., the activity or application context.
 * @param adInfoList The list of ad formats to be loaded.
 * @param adInfo Contains the configuration of the ad.
 * @param adUnitId The ad unit id.
 * @param viewListener The listener that will handle events related to the ad.
 * @param bidPrice The price of the ad.
 * @param isMuted Flag passed on to the loader.
 * @param onLoadCallback Callback passed on to the loader.
 * @param maxRetries Value passed as the last argument to the loader.
 */
internal class ViewAdListWithIdLoadTask(
    private val context: Context,
    private val adInfoList: List<AdFormat>,
    private val adInfo: AdConfig,
    private val adUnitId: String,
    private val viewListener: CrackleAdViewAdListener?,
    private val bidPrice: Double,
    private val isMuted: Boolean,
    private val onLoadCallback: () -> Unit,
    private val maxRetries: Int
) : () -> Unit {
    /**
     * This is the main method that gets executed to trigger ad loading.
     */
    override fun invoke() {
        // Use the `CrackleAdLoader.requestUnifiedFromSsps()` method to trigger the ad loading process.
        CrackleAdLoader.requestUnifiedFromSsps(
            context,
            adInfoList,
            adInfo,
            adUnitId,
            viewListener,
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
