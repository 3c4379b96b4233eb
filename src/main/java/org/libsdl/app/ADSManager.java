/*
 * Runs the ad networks from one JSON config: Create builds AdMob, AppLovin and Unity Ads handlers
 * and passes each its own section, and the lifecycle methods forward to all of them in list order.
 * Init starts the networks once the activity can show ads. Each JNIRefreshCall starts loads for
 * the highest-priority reward and interstitial placements. ShowInterstitial and ShowReward show
 * the highest-priority ad that is already loaded, and banners go through AdMob only. The static
 * fields carry state between calls, and refresh_call_counter is also read by each placement's load
 * cooldown.
 */
package org.libsdl.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.admob.AdmobImp;
import org.libsdl.app.applovin.ApplovinImp;
import org.libsdl.app.unityads.UnityAdsImp;

public class ADSManager
{
	/**
	 * These direct handles are kept alongside the list. admobImp being non-null is the sign that
	 * Create has run, so the show, banner and reward methods return early until then.
	 */
	AdmobImp admobImp = null;
	ApplovinImp applovinImp = null;
	UnityAdsImp unityAdsImp = null;
	/**
	 * Filled in the order Create adds networks (AdMob, AppLovin, Unity Ads). Lifecycle calls, Init
	 * and placement gathering all walk this order, and the stable sorts keep it among equal
	 * priorities.
	 */
	ArrayList<IADNetworkIMP> networksImpArray = new ArrayList<IADNetworkIMP>();

	public static final int ADMOB_NETWORK_ID = 1;
	public static final int REWARD_TYPE_ID = 2;
	public static final int INTER_TYPE_ID = 1;
	/**
	 * Set true by onStart and onResume and false by onPause, onStop and onDestroy; Init does
	 * nothing while it is false.
	 */
	public static boolean activity_can_show_banner = false;
	public static boolean interstitial_closed = false;
	/**
	 * Static, so ads are initialised at most once per process even if another manager is created.
	 */
	public static int init_ads_called = 0;
	public static final int APPLOVIN_NETWORK_ID = 3;
	public static final int UNITYADS_NETWORK_ID = 5;
	public static final int FAN_NETWORK_ID = 2;
	public static final int TAPJOY_NETWORK_ID = 4;
	public static final int IRONSRC_NETWORK_ID = 6;

	public static final int BANNER_TYPE_ID = 0;

	public static int reward_video_watched = 0;
	/**
	 * If json is malformed, reader stays empty, and a missing section leaves its string empty, so
	 * every network is still created and given an empty config rather than skipped.
	 */
	public void Create(String json)
	{
		JSONObject reader = new JSONObject();
		try
		{
			 reader = new JSONObject(json);
		} catch (JSONException e) {}
		
		String admob_json = "";
		 try
		{
			admob_json = reader.getJSONObject("admob").toString();
		} catch (JSONException e) {}
		
		 try
		{
			String fan_json = reader.getJSONObject("fan").toString();
		} catch (JSONException e) {}
		
		String applovin_json = "";
		 try
		{
			applovin_json = reader.getJSONObject("applovin").toString();
		} catch (JSONException e) {}
		
		 try
		{
			String tapjoy_json = reader.getJSONObject("tapjoy").toString();
		} catch (JSONException e) {}
		
		String unity_json = "";
		 try
		{
			unity_json = reader.getJSONObject("unity_ads").toString();
		} catch (JSONException e) {}
		 try
		{
			String ironsrc_json = reader.getJSONObject("ironsrc").toString();
		} catch (JSONException e) {}
		
		// Resets the count that GetRewardUser reports.
		reward_video_watched = 0;

		admobImp = new AdmobImp();
		networksImpArray.add(admobImp);
		admobImp.Create(admob_json);

		applovinImp = new ApplovinImp();
		networksImpArray.add(applovinImp);
		applovinImp.Create(applovin_json);

		unityAdsImp = new UnityAdsImp();
		networksImpArray.add(unityAdsImp);
		unityAdsImp.Create(unity_json);
	}

	public void onStart()
	{
		for(int a=0;a<networksImpArray.size();a++)
		{
			networksImpArray.get(a).onStart();
		}
		activity_can_show_banner = true;
	}

	public void onResume()
	{
		for(int a=0;a<networksImpArray.size();a++)
		{
			networksImpArray.get(a).onResume();
		}
		activity_can_show_banner = true;
	}

