// Stand-in for com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener of the LevelPlay (ironSource) mediation host (not served by any registry).
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface RewardedVideoAdListener extends InterstitialAdListener {
    void onAdRewarded();
}
