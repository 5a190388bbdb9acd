package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.Network
import kotlin.comparisons.compareValues

/**
 * Ascending by SSP name. compareValues orders nulls before any non-null value.
 */
class NameComparator : Comparator<Network> {
    override fun compare(o1: Network, o2: Network): Int {
        return compareValues(o1.ssp.name, o2.ssp.name)
    }
}
