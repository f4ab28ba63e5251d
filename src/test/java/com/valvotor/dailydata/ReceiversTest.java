/*
 * Robolectric tests that drive the app's receivers and services and check their effects in the
 * "prefs" shared preferences, in the services started and stopped, and in posted notifications,
 * scheduled alarms and toasts. Each test seeds preferences, then either calls a receiver's
 * onReceive directly or starts a service through Robolectric's service controller. It then reads
 * what was recorded from the shadow application, alarm manager and notification manager. The
 * started and stopped service queues are consumed one entry per read, so the order of assertions
 * must follow the order in which the code under test starts services.
 */
package com.valvotor.dailydata;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private Application context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the tests seed and check keys in this file, so its name must be
        // the one the receivers and services read.
        prefs = context.getSharedPreferences("prefs", 0);
    }

    private void start(Class<? extends Service> service, Intent intent) {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, delivering the given intent; the service is never destroyed.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * MonthlyAlarmService picks its action from this extra; the tests use "set" and "cancel".
     */
    private static Intent alarmType(String type) {
        return new Intent().putExtra("alarmType", type);
    }

    private String startedService() {
        // Removes and returns the oldest recorded start, or null once none are left, so each call
        // consumes one entry.
        Intent started = shadowOf(context).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    private String stoppedService() {
        // Reads the stopped queue without a null check, since every caller expects a stop to have
        // been recorded.
        return shadowOf(context).getNextStoppedService().getComponent().getClassName();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification notification(int id) {
        // Returns the notification currently posted under that id.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void button(String notifType) {
        // "type" is set to "turnedOn" before each press so the test can see whether the receiver
        // removed it.
        prefs.edit().putString("notifType", notifType).putString("type", "turnedOn").apply();
        new ButtonReceiver().onReceive(context, new Intent(context, ButtonReceiver.class));
    }

    // Notification actions.
    @Test
    public void dismissActsPerNotificationType() {
        button("levelSoft");
        assertTrue(prefs.getBoolean("nDailySent", false));
        assertFalse(prefs.contains("type"));

        // The next started service read here must be MonthlyAlarmService, so the earlier
        // "levelSoft" press must not have started any service.
        button("monthlyLimitExceeded");
        assertTrue(prefs.getBoolean("monthlyAlarm", false));
        assertFalse(prefs.getBoolean("service_switch", true));
        assertEquals(DataService.class.getName(), stoppedService());
        assertEquals(MonthlyAlarmService.class.getName(), startedService());

        button("widget");
        assertTrue(prefs.getBoolean("widgetDismissed", false));
        // This read follows the one for MonthlyAlarmService, so the widget press's DataService
        // start is the next entry.
        assertEquals(DataService.class.getName(), startedService());
    }

    @Test
    public void turnDataOnAndOffRecordAndNotify() {
        prefs.edit().putString("monthlyLimit", "3000").apply();
        start(DataService.startDataService.class, new Intent());
        assertEquals("turnedOn", prefs.getString("type", ""));
        assertEquals("Mobile Data Turned On", notification(2).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(DataService.class.getName(), startedService());
        // Robolectric does not run services the code starts, so DataService is started by hand to
        // handle the recorded "turnedOn" state; the turn-on path keeps "type".
        start(DataService.class, new Intent());
        assertEquals("Turn Data Off", notification(2).actions[0].title.toString());
        assertEquals("turnedOn", prefs.getString("type", ""));

        start(DataService.stopDataService.class, new Intent());
        assertEquals("turnedOff", prefs.getString("type", ""));
        assertTrue(prefs.getBoolean("nDailySent", false));
        assertEquals(DataService.class.getName(), startedService());
        // On the turn-off path, DataService posts under id 4 instead of 2 and removes "type".
        start(DataService.class, new Intent());
        assertEquals("Mobile Data Turned Off", notification(4).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(prefs.contains("type"));
    }

    @Test
    public void dataSettingsActionOpensDataUsageSettings() {
        start(DataService.DataSettingsService.class, new Intent());
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", settings.getComponent().getClassName());
    }

    // Monthly reactivation.
    @Test
    public void setStoresTimeStopsTrackingAndArmsAlarmWhichRestartsTracking() {
        prefs.edit().putInt("daysUntilReset", 3).putBoolean("service_switch", true).apply();
        long before = System.currentTimeMillis();
        start(MonthlyAlarmService.class, alarmType("set"));
        long alarmTime = prefs.getLong("alarmTimeMillis", 0);
        // With daysUntilReset 3, the alarm is expected two days ahead. The bounds use the clock
        // before and after the call, so the time spent running the service cannot fail the check:
        // from before + 172,800,000 up to the current time + 172,800,000.
        assertTrue(alarmTime >= before + 2 * DAY && alarmTime <= System.currentTimeMillis() + 2 * DAY);
        // Formats in the default locale, as the toast must, so the expected text matches on any
        // test machine.
        String date = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(new Date(alarmTime));
        assertEquals("Service Reactivation set for " + date, ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("monthlyAlarm", false));
        assertFalse(prefs.getBoolean("service_switch", true));
        assertEquals(DataService.class.getName(), stoppedService());

        // getNextScheduledAlarm removes the alarm from the shadow list, whereas
        // peekNextScheduledAlarm leaves it there.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(alarmTime, alarm.getTriggerAtMs());
        // The intent wrapped in the alarm's PendingIntent is passed straight to ServiceStarter,
        // which stands for the alarm firing.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new ServiceStarter().onReceive(context, fired);
        // Default -1 tells a stored 0 apart from a removed key; the test expects 0 to be written.
        assertEquals(0, prefs.getLong("alarmTimeMillis", -1));
        assertTrue(prefs.getBoolean("service_switch", false));
        assertTrue(prefs.getLong("date", 0) >= before + DAY);
        assertEquals(DataService.class.getName(), startedService());
    }

    @Test
    public void setKeepsSavedTimeAndCancelRemovesAlarm() {
        // No daysUntilReset is seeded, so the expected trigger time can only come from the saved
        // alarmTimeMillis.
        long saved = System.currentTimeMillis() + 5 * DAY;
        prefs.edit().putLong("alarmTimeMillis", saved).apply();
        start(MonthlyAlarmService.class, alarmType("set"));
        assertEquals(saved, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        start(MonthlyAlarmService.class, alarmType("cancel"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void bootRearmsPendingAlarmOrRestartsTracking() {
        // With monthlyAlarm set, boot is expected to re-arm through MonthlyAlarmService with "set"
        // rather than start tracking.
        prefs.edit().putBoolean("monthlyAlarm", true).apply();
        new ServiceStarter().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent set = shadowOf(context).getNextStartedService();
        assertEquals(MonthlyAlarmService.class.getName(), set.getComponent().getClassName());
        assertEquals("set", set.getStringExtra("alarmType"));

        prefs.edit().putBoolean("monthlyAlarm", false).putBoolean("service_switch", true).apply();
        new ServiceStarter().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("boot", prefs.getString("type", ""));
        assertEquals(DataService.class.getName(), startedService());

        // "type" is removed because the previous boot left "boot" in it; with the switch off,
        // nothing is written, but DataService is still started.
        prefs.edit().remove("type").putBoolean("service_switch", false).apply();
        new ServiceStarter().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(prefs.contains("type"));
        assertEquals(DataService.class.getName(), startedService());
    }

    // Keep-alive.
    @Test
    public void repeatingCheckRestartsTrackingWhileSwitchIsOnElseCancelsItself() {
        WakeUpServiceReceiver receiver = new WakeUpServiceReceiver();
        // No preferences are seeded here, so the receiver runs with service_switch absent, and
        // DataService is both stopped and started.
        receiver.onReceive(context, new Intent());
        assertEquals(DataService.class.getName(), stoppedService());
        assertEquals(DataService.class.getName(), startedService());

        receiver.scheduleRepeatingCheck(context, 15);
        // 15 minutes gives an interval of 15 × 60,000 = 900,000 ms.
        assertEquals(15 * 60000, alarms().peekNextScheduledAlarm().getIntervalMs());
        prefs.edit().putBoolean("service_switch", false).apply();
        receiver.onReceive(context, new Intent());
        assertNull(alarms().peekNextScheduledAlarm());
        // The earlier start was consumed at the first check, so null here means the second call
        // started nothing.
        assertNull(startedService());
    }

    @Test
    public void screenOnStartsTracking() {
        new ScreenReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(DataService.class.getName(), startedService());
    }
}
