package tech.jalvalor.core_sdk

/**
 * The reward handed to CrackleUserRewardListener. The no-argument form is the reward given when a
 * full-screen ad is closed.
 */
data class CrackleReward(val amount: Int = 1, val label: String = "crackle-reward")
