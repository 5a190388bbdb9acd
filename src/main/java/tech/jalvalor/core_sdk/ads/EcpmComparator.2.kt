package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdRequestInfo
import kotlin.comparisons.compareValues

// Orders by eCPM, highest first.
class EcpmComparator : Comparator<AdRequestInfo> {
    override fun compare(o1: AdRequestInfo, o2: AdRequestInfo): Int {
        // o2 comes before o1, which gives descending order.
        return compareValues(o2.bid.eCpm, o1.bid.eCpm)
    }
}
