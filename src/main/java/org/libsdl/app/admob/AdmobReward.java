/*
 * Wraps one AdMob rewarded-video unit as a placement that can be initialized, loaded, polled and
 * shown. Create reads the priority and unit id, InitAd builds the RewardedAd once, and LoadAd
 * requests content and reports the outcome through OnAdReady or OnAdFailed. ShowAd plays a loaded
 * ad and counts earned rewards in ADSManager.reward_video_watched. InitAd must run first, because
 * LoadAd and ShowAd return false while the ad object is null.
 */
package org.libsdl.app.admob;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.libsdl.app.ADSManager;
import org.libsdl.app.IADNetworkPlacement;
import org.libsdl.app.SDLActivity;

public class AdmobReward extends IADNetworkPlacement {

	RewardedAd mRewardedVideoAd = null;

	String ad_unit_id;
	int priority = 0;

	@Override
	public void Create(String str) {
		// ad type|priority|ad unit id 	 
		String str_elements[] = str.split("\\|");
		// For "2|5|abc" the split gives priority 5 and unit id "abc". Fewer than three fields
		// makes the indexing throw ArrayIndexOutOfBoundsException, and a non-numeric priority
		// throws NumberFormatException.
		priority = Integer.parseInt(str_elements[1]);
		ad_unit_id = str_elements[2];

		super.Create(str);
	}

	@Override
	public int GetPriority() {
		return priority;
	}

	@Override
	public String GetPlacementID() {
		return ad_unit_id;
	}

	@Override
	public void InitAd() {
		// Returning here keeps a repeated call from replacing an ad object that may already be
		// loading or loaded.
		if (mRewardedVideoAd != null) return;		 

		mRewardedVideoAd = new RewardedAd(SDLActivity.mSingleton.getApplicationContext(), ad_unit_id);


		super.InitAd();
	}

	@Override
	public boolean LoadAd() {
		if (mRewardedVideoAd == null) return false;

		RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
			@Override
			public void onRewardedAdLoaded() {
				OnAdReady();				 
			}

			@Override
			public void onRewardedAdFailedToLoad(int errorCode) {
				OnAdFailed();				 
			}
		};
		mRewardedVideoAd.loadAd(new AdRequest.Builder().build(),adLoadCallback);
		ADSManager.LogPlacements("admob reward video load called priority"+priority);
		return super.LoadAd();			
	}

	@Override
	public boolean IsReady() {
		 
		if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
			// Polling a loaded ad also clears the inherited loading flag.
			is_loading = false;
			return true;
		}

		return false;
	}

	@Override
	public boolean ShowAd() {
		if (mRewardedVideoAd != null && SDLActivity.mSingleton != null) {
			if (mRewardedVideoAd.isLoaded()) {
				RewardedAdCallback adCallback = new RewardedAdCallback() {
					@Override
					public void onRewardedAdOpened() {
					}

					@Override
					public void onRewardedAdClosed() {
					}

					@Override
					public void onUserEarnedReward(RewardItem reward) {
						// Only this callback counts a view; opening, closing or failing to show
						// changes nothing.
						ADSManager.reward_video_watched++;
					}

					@Override
					public void onRewardedAdFailedToShow(int errorCode) {
					}
				};
				mRewardedVideoAd.show(SDLActivity.mSingleton, adCallback);

				// drop the shown ad and create a fresh one
				mRewardedVideoAd = null;
				// InitAd returns early while the field is non-null, so the field is nulled first
				// to get a new RewardedAd built. That new ad still needs LoadAd before it can be
				// shown.
				InitAd();
				return true;
			}
		}


		return false;
	}

	public void onDestroy() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd = null;
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	@Override
	public int GetNetworkID() {
		return ADSManager.ADMOB_NETWORK_ID;
	}

	@Override
	public int GetTypeID() {
		return ADSManager.REWARD_TYPE_ID;
	}
}
