package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBBidRewardVideoHandler

/** Bid ready check that delegates to the Mintegral handler's
 *  [MBBidRewardVideoHandler.isBidReady].
 */
class RewardReadyCheck(
    private val handler: MBBidRewardVideoHandler
) : () -> Boolean {
    /**
     * Reads isBidReady on every call, so it always reflects the handler's current state.
     */
    override fun invoke(): Boolean = handler.isBidReady
}
