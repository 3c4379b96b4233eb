/*
 * Holds one Unity Ads placement: Create splits its "type|priority|id" string, load, ready and show
 * go to the static UnityAds calls, and OnFinish, called from UnityAdsImp's listener, writes the
 * outcome into ADSManager's static fields.
 */
package org.libsdl.app.unityads;

import com.unity3d.ads.UnityAds;

import org.libsdl.app.ADSManager;
import org.libsdl.app.IADNetworkPlacement;
import org.libsdl.app.SDLActivity;

/**
 * One Unity Ads placement, "type|priority|placement id"; the SDK holds the loaded ad.
 */
public class UnityAdsPlacement extends IADNetworkPlacement {

    String placement_id;
    int type_id = 0;
    int priority = 0;

    @Override
    public void Create(String str) {
        String str_elements[] = str.split("\\|");
        type_id = Integer.parseInt(str_elements[0]);
        priority = Integer.parseInt(str_elements[1]);
        placement_id = str_elements[2];
    }

    @Override
    public int GetPriority() {
        return priority;
    }

    @Override
    public String GetPlacementID() {
        return placement_id;
    }

    @Override
    public boolean LoadAd() {
        // Asks the SDK for the ad, then returns whatever the base class LoadAd returns.
        UnityAds.load(placement_id);
        return super.LoadAd();
    }

    @Override
    public boolean IsReady() {
        return UnityAds.isReady(placement_id);
    }

    @Override
    public boolean ShowAd() {
        if(!IsReady()) return false;
        UnityAds.show(SDLActivity.mSingleton, placement_id);
        return true;
    }

    /**
     * An interstitial counts as closed whatever its finish state. Any other type adds to the
     * reward counter only when COMPLETED, so a skipped video adds nothing.
     */
    void OnFinish(UnityAds.FinishState result) {
        if(type_id == ADSManager.INTER_TYPE_ID)
            ADSManager.interstitial_closed = true;
        else if(result == UnityAds.FinishState.COMPLETED)
            ADSManager.reward_video_watched++;
    }

    @Override
    public int GetNetworkID() {
        return ADSManager.UNITYADS_NETWORK_ID;
    }

    @Override
    public int GetTypeID() {
        return type_id;
    }
}
