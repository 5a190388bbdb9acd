package tech.jalvalor.cracklertbsdk.core.domain.banner;

/**
 * Represents the state of a banner.
 */
public enum BannerState {

    /**
     * Constant order fixes the ordinals, so reorder only if nothing relies on them.
     */
    LOADING,

    DEFAULT,

    HIDDEN

}
