/*
 * Declares the adapter calls the Mintegral listeners make, on top of the SSP members such as name
 * and sdkVersion that the report tags read. Both listeners free their flag through
 * updateAdFormatCalled before notifying the host.
 */
package tech.jalvalor.s5

import android.content.Context
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * What the listeners in tech.jalvalor.mintegral need from either Mintegral adapter: ZZS5
 * (bidding) or ZZS12 (waterfall).
 */
interface MintegralSsp : SSP {
    fun dpToPx(context: Context, dp: Float): Int

    fun getInternalErrorMsg(): AdsError

    /** Frees the adapter's in-flight flag of [adFormat] (I, R/RI or AO). */
    fun updateAdFormatCalled(adFormat: AdFormat)
}
