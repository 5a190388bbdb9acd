// Stand-in for com.google.android.gms.ads.MediaContent of the Google Mobile Ads SDK.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();
}
