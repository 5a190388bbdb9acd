// Stand-in for com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener of the LevelPlay (ironSource) mediation host (not served by any registry).
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();

    default void onInitFailed(int errorCode, String errorMessage) {
    }
}
