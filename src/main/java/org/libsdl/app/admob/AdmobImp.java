/*
 * Implements one ad network behind the shared placement interfaces. Create parses a JSON
 * configuration into a banner unit id and lists of interstitial and rewarded placements kept
 * sorted by priority. Init starts the Mobile Ads SDK and, when it completes, builds the banner and
 * initialises and loads the placements on the UI thread. The static inited flag marks that this
 * setup ran, so placements added later are initialised at once. The banner is shown only while
 * game_can_show_banner records a show request from the game and ADSManager allows banners for the
 * activity.
 */
package org.libsdl.app.admob;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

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

public class AdmobImp extends IADNetworkIMP {

	String app_id = "";
	String banner_id = "";
	ArrayList<AdmobInterstitial> inter_placements = new ArrayList<AdmobInterstitial>();
	ArrayList<AdmobReward> reward_placements = new ArrayList<AdmobReward>();
	
	AdView banner = null;
	boolean game_can_show_banner = false;
	/**
	 * Static, so it stays set across instances and activity recreation.
	 */
	static boolean inited = false;
	
	/**
	 * Expects JSON with "app_id" and a "placements" array of strings. If the JSON or the array is
	 * missing, no placements are added.
	 */
	@Override
	public void Create(String data) {
		JSONObject reader = new JSONObject();
		try {
			// A malformed string leaves the empty object, so the lookups below fail and no
			// placements are added.
			reader = new JSONObject(data);
		} catch (JSONException e1) {
		}
		
		try {
			app_id = reader.getString("app_id");
		} catch (JSONException e1) {
			// A missing app_id leaves the field null rather than empty.
			app_id = null;
		}
		JSONArray res = new JSONArray();
		try {
			res = reader.getJSONArray("placements");
		} catch (JSONException e) {
		}
		
		//placements to create
		ArrayList<String> placements = new ArrayList<String>();
		for(int i=0;i<res.length();i++)
		{
			String ret ="";
			try {
				ret = res.getString(i);
			} catch (JSONException e) {
			}
			// Entries that cannot be read as strings, or are empty, are skipped.
			if(ret!=null && !ret.isEmpty())
				placements.add(ret);
		}
		
		for(int i=0;i<placements.size();i++)
		{
			AddPlacement(placements.get(i));
		}
	}

	@Override
	public void AddPlacement(String item) {
		//parse string to place-object
		String[] vals = item.split("\\|");
		if(vals.length < 3) return;
		//type
		int type_id = Integer.parseInt(vals[0]);
		if(type_id==ADSManager.BANNER_TYPE_ID)
		{
			// A banner item only records the unit id; a later banner item overwrites it, and it
			// takes effect when InitBanner first runs.
			banner_id = vals[2];
		}
		// When setup already ran, a new placement is initialised here but not loaded.
		if(type_id==ADSManager.INTER_TYPE_ID)
		{
			AdmobInterstitial placement = new AdmobInterstitial();
			placement.Create(item);
			inter_placements.add(placement);
			//init advertisng if needed
			if(inited)
				placement.InitAd();
		}
		if(type_id==ADSManager.REWARD_TYPE_ID)
		{
			AdmobReward placement = new AdmobReward();
			placement.Create(item);
			reward_placements.add(placement);
			if(inited)
				placement.InitAd();
		}
		
		//sort placements by priority, highest first
        Collections.sort(inter_placements, new Comparator<IADNetworkPlacement>() {
            @Override public int compare(IADNetworkPlacement p1, IADNetworkPlacement p2) {
                // Sorting after every add keeps both lists in descending priority, e.g. priorities
                // 1, 5, 3 become 5, 3, 1, so the loaded-ad lookups prefer the highest;
                // Collections.sort is stable, so equal priorities keep insertion order.
                return p1.GetPriority() > p2.GetPriority() ? -1 : (p1.GetPriority() < p2.GetPriority()) ? 1 : 0; // Descending
            }
        });
        Collections.sort(reward_placements, new Comparator<IADNetworkPlacement>() {
            @Override public int compare(IADNetworkPlacement p1, IADNetworkPlacement p2) {
                return p1.GetPriority() > p2.GetPriority() ? -1 : (p1.GetPriority() < p2.GetPriority()) ? 1 : 0; // Descending
            }
		});
	}

