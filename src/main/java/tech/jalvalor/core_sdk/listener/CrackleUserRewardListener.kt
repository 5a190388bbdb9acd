/*
 * Single-method callback, usable as a lambda, that receives the earned reward.
 */
package tech.jalvalor.core_sdk.listener

import tech.jalvalor.core_sdk.CrackleReward

/**
 * Called when the user has earned the reward of a rewarded ad.
 */
fun interface CrackleUserRewardListener {
    fun onUserRewarded(reward: CrackleReward)
}
