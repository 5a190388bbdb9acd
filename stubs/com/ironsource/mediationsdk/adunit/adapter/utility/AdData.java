// Stand-in for com.ironsource.mediationsdk.adunit.adapter.utility.AdData of the LevelPlay (ironSource) mediation host (not served by any registry): the instance's
// configuration (e.g. "adUnitId", "floorPrice"), which a host builds with the constructor.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public final class AdData {
    private final Map<String, Object> configuration;

    public AdData(Map<String, Object> configuration) {
        this.configuration = configuration;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }
}
