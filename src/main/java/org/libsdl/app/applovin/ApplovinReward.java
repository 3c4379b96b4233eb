/*
 * Wraps one AppLovin rewarded-video zone. InitAd creates an incentivized interstitial for the zone
 * once, LoadAd preloads it and reports through OnAdReady or OnAdFailed, and ShowAd plays it when
 * it is ready. Readiness is not cached here; it is asked of the SDK object each time. A reward
 * verified during playback increments ADSManager.reward_video_watched.
 */
package org.libsdl.app.applovin;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

import org.libsdl.app.ADSManager;
import org.libsdl.app.IADNetworkPlacement;
import org.libsdl.app.SDLActivity;

public class ApplovinReward extends IADNetworkPlacement {

    String ad_zone_id;
    AppLovinIncentivizedInterstitial videoAdDialog = null;
    int priority = 0;

    @Override
    public void Create(String str) {

        // ad type|priority|ad_zone_id
        String str_elements[] = str.split("\\|");
        // Uses the same layout as the interstitial, so "2|4|zone" gives priority 4 and zone id
        // "zone". Fewer than three fields throws ArrayIndexOutOfBoundsException.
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
        // Returning here keeps repeated calls from replacing the zone's ad object.
        if(videoAdDialog!=null) return;

        videoAdDialog = AppLovinIncentivizedInterstitial.create(ad_zone_id, AppLovinSdk.getInstance( SDLActivity.mSingleton ) );

        super.InitAd();
    }

    @Override
    public boolean LoadAd() {
        // Returns false before InitAd. Otherwise it returns the base LoadAd result without waiting
        // for the preload to finish.
        if(videoAdDialog == null) return false;

        videoAdDialog.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                OnAdReady();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                OnAdFailed();
            }
        });

        return super.LoadAd();
    }

    @Override
    public boolean IsReady() {
        if(videoAdDialog == null)
            return false;

        return videoAdDialog.isAdReadyToDisplay();
    }

    @Override
    public boolean ShowAd() {
        if(videoAdDialog == null) return false;
        // Returns true as soon as playback starts, before any reward is known, and returns false
        // when nothing is ready.
        if (videoAdDialog.isAdReadyToDisplay())
        {
            videoAdDialog.show(SDLActivity.mSingleton, new AppLovinAdRewardListener() {
                @Override
                public void userRewardVerified(AppLovinAd ad, Map<String, String> response) {
                    // Only a verified reward counts. Over-quota, rejection, failed validation and
                    // declining leave the count unchanged.
                    ADSManager.reward_video_watched++;
                }

                @Override
                public void userOverQuota(AppLovinAd ad, Map<String, String> response) {

                }

                @Override
                public void userRewardRejected(AppLovinAd ad, Map<String, String> response) {

                }

                @Override
                public void validationRequestFailed(AppLovinAd ad, int errorCode) {

                }

                @Override
                public void userDeclinedToViewAd(AppLovinAd ad) {

                }
            });
            return true;
        }
        return false;
    }

    @Override
    public int GetNetworkID() {
        return ADSManager.APPLOVIN_NETWORK_ID;
    }

    @Override
    public int GetTypeID() {
        return ADSManager.REWARD_TYPE_ID;
    }
}
