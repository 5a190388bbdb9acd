// Stand-in for com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo of the LevelPlay (ironSource) mediation host (not served by any registry).
package com.ironsource.mediationsdk.adunit.adapter;

import android.app.Activity;

import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseRewardedVideo<NetworkAdapter extends BaseAdapter> {
    public BaseRewardedVideo(NetworkSettings settings) {
    }

    public abstract boolean isAdAvailable(AdData adData);

    public abstract void loadAd(AdData adData, Activity activity, RewardedVideoAdListener listener);

    public abstract void showAd(AdData adData, RewardedVideoAdListener listener);
}
