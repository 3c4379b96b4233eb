/*
 * Turns the Unity Ads part of the ads config into interstitial and rewarded-video placements,
 * starts the SDK with them, and routes the SDK's listener callbacks to the placement with the
 * matching id. Create parses the JSON and passes each non-empty string to AddPlacement, which
 * re-sorts both lists by priority. Init needs Create to have run first, because it initializes the
 * SDK with game_id and then inits every placement and loads the interstitials. The inited flag
 * makes placements added after Init get initialized at once. The Get methods walk a sorted list,
 * so the first ready placement they find is the highest-priority one.
 */
package org.libsdl.app.unityads;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.ADSManager;
import org.libsdl.app.IADNetworkIMP;
import org.libsdl.app.IADNetworkPlacement;
import org.libsdl.app.SDLActivity;

/**
 * Unity Ads network: "game_id" and a "placements" array of "type|priority|placement id" strings,
 * type 1 an interstitial and 2 a rewarded video; each list is kept highest priority first.
 */
public class UnityAdsImp extends IADNetworkIMP implements IUnityAdsListener {

    String game_id = "";
    boolean inited = false;

    ArrayList<UnityAdsPlacement> inter_placements = new ArrayList<UnityAdsPlacement>();
    ArrayList<UnityAdsPlacement> reward_placements = new ArrayList<UnityAdsPlacement>();

    @Override
    public void Create(String str) {
        // These start as empty objects, so bad JSON leaves game_id empty and the loop below with
        // no elements instead of throwing. The two try blocks are kept apart so that valid JSON
        // without game_id still yields its placements.
        JSONObject inputJSON = new JSONObject();
        JSONArray values = new JSONArray();
        try {
            inputJSON = new JSONObject(str);
            game_id = inputJSON.getString("game_id");
        } catch (JSONException e) {
        }
        try {
            values = inputJSON.getJSONArray("placements");
        } catch (JSONException e) {
        }

        for(int i = 0 ; i < values.length() ; i++) {
            // Empty strings, such as the "" entries in the test config, are skipped here; "2|9"
            // gets through and is dropped by AddPlacement.
            String s = values.optString(i);
            if(s != null && !s.isEmpty()) {
                AddPlacement(s);
            }
        }
    }

    @Override
    public void AddPlacement(String placement_str) {
        // A string with fewer than three |-separated fields, such as "2|9", is dropped before
        // UnityAdsPlacement.Create indexes element 2, which would throw.
        if(placement_str.split("\\|").length < 3) return;
        UnityAdsPlacement placement = new UnityAdsPlacement();
        placement.Create(placement_str);
        // Any other type is discarded here, before it is initialized or sorted.
        if(placement.GetTypeID() == ADSManager.INTER_TYPE_ID) inter_placements.add(placement);
        else if(placement.GetTypeID() == ADSManager.REWARD_TYPE_ID) reward_placements.add(placement);
        else return;
        // Only placements added after Init need InitAd here; before Init, Init itself inits every
        // placement in both lists.
        if(inited)
            placement.InitAd();

        // Both lists are re-sorted on every add, highest priority first, so "1|2|u-inter-low" then
        // "1|5|u-inter-high" become [u-inter-high, u-inter-low]. Collections.sort is stable, so
        // placements of equal priority keep the order they were added in.
        Comparator<IADNetworkPlacement> descending = new Comparator<IADNetworkPlacement>() {
            @Override
            public int compare(IADNetworkPlacement s1, IADNetworkPlacement s2) {
                return Integer.compare(s2.GetPriority(), s1.GetPriority());
            }
        };
        Collections.sort(inter_placements, descending);
        Collections.sort(reward_placements, descending);
    }

    @Override
    public void Init() {
        // Uses the activity that SDLActivity holds, so onCreate must already have run; this object
        // receives the ready and finish events.
        UnityAds.initialize(SDLActivity.mSingleton, game_id, this, false);
        inited = true;
        for(IADNetworkPlacement placement : GetAllPlacements()) {
            placement.InitAd();
        }
        // Only interstitials are loaded here; rewarded placements get no LoadAd from Init.
        for(int i = 0 ; i < inter_placements.size() ; i++) {
            inter_placements.get(i).LoadAd();
        }
    }

    @Override
    public ArrayList<IADNetworkPlacement> GetAllPlacements() {
        // A new list on each call, interstitials before videos, so a caller can change it without
        // touching the placement lists.
        ArrayList<IADNetworkPlacement> list = new ArrayList<IADNetworkPlacement>();
        list.addAll(inter_placements);
        list.addAll(reward_placements);
        return list;
    }

    @Override
    public IADNetworkPlacement GetLoadedInterstitial() {
        // The list is sorted, so the first ready entry has the highest priority; null means none
        // is ready.
        for(int i = 0 ; i < inter_placements.size() ; i++) {
            if(inter_placements.get(i).IsReady()) return inter_placements.get(i);
        }
        return null;
    }

    @Override
    public IADNetworkPlacement GetLoadedVideo() {
        for(int i = 0 ; i < reward_placements.size() ; i++) {
            if(reward_placements.get(i).IsReady()) return reward_placements.get(i);
        }
        return null;
    }

    /**
     * A linear search over both lists. The cast holds because only UnityAdsPlacement objects are
     * ever added. For a duplicate id the first match wins, an interstitial before a video.
     */
    UnityAdsPlacement FindPlacement(String placement_id) {
        for(IADNetworkPlacement placement : GetAllPlacements()) {
            if(placement.GetPlacementID().equals(placement_id)) return (UnityAdsPlacement) placement;
        }
        return null;
    }

    @Override
    public void onUnityAdsReady(String placement_id) {
        // Ids the SDK reports that match no configured placement are ignored.
        UnityAdsPlacement placement = FindPlacement(placement_id);
        if(placement != null) placement.OnAdReady();
    }

    @Override
    public void onUnityAdsStart(String placement_id) {
    }

    @Override
    public void onUnityAdsFinish(String placement_id, UnityAds.FinishState result) {
        UnityAdsPlacement placement = FindPlacement(placement_id);
        if(placement != null) placement.OnFinish(result);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
    }
}
