// Stand-in for com.mbridge.msdk.mbbid.out.BidManager of the Mintegral SDK: bid() answers on the main looper
// with the floor sent as the price and a token that this unit's handlers accept.
package com.mbridge.msdk.mbbid.out;

import com.mbridge.msdk.StandIn;

public final class BidManager {
    private final String unitId;
    private final String floorPrice;
    private BidListennning listener;

    public BidManager(String placementId, String unitId, String floorPrice) {
        this.unitId = unitId;
        this.floorPrice = floorPrice;
    }

    public BidManager(BannerBidRequestParams params) {
        this(params.placementId, params.unitId, params.floorPrice);
    }

    public void setBidListener(BidListennning listener) {
        this.listener = listener;
    }

    public void bid() {
        boolean noFill = StandIn.noFill();
        StandIn.post(() -> {
            if (listener == null) return;
            if (noFill) {
                listener.onFailed("no fill");
                return;
            }
            // The floor comes back as the price ("2" as "2.0"), whereas the Mintegral SDK gets its
            // price from its bid server.
            String price = String.valueOf(Double.parseDouble(floorPrice));
            listener.onSuccessed(new BidResponsed(price, StandIn.issueToken(unitId, price)));
        });
    }
}
