package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * The activity the game runs in: it starts the SDL thread and hands its lifecycle to JNIcalls.
 */
public class SDLActivity extends Activity
{
    /**
     * Set in onCreate and never cleared here; any_gg_error checks it, and tests set it to null to
     * act out the time before any activity.
     */
    public static SDLActivity mSingleton;
    public static Activity activity_finish_ref;
    public static ViewGroup mLayout;
    static Thread mSDLThread;

    public static int create_times_counter_gg = 0;
    public static int on_destroy_counter_gg = 0;

    /**
     * True while no activity exists yet, so that native calls made before then do nothing.
     */
    public static boolean any_gg_error()
    {
        return mSingleton == null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        create_times_counter_gg++;
        // Set before JNIcalls.OnCreate runs, so calls made from there already see an activity.
        mSingleton = this;
        activity_finish_ref = this;

        mLayout = new RelativeLayout(this);
        setContentView(mLayout);

        JNIcalls.OnCreate();

        // The game thread starts last, once the layout and JNIcalls are in place.
        mSDLThread = new Thread(new SDLMain(), "SDLThread");
        mSDLThread.start();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        JNIcalls.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        JNIcalls.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        JNIcalls.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        JNIcalls.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // JNIcalls hears of the destroy before super.onDestroy, while the activity is still whole;
        // the other hooks call super first.
        JNIcalls.onDestroy();
        super.onDestroy();
    }
}
