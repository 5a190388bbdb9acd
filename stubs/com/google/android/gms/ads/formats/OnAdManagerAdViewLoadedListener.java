// Stand-in for com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener of the Google Mobile Ads SDK.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.admanager.AdManagerAdView;

public interface OnAdManagerAdViewLoadedListener {
    void onAdManagerAdViewLoaded(AdManagerAdView view);
}
