/*
 * Tests in-app purchases end to end through JNIcalls keys and the billing client from stubs, which
 * keeps purchases in preferences and only pays after setPaysForTest(true). The tests expect
 * get_iap to answer a comma before each newly bought product, each reported once, then "0", and
 * expect consume_iap to remove the purchase from the store.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPimpTest {

    /**
     * A second client on the same activity reads the same preferences store, so a test can buy or
     * inspect owned purchases without going through JNIcalls.
     */
    static BillingClient store(SDLActivity activity) {
        return BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).enablePendingPurchases().build();
    }

    static void startIap() throws Exception {
        GameSession.start();
        JNIcalls.ImpJNIcallsSend("init_ads", "");
        GameSession.settle();
    }

    @Test
    public void startKnowsProductsAndReturnsOwnedPurchases() throws Exception {
        SDLActivity activity = GameSession.start().get();
        BillingClient.setPaysForTest(true);
        // The purchase is made before init, so init has to find it as already owned.
        store(activity).launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails("pb")).build());
        BillingClient.setPaysForTest(false);

        JNIcalls.ImpJNIcallsSend("init_ads", "");
        GameSession.settle();
        assertEquals(13, JNIcalls.iapImp.products_skus.size());
        assertEquals(",pb", JNIcalls.ImpJNIcallsGet("get_iap"));
    }

    @Test
    public void buyingPaysOnlyWhenTheStorePays() throws Exception {
        startIap();
        JNIcalls.ImpJNIcallsSend("buy_iap", "pb");
        GameSession.settle();
        assertEquals("0", JNIcalls.ImpJNIcallsGet("get_iap"));

        BillingClient.setPaysForTest(true);
        JNIcalls.ImpJNIcallsSend("buy_iap", "500c");
        GameSession.settle();
        // A paid purchase is reported once: the second get finds nothing new and answers "0".
        assertEquals(",500c", JNIcalls.ImpJNIcallsGet("get_iap"));
        assertEquals("0", JNIcalls.ImpJNIcallsGet("get_iap"));

        // A product id the game does not list is expected to give no purchase, even while the
        // store pays.
        JNIcalls.ImpJNIcallsSend("buy_iap", "not-a-product");
        GameSession.settle();
        assertEquals("0", JNIcalls.ImpJNIcallsGet("get_iap"));
    }

    @Test
    public void consumeTakesTheSentPurchaseFromTheStore() throws Exception {
        startIap();
        BillingClient.setPaysForTest(true);
        JNIcalls.ImpJNIcallsSend("buy_iap", "pb");
        GameSession.settle();
        assertEquals(1, store(SDLActivity.mSingleton).queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
        assertEquals(",pb", JNIcalls.ImpJNIcallsGet("get_iap"));
        JNIcalls.ImpJNIcallsSend("consume_iap", "pb");
        GameSession.settle();
        assertTrue(store(SDLActivity.mSingleton).queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }
}