	@Override
	public void Init() {
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(SDLActivity.mSingleton.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            	// The SDK callback may arrive on another thread; the checks run here and again on
            	// the UI thread because state can change in between.
            	if(SDLActivity.any_gg_error() || SDLActivity.create_times_counter_gg != 1) return;
            	// While the activity forbids banners, setup is skipped entirely and this callback
            	// does not retry it.
            	if(ADSManager.activity_can_show_banner && !inited)
            	{
            		if(SDLActivity.mSingleton!=null)
            		{
            			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            				@Override
            				public void run() {
            					if(SDLActivity.any_gg_error() || SDLActivity.create_times_counter_gg != 1) return;
            					if(ADSManager.activity_can_show_banner && !inited && SDLActivity.mSingleton!=null)
            					{
            						// Set before the work so a second completion cannot repeat the
            						// setup.
            						inited = true;
	            					InitBanner();
	            					ArrayList<IADNetworkPlacement> placements = new ArrayList<IADNetworkPlacement>();
	            					placements.addAll(inter_placements);
	            					placements.addAll(reward_placements);
	            					//initialize the list of placements
	            					for(int i=0;i<placements.size();i++)
	            					{
	            						// Every placement is initialised and every interstitial
	            						// starts loading, but only the first rewarded placement,
	            						// the highest priority one, is loaded.
	            						placements.get(i).InitAd();
	            					}
	            					//prepare an Intersitial
	            					for(int i=0;i<inter_placements.size();i++)
	            						inter_placements.get(i).LoadAd();
	            					//prepare a Video
	            					if(reward_placements.size()>0) reward_placements.get(0).LoadAd();
            					}
            				}
            			});
            		}
            	}
            }
        });
	}

	@Override
	public ArrayList<IADNetworkPlacement> GetAllPlacements() {
		ArrayList<IADNetworkPlacement> ans = new ArrayList<IADNetworkPlacement>();
		ans.addAll(inter_placements);
		ans.addAll(reward_placements);
		return ans;
	}

	@Override
	public IADNetworkPlacement GetLoadedInterstitial() {
		// Returns the first ready interstitial in priority order, or null if none has loaded.
		for(int i=0;i<inter_placements.size();i++)
			if(inter_placements.get(i).IsReady())
				return inter_placements.get(i);
		return null;
	}

	@Override
	public IADNetworkPlacement GetLoadedVideo() {
		for(int i=0;i<reward_placements.size();i++)
			if(reward_placements.get(i).IsReady())
				return reward_placements.get(i);
		return null;
	}
	
	void InitBanner()
	{
		// The banner is built once; later calls keep the existing view.
		if(banner != null) return;
		banner = new AdView(SDLActivity.mSingleton.getApplicationContext());
		banner.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        r.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
        r.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Anchored bottom-centre in the shared SDL layout and sized to its content.
        SDLActivity.mLayout.addView(banner, r);
        
        banner.setAdUnitId(banner_id);
        banner.setAdSize(AdSize.SMART_BANNER);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads at once but is hidden unless the game has already asked to show it.
        banner.loadAd(adRequest);
        //keep hidden until the game asks for it
        if(!game_can_show_banner) this.HideBanner();
	}
	
	public void ShowBanner()
	{
		if(SDLActivity.any_gg_error() || SDLActivity.create_times_counter_gg != 1) return;
		// The request is remembered even when the banner is not built yet or banners are
		// forbidden, so InitBanner and onResume can honour it later.
		game_can_show_banner = true;
		if(banner!=null && ADSManager.activity_can_show_banner)
		{
			banner.resume();
			banner.setVisibility(View.VISIBLE);
		}
	}
	
	public void HideBanner()
	{
		game_can_show_banner = false;
		if(banner!=null)
		{
			banner.pause();
			banner.setVisibility(View.GONE);
		}
	}
	
	public String GetBannerHeight()
	{
		// Returns the smart banner height in thousandths of the screen height, truncated: a 150 px
		// banner on a 1920 px screen gives 150 / 1920 * 1000 = 78.125, reported as "78".
		int banner_height_abs = AdSize.SMART_BANNER.getHeightInPixels(SDLActivity.mSingleton.getApplicationContext());
		//get actual device height
		DisplayMetrics metrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int measuredheight = metrics.heightPixels;
		double per_fix = (double)banner_height_abs / measuredheight * 1000.0;
		return Integer.toString((int)per_fix);
	}

	@Override
	public void onDestroy() {
		for(int i=0;i<reward_placements.size();i++)
			reward_placements.get(i).onDestroy();
		for(int i=0;i<inter_placements.size();i++)
			inter_placements.get(i).onDestroy();
		if(banner!=null)
		{
			// HideBanner also clears game_can_show_banner before the view is destroyed.
			HideBanner();
			banner.destroy();
			banner = null;
		}
	}

	@Override
	public void onResume() {
		if(SDLActivity.any_gg_error() || SDLActivity.create_times_counter_gg != 1) return;
		for(int i=0;i<reward_placements.size();i++)
			reward_placements.get(i).onResume();
		// Rewarded placements get the resume call and interstitials do not; the banner returns
		// only if the game last asked to show it.
		if(banner!=null && game_can_show_banner)
		{
			banner.resume();
			banner.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		for(int i=0;i<reward_placements.size();i++)
			reward_placements.get(i).onPause();
		// Hides without clearing game_can_show_banner, so onResume can restore the banner.
		if(banner!=null)
		{
			banner.pause();
			banner.setVisibility(View.GONE);
		}
	}
	
	void SetRewardCallbacks()
	{
	}

}
