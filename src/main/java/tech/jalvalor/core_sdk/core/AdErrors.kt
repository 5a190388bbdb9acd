/*
 * Shared AdsError instances. Both use code -1, so only their messages tell them apart.
 */
package tech.jalvalor.core_sdk.core

import tech.jalvalor.core_sdk.AdsError

/** The core's common errors. */
object AdErrors {
    @JvmField
    val internalError = AdsError(-1, "Internal Error")

    @JvmField
    val noFill = AdsError(-1, "Has no bid")
}
