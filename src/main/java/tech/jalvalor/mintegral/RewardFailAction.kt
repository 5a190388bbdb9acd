package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.ZZS5

/** Failure action for reward video loads: reports the adapter's
 *  internal error to the [listener].
 */
class RewardFailAction(
    private val listener: CrackleAdListener,
    private val adapter: ZZS5
) : () -> Unit {
    /**
     * Always sends the adapter's generic internal error, because this action receives no SDK error
     * detail.
     */
    override fun invoke() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}
