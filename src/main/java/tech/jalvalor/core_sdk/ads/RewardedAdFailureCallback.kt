package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Takes no arguments; everything handleLoadResult needs comes from the constructor.
 */
class RewardedAdFailureCallback(
    private val context: Context,
    private val adConfig: AdConfig,
    private val adId: String,
    private val adListener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val bidFloor: Double,
    private val muted: Boolean,
    private val onFailure: () -> Unit,
    private val maxRetries: Int
) : () -> Unit {
    // Runs the waterfall from its start with an empty in-app bid.
    override fun invoke() {
        // The two zeros and false are fixed, so every call starts the waterfall afresh, with
        // internal error as the cause.
        CrackleRewardedAd.loadSspList(
            context,
            adConfig,
            adId,
            adListener,
            rewardListener,
            bidFloor,
            muted,
            onFailure,
            0,
            0,
            AdResponse(),
            false,
            AdErrors.internalError,
            maxRetries
        )
    }
}
