package tech.jalvalor.core_sdk.ads;

import tech.jalvalor.core_sdk.core.AdRequest;

/**
 * Utility for getting the current timestamp in milliseconds.
 */
public final class AdTimestamp {

    private static long lastTimestamp;

    /**
     * Gets the current timestamp in milliseconds, or one more than the last one given when the
     * clock has not moved on, so that no two request ids of the process are the same
     *
     * @param adRequest Ad request parameters
     * @return Current system time in milliseconds, as a string
     */
    public static synchronized String currentTimestamp(AdRequest adRequest) {
        // Wall-clock milliseconds since the epoch, so values can jump if the device clock changes.
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return String.valueOf(lastTimestamp);
    }

}
