/*
 * Wraps one AdMob interstitial unit as a prioritised placement. Create reads the priority and unit
 * id from a type|priority|id string, and InitAd builds the ad object and its listener once.
 * LoadAd, IsReady and ShowAd return false until InitAd has run. Load results go to the base class
 * through OnAdReady and OnAdFailed, and closing the ad sets the shared interstitial_closed flag
 * that JNIcalls reports to native code.
 */
package org.libsdl.app.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.libsdl.app.ADSManager;
import org.libsdl.app.IADNetworkPlacement;
import org.libsdl.app.SDLActivity;

public class AdmobInterstitial extends IADNetworkPlacement {
	
	InterstitialAd mInterstitialAd = null;
	String ad_unit_id;
	int priority = 0;
	
	@Override
	public void Create(String data) {
		
		String[] vals = data.split("\\|");
		// Expects at least three fields, as AdmobImp.AddPlacement checks; a non-numeric priority
		// throws NumberFormatException.
		priority = Integer.parseInt(vals[1]);
		ad_unit_id = vals[2];
		super.Create(data);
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
		// A second call keeps the existing ad and listener.
		if(mInterstitialAd != null) return;
		//create the ad
		mInterstitialAd = new InterstitialAd(SDLActivity.mSingleton.getApplicationContext());
		mInterstitialAd.setAdUnitId(ad_unit_id);
		mInterstitialAd.setAdListener(new AdListener() {
			
			@Override
			public void onAdLoaded() {
				OnAdReady();
			}
			
			@Override
			public void onAdFailedToLoad(int arg0) {
				OnAdFailed();
			}
			
			@Override
			public void onAdOpened() {
			}
			
			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdClosed() {
				// JNIcalls reports this flag as "1" when native code queries interstitial_closed.
				ADSManager.interstitial_closed = true;
			}
		});
		super.InitAd();
	}

	@Override
	public boolean LoadAd() {
		if(mInterstitialAd == null)
			return false;
		AdRequest req = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(req);
		return super.LoadAd();
	}

	@Override
	public boolean IsReady() {
		if(mInterstitialAd == null) return false;
		if(mInterstitialAd.isLoaded())
		{
			// Clears the base class's loading flag once the ad is found loaded.
			is_loading = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean ShowAd() {
		if(mInterstitialAd == null) return false;
		if(mInterstitialAd.isLoaded())
		{
			mInterstitialAd.show();
			return true;
		}
		return false;
	}

	@Override
	public int GetNetworkID() {
		return ADSManager.ADMOB_NETWORK_ID;
	}

	@Override
	public int GetTypeID() {
		return ADSManager.INTER_TYPE_ID;
	}
	
	public void onDestroy()
	{
		if(mInterstitialAd!=null)
		{
			// Detaches the listener so no load or close callbacks reach this placement afterwards;
			// a later InitAd builds a new ad.
			mInterstitialAd.setAdListener(null);
			mInterstitialAd = null;
		}
	}
}
