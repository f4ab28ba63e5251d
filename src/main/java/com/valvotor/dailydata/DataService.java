/*
 * Tracks mobile data use against a daily budget that is derived from a monthly limit, running as a
 * sticky service with a repeating Handler loop. onStartCommand schedules wake-up alarms and
 * handles the pending "type" preference: "restart" and "startup" rebase the traffic counters and
 * recompute the budget, and "boot" stores new base counters. It then starts the loop, which on
 * each tick calls checkNewDay and, while a positive daily budget exists for today, updateUsage.
 * All persistent state lives in the "prefs" SharedPreferences file, and most fields mirror those
 * values for the current pass. checkNewDay archives the finished day and calls resetDailyBudget,
 * which spreads the monthly data left over the days remaining in the cycle. updateUsage adds
 * TrafficStats byte deltas, raises threshold notifications, can prompt for wifi or switch mobile
 * data off, and refreshes a foreground status notification; the nested services switch data or
 * open settings and then start DataService again.
 */
package com.valvotor.dailydata;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DataService extends IntentService {
    /**
     * Period of the update loop in milliseconds. onCreate sets it from the "interval" preference,
     * which is given in seconds, and never lets it go below 1000. updateUsage also multiplies it
     * into the wifi prompt threshold.
     */
    private int intervalMillis = 15000;
    /**
     * Megabytes used today. updateUsage reloads it from the "dataUsed" preference and then
     * recomputes it, and resetDailyBudget sets it back to 0.
     */
    private float dataUsed = 0;
    /**
     * Megabytes used in the current cycle before today. It is parsed from the string preference
     * "monthlyUsed", and an unparsable value counts as 0.
     */
    private float monthlyUsed;
    /**
     * Today's budget in MB as computed by resetDailyBudget. updateUsage refreshes it from the
     * "dailyLimit" preference before using it.
     */
    private float dailyLimit;
    private float monthlyLimit;
    /**
     * Holds two values in turn inside resetDailyBudget: first the length of the current month,
     * then the number of days left until the cycle start day.
     */
    private int daysInCycle;
    /**
     * Monthly limit minus monthlyUsed, set by resetDailyBudget. The startup, restart, newDay and
     * newMonth notifications display it.
     */
    private float monthlyLeft = 1;
    /**
     * Megabytes left of today's budget, clamped at 0. It is written to the "dataLeft" preference
     * so that the widget notification can read it.
     */
    private float dataLeft;
    /**
     * Application context, assigned in onStartCommand. isMobileDataEnabled, showNotification and
     * updateWidgetNotification dereference it, so they depend on onStartCommand having run first.
     */
    private Context context;
    /**
     * True from onCreate until the end of onStartCommand. While it is set, checkNewDay skips the
     * day reset, so a restart does not also trigger a new-day rollover in the same pass.
     */
    private Boolean serviceStarting = false;
    /**
     * Per-day threshold flags. updateUsage reloads them from n75Sent, n90Sent, n95Sent and
     * nDailySent and writes them back, so they survive restarts. checkNewDay and the restart and
     * startup paths clear them.
     */
    private Boolean notified75 = false;
    private Boolean notified90 = false;
    private Boolean notified95 = false;
    private Boolean notifiedDaily = false;
    /**
     * Set to true on every loop tick and to false in onDestroy.
     */
    private Boolean running = false;
    /**
     * Whether the previous tick's mobile byte delta exceeded the wifi threshold. updateUsage
     * requires two heavy ticks in a row before it prompts for wifi.
     */
    private boolean wifiLimitExceeded;
    /**
     * Optional callback. It is notified after each usage update when non-null; no code shown here
     * assigns it.
     */
    private UsageListener usageListener = null;
    /**
     * Runs the update loop as delayed Runnables on the looper of the thread that constructs the
     * service.
     */
    Handler handler = new Handler();
    /**
     * Screen-on receiver, registered at runtime in onStartCommand and unregistered in onDestroy.
     */
    ScreenReceiver screenReceiver;
    /**
     * Created in onStartCommand. onDestroy and onLowMemory call it directly, and onTaskRemoved
     * recreates it if it is still null.
     */
    private WakeUpServiceReceiver wakeUpReceiver;


    /**
     * The name is passed to IntentService for its worker thread.
     */
    public DataService() {
        super("DataService");
    }
    public DataService(String name) {
        super(name);
    }
    /**
     * onStartCommand is overridden without calling super, so IntentService never queues intents
     * here. All the work happens in onStartCommand and in the Handler callbacks instead.
     */
    protected void onHandleIntent(Intent intent) {}
    @Override
    public void onCreate() {
        // Both checks below only request a stop. stopSelf does not end onCreate, so the interval
        // setup still runs afterwards.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Stop when no valid monthly limit is set
        try {
            // An empty or non-numeric "monthlyLimit" throws NumberFormatException, and the catch
            // below treats that the same as a limit of zero or less.
            if (Float.parseFloat(prefs.getString("monthlyLimit", "")) <= 0){
                stopSelf();
            }
        } catch (Exception e){
            stopSelf();
        }
        // A "service_switch" value of false means the user turned the service off. A missing key
        // defaults to on.
        if (!prefs.getBoolean("service_switch", true)){
            stopSelf();
        }

        // Set before super.onCreate so that checkNewDay cannot reset the day until onStartCommand
        // finishes and clears this flag.
        serviceStarting = true;
        super.onCreate();
        // For example "15" gives 15000 ms, "abc" falls back to 15000, and "0" or a negative number
        // gives 0 or less, which the clamp below raises to 1000.
        try{ //update interval: setting was set in seconds.
            intervalMillis = Integer.parseInt(prefs.getString("interval", "15"))*1000;
        } catch (java.lang.NumberFormatException e) {
            intervalMillis = 15000;
        }
        // Make sure the interval isn't too fast to cause a problem
        if (intervalMillis <=1000){ intervalMillis = 1000; }

    }

    /**
     * Called on every start, including the null-intent restart that START_STICKY causes. It
     * reschedules alarms, handles the "type" the starter left in prefs, shows pending
     * notifications, re-registers the screen receiver and restarts the update loop. The order
     * matters: serviceStarting stays true until the loop has been set up.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be assigned before any notification helper runs, because those helpers build their
        // Intents from this field.
        context = getApplicationContext();

        // A fresh receiver object is created on each start. Cancelling before scheduling keeps a
        // single repeating alarm even when onStartCommand runs many times.
        wakeUpReceiver = new WakeUpServiceReceiver();
        wakeUpReceiver.cancelRepeatingCheck(getApplicationContext()); //cancels alarm on call just in case
        wakeUpReceiver.scheduleRepeatingCheck(getApplicationContext(), 15);  // Set Interval for restarting.
        // Scheduled in addition to the repeating check; its timing is decided inside
        // WakeUpServiceReceiver.
        wakeUpReceiver.scheduleEndOfDayCheck(context);

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Boolean enableStartupNotifs;
        try{ // avoid null pointer if the setting is missing
            enableStartupNotifs = prefs.getBoolean("enableStartupNotifs", true);
        } catch (NullPointerException e) {
            enableStartupNotifs = true;
        }
        // Today's usage so far, so that a plain restart without a "type" keeps counting from the
        // saved value.
        dataUsed = prefs.getFloat("dataUsed", 0);
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        // DAY_OF_YEAR is 1..366. It is compared with the "lastReset" value that checkNewDay
        // stores, so both places must apply the same January 1st shift.
        int today = cal.get(Calendar.DAY_OF_YEAR);
        if(today <=1){ today += 366; } // Jan 1st counts as 367, as in checkNewDay

        // This is only staged on the shared editor. It is saved when one of the later apply calls
        // on this editor runs.
        editor.putLong("lastServiceKill", System.currentTimeMillis());

        // Check if service type for startup/restart/boot is defined and set.
        String type = prefs.getString("type", "");

        Intent startMain = new Intent(getApplicationContext(), MainActivity.class);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "IsActive" decides whether MainActivity is brought to the front after a restart or
        // startup.
        Boolean activeTypeDataOff = prefs.getBoolean("IsActive", false);
        // The cases are "restart" and "startup", which rebase counters and recompute the day, and
        // "boot", which only stores new base counters. Any other value, including "turnedOn" or
        // "turnedOff" written by the nested services, falls through to the notification handling
        // below.
        switch (type) {
            case "restart":
                // Setting both base and current counters to the live TrafficStats totals makes
                // updateUsage's next delta start from zero, so traffic from before the restart is
                // not counted into the new day. TrafficStats returns a negative value when the
                // counter is unsupported, hence the check for positive values.
                long restartCurrentRxBytes;
                long restartCurrentTxBytes;
                if (TrafficStats.getMobileRxBytes() > 0 && TrafficStats.getMobileTxBytes() > 0) { //all is well.
                    restartCurrentRxBytes = TrafficStats.getMobileRxBytes();
                    restartCurrentTxBytes = TrafficStats.getMobileTxBytes();
                } else {
                    restartCurrentRxBytes = prefs.getLong("currentRx", 0); //if device Traffic is off, just set to last saved, or initialize to 0
                    restartCurrentTxBytes = prefs.getLong("currentTx", 0); //if device Traffic is off, just set to last saved, or initialize to 0
                }

                editor.putLong("baseRx", restartCurrentRxBytes);
                editor.putLong("baseTx", restartCurrentTxBytes);
                editor.putLong("currentRx", restartCurrentRxBytes);
                editor.putLong("currentTx", restartCurrentTxBytes);
                // Clearing the in-memory flags as well as the saved n*Sent keys lets all threshold
                // notifications fire again for the recomputed budget.
                notifiedDaily = false;
                notified75 = false;
                notified90 = false;
                notified95 = false;
                dataUsed = 0;
                editor.remove("n75Sent");
                editor.remove("n90Sent");
                editor.remove("n95Sent");
                editor.remove("nDailySent");
                editor.remove("savedPercent");
                editor.remove("percentUsed");
                editor.remove("dataUsed");
                editor.remove("dataLeft");
                editor.remove("type");
                editor.putBoolean("wifiDismissed", false);
                // Re-arms the monthly-limit notification; updateUsage only shows it while
                // "monthlyAlarm" is false.
                editor.putBoolean("monthlyAlarm", false);
                // Marks today as already reset, so checkNewDay's lastReset != today test fails for
                // the rest of the day.
                editor.putInt("lastReset", today);
                dataLeft = 0;

                // Pushes the stored "date" 24 hours ahead, so checkNewDay's alarmDate <= today
                // test holds again only from tomorrow on.
                editor.putLong("date", (now + (1000 * 60 * 60 * 24))); //set to next day
                // Applied before resetDailyBudget because that method rereads prefs. apply updates
                // the in-memory values at once, so it sees the removed keys.
                editor.apply();
                // Also sets the monthlyLimit and monthlyLeft fields, which the notification check
                // just below relies on.
                resetDailyBudget();
                // Only before Lollipop, and only with the hard limit type and "turnDataOn" set:
                // data that a previous hard limit switched off is switched back on for the new
                // budget.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (prefs.getBoolean("limitType", false) && !isMobileDataEnabled() && prefs.getBoolean("turnDataOn", true)) {
                        setMobileData(this, true);
                    }
                }
                if(activeTypeDataOff){
                    getApplication().startActivity(startMain);
                }
                // monthlyLimit here is the value resetDailyBudget has just parsed. With no valid
                // limit, no startup notification is posted.
                if (enableStartupNotifs&& monthlyLimit > 0){
                    showNotification("restart");
                }
                break;
            // Same rebase as "restart", except that "monthlyAlarm" is left as it was and
            // MainActivity is opened after the notification instead of before it.
            case "startup":
                long startupCurrentRxBytes;
                long startupCurrentTxBytes;
                if (TrafficStats.getMobileRxBytes() > 0 && TrafficStats.getMobileTxBytes() > 0) { //all is well.
                    startupCurrentRxBytes = TrafficStats.getMobileRxBytes();
                    startupCurrentTxBytes = TrafficStats.getMobileTxBytes();
                } else {
                    startupCurrentRxBytes = prefs.getLong("currentRx", 0); //if device Traffic is off, just set to last saved, or initialize to 0
                    startupCurrentTxBytes = prefs.getLong("currentTx", 0); //if device Traffic is off, just set to last saved, or initialize to 0
                }

                editor.putLong("baseRx", startupCurrentRxBytes);
                editor.putLong("baseTx", startupCurrentTxBytes);
                editor.putLong("currentRx", startupCurrentRxBytes);
                editor.putLong("currentTx", startupCurrentTxBytes);

                notifiedDaily = false;
                notified75 = false;
                notified90 = false;
                notified95 = false;

                dataUsed = 0;
                editor.remove("n75Sent");
                editor.remove("n90Sent");
                editor.remove("n95Sent");
                editor.remove("nDailySent");
                editor.remove("savedPercent");
                editor.remove("percentUsed");
                editor.remove("dataUsed");
                editor.remove("dataLeft");
                editor.remove("type");
                editor.putBoolean("wifiDismissed", false);
                editor.putInt("lastReset", today);
                editor.putLong("date", (now + (1000 * 60 * 60 * 24)));
                editor.apply();
                resetDailyBudget();

                if (enableStartupNotifs && monthlyLimit > 0) {
                    showNotification("startup");
                }
                if (activeTypeDataOff) {
                    getApplication().startActivity(startMain);
                }
                break;
            // Only the base counters change here. currentRx and currentTx, today's figures and the
            // threshold flags keep their saved values, and no negative-value fallback is applied.
            case "boot": // Phone startup
                long bootRx = TrafficStats.getMobileRxBytes();
                long bootTx = TrafficStats.getMobileTxBytes();

                editor.putLong("baseRx", bootRx);
                editor.putLong("baseTx", bootTx);
                editor.remove("type");
                editor.apply();
                break;
            default:
                break;
        }

        // Wrapped like enableStartupNotifs above, so a failed read counts as enabled.
        Boolean enableLimitNotifs;
        try{ // avoid null pointer if the setting is missing
            enableLimitNotifs = prefs.getBoolean("enableLimitNotifs", true);
        } catch (NullPointerException e) {
            enableLimitNotifs = true;
        }
            // "turnedOn" and "turnedOff" are written by startDataService and stopDataService just
            // before they start this service. Here they become the full notifications, with
            // overage figures and action buttons.
            if (prefs.getString("type", "").equals("turnedOn") && enableLimitNotifs) {
                showNotification("turnedOn");
            } else if (prefs.getString("type", "").equals("turnedOff") && enableLimitNotifs) {
                showNotification("turnedOff");
            }
            // "turnedOn" is kept so that updateUsage reposts that notification on every tick with
            // the current overage. Every other value is consumed here.
            if (!prefs.getString("type", "").equals("turnedOn")) {
                editor.remove("type");
                editor.apply();
            }

        // Clear sticky notification or update on restart
        if (prefs.getBoolean("notifWidget", false) && !isServiceRunning(context, getClass())) {
            // isServiceRunning is false while the service is not yet in the foreground, so
            // updateWidgetNotification takes its startForeground path here.
            updateWidgetNotification();
        }
        if (prefs.getBoolean("widgetDismissed", false)){
            // true also removes the foreground notification, which keeps a dismissed status
            // notification from coming back.
            stopForeground(true);
        }
        // From this point checkNewDay may perform a day reset on the next loop tick.
        serviceStarting = false;
        // The old receiver is unregistered first so that repeated onStartCommand calls do not
        // stack registrations. ACTION_SCREEN_ON is only delivered to receivers registered at
        // runtime. An IllegalArgumentException from unregistering is swallowed.
        try {
            if (screenReceiver != null) {
                unregisterReceiver(screenReceiver);
                screenReceiver = null;
            }
            if (screenReceiver == null) {
                screenReceiver = new ScreenReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                registerReceiver(screenReceiver, intentFilter);
            }
        } catch (IllegalArgumentException e){
        }

        // Drop pending checks so only one update loop runs
        handler.removeCallbacksAndMessages(null);
        // The first check runs after one full intervalMillis, not immediately.
        scheduleDailyCheck();
        Log.d("Dailify Dataservice", "onStartCommand");

        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * The Runnable reposts itself only while the stored "dailyLimit" is positive and "lastReset"
     * equals today, the same Jan 1st shifted value that checkNewDay writes. When either test fails
     * after checkNewDay, no further tick is queued, and the loop only resumes when onStartCommand
     * runs again. A missing "lastReset" counts as today.
     */
    private void scheduleDailyCheck() {
        Runnable dailyCheck = new Runnable() {
            @Override
            public void run() {
                // Runs before the guard below, so a rollover can set lastReset and a new
                // dailyLimit before this tick decides whether to continue.
                checkNewDay();
                running = true;
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                final Calendar c = Calendar.getInstance();
                int today = c.get(Calendar.DAY_OF_YEAR);
                if(today <=1){ today += 366; } // Jan 1st counts as 367, as in checkNewDay
                if (prefs.getFloat("dailyLimit", 0)>0 && prefs.getInt("lastReset", today) == today) {
                    // Clears any other queued copy before reposting, so exactly one pending tick
                    // exists at a time.
                    handler.removeCallbacksAndMessages(null);
                    updateUsage();
                    handler.postDelayed(this, intervalMillis);
                }

            }
        };
        // Posts the first tick of the loop.
        handler.postDelayed(dailyCheck, intervalMillis);
    }

    /**
     * Asks WakeUpServiceReceiver for its repeating check with the value 15 so that the service can
     * be started again later. Unregistering a receiver that was never registered throws, and that
     * is caught and printed.
     */
    public void onDestroy(){
        // Schedule a restart of the service
        wakeUpReceiver.scheduleRepeatingCheck(getApplicationContext(), 15);
        try {
            unregisterReceiver(screenReceiver);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the update loop; onStartCommand schedules it again.
        handler.removeCallbacksAndMessages(null);
        // Cleared after the handler queue is emptied, matching the true that each loop tick sets.
        running = false;
        super.onDestroy();
    }

    public void onLowMemory(){
        // Reschedules with 5 instead of the 15 used elsewhere before stopping, so the restart is
        // requested before the service goes away.
        wakeUpReceiver.cancelRepeatingCheck(getApplicationContext());
        wakeUpReceiver.scheduleRepeatingCheck(getApplicationContext(), 5);
        stopSelf();
       super.onLowMemory();
    }

    /**
     * Runs when the user removes the app's task. It reschedules the wake-up check with 5, like
     * onLowMemory.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try{ //remove and restart
            wakeUpReceiver.cancelRepeatingCheck(getApplicationContext());
            wakeUpReceiver.scheduleRepeatingCheck(getApplicationContext(), 5);
        } catch (NullPointerException e){
            // Reached when wakeUpReceiver is still null because onStartCommand never ran on this
            // instance.
            wakeUpReceiver = new WakeUpServiceReceiver();
            wakeUpReceiver.cancelRepeatingCheck(getApplicationContext());
            wakeUpReceiver.scheduleRepeatingCheck(getApplicationContext(), 5);
        }
    }

    // Check if service is foreground and running.
    public static boolean isServiceRunning(Context c, Class<?> serviceClass) {
        // True only when a service of the same class name is running and is in the foreground. A
        // background instance reports false, and updateWidgetNotification uses that to choose
        // between startForeground and notify. Any exception, such as a missing system service,
        // yields false.
        try {
            ActivityManager manager = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ((serviceClass.getName().equals(service.service.getClassName()))  && service.foreground) {
                    return true;
                }
            }
        } catch (Exception e) {
            // any failure is treated as not running
        }
        return false;
    }
    /**
     * Performs the daily rollover at most once per day, on the first loop tick on or after the
     * stored "date". The new day's budget must be computed after monthlyUsed has absorbed
     * yesterday's usage, and the notification must come after resetDailyBudget.
     */
    @SuppressLint("CommitPrefEdits")
    public void checkNewDay() { // reset the trackers when new day.
        final Calendar c = Calendar.getInstance();
        // Example of the shift: a reset on Dec 30 (day 364) stores Dec 31 (day 365) as "date". On
        // Jan 1, today is 1, which is shifted to 367, so 365 <= 367 lets the reset run. Unshifted,
        // 365 <= 1 would block it.
        int today = c.get(Calendar.DAY_OF_YEAR);
        if(today <=1){ today += 366; } // on Jan 1st push today past the stored date of the previous year
        long now = c.getTimeInMillis();

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // When "date" is missing, the current moment is used, so alarmDate equals today and the
        // date test passes.
        c.setTimeInMillis(prefs.getLong("date", System.currentTimeMillis())); // was set to this current moment in mills if null in prefs
        int alarmDate = c.get(Calendar.DAY_OF_YEAR);
        int cycleStartDate = prefs.getInt("cycleStartDate", 1);
        SharedPreferences.Editor editor = prefs.edit();

        Calendar calTemp = Calendar.getInstance();
        String resetNotif = null;
        // Example: a reset at 09:00 on day 100 stores day 101 at 09:00. A tick at 00:05 on day 101
        // gives 101 <= 101 and lastReset 100 != 101, so the day resets. Later ticks that day fail
        // the lastReset test.
        if(alarmDate <= today && !serviceStarting && prefs.getInt("lastReset", 0)!= today){
            notified75 = false;
            notified90 = false;
            notified95 = false;
            notifiedDaily = false;
            editor.remove("n75Sent");
            editor.remove("n90Sent");
            editor.remove("n95Sent");
            editor.remove("nDailySent");
            editor.putInt("lastReset", today);
            // Applied right away so that a tick running before the end of this method already sees
            // lastReset equal to today.
            editor.apply();

            if (dataLeft <= 0){
                dataLeft = 0;
            }

            //Increase monthly tracking
            try {
                // Must run before resetDailyBudget zeroes "dataUsed": the stored value is still
                // yesterday's total. Example: "1200.0" plus 85.5 becomes "1285.5".
                monthlyUsed = Float.parseFloat(prefs.getString("monthlyUsed", ""));
            } catch (NumberFormatException e) {
                monthlyUsed = 0;
            }
            monthlyUsed+=prefs.getFloat("dataUsed", 0);
            editor.putString("monthlyUsed", Float.toString(monthlyUsed));
            editor.apply();

            // Store the previous day's usage under its date key and append the key to myDates
            String myDates = prefs.getString("myDates", "");
            // MEDIUM is locale dependent. Parsing the formatted text back gives that day's
            // midnight in the default time zone, as epoch milliseconds.
            DateFormat dayFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
            // Shifting back 12 hours means a rollover tick just after midnight is filed under the
            // day that just ended.
            String recordDay = dayFormat.format(new Date(System.currentTimeMillis()-43200000)); // now minus 12 hours
            String dateKey = "";
            try {
                dateKey = Long.toString(dayFormat.parse(recordDay).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // "myDates" is a space-separated list of date keys in the order they were recorded.
            if(myDates.equals("")){ //only first day
                myDates = dateKey;
            } else {
                myDates = myDates+" " + dateKey;
            }
            // The record holds four space-separated floats: the day's used MB, MB left, daily
            // limit, and cycle total including that day.
            String record = Float.toString(prefs.getFloat("dataUsed", 0)) +" "+Float.toString(prefs.getFloat("dataLeft", 0))+" "+Float.toString(prefs.getFloat("dailyLimit", 0))+" "+ Float.toString(monthlyUsed);
            editor.putLong("alarmTimeMillis", 0);
            editor.putString("myDates", myDates);
            editor.putString(dateKey, record);
            // Re-arms the monthly-limit notification for the new day, as on restart.
            editor.putBoolean("monthlyAlarm", false);
            editor.apply();
            // New cycle when today has reached the start day in a month other than lastMonthReset
            // (an earlier one, or a later one of last year), or when the start day is beyond the
            // stored month length and that previous month is not yet recorded. Example: a start
            // day of 31 after a 30-day month. An unset lastMonthReset counts as recorded, so no
            // cycle reset happens until another month has been stored.
            if((calTemp.get(Calendar.DAY_OF_MONTH) >= cycleStartDate && calTemp.get(Calendar.MONTH) != prefs.getInt("lastMonthReset", calTemp.get(Calendar.MONTH)))
                    || (cycleStartDate > prefs.getInt("daysThisMonth", 31) && calTemp.get(Calendar.MONTH) - 1 != prefs.getInt("lastMonthReset", calTemp.get(Calendar.MONTH) - 1) ) ) {

                    // Calendar.MONTH is zero-based. Example: start day 15, a tick on March 15
                    // gives month 2, which differs from a stored 1, so a cycle starts and 2 is
                    // stored. In the over-length branch, month minus 1 is stored, which is -1 in
                    // January.
                    if(cycleStartDate > prefs.getInt("daysThisMonth", 31)){
                        editor.putInt("lastMonthReset", calTemp.get(Calendar.MONTH)-1);
                    } else{
                        editor.putInt("lastMonthReset", calTemp.get(Calendar.MONTH));
                    }

                // Removes the total just written above, so the new cycle starts at zero while
                // yesterday's history record keeps the old cycle's figures.
                editor.remove("monthlyUsed");
                editor.putLong("runningMonthlyTotal", 0);
                editor.remove("nMonthlyLimitSent");
                monthlyUsed = 0;

                // Removed so that resetDailyBudget's increment makes it 1 on the first day of the
                // new cycle.
                editor.remove("daysSinceReset");

                editor.apply();
                // A new cycle picks "newMonth" and an ordinary day picks "newDay", each behind its
                // own preference, which defaults to enabled.
                if(prefs.getBoolean("enableMonthlyNotifs",true)) {
                    resetNotif = "newMonth";
                }
            } else {
                if(prefs.getBoolean("enableResetNotifs",true)) {
                    resetNotif = "newDay";
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (prefs.getBoolean("limitType", false) && !isMobileDataEnabled() && prefs.getBoolean("turnDataOn", true)) {
                    setMobileData(this, true);
                }
            }
            // "percentUsed" is the running fraction that updateUsage accumulates, so it must
            // restart at 0 with the new budget.
            editor.putFloat("savedPercent", 0);
            editor.putFloat("percentUsed", 0);
            editor.remove("type");
            editor.remove("wifiDismissed");
            // Clears the wifi prompt state so that the prompt can appear again today.
            editor.putBoolean("wifiDialogShowing", false);
            // Sets the next rollover to the same clock time tomorrow. Only the day of year is
            // compared, so any tick on that day qualifies.
            editor.putLong("date", now + (1000 * 60 * 60 * 24)); //set to next day
            editor.apply();
            resetDailyBudget();
            // Shown after resetDailyBudget() so it carries the new day's figures.
            if (resetNotif != null) {
                showNotification(resetNotif);
            }
        }
    }

    /**
     * Check if mobile data is enabled
     * @return  the status of mobile data service: on or off
     */
    private Boolean isMobileDataEnabled(){
        // Reads the "mobile data" setting by calling getMobileDataEnabled through reflection.
        // getDeclaredMethod only looks at the runtime class itself, not its superclasses. Any
        // failure leaves the result false, and the callers shown here only ask this before
        // Lollipop.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean mobileDataEnabled = false; // Assume disabled
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
                                        // get the setting for "mobile data"
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            // Some problem accessible private API
            System.out.println("ERROR");
        }
        return mobileDataEnabled;

    }

    /** Resets daily data budget
     * Spreads the monthly data left over the days remaining in the cycle.
     */
    @SuppressLint("SwitchIntDef")
    private void resetDailyBudget() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        try {
            monthlyLimit = Float.parseFloat(prefs.getString("monthlyLimit", ""));
        } catch (NumberFormatException e) {
            monthlyLimit = 0;
        }

        try {
            monthlyUsed = Float.parseFloat(prefs.getString("monthlyUsed", ""));
        } catch (NumberFormatException e) {
            monthlyUsed = 0;
        }
        // With no valid monthly limit it shows a toast, clears all of the app's notifications and
        // asks to stop. The method still continues and stores a budget of 0.
        if (monthlyLimit <= 0) {
            Toast.makeText(this, this.getResources().getString(R.string.monthly_check_toast), Toast.LENGTH_LONG).show();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            editor.putFloat("percentUsed", 0);

            stopSelf();
        }

            // Can be negative when the cycle is already over its limit; the dailyLimit clamp below
            // turns that into 0.
            monthlyLeft = monthlyLimit-(monthlyUsed);

        Calendar c = Calendar.getInstance();

        // Gives the length of the current calendar month, taking leap years into account for
        // February.
        switch(c.get(Calendar.MONTH)){

            case Calendar.JANUARY:
                daysInCycle = 31;
                break;
            case Calendar.FEBRUARY:

                GregorianCalendar gc = new GregorianCalendar(); //for checking leap year
                int currentYear = c.get(Calendar.YEAR);
                if (gc.isLeapYear(currentYear)) //29 days
                {
                    daysInCycle = 29;
                } else {
                    daysInCycle = 28;
                }
                break;
            case Calendar.MARCH:
                daysInCycle = 31;
                break;

            case Calendar.APRIL:
                daysInCycle = 30;
                break;

            case Calendar.MAY:
                daysInCycle = 31;
                break;

            case Calendar.JUNE:
                daysInCycle = 30;
                break;

            case Calendar.JULY:
                daysInCycle = 31;
                break;

            case Calendar.AUGUST:
                daysInCycle = 31;
                break;

            case Calendar.SEPTEMBER:
                daysInCycle = 30;
                break;

            case Calendar.OCTOBER:
                daysInCycle = 31;
                break;

            case Calendar.NOVEMBER:
                daysInCycle = 30;
                break;

            case Calendar.DECEMBER:
                daysInCycle = 31;
                break;
        }

        int todaysDate = c.get(Calendar.DAY_OF_MONTH);
        int cycleStartDate = prefs.getInt("cycleStartDate", 1);


        // Stored before daysInCycle is overwritten. checkNewDay compares the start day against it
        // to detect start days that a short month does not have.
        editor.putInt("daysThisMonth", daysInCycle); //store number of days in this month

        // Example: April (30 days), today the 20th, start day 5: 30 - 20 + 5 = 15 days. On the
        // 3rd: 5 - 3 = 2 days. On the start day itself the full month length is used. With a start
        // day of at least 1, both branches give at least 1.
        if (todaysDate >= cycleStartDate){
            daysInCycle = daysInCycle - todaysDate + cycleStartDate;

        } else{
             daysInCycle = cycleStartDate - todaysDate;
        }

        // Example: limit 3000 MB, used 1000 MB, 15 days left: 2000 / 15 gives about 133.3 MB for
        // today.
        dailyLimit = (monthlyLeft / (daysInCycle));
        if (dailyLimit <= 0){
            dailyLimit = 0;
        }
        editor.putFloat("dailyLimit", dailyLimit);

        // The new day starts with the whole budget left and nothing used.
        dataLeft = dailyLimit;
        editor.putFloat("dataUsed", 0);
        dataUsed = 0;
        editor.putFloat("dataLeft", dataLeft);

        editor.putInt("daysUntilReset", daysInCycle);
        editor.putInt("daysSinceReset", prefs.getInt("daysSinceReset", 0)+1);
        editor.apply();

    }

    /**
     * One loop tick. It converts the byte delta since the last saved counters into a fraction of
     * today's budget, stores the new figures, then handles the wifi prompt, threshold
     * notifications, the hard or soft limit and the status notification. The loop only calls it
     * while the stored dailyLimit is positive, so the division below has a positive divisor on
     * that path.
     */
    @SuppressLint("CommitPrefEdits")
    private void updateUsage(){
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long currentTx;
        long currentRx;
        long totalTx = TrafficStats.getMobileTxBytes();
        long totalRx = TrafficStats.getMobileRxBytes();

        // When no counters are saved yet, the live totals are used, which makes the first delta
        // zero.
        currentRx = prefs.getLong("currentRx", totalRx); //last saved traffic counter
        currentTx = prefs.getLong("currentTx", totalTx); //last saved traffic counter

        dataUsed = prefs.getFloat("dataUsed", dataUsed);
        dailyLimit = prefs.getFloat("dailyLimit", 0);

        try {
            monthlyLimit = Float.parseFloat(prefs.getString("monthlyLimit", ""));
        } catch (NumberFormatException e) {
            monthlyLimit = 0;
        }
        // Shows a toast, opens MainActivity and asks the service to stop, but the rest of this
        // tick still runs.
        if (Float.isNaN(monthlyLimit) || monthlyLimit <= 0) {
            Toast.makeText(getApplicationContext(), "Monthly limit is not valid", Toast.LENGTH_SHORT).show();
            Intent selectSettings = new Intent(this, MainActivity.class);
            selectSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(selectSettings);
            stopSelf();
        }

        try {
            monthlyUsed = Float.parseFloat(prefs.getString("monthlyUsed", ""));
        } catch (NumberFormatException e) {
            monthlyUsed = 0;
        }
        // Loaded from prefs so that a "turnedOff" from stopDataService, which sets nDailySent,
        // suppresses the daily-limit action below.
        notifiedDaily = prefs.getBoolean("nDailySent", false);
        // Cycle total including today, compared against the monthly limit.
        float totalUsed = monthlyUsed + dataUsed;

        if (!Float.isNaN(dailyLimit)) {
            if (monthlyLimit > 0 && totalUsed > monthlyLimit) {
                if (prefs.getBoolean("enableMonthlyNotifs", true)) {
                    // A missing "monthlyAlarm" counts as already shown, so the notification only
                    // appears after a reset has stored false.
                    if (!prefs.getBoolean("monthlyAlarm", true)) {
                        showNotification("monthlyLimitExceeded");
                        // Setting notifiedDaily here also suppresses the daily-limit action later
                        // in this tick and, once saved, in later ticks.
                        notifiedDaily = true;
                    }
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Daily limit is not valid", Toast.LENGTH_SHORT).show();
            Intent selectSettings = new Intent(this, MainActivity.class);
            selectSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(selectSettings);
            stopSelf();
        }
        float percentUsed = prefs.getFloat("percentUsed", 0); //fraction of today's budget used so far
        // Bytes since the last check, converted to MB (1048576 bytes) and to a fraction of the daily limit
        float currentUsage = (totalTx+totalRx) - (currentTx + currentRx);
        // Example: counters rise by 10485760 bytes, which is 10 MB; with a 100 MB budget that adds
        // 0.1. A negative delta, as after counters restart, is ignored, and the counters saved
        // below become the new baseline.
        float currentPercent = (currentUsage/1048576)/dailyLimit;
        if (currentPercent > 0){
            percentUsed += currentPercent;
            // Used MB is recomputed from the fraction rather than summed, so it equals percentUsed
            // times the current budget.
            dataUsed = (percentUsed*dailyLimit);
            Log.d("Dailify percent", Float.toString(percentUsed));

        }
        if (dataUsed <=0){
            dataUsed = 0;
        }

        dataLeft = ((dailyLimit -dataUsed));
        if (dataLeft <= 0){
            dataLeft = 0;
        }

        editor.putFloat("dataUsed", dataUsed);
        editor.putFloat("dataLeft", dataLeft);
        editor.putFloat("percentUsed", percentUsed);
        //update last traffic entry
        if (totalTx > 0){
            // Only positive totals are saved, so a negative "unsupported" reading does not
            // overwrite the last good counter.
            editor.putLong("currentTx", totalTx);
        }
        if (totalRx > 0){
            editor.putLong("currentRx", totalRx);
        }
        editor.putFloat("savedPercent", percentUsed);
        editor.apply();
        if (usageListener != null){
            // useCachedValues is passed as true, as the listener's documentation states.
            usageListener.onUsageUpdated(percentUsed, dataLeft, dataUsed, dailyLimit, true);
        }

        Boolean limitType = prefs.getBoolean("limitType", false);
        Boolean check75=prefs.getBoolean("check75", false);
        Boolean check90=prefs.getBoolean("check90", false);
        Boolean check95= prefs.getBoolean("check95", false);
        notified75 = prefs.getBoolean("n75Sent", false);
        notified90 = prefs.getBoolean("n90Sent", false);
        notified95 = prefs.getBoolean("n95Sent", false);

        // Get the wifi limit setting, defaults to 200
        int wifiCheck;
        // The default applies to a missing or non-numeric "wifiLimit".
        try{
            wifiCheck = Integer.parseInt(prefs.getString("wifiLimit",""));
        } catch (java.lang.NumberFormatException e){
            wifiCheck = 200;
        }
        // The threshold is in bytes per interval: with 15000 ms and the default 200, a delta above
        // 3000000 bytes counts as heavy. currentRx and currentTx are still the values from before
        // this tick, because the save above only went to prefs. Together with wifiLimitExceeded,
        // this requires two heavy ticks in a row.
        if ((totalTx+totalRx-currentRx-currentTx)>((float) intervalMillis * wifiCheck) && wifiLimitExceeded){ //large mobile usage in two checks in a row
            // Skipped when the wifi prompt is switched off, when the receive counter is not
            // positive, or when it was snoozed within the last 30 minutes.
            if (prefs.getBoolean("wifi_switch", true) && (totalRx>0)&& ((prefs.getLong("lastTimeWifiSnoozed", 0) < (System.currentTimeMillis()-(1000 * 60 * 30))))  ){
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int wifiState = wifiManager.getWifiState();
                int wifiApState = 0;
                try {
                    // getWifiApState is looked up by reflection. If the lookup or call fails,
                    // wifiApState stays 0 and does not block the prompt.
                    final Method method = wifiManager.getClass().getMethod("getWifiApState");
                    wifiApState = (Integer) method.invoke(wifiManager);
                } catch (final IllegalAccessException e) {
                    e.printStackTrace();
                } catch (final InvocationTargetException e) {
                    e.printStackTrace();
                } catch (final NoSuchMethodException e) {
                    e.printStackTrace();
                }

                // Offer to turn on wifi when it is off and no hotspot (AP state 13) is active
                if((wifiState == WifiManager.WIFI_STATE_DISABLED
                        || wifiState == WifiManager.WIFI_STATE_UNKNOWN
                        || wifiState == WifiManager.WIFI_STATE_DISABLING)
                        && !prefs.getBoolean("wifiDismissed", false)
                        && !prefs.getBoolean("wifiDialogShowing", false)
                        && wifiApState!=13){
                    // WifiDialog is started only when wifi is off or turning off, the prompt has
                    // not been dismissed or is not already showing, and the AP state check passes.
                    Intent wifiPrompt = new Intent(this, WifiDialog.class);
                    wifiPrompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wifiPrompt);
                }
            }
        }
        // Remembered for the next tick's two-in-a-row test.
        wifiLimitExceeded =  (totalRx+totalTx-currentRx-currentTx)>((float) wifiCheck * intervalMillis);

        // Each band fires only inside its range and only once per day. Example: a jump from 0.70
        // to 0.96 skips the 75% and 90% notifications and shows only the 95% one, if that level is
        // enabled.
        if (percentUsed >= .75f && percentUsed < .90f && check75 && !notified75 ){
            showNotification("level75");
            notified75 = true;

        }
        if (percentUsed >= .90f&& percentUsed < .95f && check90 && !notified90){
            showNotification("level90");
            notified90 = true;
        }
        if (percentUsed >= .95f && percentUsed < 1 && check95 && !notified95){
            showNotification("level95");
            notified95 = true;
        }
        // With the hard limit type, data is switched off and notifiedDaily is set, so this runs
        // once per day. With the soft type notifiedDaily stays false, so "levelSoft" is posted
        // again on every tick, and setOnlyAlertOnce keeps the repeats silent.
        if (percentUsed >=1 && !notifiedDaily && dailyLimit > 0){
            if (limitType) {
                if (prefs.getBoolean("enableLimitNotifs", true)) {
                    showNotification("levelHard");
                }
                setMobileData(this, false); //sets data off
                notifiedDaily = true;
            } else {
                if (prefs.getBoolean("enableLimitNotifs", true)) {
                    showNotification("levelSoft"); // just shows message
                }
            }
        }
        // Saved so that the next tick and a restarted service reload the same flags.
        editor.putBoolean("n75Sent", notified75);
        editor.putBoolean("n90Sent", notified90);
        editor.putBoolean("n95Sent", notified95);
        editor.putBoolean("nDailySent", notifiedDaily);
        editor.apply();
        // Reposted every tick so that the ongoing "Mobile Data Turned On" notification shows the
        // growing overage.
        if (prefs.getString("type", "").equals("turnedOn")&&prefs.getBoolean("enableLimitNotifs",true)) {
            showNotification("turnedOn");
        }

        // Refreshes the foreground status notification from the values just saved to prefs.
        if(prefs.getBoolean("notifWidget", false)&& !prefs.getBoolean("widgetDismissed", false)){
            updateWidgetNotification();
        }
        // stopForeground(true) removes the status notification, and the flag stays set so it is
        // not shown again.
        if (prefs.getBoolean("widgetDismissed", false)){
            stopForeground(true);
            editor.putBoolean("widgetDismissed", true);
            editor.apply();
        }
    }

    /** Turns mobile data on/off
     *
     * @param context context used to reach the connectivity service
     * @param enabled whether mobile data should be on
     */
    private void setMobileData(Context context, boolean enabled){
        // Switches mobile data through reflection: it reads ConnectivityManager's "mService" field
        // and calls setMobileDataEnabled(boolean) on that object. The exceptions listed are
        // printed and swallowed, so the caller gets no signal of failure. updateUsage calls it
        // without a version check; the other callers only call it before Lollipop.
        try {
            final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class<?> cmObject = Class.forName(conman.getClass().getName());
            final Field cmService = cmObject.getDeclaredField("mService");
            cmService.setAccessible(true);
            final Object cmManager = cmService.get(conman);
            final Class<?> imService = Class.forName(cmManager.getClass().getName());
            final Method setDataEnabled = imService.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setDataEnabled.setAccessible(true);
            setDataEnabled.invoke(cmManager, enabled);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds and posts one of the app's alerts from the current fields: dataUsed, dataLeft,
     * dailyLimit, monthlyUsed, monthlyLeft and monthlyLimit. Callers must refresh those fields
     * first. The IDs are 1 for threshold and day messages, 2 for data turned on, 3 for the soft
     * limit, 4 for data turned off, 5 for the hard limit and 6 for the monthly limit. The ID
     * decides which other notifications are cancelled and whether enableNotifs can suppress it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showNotification(String notifType) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The chosen type is saved to prefs before the notification is built.
        editor.putString("notifType", notifType);
        editor.apply();
        int versionSDK = Build.VERSION.SDK_INT;

        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        Intent stopDataIntent = new Intent(context, stopDataService.class);
        Intent startDataIntent = new Intent(context, startDataService.class);
        Intent buttonActionIntent = new Intent(context, ButtonReceiver.class);
        Intent settingsIntent = new Intent(context, DataSettingsService.class);


        // The current time truncated to int, so each call's action PendingIntents use a different
        // request code from the previous call's.
        int mRequestCode = (int) System.currentTimeMillis();

        // Request code 0 and flags 0 let repeated calls reuse the same PendingIntent for
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, 0);
        PendingIntent stopDataAction = PendingIntent.getService(this, mRequestCode, stopDataIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent startDataAction = PendingIntent.getService(this, mRequestCode, startDataIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent dismissAction = PendingIntent.getBroadcast(context, mRequestCode, buttonActionIntent, 0);
        PendingIntent settingsAction = PendingIntent.getService(this, mRequestCode, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap largeIconGreen = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_logo_green);
        Bitmap largeIconRed = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_logo_red);
        Bitmap largeIconYellow = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_logo_yellow);
        Bitmap largeIconOrange = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_logo_orange);

        int notificationID = 1;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Shared defaults for every type. The vibrate pattern is a 0 ms delay, then 300 ms on, 400
        // ms off and 500 ms on. The cases below add their text, colours, icons and actions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setVibrate(new long[] {0, 300, 400, 500});


                    // One decimal place, so 133.333 MB shows as "133.3".
                    DecimalFormat df = new DecimalFormat("0.0");

        switch (notifType) {
            case "level75":
                builder.setSubText(df.format(dataUsed) + "MB Used / " + df.format(dataLeft) + "MB Left")
                        .setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setTicker("75%(" + df.format(dataUsed) + "MB) of daily data budget used! " + df.format(dataLeft) + " out of " + df.format(dailyLimit) + "MB remaining.")
                        .setContentTitle("75% of Daily Budget Used!")
                        .setLights(0xffffff00, 500, 1000)
                        .setSmallIcon(R.drawable.ic_logo_yellow)
                        .setColor(ContextCompat.getColor(context, R.color.darkyellow))
                        .setLargeIcon(largeIconYellow);
                break;
            case "level90":
                builder.setSubText(df.format(dataUsed) + "MB Used / " + df.format(dataLeft) + "MB Left")
                        .setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setTicker("90%(" + df.format(dataUsed) + "MB) of daily data limit used! " + df.format(dataLeft) + " out of " + df.format(dailyLimit) + "MB remaining.")
                        .setContentTitle("90% of Daily Budget Used!")
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.orange), 500, 1000)
                        .setSmallIcon(R.drawable.ic_logo_orange)
                        .setColor(ContextCompat.getColor(context, R.color.darkorange))
                        .setLargeIcon(largeIconOrange);
                break;
            case "level95":
                builder.setSubText(df.format(dataUsed) + "MB Used / " + df.format(dataLeft) + "MB Left")
                        .setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setTicker("95%(" + df.format(dataUsed) + "MB) of daily data limit used! " + df.format(dataLeft) + " out of " + df.format(dailyLimit) + "MB remaining.")
                        .setSmallIcon(R.drawable.ic_logo_orange)
                        .setLights(ContextCompat.getColor(getApplicationContext(), R.color.orange), 500, 1000)
                        .setLargeIcon(largeIconOrange)
                        .setColor(ContextCompat.getColor(context, R.color.darkorange))
                        .setContentTitle("95% of Daily Budget Used!");
                break;
            case "levelHard":
                // Gets its own ID so that it survives the cancel(1) below, and it is posted even
                // when enableNotifs is off.
                notificationID = 5;
                builder.setContentText("Data budget for today was " + df.format(dailyLimit) + "MB")
                        .setSubText("Data Connection Turned OFF")
                        .setTicker("Daily Budget of " + df.format(dailyLimit) + "MB) reached! Mobile data connection has been shut off until midnight!")
                        .addAction(R.drawable.ic_settings_white_24dp, "Turn Data On", startDataAction)
                        .addAction(R.drawable.ic_clear_white_24dp, "Dismiss", dismissAction)
                        .setSmallIcon(R.drawable.ic_logo_red)
                        .setLights(0xffff0000, 500, 1000)
                        .setLargeIcon(largeIconRed)
                        .setColor(ContextCompat.getColor(context, R.color.darkred))
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle("Mobile Data Limit Reached");
                break;
            case "levelSoft":
                notificationID = 3;
                // The overage is dataUsed minus dailyLimit. Example: 112.5 MB used against a 100
                // MB budget shows "12.5MB".
                builder.setSubText("Current Overage is: " + df.format(dataUsed -dailyLimit) + "MB")
                        .setTicker("Daily Budget of " + df.format(dailyLimit) + "MB reached! Mobile data connection is still active!")
                        .setSmallIcon(R.drawable.ic_logo_red)
                        .setLights(0xffff0000, 500, 1000)
                        .setLargeIcon(largeIconRed)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setColor(ContextCompat.getColor(context, R.color.darkred))
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setContentText("Data budget for today was " + df.format(dailyLimit) + "MB")
                        .setContentTitle("Mobile Data Limit Reached");

                    if (versionSDK < Build.VERSION_CODES.LOLLIPOP) { // data can only be toggled directly before Lollipop; otherwise open settings
                        builder.addAction(R.drawable.ic_settings_white_24dp, "Turn Data Off", stopDataAction);

                    } else {
                        builder.addAction(R.drawable.ic_settings_white_24dp, "Turn Data Off", settingsAction);
                    }
                    builder.addAction(R.drawable.ic_clear_white_24dp, "Dismiss", dismissAction);

                break;
            case "startup":
                builder.setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setSubText("Monthly Data: " + df.format(monthlyUsed) + "MB Used / " + df.format(monthlyLeft) + "MB Left")
                        .setTicker("Daily Data Service Started. Your mobile data budget for the rest of today is " + df.format(prefs.getFloat("dataLeft", 0)) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_green)
                        .setLights(0xff00ff00, 500, 1000)
                        .setLargeIcon(largeIconGreen)
                        .setColor(ContextCompat.getColor(context, R.color.darkgreen))
                        .setContentTitle("Dailify Data Service Started");

                break;
            case "restart":
                builder.setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setSubText("Monthly Data: " + df.format(monthlyUsed) + "MB Used / " + df.format(monthlyLeft) + "MB Left")
                        .setTicker("Daily Data Service Restarted. Your new mobile data budget for the rest of today is " + df.format(dailyLimit) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_green)
                        .setLights(0xff00ff00, 500, 1000)
                        .setLargeIcon(largeIconGreen)
                        .setColor(ContextCompat.getColor(context, R.color.darkgreen))
                        .setContentTitle("Dailify Data Service Restarted");
                break;
            case "newDay":
                builder.setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setSubText("Monthly Data: " + df.format(monthlyUsed) + "MB Used / " + df.format(monthlyLeft) + "MB Left")
                        .setTicker("Its a New Day! " + df.format(monthlyLeft) + "MB of monthly data left. Your mobile data budget for today is " + df.format(dailyLimit) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_green)
                        .setLargeIcon(largeIconGreen)
                        .setColor(ContextCompat.getColor(context, R.color.darkgreen))
                        .setLights(0xff00ff00, 500, 1000)
                        .setContentTitle("Its a New Day of Data!");
                break;
            case "newMonth":
                builder.setContentText("Data budget for today is " + df.format(dailyLimit) + "MB")
                        .setSubText("Monthly Data: " + df.format(monthlyUsed) + "MB Used / " + df.format(monthlyLeft) + "MB Left")
                        .setTicker("Its a New Month! Monthly amounts and records reset. Your mobile data budget for today is " + df.format(dailyLimit) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_green)
                        .setLargeIcon(largeIconGreen)
                        .setColor(ContextCompat.getColor(context, R.color.darkgreen))
                        .setLights(0xff00ff00, 500, 1000)
                        .setContentTitle("Its a New Month of Data!");
                break;
            case "turnedOn":
                notificationID = 2;
                builder.setSubText("Current Overage is: " + df.format(dataUsed - dailyLimit) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_red)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setColor(ContextCompat.getColor(context, R.color.darkred))
                        .setLights(0xffff0000, 500, 1000)
                        .setLargeIcon(largeIconRed)
                        .setContentText("Data budget for today was " + df.format(dailyLimit) + "MB")
                        .setContentTitle("Mobile Data Turned On")
                        .addAction(R.drawable.ic_settings_white_24dp, "Turn Data Off", stopDataAction)
                        .addAction(R.drawable.ic_clear_white_24dp, "Dismiss", dismissAction);
                break;
            case "turnedOff":
                notificationID = 4;
                builder.setSubText("Current Overage is: " + df.format(dataUsed - dailyLimit) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_red)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setColor(ContextCompat.getColor(context, R.color.darkred))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setLights(0xffff0000, 500, 1000)
                        .setLargeIcon(largeIconRed)
                        .setContentText("Your data budget for today was " + df.format(dailyLimit) + "MB")
                        .setContentTitle("Mobile Data Turned Off")
                        .addAction(R.drawable.ic_settings_white_24dp, "Turn Data On", startDataAction)
                        .addAction(R.drawable.ic_clear_white_24dp, "Dismiss", dismissAction);

                break;
            case "monthlyLimitExceeded":
                notificationID = 6;
                // Clears IDs 1 to 5 so that only the monthly alert remains among them.
                mNotificationManager.cancel(1);
                mNotificationManager.cancel(2);
                mNotificationManager.cancel(3);
                mNotificationManager.cancel(4);
                mNotificationManager.cancel(5);
                builder.setSubText("Current Overage is: " + df.format(dataUsed + monthlyUsed - monthlyLimit) + "MB")
                        .setSmallIcon(R.drawable.ic_logo_red)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setLights(0xffff0000, 500, 1000)
                        .setLargeIcon(largeIconRed)
                        .setColor(ContextCompat.getColor(context, R.color.darkred))
                        .setContentText("Data budget for the month was " + df.format(monthlyLimit) + "MB")
                        .setContentTitle("Monthly Data Limit Reached")
                        .addAction(R.drawable.ic_settings_white_24dp, "Turn Data Off", settingsAction)
                        .addAction(R.drawable.ic_clear_white_24dp, "Dismiss", dismissAction);
                break;

        }

        // From Lollipop on, the lock-screen visibility follows "privateNotifs", and the small icon
        // is replaced with ic_notification for every type.
        if (versionSDK >= Build.VERSION_CODES.LOLLIPOP) {
            if (prefs.getBoolean("privateNotifs", false)){
                builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            } else {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            builder.setSmallIcon(R.drawable.ic_notification);
        }
        // ID 1 clears every other notification this app has posted. All other IDs only replace an
        // ID 1 notification.
        if (notificationID == 1) {
            mNotificationManager.cancelAll();
        } else{
            mNotificationManager.cancel(1);
        }
        // enableNotifs can silence IDs 1 and 3 only. IDs 2, 4 and 5 are always posted, and ID 6
        // only while "monthlyAlarm" is false.
        if (prefs.getBoolean("enableNotifs", true) || notificationID == 4 || notificationID ==5 || notificationID == 2|| (notificationID == 6 && !prefs.getBoolean("monthlyAlarm", true))) {
            mNotificationManager.notify(notificationID, builder.build());
        }
    }
    /**
     * Builds the ongoing low-priority status notification from the saved prefs rather than from
     * the fields. It uses the same ID 111 both for startForeground and for later updates, so
     * notify replaces the foreground notification in place.
     */
    private void updateWidgetNotification(){
        DecimalFormat wholeNumber = new DecimalFormat("0");
        DecimalFormat df = new DecimalFormat("0.0");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Example: a fraction of 0.874 rounds to 87. Values above 1 give percentages over 100.
        int percentage = Math.round(prefs.getFloat("percentUsed", 0) * 100);
        if(percentage<=0){
            percentage = 0;
        }
        Intent widgetPress = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent widgetPressIntent = PendingIntent.getActivity(getApplicationContext(), 0, widgetPress, 0);
        int chosenColor = R.color.green;
        // The colours overwrite each other in order: green below 75, yellow from 75, orange from
        // 90, red from 100. So 87 gives yellow and 92 gives orange.
        if (percentage >=75){
            chosenColor = R.color.yellow;
        }
        if (percentage >= 90){
            chosenColor = R.color.orange;
        }
        int progress;
        // The progress bar is capped at 100, while the title can still show, for example, 130%.
        if (percentage >= 100){
            chosenColor = R.color.red;
            progress = 100;
        } else {
            progress = percentage;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(widgetPressIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(getApplicationContext(), chosenColor))
                .setAutoCancel(false)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);

        float dataUsedWidg = prefs.getFloat("dataUsed", 0);
        float dataLeftWidg = prefs.getFloat("dataLeft", 0);
        float dailyLimitWidg = prefs.getFloat("dailyLimit", 0);
        // There are three layouts: a progress bar with a percentage, MB used and left, or MB used
        // only. "widgetProgress" takes precedence over "widgetDataLeft".
        if (prefs.getBoolean("widgetProgress",false)) {
            builder.setContentTitle("Dailify Running: " + wholeNumber.format(percentage) + "% Used")
                    .setProgress(100, progress, false);
            // Past 100% the text switches from MB left to overage, which is used minus limit.
            if (percentage <= 100) {
                builder.setContentText(df.format(dataUsedWidg) + "MB Used, " + df.format(dataLeftWidg) + "MB Left");
            } else {
                builder.setContentText(df.format(dataUsedWidg) + "MB Used, " + df.format(dataUsedWidg-dailyLimitWidg) + "MB Overage");
            }
        } else if (prefs.getBoolean("widgetDataLeft",false)){
            builder.setContentTitle("Dailify Running")
                    .setContentText(df.format(dataUsedWidg)+ "MB Used, " + df.format(dataLeftWidg) + "MB Left");
        } else {
            builder.setContentTitle("Dailify Running")
                    .setContentText("Data Used: " + df.format(dataUsedWidg) + "MB");
        }

        // Overrides the PRIORITY_MIN set on the builder above.
        if (prefs.getBoolean("widgetHiPri", false)){
            builder.setPriority(Notification.PRIORITY_HIGH);

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!prefs.getBoolean("privateNotifs", false)) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            } else {
                builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            }
        }
        Notification widgetNotif = builder.build();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The first call, while the service is not yet in the foreground, promotes it; later calls
        // only update the notification.
        if (isServiceRunning(context, getClass())) {
            notificationManager.notify(111, widgetNotif);
        } else {
            startForeground(111, widgetNotif);
        }

    }

    /**
     * Open built-in data settings for this Android version
     */
    public static class DataSettingsService extends IntentService{

        public DataSettingsService(String name) {
            super(name);
        }
        public DataSettingsService() {
            super("startDataService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {

        }
        @Override
        public void onCreate() {
            super.onCreate();

        }
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Tries the system data-usage screen by explicit class name. If no such activity
            // resolves, the ActivityNotFoundException falls back to the general settings screen.
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context.
            try{
                Intent selectSettings = new Intent();
                selectSettings.setAction(Intent.ACTION_MAIN);
                selectSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                selectSettings.setClassName("com.android.settings",
                        "com.android.settings.Settings$DataUsageSummaryActivity");
                startActivity(selectSettings);
            } catch(ActivityNotFoundException e){
                // Fall back to the general settings screen
                Intent selectSettingsCompat = new Intent();
                selectSettingsCompat.setAction(Settings.ACTION_SETTINGS);
                selectSettingsCompat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(selectSettingsCompat);
            }

            // START_NOT_STICKY: the system does not recreate this service after it is killed.
            return START_NOT_STICKY;
        }
    }


    /**
     * The service that turns on mobile data
     */
    public static class startDataService extends IntentService{

        public startDataService(String name) {
            super(name);
        }
        public startDataService() {
            super("startDataService");
        }
        @Override
        protected void onHandleIntent(Intent intent) {

        }
        @Override
        public void onCreate() {
            super.onCreate();
        }
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // The same reflection call as setMobileData, with true. The exceptions listed are
            // printed and swallowed, and the steps below run either way.
            try {
                Context ctx = MyApplication.getAppContext();
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

                final Class conmanClass = Class.forName(cm.getClass().getName());
                final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                final Object iConnectivityManager = iConnectivityManagerField.get(cm);
                final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager, true);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | InvocationTargetException | ClassNotFoundException e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // DataService keeps "turnedOn" in prefs, so its start path and every updateUsage tick
            // repost the full turned-on notification under ID 2.
            editor.putString("type", "turnedOn");
            editor.apply();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the limit alerts before posting a provisional ID 2 notification, which
            // DataService then replaces with full figures.
            notificationManager.cancelAll();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            DecimalFormat df = new DecimalFormat("0.0");
            builder.setContentText("Current Overage is: 0.0MB")
                    .setSmallIcon(R.drawable.ic_logo_red)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setLights(0xffff0000, 500, 1000)
                    .setSubText("Your data budget for today was " + df.format(prefs.getFloat("dailyLimit", 0)) + "MB")
                    .setContentTitle("Mobile Data Turned On");
            notificationManager.notify(2, builder.build());

            // Stops this helper for its own start ID, then starts DataService so the new "type" is
            // handled in its onStartCommand.
            stopSelf(startId);
            Intent startIntent = new Intent(MyApplication.getAppContext(), DataService.class);
            startService(startIntent);

            return START_NOT_STICKY;
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            System.gc();

        }
    }

    /**
     * The service that turns off mobile data
     */
    public static class stopDataService extends IntentService {

        public stopDataService(String name) {
            super(name);
        }
        public stopDataService() {
            super("stopDataService");
        }
        @Override
        protected void onHandleIntent(Intent intent) {

        }
        @Override
        public void onCreate() {
            super.onCreate();
        }
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            // Same reflection path as above, with false.
            try {
                Context ctx = MyApplication.getAppContext();
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

                final Class conmanClass = Class.forName(cm.getClass().getName());
                final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                iConnectivityManagerField.setAccessible(true);
                final Object iConnectivityManager = iConnectivityManagerField.get(cm);
                final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled",  Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                setMobileDataEnabledMethod.invoke(iConnectivityManager, false);

            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | NoSuchFieldException | InvocationTargetException | ClassNotFoundException e) {
                e.printStackTrace();
            }

            SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("type", "turnedOff");
            // Marking the daily limit as handled keeps updateUsage from acting on it again until
            // checkNewDay clears the flag on the next day.
            editor.putBoolean("nDailySent", true);
            editor.apply();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            // DataService reads "turnedOff", posts the ID 4 notification and then removes "type",
            // because only "turnedOn" is kept.
            Intent startIntent = new Intent(MyApplication.getAppContext(), DataService.class);
            startService(startIntent);

            stopSelf(startId);
            return START_NOT_STICKY;
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            System.gc();
        }
    }

    /**
     * Receives usage values to update the main activity.
     */
    public interface UsageListener {
        /**
         * percentUsed is the fraction of today's budget, 1.0 meaning 100%; the amounts are in MB.
         * updateUsage passes true for useCachedValues.
         */
        void onUsageUpdated(float percentUsed, float dataLeft, float dataUsed, float dailyLimit, boolean useCachedValues);
    }

    }
