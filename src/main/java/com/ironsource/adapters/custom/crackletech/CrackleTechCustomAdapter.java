/*
 * Network-level adapter for the mediation SDK: init prepares the reporter and the mediation
 * entries before starting the core SDK, getAdapterVersion reads the build constant, and setConsent
 * forwards the GDPR flag to the core settings.
 */
package com.ironsource.adapters.custom.crackletech;

import android.content.Context;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import java.util.Arrays;

import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.core.ErrorReporter;

public class CrackleTechCustomAdapter extends BaseAdapter {

    @Override
    public String getNetworkSDKVersion() {
        // A fixed literal, not tied to BuildConfig.ADAPTER_VERSION, which getAdapterVersion
        // returns.
        return "1.2.4";
    }

    @Override
    public String getAdapterVersion() {
        return BuildConfig.ADAPTER_VERSION;
    }

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener networkInitializationListener) {
        try {
            ErrorReporter.INSTANCE.setB("2");
            // The entries are written before initialize is called, so they are in place when the
            // core starts.
            CrackleMediationUtil.getInstance().setMediationData();
            CrackleSdk.INSTANCE.initialize(context, () -> {
                // Success is reported once the core has started. When something below throws, the
                // stack trace is reported through ErrorReporter and the listener is told it failed.
                if (networkInitializationListener != null)
                    networkInitializationListener.onInitSuccess();
            });
        } catch (Throwable error) {
            ErrorReporter.INSTANCE.report(Arrays.toString(error.getStackTrace()), "adapter=s2&av=" + BuildConfig.ADAPTER_VERSION);
            // With a null listener the failure is only reported.
            if (networkInitializationListener != null)
                networkInitializationListener.onInitFailed(-1, "Failed to initialize");
        }
    }

    @Override
    public void setConsent(boolean consent) {
        // No try/catch, so any throwable from the core settings reaches the caller.
        CrackleSettings.INSTANCE.setGdprConsent(consent);
    }
}
