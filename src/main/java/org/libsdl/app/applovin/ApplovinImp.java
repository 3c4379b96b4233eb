/*
 * Builds and holds AppLovin interstitial and rewarded placements from a JSON configuration and
 * reports which of them is ready to show. Create reads the "placements" array and hands each
 * non-empty entry to AddPlacement, which builds a placement by type and keeps each list sorted by
 * descending priority. Init starts the SDK, initializes every placement and starts loading the
 * interstitials. Once the inited flag is set, later additions are initialized at once. The lookup
 * methods return the first ready placement in priority order.
 */
package org.libsdl.app.applovin;

import com.applovin.sdk.AppLovinSdk;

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

public class ApplovinImp extends IADNetworkIMP {

    boolean inited = false;

    ArrayList<IADNetworkPlacement> inter_placements = new ArrayList<IADNetworkPlacement>();
    ArrayList<IADNetworkPlacement> reward_placements = new ArrayList<IADNetworkPlacement>();

    @Override
    public void Create(String str) {
        JSONObject inputJSON = new JSONObject();
        JSONArray values = new JSONArray();


        try {
            inputJSON = new JSONObject(str);

        } catch (JSONException e) {
        }
        try {
            // A malformed input string or a missing "placements" key leaves values empty.
            values = inputJSON.getJSONArray("placements");
        } catch (JSONException e) {
        }


        ArrayList<String> list = new ArrayList<String>();
        for(int i = 0 ; i < values.length() ; i++){
            String s = "";
            try {
                s = values.getString(i);
            } catch (JSONException e) {
            }

            // Empty entries are skipped, including any whose read failed and so kept the default
            // value.
            if(s != null && !s.isEmpty()) {
                list.add(s);
            }
        }

        for(int i = 0 ; i < list.size() ; i++) {
            AddPlacement(list.get(i));
        }
    }

    @Override
    public void AddPlacement(String placement_str) {

        String str_parts[] =placement_str.split("\\|");
        // Entries with fewer than three pipe-separated fields are ignored. A non-numeric type
        // field still throws NumberFormatException.
        if(str_parts.length < 3) return;
        int type_id = Integer.parseInt(str_parts[0]);
        // 1 = interstitial, 2 = rewarded video
        if(type_id == ADSManager.INTER_TYPE_ID){
            ApplovinInterstitial placement = new ApplovinInterstitial();
            placement.Create(placement_str);
            inter_placements.add(placement);

            // Init's loop has already run for placements added after it, so they are initialized
            // here. They are not loaded here.
            if(inited)
                placement.InitAd();

        }
        if(type_id == ADSManager.REWARD_TYPE_ID){
            ApplovinReward  placement = new ApplovinReward();
            placement.Create(placement_str);
            reward_placements.add(placement);

            if(inited)
                placement.InitAd();

        }

        // Both lists are re-sorted after every addition so that index 0 holds the highest
        // priority. For example, priorities 3, 10, 7 become 10, 7, 3, and the stable sort keeps
        // equal priorities in insertion order.
        Collections.sort(inter_placements, new Comparator<IADNetworkPlacement>() {
            @Override
            public int compare(IADNetworkPlacement s1, IADNetworkPlacement s2) {
                if (s1.GetPriority() > s2.GetPriority()) {
                    return -1;
                } else if (s1.GetPriority() < s2.GetPriority()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        Collections.sort(reward_placements, new Comparator<IADNetworkPlacement>() {
            @Override
            public int compare(IADNetworkPlacement s1, IADNetworkPlacement s2) {
                if (s1.GetPriority() > s2.GetPriority()) {
                    return -1;
                } else if (s1.GetPriority() < s2.GetPriority()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public void Init() {

        // The SDK is started before any placement's InitAd, since each placement gets the SDK
        // instance from SDLActivity.mSingleton.
        AppLovinSdk.initializeSdk(SDLActivity.mSingleton);
        inited =true;
        ArrayList<IADNetworkPlacement> list = new ArrayList<IADNetworkPlacement>();
        list.addAll(inter_placements);
        list.addAll(reward_placements);
        for(int i = 0 ; i < list.size() ;i++) {
            IADNetworkPlacement placement = list.get(i);
            placement.InitAd();
        }

        // Only interstitials start loading here; this method requests no content for reward
        // placements.
        for(int i = 0 ; i < inter_placements.size() ;i++) {
            inter_placements.get(i).LoadAd();
        }
    }

    @Override
    public ArrayList<IADNetworkPlacement> GetAllPlacements() {
        // Returns a new list with the interstitials first and then the rewards, each in priority
        // order.
        ArrayList<IADNetworkPlacement> list = new ArrayList<IADNetworkPlacement>();
        list.addAll(inter_placements);
        list.addAll(reward_placements);
        return list;    }

    @Override
    public IADNetworkPlacement GetLoadedInterstitial() {
        // Scans from the highest priority and returns the first ready placement, or null when none
        // is ready. GetLoadedVideo does the same over the rewards.
        for(int i = 0 ; i < inter_placements.size() ;i++){
            if(inter_placements.get(i).IsReady()){
                return inter_placements.get(i);
            }
        }
        return null;
    }

    @Override
    public IADNetworkPlacement GetLoadedVideo() {
        for(int i = 0 ; i < reward_placements.size() ;i++){
            if(reward_placements.get(i).IsReady()){
                return reward_placements.get(i);
            }
        }
        return null;
    }

}
