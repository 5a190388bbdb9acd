/*
 * Function object that returns the interstitial handler's current ready state each time it is
 * invoked.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler

internal class InterstitialReadyChecker(private val handler: MBNewInterstitialHandler) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
