/*
 * Dispatches string-keyed requests from native code to Android services and to the shared ad and
 * purchase managers, and forwards activity lifecycle events to the ad manager. ImpJNIcallsSend
 * handles commands that return nothing, and runs ad display commands on the UI thread.
 * ImpJNIcallsGet returns a string for a query key, or null when the key is unknown or the activity
 * reports an error. Both rely on SDLActivity.mSingleton being set, and OnCreate must run first so
 * the managers exist. The static resumed flag is true only between onResume and the next pause,
 * stop, destroy or create.
 */
package org.libsdl.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Map;

/*
	JNI calls for c++
*/

public class JNIcalls {

	static boolean resumed;
	/**
	 * Static, so the instance created by OnCreate outlives activity recreation; the ad helpers
	 * below check it for null before use.
	 */
	static ADSManager ads_manager;
	static IAPimp iapImp;
	
	public static void OnCreate()
	{
		// The null checks keep existing managers when the activity is created again instead of
		// replacing them.
		if(ads_manager==null) ads_manager = new ADSManager();
		if(iapImp==null) iapImp = new IAPimp();
		// Runs on every create; the same request code with FLAG_UPDATE_CURRENT gives the same
		// PendingIntent, so the pending alarm is replaced rather than added and the reminder fires
		// one day after the latest launch.
		SendNotification();
		resumed = false;
	}
	
	public static void onStart()
	{
		resumed = false;
		if(ads_manager!=null)
			ads_manager.onStart();
	}
	
	public static void onStop()
	{
		resumed = false;
		if(ads_manager!=null)
			ads_manager.onStop();
	}

	public static void onResume()
	{		
		resumed = true;
		if(ads_manager!=null)
			ads_manager.onResume();
	}

	public static void onPause()
	{
		resumed = false;
		if(ads_manager!=null)
			ads_manager.onPause();
	}
	
	public static void onDestroy()
	{
		resumed = false;
		// Increments the destroy counter kept on SDLActivity; CloseApp also reaches this path.
		SDLActivity.on_destroy_counter_gg++;
		if (ads_manager != null)
			ads_manager.onDestroy();
	}
	
