/*
 * Checks the Home, History and Settings pages of MainActivity. Each test fills the shared "prefs"
 * store, opens a page through its menu item, and reads views, preferences, colours, toasts and
 * started or stopped services. Home shows the daily and monthly values from the store. History
 * reads per-day records stored under midnight-time keys listed in "myDates". Settings is reached
 * through the SettingsFragment inside SettingsHostFragment. setUp marks first setup as done, so
 * the Settings item opens the page and not the plan dialog. day, record, find and cell build
 * records and locate calendar cells by their text.
 */
package com.valvotor.dailydata;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private Application context;
    private SharedPreferences prefs;
    /**
     * The activity built by the latest open call; the view helpers read from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("prefs", 0);
        prefs.edit().putBoolean("firstSetup", false).apply();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void open(int page) {
        // A new activity per call, with a second of idling before and after the menu choice so the
        // page is in place before reading.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        activity.onOptionsItemSelected(new RoboMenuItem(page));
        idle(1);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Today's and the month's figures; monthly taps toggle MB and GB.
    @Test
    public void homeShowsTodayAndMonthAndTogglesUnits() {
        prefs.edit().putFloat("dailyLimit", 100).putFloat("dataUsed", 25).putFloat("dataLeft", 75)
                .putFloat("percentUsed", 0.25f).putString("monthlyLimit", "3072")
                .putString("monthlyUsed", "1000").apply();
        open(R.id.action_home);
        idle(5);
        // Daily figures come straight from the store: 25 used, 75 left, budget 100 MB, 25 / 100 =
        // 25%.
        assertEquals("25.0 Used / 75.0 Left", text(R.id.dataUsedText));
        assertEquals("100.0MB", text(R.id.todaysLimitText));
        assertEquals("25%", text(R.id.percent));
        // The month adds today's use: 1000 + 25 = 1025 used, 3072 - 1025 = 2047 left, and 1025 /
        // 3072 ≈ 0.334 is shown as 33%.
        assertEquals("1025.0 Used / 2047.0 Left", text(R.id.monthlyUsedText));
        assertEquals("3072.0MB", text(R.id.monthlyLimitText));
        assertEquals("33%", text(R.id.monthlyPercent));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.monthly_donut).getVisibility());
        // Opening Home also starts DataService.
        Intent service = shadowOf(context).getNextStartedService();
        assertEquals(DataService.class.getName(), service.getComponent().getClassName());

        // A tap switches the month to gigabytes with two decimals: 1025 / 1024 ≈ 1.00, 2047 / 1024
        // ≈ 2.00, 3072 / 1024 = 3.00.
        activity.findViewById(R.id.monthly_layout).performClick();
        assertEquals("1.00 Used / 2.00 Left", text(R.id.monthlyUsedText));
        assertEquals("3.00GB", text(R.id.monthlyLimitText));

        prefs.edit().putFloat("dataUsed", 50).apply();
        // A tap on the daily area rereads the store, so the raised used figure of 50 shows while
        // left keeps its stored 75, and a toast says stats are updating.
        activity.findViewById(R.id.daily_layout).performClick();
        assertEquals("50.0 Used / 75.0 Left", text(R.id.dataUsedText));
        assertEquals("Updating Stats...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeRecreatesActivityWhenUsageThemeChanges() {
        // 0.75 gives theme 1 first; after usage rises to 0.95, five idle seconds let Home switch
        // to theme 3.
        prefs.edit().putFloat("percentUsed", 0.75f).apply();
        open(R.id.action_home);
        idle(5);
        assertEquals(1, prefs.getInt("currentTheme", 0));
        // The activity is still alive before the change.
        assertFalse(activity.isDestroyed());

        prefs.edit().putFloat("percentUsed", 0.95f).apply();
        idle(5);
        assertEquals(3, prefs.getInt("currentTheme", 0));
    }

    // The month's records coloured on the calendar; a tapped day shows its figures.
    private long day(int dayOfMonth) {
        // Midnight of the given day in the current month, the form used as a record key.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private void record(int dayOfMonth, String figures) {
        String key = Long.toString(day(dayOfMonth));
        String dates = prefs.getString("myDates", "");
        // Keys are joined with single spaces, and the first is stored alone so the list never
        // starts with a space.
        prefs.edit().putString(key, figures).putString("myDates", dates.isEmpty() ? key : dates + " " + key).apply();
    }

    private static View find(View view, Predicate<View> wanted) {
        // Depth-first in child order, so the earliest match in the tree wins; null when nothing
        // matches.
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View cell(String text) {
        // Day cells and the month arrows are all text views found by their text; with duplicate
        // texts the first in tree order is taken.
        return find(activity.findViewById(R.id.calendar_view),
                view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text));
    }

    private int colour(String day) {
        ColorDrawable background = (ColorDrawable) cell(day).getBackground();
        // A cell with no background counts as colour 0.
        return background == null ? 0 : background.getColor();
    }

    private int colourRes(int res) {
        return ContextCompat.getColor(context, res);
    }

    @Test
    public void historyShowsTappedDayAndRecoloursAfterMonthArrows() {
        record(2, "50.0 50.0 100.0 500.0");
        open(R.id.action_history);
        // Before a tap the heading shows the select prompt.
        assertEquals(context.getString(R.string.select_history), text(R.id.historyText));

        cell("2").performClick();
        // The tapped day's record "50.0 50.0 100.0 500.0" fills used, left, budget and month
        // total, and the selected cell turns blue.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day(2)), text(R.id.historyText));
        assertEquals("50.0 Used / 50.0 Left", text(R.id.historyDataUsed));
        assertEquals("100.0MB", text(R.id.historyLimit));
        assertEquals("Used this month: 500.0MB", text(R.id.historyMonthlyUsed));
        assertEquals(Color.BLUE, colour("2"));

        // The next month shows day 2 uncoloured; going back recolours it by its band, green for 50
        // of 100 MB.
        cell(">").performClick();
        assertEquals(0, colour("2"));
        cell("<").performClick();
        assertEquals(colourRes(R.color.green), colour("2"));
    }

    @Test
    public void historyColoursFollowUsageBandsWithDarkerBillDay() {
        // Day 1 is the bill day, so its colour is the darker form of its band.
        prefs.edit().putInt("cycleStartDate", 1).apply();
        // Each record's used share of its budget picks the colour: 80% on the bill day gives dark
        // yellow, then 75% green, 76% yellow, 90% orange and 100% red. Day 6 has a zero budget and
        // is expected red too.
        record(1, "80 20 100 0");
        record(2, "75 25 100 0");
        record(3, "76 24 100 0");
        record(4, "90 10 100 0");
        record(5, "100 0 100 0");
        record(6, "5 0 0 0");
        open(R.id.action_history);
        assertEquals(colourRes(R.color.darkyellow), colour("1"));
        assertEquals(colourRes(R.color.green), colour("2"));
        assertEquals(colourRes(R.color.yellow), colour("3"));
        assertEquals(colourRes(R.color.orange), colour("4"));
        assertEquals(colourRes(R.color.red), colour("5"));
        assertEquals(colourRes(R.color.red), colour("6"));
    }

    // Settings summaries, value checks and the actions of each option.
    private Preference preference(String key) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SettingsHostFragment) {
                // Preferences sit in a child fragment of the Settings host, and the first child is
                // taken as the SettingsFragment.
                SettingsFragment settings = (SettingsFragment) page.getChildFragmentManager().getFragments().get(0);
                return settings.getPreferenceManager().findPreference(key);
            }
        }
        // Reached only when no host fragment exists, meaning the Settings page was not opened.
        throw new AssertionError("no settings page");
    }

    @Test
    public void changingPlanChecksValueAndRestartsTracking() {
        prefs.edit().putString("monthlyLimit", "2048").putString("monthlyUsed", "5.0").putFloat("dataUsed", 10).apply();
        open(R.id.action_settings);
        assertEquals("2048", ((EditTextPreference) preference("monthlyLimit")).getText());
        // The summary gives megabytes and their gigabytes: 2048 / 1024 = 2.00.
        assertEquals("2048.00 MB (2.00 GB)", preference("monthlyLimit").getSummary());

        ((EditTextPreference) preference("monthlyLimit")).setText("3");
        // The typed "3" is read as gigabytes, 3 × 1024 = 3072.0. The month used becomes 5.0 +
        // today's 10 MB = 15.0, and the type becomes restart.
        assertEquals("3072.0", prefs.getString("monthlyLimit", ""));
        assertEquals("15.0", prefs.getString("monthlyUsed", ""));
        assertEquals("restart", prefs.getString("type", ""));
        // The activity restarts itself once: it is finishing and exactly one new MainActivity was
        // started.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("3072.00 MB (3.00 GB)", preference("monthlyLimit").getSummary());

        ((EditTextPreference) preference("monthlyUsed")).setText("3072");
        // A used amount equal to the 3072 limit is refused with a toast, and the stored used value
        // reads as 0.
        assertEquals(context.getString(R.string.monthly_used_check_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, Float.parseFloat(prefs.getString("monthlyUsed", "")), 0f);
        ((EditTextPreference) preference("monthlyLimit")).setText("0");
        // A zero limit is refused with its toast, yet the store holds the typed "0".
        assertEquals(context.getString(R.string.monthly_check_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("0", prefs.getString("monthlyLimit", ""));
    }

    private AlertDialog dialog(String key) throws Exception {
        DialogPreference preference = (DialogPreference) preference(key);
        // DialogPreference opens its dialog from a protected onClick, which reflection calls as a
        // tap would.
        java.lang.reflect.Method click = DialogPreference.class.getDeclaredMethod("onClick");
        click.setAccessible(true);
        click.invoke(preference);
        return (AlertDialog) preference.getDialog();
    }

    @Test
    public void cycleStartIsPickedFromOneTo31() throws Exception {
        prefs.edit().putString("monthlyLimit", "2048").apply();
        open(R.id.action_settings);
        AlertDialog dialog = dialog("cycleStartDate");
        // The picker is searched for anywhere in the dialog's view tree.
        NumberPicker picker = (NumberPicker) find(dialog.getWindow().getDecorView(), view -> view instanceof NumberPicker);
        assertEquals(1, picker.getMinValue());
        assertEquals(31, picker.getMaxValue());
        picker.setValue(12);
        // Confirming stores day 12 as an int and marks the next start as a restart.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertEquals(12, prefs.getInt("cycleStartDate", 0));
        assertEquals("restart", prefs.getString("type", ""));
        assertEquals("The billing cycle starts on day 12", preference("cycleStartDate").getSummary());
    }

    @Test
    public void resetClearsRecordsEachTime() throws Exception {
        record(2, "50.0 50.0 100.0 500.0");
        record(3, "50.0 50.0 100.0 500.0");
        prefs.edit().putString("monthlyLimit", "2048").putString("monthlyUsed", "500").apply();
        open(R.id.action_settings);
        // Confirming reset removes the month total, the date list and each day record.
        dialog("pref_reset").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertFalse(prefs.contains("monthlyUsed"));
        assertFalse(prefs.contains("myDates"));
        assertFalse(prefs.contains(Long.toString(day(2))));
        assertFalse(prefs.contains(Long.toString(day(3))));
        assertEquals(context.getString(R.string.pref_reset_toast), ShadowToast.getTextOfLatestToast());

        // Clearing toasts makes the second check prove that a new toast was shown.
        ShadowToast.reset();
        record(4, "50.0 50.0 100.0 500.0");
        // A second reset after a new record must clear it too.
        dialog("pref_reset").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        assertFalse(prefs.contains(Long.toString(day(4))));
        assertEquals(context.getString(R.string.pref_reset_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTrackingAndOneSettingsPage() {
        ActivityManager.RunningServiceInfo tracking = new ActivityManager.RunningServiceInfo();
        tracking.service = new ComponentName(context, DataService.class);
        // The activity manager reports DataService as running, so the activity finds tracking
        // already active.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(tracking));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(1);
        // Recreation must neither stop the service nor add a second settings fragment inside the
        // host.
        activity = controller.recreate().get();
        idle(1);
        assertNull(shadowOf(context).getNextStoppedService());
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SettingsHostFragment) {
                assertEquals(1, page.getChildFragmentManager().getFragments().size());
            }
        }
    }

    @Test
    public void optionsActOnTrackingIntervalWidgetAndWifi() {
        prefs.edit().putBoolean("wifiDismissed", true).apply();
        open(R.id.action_settings);
        // Services started while opening the page are cleared, so the next started service is the
        // one the switch causes.
        shadowOf(context).clearStartedServices();
        ((CheckBoxPreference) preference("service_switch")).setChecked(true);
        assertEquals(DataService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        ((CheckBoxPreference) preference("service_switch")).setChecked(false);
        assertEquals(DataService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(context.getString(R.string.service_switch_off), ShadowToast.getTextOfLatestToast());

        ((EditTextPreference) preference("interval")).setText("0");
        // An interval of "0" is stored as "15".
        assertEquals("15", prefs.getString("interval", ""));
        ((CheckBoxPreference) preference("notifWidget")).setChecked(true);
        // Turning the status notification on sets notifType to widget; turning it off records
        // widgetDismissed.
        assertEquals("widget", prefs.getString("notifType", ""));
        ((CheckBoxPreference) preference("notifWidget")).setChecked(false);
        assertTrue(prefs.getBoolean("widgetDismissed", false));
        ((CheckBoxPreference) preference("wifi_switch")).setChecked(false);
        // Turning the Wi-Fi option off removes the dismissed flag stored at the start of the test.
        assertFalse(prefs.contains("wifiDismissed"));
        assertTrue(preference("privateNotifs").isEnabled());
    }

    @Test
    public void proWidgetOptionsStayDisabledUntilPurchased() {
        open(R.id.action_settings);
        // Without a purchase the four pro options are disabled.
        assertFalse(preference("widgetProgress").isEnabled());
        assertFalse(preference("widgetHiPri").isEnabled());
        assertFalse(preference("widgetDataLeft").isEnabled());
        assertFalse(preference("wifiLimit").isEnabled());

        // With isPurchased stored, reopening Settings enables them.
        prefs.edit().putBoolean("isPurchased", true).apply();
        open(R.id.action_settings);
        assertTrue(preference("widgetProgress").isEnabled());
        assertTrue(preference("wifiLimit").isEnabled());
    }
}
