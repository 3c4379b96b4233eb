/*
 * Wraps the Play Billing client for in-app products. Init connects, and a successful connection
 * queries details for a fixed product list and records purchases already owned. New purchases
 * arrive through onPurchasesUpdated. GetIap drains purchases_owned into purchases_sent and returns
 * their product ids, and ConsumeIap then consumes everything in purchases_sent. As a result, each
 * purchase is reported once before it is consumed, and GetIap must run before ConsumeIap for a
 * purchase to be consumed.
 */
package org.libsdl.app;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IAPimp implements PurchasesUpdatedListener
{
	ArrayList<SkuDetails> products_skus = new ArrayList<SkuDetails>();
	ArrayList<Purchase> purchases_owned = new ArrayList<Purchase>();
	ArrayList<Purchase> purchases_sent = new ArrayList<Purchase>();

	private BillingClient mBillingClient;

	/**
	 * Guards purchases_owned and purchases_sent, which both billing callbacks and the GetIap and
	 * ConsumeIap callers change.
	 */
	private final Object purchases_lists_lock = new Object();

	void Init()
	{
		mBillingClient = BillingClient.newBuilder(SDLActivity.mSingleton).setListener(this).enablePendingPurchases().build();

		//start the connection after initializing the billing client
		mBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
				{
					// The product query starts only after an OK connection. Any other result
					// leaves products_skus empty, so BuyIAP finds no product and does nothing.
					InitSuccsess();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	void InitSuccsess()
	{
		List<String> skuList = Arrays.asList("40c","125c","250c"
				,"500c","1000c","2000c"
				,"1b","2b","3b"
				,"4b","5b","6b"
				,"pb");

		SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
		skuDetailsParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		mBillingClient.querySkuDetailsAsync(skuDetailsParams.build(),new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult,List<SkuDetails> skuDetailsList)
			{
				// These early returns leave products_skus and purchases_owned unchanged.
				if(SDLActivity.any_gg_error()) return;
				if(SDLActivity.create_times_counter_gg!=1) return;

				if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
				{
					if(skuDetailsList!=null)
					{
						products_skus = new ArrayList<SkuDetails>();
						for(SkuDetails d : skuDetailsList)
						{
							products_skus.add(d);
						}

						// Purchases owned before this run are added too, so GetIap reports them
						// just like new ones.
						Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
						List<Purchase> purchasesList = queryPurchase.getPurchasesList();
						if(purchasesList!=null)
						{
							synchronized (purchases_lists_lock)
							{
								for(Purchase r:purchasesList)
								{
									if(r.getPurchaseState()==Purchase.PurchaseState.PURCHASED)
									{
										purchases_owned.add(r);
									}
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && purchases!=null)
		{
			synchronized (purchases_lists_lock)
			{
				for (Purchase r : purchases)
				{
					// Only completed purchases are kept; ones in any other state are not recorded
					// here.
					if (r.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					{
						purchases_owned.add(r);
					}
				}
			}
		}
	}

	 /**
	  * Takes every purchase in purchases_sent under the lock and empties the list, then sends the
	  * consume requests outside the lock. Each reported purchase is therefore sent for consumption
	  * once.
	  */
	 void ConsumeIap (final String product_id)
	 {
		 ArrayList<Purchase> toSend = new ArrayList<Purchase>();
		 synchronized (purchases_lists_lock)
		 {
			 for(int a=(purchases_sent.size()-1);a>=0;a--)
			 {
				 toSend.add(purchases_sent.get(a));
				 purchases_sent.remove(a);
			 }
		 }

		if (toSend.size() > 0) {
			for (int t = toSend.size() - 1; t >= 0; t--) {
				Purchase q = toSend.get(t);

				String purchaseToken = q.getPurchaseToken();
				String developerPayload = q.getDeveloperPayload();
				ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String s) {
					}
				};
				ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).setDeveloperPayload(developerPayload).build();
				mBillingClient.consumeAsync(consumeParams, consumeResponseListener);
			}
		}
	}

	/**
	 * Looks up the SkuDetails whose id equals product. An unknown id, or a call made before the
	 * details query has returned, launches nothing.
	 */
	void BuyIAP(String product)
	{
		SkuDetails product_final = null;

		for(SkuDetails p:products_skus)
		{
			if(p.getSku().equals(product))
			{
				product_final = p;
				break;
			}
		}

		if(product_final==null)
		{
			return;
		}

		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(product_final).build();
		mBillingClient.launchBillingFlow(SDLActivity.mSingleton, flowParams);
	}

	/**
	 * Returns "0" when nothing is owned. Otherwise it moves purchases_owned, newest first, into
	 * purchases_sent and returns each product id with a leading comma; for example, owned [40c,
	 * 1b] gives ",1b,40c".
	 */
	String GetIap()
	{
		String ret = "0";
		synchronized (purchases_lists_lock)
		{
			if(purchases_owned.size()>0)
			{
				ret = "";
				for(int a= purchases_owned.size()-1;a>=0;a--)
				{
					Purchase q = purchases_owned.get(a);
					String product = q.getSku();
					ret+=","+product;
					purchases_owned.remove(a);
					purchases_sent.add(q);
				}
			}
		}
		return ret;
	}
}
