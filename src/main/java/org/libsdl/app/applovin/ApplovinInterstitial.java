/*
 * Wraps one AppLovin interstitial zone. InitAd creates the display dialog once, LoadAd fetches an
 * ad for the zone into mInterstitialAd, and ShowAd renders that ad through the dialog and then
 * drops it. The held ad serves as the readiness state, so IsReady and ShowAd need both the dialog
 * and a fetched ad. A new LoadAd is refused until the held ad has been shown. Hiding the ad sets
 * ADSManager.interstitial_closed.
 */
package org.libsdl.app.applovin;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import org.libsdl.app.ADSManager;
import org.libsdl.app.IADNetworkPlacement;
import org.libsdl.app.SDLActivity;

public class ApplovinInterstitial extends IADNetworkPlacement {

    String ad_zone_id;
    AppLovinInterstitialAdDialog interstitialAdDialog = null;
    AppLovinAd mInterstitialAd = null;

    int priority = 0;

    @Override
    public void Create(String str) {

        // ad type|priority|ad_zone_id
        String str_elements[] = str.split("\\|");
        // For "1|8|zone" this gives priority 8 and zone id "zone". Fewer than three fields throws
        // ArrayIndexOutOfBoundsException.
        priority = Integer.parseInt(str_elements[1]);
        ad_zone_id = str_elements[2];

    }

    @Override
    public int GetPriority() {
        return priority;
    }

    @Override
    public String GetPlacementID() {
        return ad_zone_id;
    }


    @Override
    public void InitAd() {
        if(interstitialAdDialog!=null) return;

        interstitialAdDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance( SDLActivity.mSingleton ), SDLActivity.mSingleton);
        interstitialAdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
            }

            @Override
            public void adHidden(AppLovinAd ad) {
                // Set when the user dismisses the ad; this class never clears it.
                ADSManager.interstitial_closed =true;
            }
        });
        super.InitAd();
    }
    @Override
    public boolean LoadAd() {
        // Refused while the dialog is missing or a fetched ad is still unshown, so a pending ad is
        // never replaced.
        if( interstitialAdDialog == null || mInterstitialAd != null ) return false;
        AppLovinSdk.getInstance( SDLActivity.mSingleton ).getAdService().loadNextAdForZoneId(ad_zone_id, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                mInterstitialAd = ad;
                OnAdReady();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                // A failed fetch leaves nothing held, so IsReady stays false and LoadAd may be
                // tried again.
                mInterstitialAd = null;
                OnAdFailed();
            }
        });
        return super.LoadAd();
    }

    @Override
    public boolean IsReady() {
        if(interstitialAdDialog == null || mInterstitialAd == null)
            return false;
        else
            return true;
    }

    @Override
    public boolean ShowAd() {
        if(interstitialAdDialog == null || mInterstitialAd == null)
            return false;

        interstitialAdDialog.showAndRender( mInterstitialAd );
        // Clearing the held ad stops the same ad from being shown twice and lets the next LoadAd
        // go through.
        mInterstitialAd = null;
        return true;
    }

    @Override
    public int GetNetworkID() {
        return ADSManager.APPLOVIN_NETWORK_ID;
    }

    @Override
    public int GetTypeID() {
        return ADSManager.INTER_TYPE_ID;
    }
}
