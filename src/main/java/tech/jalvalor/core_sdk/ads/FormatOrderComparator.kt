/*
 * Sorts ad formats by the index of their key in a caller-given list, using compareValues on the
 * two indexOf results. Only the key counts, so formats sharing a key compare equal.
 */
package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Orders ad formats by the position of their key in [keys]. A key not in the list (-1) sorts
 * first, so the standard sizes come before the ones listed, e.g. U, then LeU, AU, CU.
 */
class FormatOrderComparator(private val keys: List<String>) : Comparator<AdFormat> {
    override fun compare(o1: AdFormat, o2: AdFormat): Int {
        return compareValues(keys.indexOf(o1.key), keys.indexOf(o2.key))
    }
}
