/*
 * A no-op bid callback that lets a fetch run without rendering.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse

internal val EmptyBidCallback = { _: BidResponse -> }
