/*
 * Function object that, when invoked, reports a failed load to the listener with the adapter's
 * internal error message.
 */
package tech.jalvalor.mintegral

import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.s5.MintegralSsp

internal class FailedLoadNotifier(
    private val listener: CrackleAdListener,
    private val adapter: MintegralSsp
) : () -> Unit {
    override fun invoke() {
        listener.onAdFailedToLoad(adapter.getInternalErrorMsg())
    }
}
