/*
 * Drives the settings screen on the "prefs" SharedPreferences file that the other screens read. A
 * change listener set up in onActivityCreated, and registered again in each onResume until onPause
 * removes it, reacts key by key. Plan edits are converted to MB, checked, and restart DataService
 * and MainActivity. A reset clears the daily entries and counters and restarts the same way. Other
 * keys start or stop the service, clear snooze flags, correct a bad interval or refresh summaries.
 * onResume and getUserVisibleHint copy stored values into the checkboxes and summaries, and lock
 * the widget options unless "isPurchased" is true.
 */
package com.valvotor.dailydata;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ApplySharedPref is suppressed because the restart path uses commit() on purpose.
 */
@SuppressWarnings("deprecation")
@SuppressLint("ApplySharedPref")
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners, and
     * the same object must be passed to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private NumberPickerPreference cycleStartPref;
    private EditTextPreference monthlyLimitPref, monthlyUsedPref, intervalPref;
    /**
     * Summaries show MB with two decimals, then GB: 2048 gives "2048.00" and "2.00".
     */
    private DecimalFormat summaryFormat = new DecimalFormat("0.00");
    /**
     * This is the same file that setSharedPreferencesName points the preference widgets to, so the
     * listener reads what the screen writes.
     */
    private SharedPreferences prefs;

    /**
     * Fragments need a public no-argument constructor to be recreated from saved state.
     */
    public SettingsFragment(){}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // This must precede addPreferencesFromResource so the inflated preferences bind to "prefs"
        // and not to the default file.
        getPreferenceManager().setSharedPreferencesName("prefs");
        addPreferencesFromResource(R.xml.settings);
        prefs = getActivity().getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Runs on every key change in "prefs", including the ones written inside this listener.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String p) {

                // Writes made here fire this listener again when they change a value, except the
                // restart's and the reset's own writes below.
                SharedPreferences.Editor editor = SettingsFragment.this.prefs.edit();

                // The first setup stores its plan with type "startup" and starts DataService
                // itself, so its writes are not turned into a restart.
                if ((p.equals("monthlyLimit") || p.equals("monthlyUsed") || p.equals("cycleStartDate"))
                        && !SettingsFragment.this.prefs.getString("type", "").equals("startup")) {
                    // Today's dataUsed is folded into the monthly total below, because the restart
                    // removes it.
                    Float dataUsed = SettingsFragment.this.prefs.getFloat("dataUsed", 0);
                    Float newLimit = 0f;
                    try {
                        // An empty or non-numeric limit leaves 0, which leads to the warning
                        // branch.
                        newLimit = Float.parseFloat(SettingsFragment.this.prefs.getString("monthlyLimit", ""));
                    } catch (NumberFormatException ignored) {
                    }
                    // "4" becomes 4096 MB, while "50" stays 50 MB; the value written back is in
                    // MB, so it is not scaled again.
                    if (newLimit < 50) { //assume user input value in GB
                        newLimit *= 1024;
                    }
                    Float usedValue = 0f;
                    try {
                        // This read defaults to "0", unlike the summary reads below, which default
                        // to "".
                        usedValue = Float.parseFloat(SettingsFragment.this.prefs.getString("monthlyUsed", "0"));
                    } catch (NumberFormatException ignored) {
                    }
                    // An entered value below 20 is taken as GB, so "1.5" becomes 1536 MB. The default
                    // "0" stays 0. A stored figure is already in MB.
                    if (usedValue < 20 && p.equals("monthlyUsed")) { //assume user in GB again
                        usedValue *= 1024;
                    }
                    // The restart needs a positive limit and usage below it; for example, a limit
                    // of 4096 with 5000 used takes the warning branch.
                    if (newLimit > 0) {
                        if (usedValue < newLimit) {
                            Intent serviceIntent = new Intent(getActivity(), DataService.class);
                            // The service is stopped before the new values are written, and
                            // started again only after they are committed.
                            getActivity().stopService(serviceIntent);
                            // Any type other than "startup" keeps later plan edits on this restart
                            // path.
                            editor.putString("type", "restart");
                            editor.remove("savedPercent");
                            editor.remove("percentUsed");
                            editor.remove("dataUsed");
                            editor.putBoolean("service_switch", true);
                            editor.putString("monthlyLimit", Float.toString(newLimit));
                            // Editing monthlyUsed itself replaces the total. A limit or cycle
                            // change carries today's usage over instead: "1500" plus 80 MB stores
                            // "1580.0".
                            editor.putString("monthlyUsed", Float.toString((p.equals("monthlyUsed") ? usedValue : usedValue + dataUsed)));
                            // commit() is synchronous, so the service started next sees the reset
                            // values. The listener is off meanwhile, so the restart runs once.
                            SettingsFragment.this.prefs.unregisterOnSharedPreferenceChangeListener(this);
                            editor.commit();
                            SettingsFragment.this.prefs.registerOnSharedPreferenceChangeListener(this);
                            // The activity is relaunched so its screens reload from the reset
                            // values.
                            getActivity().startService(serviceIntent);
                            getActivity().finish();
                            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        } else {
                            // Resetting monthlyUsed to "0" through apply() fires the listener
                            // again, and 0 then passes the check above and restarts, unless the
                            // type is "startup".
                            Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.monthly_used_check_toast), Toast.LENGTH_SHORT).show();
                            editor.putString("monthlyUsed", "0");
                            editor.apply();
                        }
                    } else { //prevent odd behavior due to 0 total
                        Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.monthly_check_toast), Toast.LENGTH_SHORT).show();
                        // After one repeat run, writing "0" again changes nothing, so the listener
                        // is not triggered once more.
                        editor.putString("monthlyLimit", "0");
                        editor.apply();
                    }
                }

                // contains matches any key whose name includes this text, not only the exact key.
                if (p.contains("pref_reset")) {
                    // Only a true value acts; the reset itself writes false back.
                    if (SettingsFragment.this.prefs.getBoolean("pref_reset", false)) {
                        // clear the stored daily entries and restart tracking
                        String storedString = SettingsFragment.this.prefs.getString("myDates", "");
                        // DataService separates the dates with spaces; commas are read too, as
                        // HistoryFragment does.
                        String[] dateArray = storedString.split("[ ,]");
                        // Splitting on either separator yields every stored date.
                        ArrayList<String> datesList = new ArrayList<>(Arrays.asList(dateArray));
                        for (String d : datesList) {
                            // Each date is the key of a daily entry, so removing it deletes that
                            // day's record.
                            editor.remove(d);
                        }
                        Intent serviceIntent = new Intent(getActivity(), DataService.class);
                        getActivity().stopService(serviceIntent);
                        editor.remove("myDates");
                        editor.remove("monthlyUsed");
                        editor.remove("savedPercent");
                        editor.remove("percentUsed");
                        editor.remove("dataUsed");
                        // The running total is set to 0 rather than removed.
                        editor.putLong("runningMonthlyTotal", 0);
                        editor.remove("nMonthlyLimitSent");
                        // Set back, so the next OK on the reset dialog is a change again.
                        editor.putBoolean("pref_reset", false);
                        editor.putString("type", "restart");
                        // apply() updates the in-memory values immediately, so the restarted
                        // service reading the same preferences sees them before the disk write
                        // ends. The listener is off meanwhile, so the removals start no restart.
                        SettingsFragment.this.prefs.unregisterOnSharedPreferenceChangeListener(this);
                        editor.apply();
                        SettingsFragment.this.prefs.registerOnSharedPreferenceChangeListener(this);
                        Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.pref_reset_toast), Toast.LENGTH_SHORT).show();
                        getActivity().startService(serviceIntent);
                        getActivity().finish();
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                    }
                }

                // Before Lollipop, turnDataOn is usable only while limitType is checked.
                if (p.contains("limitType")){
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        CheckBoxPreference switchPref = (CheckBoxPreference) getPreferenceManager().findPreference("limitType");
                        CheckBoxPreference turnDataOnPref = (CheckBoxPreference) getPreferenceManager().findPreference("turnDataOn");
                        turnDataOnPref.setEnabled(switchPref.isChecked());
                    }
                }

                if (p.contains("service_switch")) {
                    // A missing value counts as on.
                    if (SettingsFragment.this.prefs.getBoolean("service_switch", true)) { //starts the service
                        getActivity().startService(new Intent(getActivity(), DataService.class));
                        Toast.makeText(getActivity(), getResources().getString(R.string.service_switch_on), Toast.LENGTH_SHORT).show();
                    } else { //stops the service
                        getActivity().stopService(new Intent(getActivity(), DataService.class));
                        Toast.makeText(getActivity(), getResources().getString(R.string.service_switch_off), Toast.LENGTH_SHORT).show();
                    }
                }

                if (p.contains("interval")) {
                    // An unparsable entry keeps 15 here but is not rewritten; only values below 1,
                    // such as "0", are replaced with "15".
                    int interval = 15;
                    try {
                        interval = Integer.parseInt(SettingsFragment.this.prefs.getString("interval", "15"));
                    } catch (NumberFormatException ignored) {
                    }
                    if (interval < 1) {
                        Toast.makeText(getActivity().getApplicationContext(), "Interval must be at least 1 second", Toast.LENGTH_SHORT).show();
                        editor.putString("interval", "15");
                        editor.apply();
                    }
                }

                if (p.contains("notifWidget")) {
                    //Force notification to update when toggled off and back on
                    boolean showWidget = SettingsFragment.this.prefs.getBoolean("notifWidget", false);
                    // The dismissed flag is cleared first and set again only when the widget is
                    // turned off.
                    editor.remove("widgetDismissed");
                    if (showWidget) {
                        editor.putString("notifType", "widget");
                    } else {
                        editor.putBoolean("widgetDismissed", true);
                    }
                    editor.apply();
                    // The service is started on both toggles, which makes the notification
                    // refresh.
                    getActivity().startService(new Intent(getActivity(), DataService.class));
                }

                if (p.contains("wifi_switch")) { //clear any Wifi snoozes
                    editor.remove("wifiDismissed");
                    editor.remove("lastTimeWifiSnoozed");
                    editor.apply();
                }

                if (p.contains("wifiLimit")) { //refresh the Wifi limit summary
                    EditTextPreference wifiThresholdPref = (EditTextPreference) getPreferenceManager().findPreference("wifiLimit");
                    // "200" is the shown default when no threshold is stored.
                    wifiThresholdPref.setSummary(String.format(getResources().getString(R.string.wifi_limit_summary), SettingsFragment.this.prefs.getString("wifiLimit", "200")));
                }

                // The summaries are rebuilt after every change. If monthlyLimit fails to parse,
                // the monthlyUsed parse is skipped too, and both summaries show 0.00 with an empty
                // GB part. "4096.0" and "1500" give 4096.00/4.00 and 1500.00/1.46.
                String currentMonthlyLimit = "";
                Float newLimit = 0f;
                Float usedValue = 0f;
                String usedMonthly = "";
                try {
                    newLimit = Float.parseFloat(SettingsFragment.this.prefs.getString("monthlyLimit", ""));
                    currentMonthlyLimit = summaryFormat.format(newLimit / 1024);
                    usedValue = Float.parseFloat(SettingsFragment.this.prefs.getString("monthlyUsed", ""));
                    usedMonthly = summaryFormat.format(usedValue / 1024);
                } catch (NumberFormatException ignored) {
                }

                // The preferences are looked up again on each change.
                monthlyLimitPref = (EditTextPreference) getPreferenceManager().findPreference("monthlyLimit");
                cycleStartPref = (NumberPickerPreference) getPreferenceManager().findPreference("cycleStartDate");
                monthlyUsedPref = (EditTextPreference) getPreferenceManager().findPreference("monthlyUsed");
                intervalPref = (EditTextPreference) getPreferenceManager().findPreference("interval");
                monthlyLimitPref.setSummary(String.format(getResources().getString(R.string.pref_data_limit), summaryFormat.format(newLimit), currentMonthlyLimit));
                monthlyUsedPref.setSummary(String.format(getResources().getString(R.string.pref_manual_summary), summaryFormat.format(usedValue), usedMonthly));
                cycleStartPref.setSummary(String.format(getResources().getString(R.string.pref_cycle_start), Integer.toString(SettingsFragment.this.prefs.getInt("cycleStartDate", 1))));
                intervalPref.setSummary(String.format(getResources().getString(R.string.interval_summary), SettingsFragment.this.prefs.getString("interval", "15")));

            }
        };
        // onResume registers the same listener again; SharedPreferences keeps listeners as map
        // keys, so this adds no second copy.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

    }

    /**
     * Refreshes the widget options each time the visibility hint is read.
     */
    @Override
    public boolean getUserVisibleHint() {
        updateWidgetPrefs();
        return super.getUserVisibleHint();
    }

    // update the widget prefs based on purchase status
    private void updateWidgetPrefs() {
        // setChecked also persists the value, so without "isPurchased" the three widget keys are
        // stored as false and their checkboxes are disabled.
        CheckBoxPreference progressBarPref = (CheckBoxPreference) getPreferenceManager().findPreference("widgetProgress");
        progressBarPref.setChecked(prefs.getBoolean("widgetProgress", false));
        CheckBoxPreference alwaysShowPref = (CheckBoxPreference) getPreferenceManager().findPreference("widgetHiPri");
        alwaysShowPref.setChecked(prefs.getBoolean("widgetHiPri", false));
        CheckBoxPreference dataLeftPref = (CheckBoxPreference) getPreferenceManager().findPreference("widgetDataLeft");
        dataLeftPref.setChecked(prefs.getBoolean("widgetDataLeft", false));
        EditTextPreference wifiThresholdPref = (EditTextPreference) getPreferenceManager().findPreference("wifiLimit");
        wifiThresholdPref.setSummary(String.format(getResources().getString(R.string.wifi_limit_summary),
                prefs.getString("wifiLimit", "200")));
        if(!prefs.getBoolean("isPurchased", false)) {
            progressBarPref.setChecked(false);
            progressBarPref.setEnabled(false);
            alwaysShowPref.setChecked(false);
            alwaysShowPref.setEnabled(false);
            wifiThresholdPref.setEnabled(false);
            dataLeftPref.setChecked(false);
            dataLeftPref.setEnabled(false);
        } else {
            progressBarPref.setChecked(prefs.getBoolean("widgetProgress", false));
            progressBarPref.setEnabled(true);
            alwaysShowPref.setChecked(prefs.getBoolean("widgetHiPri", false));
            alwaysShowPref.setEnabled(true);
            dataLeftPref.setChecked(prefs.getBoolean("widgetDataLeft", false));
            dataLeftPref.setEnabled(true);
            wifiThresholdPref.setEnabled(true);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // This restores the listener that onPause removed.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Setting the hint here makes later getUserVisibleHint reads return true.
        setUserVisibleHint(true);
        updateWidgetPrefs();

        // stays 0 when the preferences below cannot be looked up
        int sdkInt = 0;
        try {
            CheckBoxPreference switchPref = (CheckBoxPreference) getPreferenceManager().findPreference("limitType");
            CheckBoxPreference turnDataOnPref = (CheckBoxPreference) getPreferenceManager().findPreference("turnDataOn");
            sdkInt = Build.VERSION.SDK_INT;
            if(sdkInt >= Build.VERSION_CODES.LOLLIPOP) { //this switch does nothing on lollipop
                switchPref.setEnabled(false);
                switchPref.setSummaryOff(getActivity().getString(R.string.pref_no_lollipop_feature));
                switchPref.setChecked(false);
                turnDataOnPref.setEnabled(false);
                turnDataOnPref.setSummaryOff(getActivity().getString(R.string.pref_no_lollipop_feature));
                turnDataOnPref.setChecked(false);
            }else{
                // Before Lollipop, turnDataOn follows the limitType checkbox, as in the listener.
                turnDataOnPref.setEnabled(switchPref.isChecked());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        ((CheckBoxPreference) getPreferenceManager().findPreference("wifi_switch")).setChecked(prefs.getBoolean("wifi_switch", true));

        // Each value falls back to 0 on its own here, unlike the single try block in the listener.
        Float newLimit;
        try {
            newLimit = Float.parseFloat(prefs.getString("monthlyLimit", ""));
        } catch (NumberFormatException ignored) {
            newLimit = 0f;
        }
        // A limit of 3072 MB gives "3.00" in GB.
        String currentMonthlyLimit = summaryFormat.format(newLimit/1024);
        Float usedValue;
        try {
            usedValue = Float.parseFloat(prefs.getString("monthlyUsed", ""));
        } catch (NumberFormatException ignored) {
            usedValue = 0f;
        }
        String usedMonthly = summaryFormat.format(usedValue/1024);

        monthlyLimitPref = (EditTextPreference) getPreferenceManager().findPreference("monthlyLimit");
        cycleStartPref = (NumberPickerPreference) getPreferenceManager().findPreference("cycleStartDate");
        monthlyUsedPref = (EditTextPreference) getPreferenceManager().findPreference("monthlyUsed");
        intervalPref = (EditTextPreference) getPreferenceManager().findPreference("interval");
        monthlyLimitPref.setSummary(String.format(getResources().getString(R.string.pref_data_limit), summaryFormat.format(newLimit), currentMonthlyLimit));
        monthlyUsedPref.setSummary(String.format(getResources().getString(R.string.pref_manual_summary), summaryFormat.format(usedValue), usedMonthly));
        cycleStartPref.setSummary(String.format(getResources().getString(R.string.pref_cycle_start), Integer.toString(prefs.getInt("cycleStartDate", 1))));
        intervalPref.setSummary(String.format(getResources().getString(R.string.interval_summary), prefs.getString("interval", "15")));
        ((CheckBoxPreference) getPreferenceManager().findPreference("notifWidget")).setChecked(prefs.getBoolean("notifWidget", false));
        CheckBoxPreference progressBarPref = (CheckBoxPreference) getPreferenceManager().findPreference("widgetProgress");
        progressBarPref.setChecked(prefs.getBoolean("widgetProgress", false));
        CheckBoxPreference alwaysShowDataPref = (CheckBoxPreference) getPreferenceManager().findPreference("widgetHiPri");
        alwaysShowDataPref.setChecked(prefs.getBoolean("widgetHiPri", false));
        ((CheckBoxPreference) getPreferenceManager().findPreference("widgetDataLeft")).setChecked(prefs.getBoolean("widgetDataLeft", false));
        ((EditTextPreference) getPreferenceManager().findPreference("wifiLimit")).setSummary(String.format(getResources().getString(R.string.wifi_limit_summary), prefs.getString("wifiLimit", "200")));

        ((CheckBoxPreference)getPreferenceManager().findPreference("service_switch")).setChecked(isServiceRunning(DataService.class));
        // This also runs when sdkInt stayed 0 after the exception, because 0 is below LOLLIPOP.
        CheckBoxPreference privateNotifPref = (CheckBoxPreference) getPreferenceManager().findPreference("privateNotifs");
        if(sdkInt < Build.VERSION_CODES.LOLLIPOP)
        {
            privateNotifPref.setEnabled(false);
            privateNotifPref.setChecked(false);
            privateNotifPref.setSummaryOff(getActivity().getString(R.string.pref_lollipop_feature));
        }

    }

    @Override
    public void onPause() {
        // The listener is removed first so changes written while the screen is hidden trigger no
        // restarts or toasts from here.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }

    /**
     * Decides the shown state of service_switch by matching class names in the running services
     * list.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returning false lets the preference's default click handling go ahead.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }
}
