/*
 * Pairs a native ad callback with its CPM price.
 */
package tech.jalvalor.cracklertbsdk.data

import tech.jalvalor.cracklertbsdk.core.domain.native_.NativeAdCallback

data class AdDataNative(
    val ad: NativeAdCallback,
    val cpm: Double
)
