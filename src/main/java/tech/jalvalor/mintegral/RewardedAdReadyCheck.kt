/*
 * Readiness predicate for a reward video handler, polled by ErrorReporter.awaitReady.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBRewardVideoHandler

internal class RewardedAdReadyCheck(private val handler: MBRewardVideoHandler) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
