// Stand-in for com.mbridge.msdk.mbbid.out.BidListennning of the Mintegral SDK.
package com.mbridge.msdk.mbbid.out;

public interface BidListennning {
    void onSuccessed(BidResponsed response);

    void onFailed(String msg);
}
