// Stand-in for com.google.android.gms.ads.ResponseInfo of the Google Mobile Ads SDK (only toString is read).
package com.google.android.gms.ads;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.UUID;

public final class ResponseInfo {
    private final String text;

    public ResponseInfo(String adUnitId, AdManagerAdRequest request) {
        // The response id is a fresh random UUID for each object, not an id sent back by an ad
        // server as in the SDK.
        text = "{\"Response ID\":\"" + UUID.randomUUID() + "\",\"Ad Unit\":\"" + adUnitId
                + "\",\"Targeting\":\"" + request.getCustomTargeting() + "\"}";
    }

    @Override
    public String toString() {
        return text;
    }
}
