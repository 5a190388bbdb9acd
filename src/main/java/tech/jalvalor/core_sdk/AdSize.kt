/*
 * Defines a sealed hierarchy of banner sizes, whose width and height pass straight through. The
 * adaptive kinds carry height 0 because only a width is given.
 */
package tech.jalvalor.core_sdk

/**
 * Banner sizes an app asks for. Collapsible variants carry the side that collapses ("top" or
 * "bottom").
 */
sealed class AdSize(val width: Int, val height: Int) {
    object BANNER : AdSize(320, 50) {
        /**
         * Extends AdSize rather than BANNER, so an equality check against BANNER does not match
         * it.
         */
        class CollapsibleBanner(val position: String) : AdSize(320, 50)
    }

    object LARGE : AdSize(320, 100) {
        class CollapsibleLargeBanner(val position: String) : AdSize(320, 100)
    }

    object RECTANGLE : AdSize(300, 250)

    object LEADERBOARD : AdSize(728, 90)

    class InlineAdaptive(width: Int) : AdSize(width, 0)

    class AnchoredAdaptive(width: Int) : AdSize(width, 0) {
        // Not a subclass of AnchoredAdaptive, so `is AnchoredAdaptive` does not match it.
        class CollapsibleAdaptive(width: Int, val position: String) : AdSize(width, 0)
    }

    class CUSTOM(width: Int, height: Int) : AdSize(width, height)
}
