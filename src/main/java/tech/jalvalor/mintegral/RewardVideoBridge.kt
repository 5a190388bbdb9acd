/*
 * Adapts the Mintegral rewarded video listener interface to a CrackleAdListener plus a reward
 * function, and offers two ways to install it on a handler. The reward function is the only part
 * that differs by phase: RewardedUserListener drops the reward, while RewardedUserRewardAction
 * grants it. Every SDK failure is mapped to an AdsError with code 0, and a null message becomes an
 * empty string.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Turns the rewarded video SDK callbacks into CrackleAdListener calls; a close also hands the
 * reward info to [rewardEvent]. The price passed to onAdLoaded is unused: the load listeners
 * report their own price.
 */
class RewardVideoBridge(
    private val listener: CrackleAdListener,
    private val rewardEvent: (RewardInfo?) -> Unit
) : RewardVideoListener {
    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        // The load counts as finished on onVideoLoadSuccess, not on the empty onLoadSuccess, so
        // onAdLoaded fires only once the video itself has loaded.
        listener.onAdLoaded(0.0)
    }

    override fun onLoadSuccess(ids: MBridgeIds?) {}

    override fun onVideoLoadFail(ids: MBridgeIds?, msg: String?) {
        // A null message becomes an empty string, and the code is always 0.
        listener.onAdFailedToLoad(AdsError(0, msg ?: ""))
    }

    override fun onShowFail(ids: MBridgeIds?, msg: String?) {
        listener.onAdFailedToShow(AdsError(0, msg ?: ""))
    }

    override fun onAdShow(ids: MBridgeIds?) {
        listener.onAdDisplayed()
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    override fun onVideoComplete(ids: MBridgeIds?) {}

    override fun onAdClose(ids: MBridgeIds?, rewardInfo: RewardInfo?) {
        // The reward function runs before onAdDismissed, so a granted reward reaches the user
        // before the host sees the close.
        rewardEvent(rewardInfo)
        listener.onAdDismissed()
    }

    override fun onEndcardShow(ids: MBridgeIds?) {}
}

/** Sets a bidding rewarded handler's listener from a CrackleAdListener and a reward event. */
fun MBBidRewardVideoHandler.setRewardVideoListener(
    listener: CrackleAdListener,
    rewardEvent: (RewardInfo?) -> Unit
) {
    // This one-argument call resolves to the handler's own member, not back to this two-argument
    // extension, so it does not recurse.
    setRewardVideoListener(RewardVideoBridge(listener, rewardEvent))
}

/**
 * This is the plain rewarded handler's counterpart to the bidding-handler extension above.
 */
object RewardListenerBridge {
    /** Sets [target]'s listener from a CrackleAdListener and a reward event; [handler] is [target]. */
    fun attachRewardListener(
        target: MBRewardVideoHandler,
        listener: CrackleAdListener,
        rewardEvent: (RewardInfo?) -> Unit,
        handler: MBRewardVideoHandler
    ) {
        target.setRewardVideoListener(RewardVideoBridge(listener, rewardEvent))
    }
}

/** Reward event while loading: nothing is granted. */
class RewardedUserListener : (RewardInfo?) -> Unit {
    /**
     * The info is ignored, so a close that arrives through this function grants nothing.
     */
    override fun invoke(rewardInfo: RewardInfo?) {}
}

/** Reward event while showing: the closed ad grants the user the reward. */
class RewardedUserRewardAction(private val rewardListener: CrackleUserRewardListener) : (RewardInfo?) -> Unit {
    override fun invoke(rewardInfo: RewardInfo?) {
        // rewardInfo is never read, so each call grants exactly one default CrackleReward.
        rewardListener.onUserRewarded(CrackleReward())
    }
}
