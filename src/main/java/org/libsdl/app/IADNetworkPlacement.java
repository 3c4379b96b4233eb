/*
 * Base for one ad placement. It counts loads, ready, failed and shown events, and spaces out
 * reloads with a cooldown counted in ADSManager.refresh_call_counter ticks. TryLoadAd loads only
 * when the counter has moved at least refresh_count_limit ticks past the last load and no load is
 * pending. Only OnAdReady or OnAdFailed clears is_loading, so until one of them runs, TryLoadAd
 * never loads the placement again.
 */
package org.libsdl.app;

public abstract class IADNetworkPlacement
{
    public int total_loads = 0;
    public int total_ready = 0;
    public int total_failed = 0;
    public int total_show = 0;

    /**
     * Shared counter that gives each placement a sequential placement_count in creation order.
     */
    static int placements_count = 0;
    int placement_count = -1;
    public boolean is_loading = false;

    int last_refresh_count = 0;
    int refresh_count_limit = 10;

    public IADNetworkPlacement()
    {
        placement_count = placements_count;
        placements_count++;
    }

    public boolean LoadAd()
    {
        is_loading = true;
        last_refresh_count = ADSManager.refresh_call_counter;
        total_loads++;
        ADSManager.LogPlacements("placement_LoadAd "+GetNetworkID()+" "+GetTypeID()+" "+GetPriority());
        return true;
    }

    public boolean TryLoadAd()
    {
        // Example: a load at tick 12 after one failure (limit 20) allows the next load from tick
        // 32.
        if(ADSManager.refresh_call_counter-last_refresh_count>=refresh_count_limit && !is_loading)
        {
            return LoadAd();
        }
        return false;
    }

    public abstract int GetNetworkID();
    public abstract int GetTypeID();
    public abstract int GetPriority();
    public abstract String GetPlacementID();

    public void Create(String config)
    {
    }

    public void InitAd()
    {
    }

    public void OnAdReady()
    {
        total_ready++;
        ADSManager.LogPlacements("OnAdReady "+GetNetworkID()+" "+GetTypeID()+" "+GetPriority()+" "+placement_count+" "+"     "+refresh_count_limit+"->10");
        refresh_count_limit = 10;
        is_loading = false;
    }

    public void OnAdFailed()
    {
        total_failed++;
        // Backoff: the limit goes 10 to 20 to 40, then 80 is capped to 60, so a failing placement
        // retries at most every 60 refresh calls until OnAdReady resets it to 10.
        refresh_count_limit*=2;
        if(refresh_count_limit>60)
        {
            refresh_count_limit = 60;
        }
        is_loading = false;
        ADSManager.LogPlacements("OnAdFailed "+GetNetworkID()+" "+GetTypeID()+" "+GetPriority()+" "+placement_count+" "+"     "+refresh_count_limit);
    }

    public abstract boolean IsReady();
    public abstract boolean ShowAd();
}