	public void onPause()
	{
		for(int a=0;a<networksImpArray.size();a++)
		{
			networksImpArray.get(a).onPause();
		}
		activity_can_show_banner = false;
	}

	public void onStop()
	{
		for(int a=0;a<networksImpArray.size();a++)
		{
			networksImpArray.get(a).onStop();
		}
		activity_can_show_banner = false;
	}

	public void onDestroy()
	{
		for(int a=0;a<networksImpArray.size();a++)
		{
			networksImpArray.get(a).onDestroy();
		}
		activity_can_show_banner = false;
	}
	
	public void Init()
	{
		// These checks return before init_ads_called is raised, so a call made too early, before
		// onStart or onResume, can be repeated later. Only the first call that passes all checks
		// runs.
		if(SDLActivity.any_gg_error() || SDLActivity.create_times_counter_gg!=1) return;
		if(!activity_can_show_banner) return;
		if(init_ads_called!=0) return;
		init_ads_called++;

		// A network with no placements is not initialised.
		for(int a=0;a<networksImpArray.size();a++)
		{
			if(networksImpArray.get(a).GetAllPlacements().size()>0)
			{
				networksImpArray.get(a).Init();
			}
		}
	}

	/**
	 * Starts at 9 so the first JNIRefreshCall raises it to 10. A new placement has
	 * last_refresh_count 0 and limit 10, and 10 - 0 >= 10 lets it load on that first call.
	 */
	public static int refresh_call_counter = 9;
	/**
	 * Each call advances the load cooldown clock by one tick and merges every network's placements
	 * into one list sorted by descending priority. It then starts loads separately for the reward
	 * and interstitial groups. Placements of any other type ID, such as banners, are not loaded
	 * here.
	 */
	public void JNIRefreshCall()
	{
		if(SDLActivity.any_gg_error()) return;
		refresh_call_counter++;

		ArrayList<IADNetworkPlacement> networksAllPlacementsArray = new ArrayList<IADNetworkPlacement>();
		ArrayList<IADNetworkPlacement> networksRewardPlacementsArray = new ArrayList<IADNetworkPlacement>();
		ArrayList<IADNetworkPlacement> networksInterPlacementsArray = new ArrayList<IADNetworkPlacement>();

		for(int a=0;a<networksImpArray.size();a++)
		{
			ArrayList<IADNetworkPlacement> placements = networksImpArray.get(a).GetAllPlacements();
			networksAllPlacementsArray.addAll(placements);
		}

		Collections.sort(networksAllPlacementsArray, new Comparator<IADNetworkPlacement>()
		{
			@Override
			public int compare(IADNetworkPlacement p1, IADNetworkPlacement p2)
			{
				if (p1.GetPriority() > p2.GetPriority()) return -1;
				if (p1.GetPriority() < p2.GetPriority()) return 1;
				return 0;
			}
		});

		for(int a=0;a<networksAllPlacementsArray.size();a++)
		{
			if(networksAllPlacementsArray.get(a).GetTypeID()==REWARD_TYPE_ID) networksRewardPlacementsArray.add(networksAllPlacementsArray.get(a));
			if(networksAllPlacementsArray.get(a).GetTypeID()==INTER_TYPE_ID) networksInterPlacementsArray.add(networksAllPlacementsArray.get(a));
		}

		LogPlacements(" ");
		LogPlacements("loading reward");
		LoadHighestPlacements(networksRewardPlacementsArray);
		LogPlacements(" ");
		LogPlacements("loading interstitials");
		LoadHighestPlacements(networksInterPlacementsArray);
		LogPlacements(" ");
		for(int a=0;a<networksAllPlacementsArray.size();a++)
		{
			IADNetworkPlacement placement = networksAllPlacementsArray.get(a);
			LogPlacements("data "+placement.GetNetworkID()+" "+placement.GetTypeID()+" "+placement.GetPriority()+" L-"+placement.total_loads+" R-"+placement.total_ready+" F-"+placement.total_failed+" S-"+placement.total_show);
		}
		LogPlacements(" ");
	}

