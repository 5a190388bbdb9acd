package tech.jalvalor.core_sdk.ads;

import tech.jalvalor.core_sdk.core.AdRequest;

/**
 * Utility for getting the current timestamp in milliseconds.
 */
public final class AdTimestamp {

    /**
     * Gets the current timestamp in milliseconds
     *
     * @param adRequest Ad request parameters
     * @return Current system time in milliseconds, as a string
     */
    public static String currentTimestamp(AdRequest adRequest) {
        // Wall-clock milliseconds since the epoch, so values can jump if the device clock changes.
        return String.valueOf(System.currentTimeMillis());
    }

}
