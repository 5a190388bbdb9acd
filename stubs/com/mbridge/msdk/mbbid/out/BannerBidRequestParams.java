// Stand-in for com.mbridge.msdk.mbbid.out.BannerBidRequestParams of the Mintegral SDK.
package com.mbridge.msdk.mbbid.out;

public final class BannerBidRequestParams {
    final String placementId;
    final String unitId;
    final String floorPrice;

    /**
     * Width and height are dropped here, whereas the Mintegral SDK sends them with the bid.
     */
    public BannerBidRequestParams(String placementId, String unitId, String floorPrice, int width, int height) {
        this.placementId = placementId;
        this.unitId = unitId;
        this.floorPrice = floorPrice;
    }
}
