package tech.jalvalor.core_sdk.ads

import android.content.Context
import tech.jalvalor.core_sdk.core.AdConfig
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.AdResponse
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

// Lambda for internal error fallback
class RewardedAdLoadLambda(
    private val context: Context,
    private val adUnit: AdConfig,
    private val listener: CrackleAdListener?,
    private val rewardListener: CrackleUserRewardListener?,
    private val price: Double,
    private val attempt: Int
) : () -> Unit {
    override fun invoke() {
        // A new AdTimestamp value is built on every call. Both flags are false, with
        // NoOpCallback, zero counters and an empty AdResponse. The cause is set to internal
        // error and only attempt is carried over.
        CrackleRewardedAd.loadSspList(
            context, adUnit, AdTimestamp.currentTimestamp(AdRequest), listener, rewardListener,
            price, false, NoOpCallback, 0, 0, AdResponse(),
            false, AdErrors.internalError, attempt
        )
    }
}
