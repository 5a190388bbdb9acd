/*
 * Holds shared AdError constants, each a numeric code and a message, built once when the class
 * initializes. Being abstract, the class can't be instantiated directly.
 */
package tech.jalvalor.cracklertbsdk.core.domain.utils;

import tech.jalvalor.cracklertbsdk.AdError;

public abstract class AdErrors {

    /**
     * Static fields and the static block run in text order, so codes are created in order 0
     * through 5.
     */
    public static final AdError SDK_NOT_INITIALIZED = new AdError(0, "SDK is not initialized");

    public static final AdError INVALID_REQUEST = new AdError(1, "Invalid request");

    static {
        new AdError(2, "Network connection issue");
    }

    public static final AdError NO_ADS_AVAILABLE = new AdError(3, "No ads available");

    public static final AdError AD_SIZES_MISSING =  new AdError(4, "AdSizes have not been provided");

    public static final AdError INTERNAL_ERROR =  new AdError(5, "Internal error");

}
