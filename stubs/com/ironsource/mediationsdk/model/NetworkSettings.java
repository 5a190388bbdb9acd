// Stand-in for com.ironsource.mediationsdk.model.NetworkSettings of the LevelPlay (ironSource) mediation host (not served by any registry): the network's settings the
// host hands each ad-unit object it creates (the adapter only passes it on).
package com.ironsource.mediationsdk.model;

public class NetworkSettings {
    private final String providerName;

    public NetworkSettings(String providerName) {
        this.providerName = providerName;
    }
}
