// Stand-in for com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType of the LevelPlay (ironSource) mediation host (not served by any registry).
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType {
    ADAPTER_ERROR_TYPE_NO_FILL
}
