/*
 * Holds the layout resource and asset view ids that an SSP's native renderer binds a loaded ad to.
 * It is built only through Builder. The layout id is required, each setter stores one id and
 * returns the builder for chaining, and build copies the values into read-only properties. Later
 * builder changes therefore leave an already built binder unchanged.
 */
package tech.jalvalor.core_sdk.ads.nativeads

/**
 * Which views of a native ad layout take which asset. An id of -1 means the layout has no such
 * view.
 */
class CrackleNativeAdViewBinder private constructor(builder: Builder) {
    val layoutResourceId: Int = builder.layoutResourceId
    val headlineTextViewId: Int = builder.headlineTextViewId
    val bodyTextViewId: Int = builder.bodyTextViewId
    val advertiserTextViewId: Int = builder.advertiserTextViewId
    val iconImageViewId: Int = builder.iconImageViewId
    val mediaContentViewGroupId: Int = builder.mediaContentViewGroupId
    val starRatingContentViewGroupId: Int = builder.starRatingContentViewGroupId
    val callToActionButtonId: Int = builder.callToActionButtonId
    val optionsContentViewGroupId: Int = builder.optionsContentViewGroupId

    /**
     * Ids that are never set stay -1, and a setter called twice keeps the last id it was given.
     */
    class Builder(internal val layoutResourceId: Int) {
        internal var headlineTextViewId = -1
        internal var bodyTextViewId = -1
        internal var advertiserTextViewId = -1
        internal var iconImageViewId = -1
        internal var mediaContentViewGroupId = -1
        internal var starRatingContentViewGroupId = -1
        internal var callToActionButtonId = -1
        internal var optionsContentViewGroupId = -1

        fun setHeadlineTextViewId(id: Int) = apply { headlineTextViewId = id }
        fun setBodyTextViewId(id: Int) = apply { bodyTextViewId = id }
        fun setAdvertiserTextViewId(id: Int) = apply { advertiserTextViewId = id }
        fun setIconImageViewId(id: Int) = apply { iconImageViewId = id }
        fun setMediaContentViewGroupId(id: Int) = apply { mediaContentViewGroupId = id }
        fun setStarRatingContentViewGroupId(id: Int) = apply { starRatingContentViewGroupId = id }
        fun setCallToActionButtonId(id: Int) = apply { callToActionButtonId = id }
        fun setOptionsContentViewGroupId(id: Int) = apply { optionsContentViewGroupId = id }
        /**
         * Each call makes a new binder from the current values, so one builder can produce several
         * binders that differ.
         */
        fun build() = CrackleNativeAdViewBinder(this)
    }
}
