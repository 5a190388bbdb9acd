// Stand-in for com.mbridge.msdk.out.SDKInitStatusListener of the Mintegral SDK.
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMsg);
}
