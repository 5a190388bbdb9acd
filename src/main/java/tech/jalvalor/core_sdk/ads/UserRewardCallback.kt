/*
 * Wraps the app's reward listener, which may be null, as a CrackleUserRewardListener that SSPs can
 * call from any thread. The reward is forwarded unchanged inside a main-thread post, and with a
 * null listener the post does nothing.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener

/**
 * Passes an SSP's reward on to the app's reward listener, if one is set, on the main thread.
 */
internal class UserRewardCallback(private val rewardListener: CrackleUserRewardListener?) : CrackleUserRewardListener {
    override fun onUserRewarded(reward: CrackleReward) {
        MainThreadRunner.runOnMainThread { rewardListener?.onUserRewarded(reward) }
    }
}
