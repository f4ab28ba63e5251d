/*
 * Drives DataService under Robolectric. Each test writes plan settings into the shared "prefs"
 * store, fakes the mobile byte counters, and moves the main looper clock forward so the service's
 * periodic checks run. It then reads back what the service wrote to the same store, the
 * notifications it posted and the activities it started. The helpers are called in order: store
 * settings, start the service, then call nextCheck with a rising counter value for each check.
 * setUp puts the counters at zero megabytes before every test, so each test measures from a known
 * base.
 */
package com.valvotor.dailydata;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    /**
     * Bytes in one megabyte (2^20), used to turn the megabyte figures of the tests into counter
     * values.
     */
    private static final long MB = 1048576;
    private Application context;
    private SharedPreferences prefs;
    private final Calendar now = Calendar.getInstance();
    /**
     * Days in the current month, e.g. 30 in a 30-day month, which makes the limit below "3000".
     */
    private final int monthLength = now.getActualMaximum(Calendar.DAY_OF_MONTH);
    /** A monthly limit that gives a budget of 100 MB a day when the cycle starts today. */
    private final String limitFor100 = Integer.toString(100 * monthLength);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("prefs", 0);
        // Both counters start at their base values, so the first check of every test measures from
        // zero megabytes.
        traffic(0);
    }

    private static void traffic(long mb) {
        // Only the received counter moves, on top of a 1000-byte base; e.g. mb = 25 gives 1000 +
        // 26,214,400. The int cast keeps figures below about 2047 MB in range, which covers every
        // value used here.
        ShadowTrafficStats.setMobileRxBytes((int) (1000 + mb * MB));
        ShadowTrafficStats.setMobileTxBytes(1000);
    }

    private static void nextCheck(long mb) {
        traffic(mb);
        // Moving the main looper clock 15 seconds runs whatever the service posted for that span,
        // so one call stands for one check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    private DataService start() {
        // Creates the service and delivers one start command with no flags and start id 1. It
        // returns the live instance so tests can call onDestroy or read its foreground state.
        return Robolectric.buildService(DataService.class).create().startCommand(0, 1).get();
    }

    /** Starts tracking a plan whose cycle starts today, as first setup does. */
    private DataService startTracking(String limit, String used) {
        // Settings are written before start() so they are in the store when the start command
        // arrives. "startup" here leads to the started title, while other tests store "restart"
        // for the restarted title.
        prefs.edit().putString("monthlyLimit", limit).putString("monthlyUsed", used)
                .putInt("cycleStartDate", now.get(Calendar.DAY_OF_MONTH)).putString("type", "startup").apply();
        return start();
    }

    private Notification notification(int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Yields null when nothing was posted under the id, which title relies on.
        return shadowOf(manager).getNotification(id);
    }

    /** The new day and new cycle notifications carry the budget and month just stored. */
    private void assertNewDayFigures(String used, String left) {
        Bundle extras = notification(1).extras;
        // One decimal, e.g. a stored 93.33334 becomes "93.3", the form the notification text is
        // expected to use.
        String budget = new DecimalFormat("0.0").format(prefs.getFloat("dailyLimit", 0));
        assertEquals("Data budget for today is " + budget + "MB", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("Monthly Data: " + used + "MB Used / " + left + "MB Left", String.valueOf(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)));
    }

    private String title(int id) {
        Notification notification = notification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    // The daily budget, then each check's mobile bytes.
    @Test
    public void trackingSetsBudgetAndCountsMobileBytesUntilDestroyed() {
        // With the cycle starting today the monthly limit spreads over monthLength days, giving
        // exactly 100 MB.
        DataService service = startTracking(limitFor100, "0");
        assertEquals(100f, prefs.getFloat("dailyLimit", 0), 0.01f);
        assertEquals("Dailify Data Service Started", title(1));

        // The counter rises 25 MB from zero: used 25, left 100 - 25 = 75, fraction 25 / 100 =
        // 0.25.
        nextCheck(25);
        assertEquals(25f, prefs.getFloat("dataUsed", 0), 0.01f);
        assertEquals(75f, prefs.getFloat("dataLeft", 0), 0.01f);
        assertEquals(0.25f, prefs.getFloat("percentUsed", 0), 0.001f);

        // After onDestroy no check may update the store, so 40 MB of new traffic leaves the used
        // figure at 25.
        service.onDestroy();
        nextCheck(40);
        assertEquals(25f, prefs.getFloat("dataUsed", 0), 0.01f);
    }

    @Test
    public void budgetSpreadsMonthlyDataLeftOverDaysLeftWithFloorAtZero() {
        int today = now.get(Calendar.DAY_OF_MONTH);
        // A cycle starting tomorrow leaves one day, so the whole 3000 - 1000 = 2000 MB becomes
        // today's budget.
        prefs.edit().putString("monthlyLimit", "3000").putString("monthlyUsed", "1000")
                .putInt("cycleStartDate", today + 1).putString("type", "restart").apply();
        start();
        assertEquals(2000f, prefs.getFloat("dailyLimit", 0), 0.01f);
        assertEquals("Dailify Data Service Restarted", title(1));

        // From day 1 the days left run from today to month end inclusive, e.g. day 10 of a 30-day
        // month gives 21 days and 2000 / 21 ≈ 95.24 MB.
        prefs.edit().putInt("cycleStartDate", 1).putString("type", "restart").apply();
        start();
        assertEquals(2000f / (monthLength - today + 1), prefs.getFloat("dailyLimit", 0), 0.01f);

        // Usage above the limit would leave a negative remainder, but the budget is expected to be
        // 0; the -1 default makes a missing value fail.
        prefs.edit().putString("monthlyUsed", "3500").putString("type", "restart").apply();
        start();
        assertEquals(0f, prefs.getFloat("dailyLimit", -1), 0f);
    }

    // Usage alerts.
    @Test
    public void levelAlertsFireInTheirOwnBandsWhenChecked() {
        // All three levels are on, and each check lands in one band: 80 MB, 92 MB and 96 MB are
        // 80%, 92% and 96% of the 100 MB budget.
        prefs.edit().putBoolean("check75", true).putBoolean("check90", true).putBoolean("check95", true).apply();
        startTracking(limitFor100, "0");
        nextCheck(80);
        assertEquals("75% of Daily Budget Used!", title(1));
        nextCheck(92);
        assertEquals("90% of Daily Budget Used!", title(1));
        nextCheck(96);
        assertEquals("95% of Daily Budget Used!", title(1));

        // With the 95% alert off and a restart, 126% lies above every band. Both sent flags must
        // be stored as false, since the true default would pass otherwise, and the last title is
        // still the restart notice.
        prefs.edit().putBoolean("check95", false).putString("type", "restart").apply();
        start();
        nextCheck(126);
        assertFalse(prefs.getBoolean("n75Sent", true));
        assertFalse(prefs.getBoolean("n95Sent", true));
        assertEquals("Dailify Data Service Restarted", title(1));
    }

    @Test
    public void softLimitNotifiesWithActionsAndHardLimitLatches() {
        startTracking(limitFor100, "0");
        // Exactly 100 MB of 100 reaches the soft limit on id 3, which offers two actions and
        // leaves the daily-sent flag false.
        nextCheck(100);
        Notification soft = notification(3);
        assertEquals("Mobile Data Limit Reached", soft.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Turn Data Off", soft.actions[0].title.toString());
        assertEquals("Dismiss", soft.actions[1].title.toString());
        assertFalse(prefs.getBoolean("nDailySent", true));

        // limitType true selects the hard limit: at 200% the notification on id 5 offers to turn
        // data back on, and the daily-sent flag is latched true.
        prefs.edit().putBoolean("limitType", true).putString("type", "restart").apply();
        start();
        nextCheck(200);
        assertEquals("Turn Data On", notification(5).actions[0].title.toString());
        assertTrue(prefs.getBoolean("nDailySent", false));
    }

    @Test
    public void monthlyLimitExceededNotifiesOnceAlarmIsCleared() {
        prefs.edit().putBoolean("monthlyAlarm", false).apply();
        // 2990 of 3000 MB leaves 10 MB, so 11 MB at the first check already passes the limit; the
        // title is read after a second check.
        startTracking("3000", "2990");
        nextCheck(11);
        nextCheck(12);
        assertEquals("Monthly Data Limit Reached", title(6));
        assertEquals("monthlyLimitExceeded", prefs.getString("notifType", ""));
    }

    // A new day stores yesterday's record and sets a new budget; a new cycle resets the month.
    private String newDay(int lastMonthReset) {
        // Yesterday's figures: 50 used, 50 left, budget 100, and 200 MB earlier in the month.
        // lastMonthReset decides between a new day and a new cycle.
        prefs.edit().putString("monthlyLimit", "3000").putString("monthlyUsed", "200")
                .putFloat("dataUsed", 50).putFloat("dataLeft", 50).putFloat("dailyLimit", 100)
                .putInt("cycleStartDate", 1).putInt("lastMonthReset", lastMonthReset).apply();
        start();
        // A check with no new traffic is enough for the rollover the tests then expect.
        nextCheck(0);
        DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
        try {
            // The expected record key is the time 43,200,000 ms before now, reduced to its date by
            // formatting and parsing in the medium date format, then written as epoch
            // milliseconds.
            return Long.toString(day.parse(day.format(new Date(System.currentTimeMillis() - 43200000))).getTime());
        } catch (java.text.ParseException e) {
            // Parsing what the same format just produced should not fail; if it does, the test
            // stops rather than compare against a wrong key.
            throw new AssertionError(e);
        }
    }

    @Test
    public void newDayStoresRecordAndSetsNewBudget() {
        String key = newDay(now.get(Calendar.MONTH));
        assertEquals(key, prefs.getString("myDates", ""));
        // The record holds used, left, budget and month total, where 250 = 200 + yesterday's 50
        // MB.
        assertEquals("50.0 50.0 100.0 250.0", prefs.getString(key, ""));
        assertEquals("250.0", prefs.getString("monthlyUsed", ""));
        int daysLeft = monthLength - now.get(Calendar.DAY_OF_MONTH) + 1;
        // 3000 - 250 = 2750 MB spread over the days left, e.g. 2750 / 21 ≈ 130.95 on day 10 of a
        // 30-day month.
        assertEquals(2750f / daysLeft, prefs.getFloat("dailyLimit", 0), 0.01f);
        assertEquals(0f, prefs.getFloat("dataUsed", -1), 0f);
        assertEquals("Its a New Day of Data!", title(1));
        assertNewDayFigures("250.0", "2750.0");
    }

    @Test
    public void newCycleResetsMonthlyFigures() {
        // A reset month before today's marks a past cycle: the month total is dropped and
        // lastMonthReset moves to the current month.
        String key = newDay(now.get(Calendar.MONTH) - 1);
        assertEquals("50.0 50.0 100.0 250.0", prefs.getString(key, ""));
        assertFalse(prefs.contains("monthlyUsed"));
        assertEquals(now.get(Calendar.MONTH), prefs.getInt("lastMonthReset", -2));
        int daysLeft = monthLength - now.get(Calendar.DAY_OF_MONTH) + 1;
        // With the month total cleared, the full 3000 MB spreads over the days left.
        assertEquals(3000f / daysLeft, prefs.getFloat("dailyLimit", 0), 0.01f);
        assertEquals("Its a New Month of Data!", title(1));
        assertNewDayFigures("0.0", "3000.0");
    }

    @Test
    public void newCycleAfterLastYearsResetButNotAgainAfterAShortMonth() {
        // A later month than today's was recorded last year.
        newDay(now.get(Calendar.MONTH) + 1);
        // The reset still happens: the month total is gone and lastMonthReset holds the current
        // month.
        assertFalse(prefs.contains("monthlyUsed"));
        assertEquals(now.get(Calendar.MONTH), prefs.getInt("lastMonthReset", -2));

        // Start day 31 in a 30-day month whose cycle was already recorded as last month's.
        prefs.edit().putString("monthlyUsed", "200").putFloat("dataUsed", 50).putInt("cycleStartDate", 31)
                .putInt("lastMonthReset", now.get(Calendar.MONTH) - 1).remove("lastReset").remove("date").apply();
        // daysThisMonth is set after start() and before the check, so the check sees 30 days.
        start();
        prefs.edit().putInt("daysThisMonth", 30).apply();
        nextCheck(0);
        // Before day 31 an ordinary new day is expected, 200 + 50 = 250.0; on day 31 the month
        // total is expected to be cleared.
        assertEquals(now.get(Calendar.DAY_OF_MONTH) < 31 ? "250.0" : null, prefs.getString("monthlyUsed", null));
    }

    // The status notification keeps the service in the foreground.
    @Test
    public void statusNotificationShowsUsageInForeground() {
        prefs.edit().putBoolean("notifWidget", true).putBoolean("widgetProgress", true).apply();
        DataService service = startTracking(limitFor100, "0");
        // 111 is the id the foreground notification is expected to use.
        assertEquals(111, shadowOf(service).getLastForegroundNotificationId());

        nextCheck(130);
        Notification status = shadowOf(service).getLastForegroundNotification();
        // 130 MB of a 100 MB budget is 130% used and 130 - 100 = 30 MB over.
        assertEquals("Dailify Running: 130% Used", status.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("130.0MB Used, 30.0MB Overage", status.extras.getString(Notification.EXTRA_TEXT));
        // Progress is expected to stop at 100 although usage is 130%.
        assertEquals(100, status.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    // Heavy mobile use two checks in a row with Wi-Fi off opens WifiDialog.
    @Test
    public void wifiPromptNeedsTwoHeavyChecksWithWifiOff() {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // A 100000 MB limit keeps the budget far above these figures, so no limit alert
        // interferes.
        startTracking("100000", "0");
        // The counter goes 4, 5, 9, 13 MB, rises of 4, 1, 4 and 4 between checks. Only the last
        // two are heavy rises in a row, so nothing starts after the third check and WifiDialog
        // starts after the fourth.
        nextCheck(4);
        nextCheck(5);
        nextCheck(9);
        assertNull(shadowOf(context).getNextStartedActivity());
        nextCheck(13);
        assertEquals(WifiDialog.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // A snooze time of now suppresses the prompt, although the next 4 MB rise would be a third
        // heavy one in a row.
        prefs.edit().putLong("lastTimeWifiSnoozed", System.currentTimeMillis()).apply();
        nextCheck(17);
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    private void answerWifiDialog(int button) {
        // setup() takes the activity through create, start and resume, which shows the dialog and
        // raises the showing flag.
        Robolectric.buildActivity(WifiDialog.class).setup();
        assertTrue(prefs.getBoolean("wifiDialogShowing", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the click's posted work run before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("wifiDialogShowing", true));
    }

    @Test
    public void wifiDialogEnablesDismissesOrSnoozes() {
        // Each answer gets a new activity: positive opens the Wi-Fi settings screen, negative sets
        // the dismissed flag and neutral stores a snooze time.
        answerWifiDialog(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        answerWifiDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("wifiDismissed", false));
        answerWifiDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getLong("lastTimeWifiSnoozed", 0) > 0);
    }
}