	/**
	 * Expects placements sorted by descending priority and stops at the first ready one, since a
	 * better ad is already available. Once a load starts, priority holds that level, so
	 * equal-priority placements are still tried but the first lower one ends the walk. For
	 * example, with priorities 5, 5, 3 where the first 5 starts loading, the second 5 is tried and
	 * the walk stops at 3; if neither 5 may load yet because of its cooldown, 3 is tried.
	 */
	void LoadHighestPlacements(ArrayList<IADNetworkPlacement> placements)
	{
		// While no load has started, only a priority below -1 ends the walk.
		int priority = -1;
		for(int a=0;a<placements.size();a++)
		{
			IADNetworkPlacement p = placements.get(a);
			if(p.GetPriority() < priority)
			{
				break;
			}

			if(p.IsReady())
			{
				LogPlacements("break; found ready " + p.GetNetworkID()+" "+p.GetTypeID()+" "+p.GetPriority());
				break;
			}

			if(p.TryLoadAd())
			{
				priority = p.GetPriority();
			}
		}
	}

	public static void LogPlacements(String message) {
	}

	/**
	 * Picks the highest-priority interstitial that is already loaded across all networks. On equal
	 * priority the stable sort keeps network order, so AdMob wins a tie. Nothing is shown when no
	 * network has one loaded.
	 */
	public void ShowInterstitial()
	{
		if(SDLActivity.any_gg_error()) return;
		if(admobImp==null) return;

		ArrayList<IADNetworkPlacement> readyPlacements = new ArrayList<IADNetworkPlacement>();
		for(int a=0;a<networksImpArray.size();a++)
		{
			IADNetworkPlacement placement = networksImpArray.get(a).GetLoadedInterstitial();
			if(placement!=null)
			{
				readyPlacements.add(placement);
			}
		}

		if(readyPlacements.size()>0)
		{
			if(readyPlacements.size()>1)
			{
				Collections.sort(readyPlacements, new Comparator<IADNetworkPlacement>()
				{
					@Override
					public int compare(IADNetworkPlacement p1, IADNetworkPlacement p2)
					{
						if (p1.GetPriority() > p2.GetPriority()) return -1;
						if (p1.GetPriority() < p2.GetPriority()) return 1;
						return 0;
					}
				});
			}

			ADSManager.interstitial_closed = false;
			readyPlacements.get(0).ShowAd();
			// Counted whatever ShowAd returns.
			readyPlacements.get(0).total_show++;
			LogPlacements("show inter " +readyPlacements.get(0).GetNetworkID() + " " +readyPlacements.get(0).GetPriority());
		}
	}

	/**
	 * Uses the same selection as ShowInterstitial, applied to each network's loaded video.
	 */
	public void ShowReward()
	{
		if(SDLActivity.any_gg_error()) return;
		if(admobImp==null) return;

		ArrayList<IADNetworkPlacement> readyPlacements = new ArrayList<IADNetworkPlacement>();
		for(int a=0;a<networksImpArray.size();a++)
		{
			IADNetworkPlacement placement = networksImpArray.get(a).GetLoadedVideo();
			if(placement!=null)
			{
				readyPlacements.add(placement);
			}
		}

		if(readyPlacements.size()>0)
		{
			if(readyPlacements.size()>1)
			{
				Collections.sort(readyPlacements, new Comparator<IADNetworkPlacement>()
				{
					@Override
					public int compare(IADNetworkPlacement p1, IADNetworkPlacement p2)
					{
						if (p1.GetPriority() > p2.GetPriority()) return -1;
						if (p1.GetPriority() < p2.GetPriority()) return 1;
						return 0;
					}
				});
			}

			readyPlacements.get(0).ShowAd();
			readyPlacements.get(0).total_show++;
			LogPlacements("show reward " +readyPlacements.get(0).GetNetworkID() + " " +readyPlacements.get(0).GetPriority());
		}
	}

    /**
     * Returns reward_video_watched as text, and "0" before Create.
     */
    public String GetRewardUser()
    {
    	if(admobImp==null) return "0";

        return Integer.toString(reward_video_watched);
     }

    public String GetBannerHeight()
	{
		if(SDLActivity.any_gg_error()) return "0";
     	if(admobImp==null) return "0";
        return admobImp.GetBannerHeight();
     }

	public void ShowBanner()
	{
	  	if(SDLActivity.any_gg_error()) return;
	  	if(admobImp==null) return;
	    admobImp.ShowBanner();
	}

	public void HideBanner()
	{
	  	if(admobImp==null) return;
	    admobImp.HideBanner();
	}
}
