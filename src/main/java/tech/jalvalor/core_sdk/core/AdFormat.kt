/*
 * Sealed hierarchy of ad formats, with singletons for formats that take no parameters and data
 * classes for those that do. Data-class formats are equal only when their parameters match, so B
 * with two different p values are unequal. Both still have key "B", though, so key-based lookups
 * and FormatOrderComparator treat them alike.
 */
package tech.jalvalor.core_sdk.core

/**
 * The ad formats of the core. [key] names the format independently of its parameters; ad unit
 * configs (AdConfig.name) are stored and looked up under it.
 *
 * "B" formats are fixed banner units, "U" formats unified units (banner or native). p is the
 * collapsible position ("" when not collapsible), w/h a width and height in dp, t the adaptive
 * type ("inline" or "anchored").
 */
sealed class AdFormat(val key: String) {
    /** App open. */
    data object AO : AdFormat("AO")

    /** Interstitial. */
    data object I : AdFormat("I")

    /** Rewarded. */
    data object R : AdFormat("R")

    /** Rewarded interstitial. */
    data object RI : AdFormat("RI")

    /** Native. */
    data object N : AdFormat("N")

    /** Full-screen native: an add-on unit loaded beside a full-screen format. */
    data object FSN : AdFormat("FSN")

    /** Banner 320x50. */
    data class B(val p: String = "") : AdFormat("B")

    /** Large banner 320x100. */
    data class LB(val p: String = "") : AdFormat("LB")

    /** Rectangle 300x250. */
    data object RB : AdFormat("RB")

    /** Leaderboard 728x90. */
    data object LeB : AdFormat("LeB")

    /** Adaptive banner of width w. */
    data class AB(val w: Int, val t: String, val p: String = "") : AdFormat("AB")

    /** Custom banner w x h. */
    data class CB(val w: Int, val h: Int) : AdFormat("CB")

    /**
     * The U formats mirror the B formats' parameters: U to B, LU to LB, RU to RB, LeU to LeB, AU
     * to AB and CU to CB. Each has its own key.
     */
    data class U(val p: String = "") : AdFormat("U")

    data class LU(val p: String = "") : AdFormat("LU")

    data object RU : AdFormat("RU")

    data object LeU : AdFormat("LeU")

    data class AU(val w: Int, val t: String, val p: String = "") : AdFormat("AU")

    data class CU(val w: Int, val h: Int) : AdFormat("CU")

    data object UnknownAdFormat : AdFormat("UNKNOWN")

    companion object {
        /**
         * Other names of [I] used by callers. Getters, not stored fields: a stored copy would be
         * null when I is the first AdFormat the JVM loads (I is then still being initialized).
         */
        val Interstitial: I get() = I

        val InterstitialFormat: I get() = I
    }
}
