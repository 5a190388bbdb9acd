// Stand-in for com.mbridge.msdk.mbbid.out.BidResponsed of the Mintegral SDK.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

public final class BidResponsed {
    private final String price;
    private final String bidToken;

    BidResponsed(String price, String bidToken) {
        this.price = price;
        this.bidToken = bidToken;
    }

    public String getPrice() {
        return price;
    }

    public String getBidToken() {
        return bidToken;
    }

    /**
     * Both notices do nothing here, whereas the Mintegral SDK reports the auction outcome to its
     * server.
     */
    public void sendWinNotice(Context context) {
    }

    public void sendLossNotice(Context context, BidLossCode code) {
    }

    @Override
    public String toString() {
        return "BidResponsed{price=" + price + "}";
    }
}
