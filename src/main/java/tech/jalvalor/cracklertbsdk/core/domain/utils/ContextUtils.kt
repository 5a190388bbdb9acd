/*
 * Converts a whole dp count to pixels via MiscUtils, as a float.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils

import android.content.Context

internal fun Context.dpToPx(dp: Int): Int = MiscUtils.dpToPx(this, dp.toFloat())
