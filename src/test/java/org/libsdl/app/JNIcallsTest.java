/*
 * Robolectric tests of the other JNIcalls keys and of SDLActivity's lifecycle: start and pause,
 * prefs, moving old player-prefs keys, the device id, store and share links, the daily reminder
 * alarm and its notification, closing the app, and calls made before any activity exists. Each
 * test starts a fresh session with GameSession.start and checks the results through Robolectric
 * shadows of the activity, package manager, alarm manager and notification manager.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import game.match.star.jewel.pzla.R;

@RunWith(RobolectricTestRunner.class)
public class JNIcallsTest {

    @Test
    public void startCreatesManagersAndPauseStopsBanners() throws Exception {
        ActivityController<SDLActivity> controller = GameSession.start();
        assertNotNull(JNIcalls.ads_manager);
        assertNotNull(JNIcalls.iapImp);
        assertNotNull(SDLActivity.mSDLThread);
        // Banners may show while the activity runs, and not after onPause.
        assertTrue(ADSManager.activity_can_show_banner);
        controller.pause();
        assertFalse(ADSManager.activity_can_show_banner);
    }

    @Test
    public void prefsAreSavedAndReadBack() throws Exception {
        GameSession.start();
        // With no saved prefs the answer is an empty string, not null.
        assertEquals("", JNIcalls.ImpJNIcallsGet("prefs"));
        JNIcalls.ImpJNIcallsSend("prefs", "level=3;coins=120");
        assertEquals("level=3;coins=120", JNIcalls.ImpJNIcallsGet("prefs"));
    }

    @Test
    public void unityMigrationReportsOldKeysUnderNewNamesInOrder() throws Exception {
        SDLActivity activity = GameSession.start().get();
        assertEquals("", JNIcalls.ImpJNIcallsGet("unity_migration"));
        // The keys are written under the package name plus ".v2.playerprefs". The expected answer
        // lists key^value* entries in a fixed order with cur first, Hammer and Brush under the
        // names bbs1 and bbs0 (matched by their values 1 and 2), and other left out, whatever
        // order they were written in.
        activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", 0).edit()
                .putString("Brush", "2").putInt("cur", 120).putString("Hammer", "1").putString("other", "x").commit();
        assertEquals("cur^120*bbs1^1*bbs0^2*", JNIcalls.ImpJNIcallsGet("unity_migration"));
    }

    @Test
    public void deviceIdIsAndroidId() throws Exception {
        SDLActivity activity = GameSession.start().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", JNIcalls.ImpJNIcallsGet("device_id"));
    }

    @Test
    public void linksStartOnlyWhenSomethingHandlesThem() throws Exception {
        SDLActivity activity = GameSession.start().get();
        // While no app can handle these intents, rate_us and invite_friend start nothing.
        JNIcalls.ImpJNIcallsSend("rate_us", "game.match.star.jewel.pzla");
        JNIcalls.ImpJNIcallsSend("invite_friend", "Play with me");
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=game.match.star.jewel.pzla"));
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/help"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Registers one handler for each of the three intents so that each one resolves.
        for (Intent intent : new Intent[] {market, page, share}) {
            ResolveInfo handler = new ResolveInfo();
            handler.activityInfo = new ActivityInfo();
            handler.activityInfo.packageName = "handler";
            handler.activityInfo.name = "handler.Activity";
            packages.addResolveInfoForIntent(intent, handler);
        }

        JNIcalls.ImpJNIcallsSend("rate_us", "game.match.star.jewel.pzla");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(market.getData(), started.getData());

        JNIcalls.ImpJNIcallsSend("open_url", "https://example.com/help");
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // invite_friend is expected to wrap a text/plain send of the sent text in a chooser.
        JNIcalls.ImpJNIcallsSend("invite_friend", "Play with me");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Play with me", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dailyReminderIsScheduledAndPosted() throws Exception {
        // The time is read before start, so the trigger minus one day must fall between it and
        // now; that places the reminder 24 hours after start, on elapsed realtime.
        long created = SystemClock.elapsedRealtime();
        SDLActivity activity = GameSession.start().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        long dayAhead = alarm.getTriggerAtMs() - 24 * 60 * 60 * 1000;
        assertTrue(dayAhead >= created && dayAhead <= SystemClock.elapsedRealtime());

        // Runs the receiver by hand with the intent the alarm holds, as the alarm going off would.
        new NotificationPublisher().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ready to have Fun?", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping the notification is expected to open SDLActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SDLActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void closeAppFinishesTheActivityOnce() throws Exception {
        SDLActivity activity = GameSession.start().get();
        // CloseApp must both finish the activity and clear activity_finish_ref.
        JNIcalls.CloseApp();
        assertTrue(activity.isFinishing());
        assertNull(SDLActivity.activity_finish_ref);
    }

    @Test
    public void callsBeforeAnyActivityDoNothing() throws Exception {
        // Clearing mSingleton makes any_gg_error true. The send is expected to be dropped and the
        // get to answer null, and the empty prefs after a later start show that "lost" was never
        // saved.
        SDLActivity.mSingleton = null;
        JNIcalls.ImpJNIcallsSend("prefs", "lost");
        JNIcalls.ImpJNIcallsSend("interstitial", "");
        assertNull(JNIcalls.ImpJNIcallsGet("prefs"));
        GameSession.start();
        assertEquals("", JNIcalls.ImpJNIcallsGet("prefs"));
    }
}