	public static void ImpJNIcallsSend(final String key, final String data)
	{
		// Once SDLActivity reports an error, every command is dropped: no preference writes,
		// intents or ad calls happen.
		if (SDLActivity.any_gg_error()) return;
		// The whole data string is stored as one saved value, which ImpJNIcallsGet("prefs")
		// returns unchanged.
		if(key.equals("prefs")) {SavePrefs(data);}
		else if(key.equals("rate_us")) {
			String url_address = "market://details?id="+data;
			OpenWebPage(url_address);
		}
		else if(key.equals("exit_game")) {
			//no action
		}
		else if(key.equals("invite_friend")) {
			Share(data);
		}
		else if(key.equals("open_url")) {
			OpenWebPage(data);
		}
		else if(key.equals("notification")) {
			//no action
		}
		else if(key.equals("create_ads")) {
			CreateAds(data);
		}
		else if(key.equals("init_ads")) {
			// Ad and purchase setup each start their own delayed thread, so this returns
			// immediately.
			InitAds();
			InitIAP();
		} else if(key.equals("buy_iap")) {
			BuyIap(data);
		}
		else if(key.equals("consume_iap")) {
			ConsumeIap(data);
		}
		else {
			//ad display calls run on the ui thread
			SDLActivity.mSingleton.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because the error state can change between posting and
					// running.
					if (SDLActivity.any_gg_error()) return;
					if (key.equals("banner_show")) {
						ShowBanner();
					} else if (key.equals("banner_hide")) {
						HideBanner();
					} else if (key.equals("interstitial")) {
						ShowInterstitial();
					} else if (key.equals("reward_video")) {
						ShowReward();
					}
				}
			});
		}
	}
	
	public static String ImpJNIcallsGet(final String key)
	{
		if (SDLActivity.any_gg_error()) return null;
		String ret = null;
		// Independent ifs rather than else-if; the keys are distinct so at most one matches, and
		// an unmatched key returns null.
		if(key.equals("unity_migration")) ret = GetUnityMigrationData();
		if(key.equals("interstitial_closed")) ret = GetInterstitialClosed();
		if(key.equals("prefs")) ret = GetPrefs();
		if(key.equals("device_id")) ret = GetDeviceID();
		if(key.equals("reward_video_watched")) ret = GetRewardUser();
		if(key.equals("banner_height")) ret = GetBannerHeight();
		if(key.equals("get_iap")) ret = GetIap();
		return ret;
	}
	
	static String GetUnityMigrationData()
	{
		// Reads a separate preference file named after the package plus a fixed suffix, not the
		// default preferences used by GetPrefs.
		SharedPreferences up = SDLActivity.mSingleton.getSharedPreferences(SDLActivity.mSingleton.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
		if (up == null) return "";
		Map<String,?> all = up.getAll();
		if (all == null) return "";
		String ret = "";
		
		// Parallel arrays: a key found at index i of this array is reported under the name at the
		// same index of prefs_key_name.
		String prefs_keys[] = {
				"cur",
				"mlc",
				"noads",
				"Hammer",
				"Wand",
				"Brush",
				"sgboost1",
				"sgboost2",
				"sgboost3"
		};
		
		String prefs_key_name[] = {
				"cur",
				"mlc",
				"noads",
				"bbs1",
				"bbs2",
				"bbs0",
				"igb0",
				"igb1",
				"igb2"
		};
		
		for(int i=0;i<prefs_keys.length;i++)
		{
			String old_key = prefs_keys[i];
			String new_key = prefs_key_name[i];
			if(all.containsKey(old_key))
			{
				// Each found entry appends name^value*, e.g. stored cur = 120 and noads = 1 give
				// "cur^120*noads^1*"; absent keys are skipped, so no match returns an empty
				// string.
				String value = all.get(old_key).toString();
				ret += new_key+"^"+value+"*";
			}
		}
		return ret;
	}
	
	static String GetDeviceID()
	{
		return Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	static String GetPrefs()
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SDLActivity.mSingleton);
		// Returns an empty string until SavePrefs has stored something.
		return p.getString("gd1", "");
	}
	
	static void SavePrefs(String data)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SDLActivity.mSingleton);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("gd1", data);
		// apply writes asynchronously on API 9 and later; older systems fall back to a blocking
		// commit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
	    {
	        editor.apply();
	    }
	    else
	    {
	        editor.commit();
	    }
	}

	//open a url
	static void OpenWebPage(String url) 
	{ 
	        Uri webpage = Uri.parse(url); 
	        Intent intent = new Intent(Intent.ACTION_VIEW, webpage); 
	        // The viewer starts only if some activity can handle the URI, so an unhandled link is
	        // ignored instead of throwing.
	        if (intent.resolveActivity(SDLActivity.mSingleton.getPackageManager()) != null) {
	        	SDLActivity.mSingleton.startActivity(intent);
	        } 
	} 

	static void Share(String msg)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
		
		if(shareIntent.resolveActivity(SDLActivity.mSingleton.getPackageManager()) != null)
		{
			// The chooser makes the user pick the target app each time.
			SDLActivity.mSingleton.startActivity(Intent.createChooser(shareIntent,"Invite Friend"));
		}
	}
	
	//close the app
	static void CloseApp()
	{
		// Runs the same cleanup as the lifecycle destroy, then finishes the stored activity and
		// clears the reference, so a second call only repeats the cleanup.
		JNIcalls.onDestroy();
		if(SDLActivity.activity_finish_ref!=null) 
		{
			SDLActivity.activity_finish_ref.finish();
			SDLActivity.activity_finish_ref = null;
		}
	}
	
	static void SendNotification()
	{
		if(SDLActivity.mSingleton==null) return;
		Context ctx  = SDLActivity.mSingleton.getApplicationContext();
		if(ctx==null) return;
		final Intent notificationIntent = new Intent(ctx, NotificationPublisher.class);
        final PendingIntent broadcast = PendingIntent.getBroadcast(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day on the elapsed clock, which keeps counting
        // in sleep; the WAKEUP type wakes the device to deliver the broadcast.
        long futureInMillis = SystemClock.elapsedRealtime() + (24 * 60 * 60 * 1000);
        final AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast);
	}
	
	//----------------- advertising ------------------/
	
	static void CreateAds(String data)
	{
		//check if it's created
		if(ads_manager!=null)
			ads_manager.Create(data);
	}
	
	static void InitAds()
	{
		//init ads in another thread
		Thread t = new Thread()
		{
			@Override
			public void run() {
				try {
					// Waits 100 ms on its own thread; an interrupt during the wait skips
					// initialisation.
					sleep(100);
					if(ads_manager!=null && SDLActivity.mSingleton!=null)
					{
						ads_manager.Init();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.setName("InitAdsCaller");
		t.start();
	}
	
	static String GetBannerHeight()
	{
		if(ads_manager==null) return "0";
		else return ads_manager.GetBannerHeight();
	}
	
	static String GetRewardUser()
	{
		if(ads_manager==null) return "0";
		// Reading the reward result also posts a banner refresh, which runs only when there is no
		// error, the activity was created exactly once and banners are allowed.
		String ret = ads_manager.GetRewardUser();
		//put a runnable to refresh banners
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(SDLActivity.any_gg_error() || SDLActivity.create_times_counter_gg != 1) return;
				if(ADSManager.activity_can_show_banner)
					ads_manager.JNIRefreshCall();
			}
		});
		return ret;
	}
	
	static void ShowBanner()
	{
		if(ads_manager==null) return;
		ads_manager.ShowBanner();
	}
	
	static void HideBanner()
	{
		if(ads_manager==null) return;
		ads_manager.HideBanner();
	}
	
	static void ShowInterstitial()
	{
		if(ads_manager==null) return;
		ads_manager.ShowInterstitial();
	}
	
	static void ShowReward()
	{
		if(ads_manager==null) return;
		ads_manager.ShowReward();
	}
	
	static String GetInterstitialClosed()
	{
		if(ads_manager==null) return "0";
		// Reports the static flag set when an interstitial closes; this read does not reset it.
		return (ADSManager.interstitial_closed) ? "1" : "0";
	}
	
	//for IAP
	static void InitIAP()
	{
		Thread t = new Thread()
		{
			@Override
			public void run() {
				try {
					sleep(100);
					// Purchase setup also needs no error, a single create and a running SDL
					// thread; if any check fails after the delay, Init is skipped and this call
					// does not retry.
					if(iapImp!=null && SDLActivity.mSingleton!=null && !SDLActivity.any_gg_error()
						&& SDLActivity.create_times_counter_gg == 1 && SDLActivity.mSDLThread!=null)
					{
						iapImp.Init();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.setName("InitIAPCaller");
		t.start();     
	}
	
	static void BuyIap(String id)
	{
		iapImp.BuyIAP(id);
	}
	
	static void ConsumeIap(String id)
	{
		iapImp.ConsumeIap(id);
	}
	
	static String GetIap()
	{
		return iapImp.GetIap();
	}
}
