/*
 * Readiness predicate that reads the splash handler's isReady on every call.
 */
package tech.jalvalor.mintegral

import com.mbridge.msdk.out.MBSplashHandler

internal class SplashReadyChecker(private val handler: MBSplashHandler) : () -> Boolean {
    override fun invoke(): Boolean = handler.isReady
}
