/*
 * Robolectric tests of the ads flow, driven through the same JNIcalls send and get keys the native
 * code uses. A config with three networks, each with low and high priority interstitials and
 * videos plus malformed entries, is created and initialized. The tests then check placement order,
 * what loads at init, the banner, which network's ad shows first, and how the refresh counter
 * paces reloads. Each test starts fresh with GameSession.start and waits with settle, because init
 * runs on its own thread and ad callbacks arrive on the main looper.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADSManagerTest {

    /**
     * Placements are listed out of priority order, and admob and unity_ads each add an empty
     * string and a two-field entry, which the tests expect to be left out.
     */
    static final String CONFIG = "{"
            + "\"admob\":{\"app_id\":\"app\",\"placements\":[\"0|1|banner-unit\",\"1|1|admob-inter-low\",\"1|4|admob-inter-high\","
            + "\"2|2|admob-video-low\",\"2|6|admob-video-high\",\"\",\"1|2\"]},"
            + "\"applovin\":{\"placements\":[\"1|3|al-inter-low\",\"1|6|al-inter-high\",\"2|1|al-video-low\",\"2|7|al-video-high\"]},"
            + "\"unity_ads\":{\"game_id\":\"1234\",\"placements\":[\"1|2|u-inter-low\",\"1|5|u-inter-high\",\"2|4|u-video-low\","
            + "\"2|7|u-video-high\",\"\",\"2|9\"]}}";

    static void startWithAds() throws Exception {
        GameSession.start();
        JNIcalls.ImpJNIcallsSend("create_ads", CONFIG);
        JNIcalls.ImpJNIcallsSend("init_ads", "");
        GameSession.settle();
    }

    /**
     * Searches every network for the id and fails the test, with the id as the message, if no
     * network has it.
     */
    static IADNetworkPlacement placement(String id) {
        for (IADNetworkIMP network : JNIcalls.ads_manager.networksImpArray)
            for (IADNetworkPlacement p : network.GetAllPlacements())
                if (p.GetPlacementID().equals(id)) return p;
        throw new AssertionError(id);
    }

    static List<String> ids(IADNetworkIMP network) {
        List<String> ids = new ArrayList<>();
        for (IADNetworkPlacement p : network.GetAllPlacements()) ids.add(p.GetPlacementID());
        return ids;
    }

    @Test
    public void createAdsHoldsPlacementsHighestPriorityFirst() throws Exception {
        GameSession.start();
        JNIcalls.ImpJNIcallsSend("create_ads", CONFIG);
        ADSManager ads = JNIcalls.ads_manager;
        // The expected lists contain no banner-unit, no empty entry and no two-field entry. They
        // put interstitials before videos, each highest priority first.
        assertEquals(Arrays.asList("admob-inter-high", "admob-inter-low", "admob-video-high", "admob-video-low"), ids(ads.admobImp));
        assertEquals(Arrays.asList("al-inter-high", "al-inter-low", "al-video-high", "al-video-low"), ids(ads.applovinImp));
        assertEquals(Arrays.asList("u-inter-high", "u-inter-low", "u-video-high", "u-video-low"), ids(ads.unityAdsImp));
        assertEquals(ADSManager.UNITYADS_NETWORK_ID, placement("u-video-low").GetNetworkID());
        assertEquals(ADSManager.REWARD_TYPE_ID, placement("u-video-low").GetTypeID());
    }

    @Test
    public void badOrPartialAdsConfigGivesNoPlacements() throws Exception {
        GameSession.start();
        // Both input that is not JSON and a network object without placements are expected to
        // leave every network empty rather than throw.
        JNIcalls.ImpJNIcallsSend("create_ads", "not json");
        JNIcalls.ImpJNIcallsSend("create_ads", "{\"admob\":{}}");
        for (IADNetworkIMP network : JNIcalls.ads_manager.networksImpArray) assertTrue(ids(network).isEmpty());
    }

    @Test
    public void initAdsLoadsInterstitialsAndFirstAdmobVideoOnce() throws Exception {
        startWithAds();
        // Init is expected to add exactly one view, a hidden AdView for the banner.
        assertEquals(1, SDLActivity.mLayout.getChildCount());
        assertTrue(SDLActivity.mLayout.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, SDLActivity.mLayout.getChildAt(0).getVisibility());
        // Every interstitial is expected to be ready after init, but of the videos only
        // admob-video-high, the top admob one.
        for (String id : new String[] {"admob-inter-low", "admob-inter-high", "al-inter-low", "al-inter-high", "u-inter-low", "u-inter-high", "admob-video-high"})
            assertTrue(id, placement(id).IsReady());
        for (String id : new String[] {"admob-video-low", "al-video-high", "al-video-low", "u-video-high", "u-video-low"})
            assertFalse(id, placement(id).IsReady());

        // A second init_ads must not init again: the counter stays at 1, the interstitial has
        // loaded only once, and no second banner view is added.
        JNIcalls.ImpJNIcallsSend("init_ads", "");
        GameSession.settle();
        assertEquals(1, ADSManager.init_ads_called);
        assertEquals(1, placement("u-inter-high").total_loads);
        assertEquals(1, SDLActivity.mLayout.getChildCount());
    }

    @Test
    public void bannerShowsHidesAndReportsItsHeight() throws Exception {
        startWithAds();
        View banner = SDLActivity.mLayout.getChildAt(0);
        JNIcalls.ImpJNIcallsSend("banner_show", "");
        assertEquals(View.VISIBLE, banner.getVisibility());
        JNIcalls.ImpJNIcallsSend("banner_hide", "");
        assertEquals(View.GONE, banner.getVisibility());
        // Robolectric's screen is 470 dp high, so the smart banner is 50 dp: 50 / 470 of it.
        assertEquals("106", JNIcalls.ImpJNIcallsGet("banner_height"));
    }

    @Test
    public void interstitialShowsHighestPriorityReadyAcrossNetworks() throws Exception {
        startWithAds();
        // al-inter-high has priority 6, the highest interstitial across the networks, so it shows
        // first. interstitial_closed only turns to 1 once the main looper has run.
        JNIcalls.ImpJNIcallsSend("interstitial", "");
        assertEquals(1, placement("al-inter-high").total_show);
        assertFalse(placement("al-inter-high").IsReady());
        assertEquals("0", JNIcalls.ImpJNIcallsGet("interstitial_closed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", JNIcalls.ImpJNIcallsGet("interstitial_closed"));

        // With al-inter-high used up, the next highest is u-inter-high at 5, above
        // admob-inter-high at 4.
        JNIcalls.ImpJNIcallsSend("interstitial", "");
        assertEquals(1, placement("u-inter-high").total_show);
        assertEquals(0, placement("admob-inter-high").total_show);
    }

    @Test
    public void rewardVideosAreCountedWhenWatched() throws Exception {
        startWithAds();
        // This get is also refresh call 10, since start sets the counter to 9, and it loads both
        // priority 7 videos. Settling lets them become ready, so the show below picks
        // al-video-high over admob-video-high at 6.
        assertEquals("0", JNIcalls.ImpJNIcallsGet("reward_video_watched"));
        GameSession.settle();
        JNIcalls.ImpJNIcallsSend("reward_video", "");
        GameSession.settle();
        assertEquals(1, placement("al-video-high").total_show);
        assertEquals("1", JNIcalls.ImpJNIcallsGet("reward_video_watched"));
        // The second show takes the other priority 7 video, u-video-high, and each completed view
        // adds one to the count.
        JNIcalls.ImpJNIcallsSend("reward_video", "");
        GameSession.settle();
        assertEquals(1, placement("u-video-high").total_show);
        assertEquals("2", JNIcalls.ImpJNIcallsGet("reward_video_watched"));
    }

    @Test
    public void refreshLoadsOnePriorityLevelAndWaitsItsTurn() throws Exception {
        startWithAds();
        // No refresh has run yet, so the only loaded video is admob-video-high and it is the one
        // shown.
        JNIcalls.ImpJNIcallsSend("reward_video", "");
        assertEquals(1, placement("admob-video-high").total_show);

        // Call 10: both priority 7 videos load, nothing below them.
        JNIcalls.ImpJNIcallsGet("reward_video_watched");
        assertEquals(1, placement("al-video-high").total_loads);
        assertEquals(1, placement("u-video-high").total_loads);
        assertEquals(0, placement("u-video-low").total_loads);
        GameSession.settle();
        // These two shows use up both priority 7 videos, so all three top videos have been shown
        // before call 11.
        JNIcalls.ImpJNIcallsSend("reward_video", "");
        JNIcalls.ImpJNIcallsSend("reward_video", "");
        GameSession.settle();

        // Call 11: the three top videos loaded less than ten calls ago, so the next level loads.
        JNIcalls.ads_manager.JNIRefreshCall();
        assertEquals(1, placement("admob-video-high").total_loads);
        assertEquals(1, placement("u-video-low").total_loads);
        GameSession.settle();

        // Calls 12 to 18 stop at the ready u-video-low; call 19 is ten after admob-video-high's load.
        for (int call = 12; call <= 19; call++) JNIcalls.ads_manager.JNIRefreshCall();
        // al-video-high, loaded at call 10, still has just one load, and admob-video-low at
        // priority 2 is never reached.
        assertEquals(2, placement("admob-video-high").total_loads);
        assertEquals(1, placement("al-video-high").total_loads);
        assertEquals(0, placement("admob-video-low").total_loads);
    }

    @Test
    public void failedLoadsWaitLongerUntilOneSucceeds() {
        IADNetworkPlacement p = new org.libsdl.app.unityads.UnityAdsPlacement();
        // Each failure raises the wait before the next reload by 20 refresh calls, up to 60; one
        // success sets it back to 10.
        int[] limits = {20, 40, 60, 60};
        for (int limit : limits) {
            p.OnAdFailed();
            assertEquals(limit, p.refresh_count_limit);
        }
        p.OnAdReady();
        assertEquals(10, p.refresh_count_limit);
    }
}
