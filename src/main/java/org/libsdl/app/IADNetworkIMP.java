package org.libsdl.app;

import java.util.ArrayList;

/**
 * An ad network held by ADSManager: its placements and the activity lifecycle, which a network
 * overrides where it has work to do.
 */
public abstract class IADNetworkIMP
{
    public abstract void Create(String data);
    public abstract void AddPlacement(String item);
    public abstract void Init();
    public abstract ArrayList<IADNetworkPlacement> GetAllPlacements();
    /**
     * The implementations shown return the highest-priority placement that is ready, or null when
     * none is.
     */
    public abstract IADNetworkPlacement GetLoadedInterstitial();
    public abstract IADNetworkPlacement GetLoadedVideo();

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }
}
