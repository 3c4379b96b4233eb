package org.libsdl.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.admob.AdmobImp;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs SDLActivity in Robolectric and plays the game's native code, one call a line of
 * the file named by -Dsession: "send KEY DATA" or "get KEY".
 * mvn -q test -Dtest=GameSession -Dsession=examples/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class GameSession {

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            // Split in three so DATA may hold spaces; a line without DATA sends "", and blank
            // lines or other verbs do nothing.
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("send")) {
                JNIcalls.ImpJNIcallsSend(words[1], words.length > 2 ? words[2] : "");
            } else if (words[0].equals("get")) {
                System.out.println(words[1] + " = " + JNIcalls.ImpJNIcallsGet(words[1]));
            }
            // Settles after every line, so the next line sees what threads and posted callbacks
            // did.
            settle();
        }
    }

    /**
     * Starts SDLActivity as in a new process: the static state that a process keeps is set back,
     * since Robolectric runs many tests in one JVM. The store stand-in answers unpaid.
     */
    static ActivityController<SDLActivity> start() throws Exception {
        SDLActivity.create_times_counter_gg = 0;
        JNIcalls.ads_manager = null;
        JNIcalls.iapImp = null;
        ADSManager.init_ads_called = 0;
        ADSManager.interstitial_closed = false;
        ADSManager.reward_video_watched = 0;
        // 9, so the first refresh call is call 10, the one the refresh tests count from.
        ADSManager.refresh_call_counter = 9;
        // The flag is static and private, so reflection resets it; left true, a later test would
        // skip Admob's init.
        Field inited = AdmobImp.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        BillingClient.setPaysForTest(false);
        return Robolectric.buildActivity(SDLActivity.class).setup();
    }

    /** Waits for the threads that JNIcalls starts, then runs the main looper until idle. */
    static void settle() throws InterruptedException {
        // Threads are found by name, so JNIcalls must keep these names. Threads that have already
        // ended are not listed and need no join.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.equals("InitAdsCaller") || name.equals("InitIAPCaller")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
