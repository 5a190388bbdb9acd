package tech.jalvalor.core_sdk.ads

import tech.jalvalor.core_sdk.core.CachedAd

/**
 * Provides a comparator function to sort a list of CachedAd objects based on their eCpm (effective cost per mille) values.
 *
 * This comparator sorts the ads in descending order based on the eCpm values, meaning ads with higher eCpm values
 * will be prioritized in the list.
 *
 * @see CachedAd the data model containing ad information, including eCpm values.
 */
class ECpmComparator : Comparator<CachedAd> {
    /**
     * Compares two CachedAd objects based on their eCpm values.
     *
     * This method compares the 'eCpm' value of two CachedAd objects and returns an integer value
     * indicating their relative order. Ads with higher eCpm values will be sorted before ads with lower eCpm values.
     *
     * @param o1 the first CachedAd object to be compared.
     * @param o2 the second CachedAd object to be compared.
     * @return a positive integer if o1's eCpm is less than o2's eCpm, 0 if equal, or a negative integer if o1's eCpm is greater than o2's eCpm.
     */
    override fun compare(o1: CachedAd, o2: CachedAd): Int {
        // The arguments are swapped to give descending order. For example, with eCpm 2.5 as o1 and
        // 1.0 as o2, the result is negative, so 2.5 sorts first. Equal values return 0, so a
        // stable sort keeps their order.
        return compareValues(o2.adInfo.eCpm, o1.adInfo.eCpm)
    }
}
