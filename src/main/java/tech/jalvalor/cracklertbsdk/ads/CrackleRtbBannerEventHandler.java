/*
 * Turns WebView events of one banner into listener callbacks and tracker pings. Clicks and
 * displays reach the banner's listener first. Then a flag held on the CrackleRtbBannerView decides
 * whether the bid response's click or impression tracker is pinged and a MiscUtils counter is
 * raised. Because the flags live on the view, this state is shared with any other code holding
 * that view.
 */
package tech.jalvalor.cracklertbsdk.ads;

import java.util.concurrent.atomic.AtomicInteger;

import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse;
import tech.jalvalor.cracklertbsdk.core.domain.banner.webview.WebViewEventListener;
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager;
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils;

/**
 * WebViewEventListener implementation for banner ads.
 * Handles click, impression and viewability events from the WebView.
 */
public final class CrackleRtbBannerEventHandler implements WebViewEventListener {

    /**
     * Supplies the listener plus the loadInProgress and loadCompleted flags; bidResponse supplies
     * every tracker URL pinged here.
     */
    public final CrackleRtbBannerView bannerView;
    public final BidResponse bidResponse;

    public CrackleRtbBannerEventHandler(CrackleRtbBannerView bannerView, BidResponse bidResponse) {
        this.bannerView = bannerView;
        this.bidResponse = bidResponse;
    }

    @Override
    public void onAdClicked() {
        if (bannerView.listener != null) {
            bannerView.listener.onAdClicked();
        }

        // getAndSet both tests and raises the flag in one step. Only a click that finds
        // loadInProgress false pings the click tracker and raises clickCount. The flag stays true
        // afterwards, so later clicks only reach the listener until other code clears it.
        if (!bannerView.loadInProgress.getAndSet(true)) {
            BidRequestManager.pingUrl(bidResponse.getClickTracker());

            bannerView.loadInProgress.set(true);
            AtomicInteger clickCount = MiscUtils.clickCount;
            clickCount.set(clickCount.get() + 1);
        }
    }

    @Override
    public void onAdDisplayed() {
        // Listener callbacks run on every display; the impression ping and the success count are
        // guarded to happen once.
        if (bannerView.listener != null) {
            bannerView.listener.onAdDisplayed();
        }

        if (bannerView.listener != null) {
            bannerView.listener.onAdImpression();
        }

        if (!bannerView.loadCompleted.get()) {
            bannerView.loadCompleted.set(true);
            BidRequestManager.pingUrl(bidResponse.getImpressionTracker());
            AtomicInteger successCount = MiscUtils.successCount;
            successCount.set(successCount.get() + 1);
        }
    }

    @Override
    public void onAdViewabilityGenerated() {
        // Has no guard, so each viewability callback pings the viewability URL again.
        BidRequestManager.pingUrl(bidResponse.getViewabilityUrl());
    }
}
