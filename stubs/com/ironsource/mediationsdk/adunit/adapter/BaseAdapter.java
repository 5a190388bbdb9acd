// Stand-in for com.ironsource.mediationsdk.adunit.adapter.BaseAdapter of the LevelPlay (ironSource) mediation host (not served by any registry): the network adapter
// base class a custom adapter extends; the host creates it by class name.
package com.ironsource.mediationsdk.adunit.adapter;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

public abstract class BaseAdapter {
    public abstract void init(AdData adData, Context context, NetworkInitializationListener listener);

    public abstract String getNetworkSDKVersion();

    public abstract String getAdapterVersion();

    public void setConsent(boolean consent) {
    }
}
