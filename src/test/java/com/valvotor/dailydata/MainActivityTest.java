/*
 * Exercises MainActivity, and the SplashActivity that leads to it, under Robolectric. The tests
 * cover the usage theme, the first-setup dialog, page navigation, sharing and rating, upgrade and
 * purchase, tutorial overlays and the storage permission answer. Tests write the shared "prefs"
 * store, start the activity through start(), act through menu items, dialog buttons or permission
 * results, and check the store, dialogs, toasts and started or stopped intents. start() tears down
 * the previous activity before building a new one, so repeated starts never leave two instances
 * alive. Most actions are followed by a one-second idle so posted work has run before assertions.
 */
package com.valvotor.dailydata;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.billingclient.a.b_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("prefs", 0);
    }

    /**
     * Controller of the activity last built by start(); null until the first call in a test.
     */
    private ActivityController<MainActivity> shown;

    /** Starts MainActivity in place of the one shown before. */
    private MainActivity start() {
        if (shown != null) {
            // The earlier activity goes through pause, stop and destroy before a new one is built,
            // as if the user had left it.
            shown.pause().stop().destroy();
        }
        shown = Robolectric.buildActivity(MainActivity.class).setup();
        // One second of idling runs work posted during setup, such as dialogs and tutorial steps.
        idle(1);
        return shown.get();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets posted work, like starting a service or recreating the
        // activity, finish before checks.
        idle(1);
    }

    /** The tutorial steps shown over the activity, in the order they were added. */
    private static List<View> tutorialSteps(Activity activity) {
        List<View> steps = new ArrayList<>();
        // Only direct children of the decor view are scanned; nested views are not searched.
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < window.getChildCount(); i++) {
            if (window.getChildAt(i) instanceof c.a.a.a.f) {
                steps.add(window.getChildAt(i));
            }
        }
        return steps;
    }

    /** Dismisses each tutorial step as it shows; returns how many showed. */
    private static int dismissTutorial(Activity activity) {
        int steps = 0;
        // The list is rebuilt after each click because dismissing one step can add the next. The
        // loop ends when none is left, and the count is how many showed in turn.
        for (List<View> shown = tutorialSteps(activity); !shown.isEmpty(); shown = tutorialSteps(activity)) {
            steps++;
            shown.get(0).performClick();
            idle(1);
        }
        return steps;
    }

    // The launcher starts the splash; MainActivity opens on Home in the theme of the day's usage.
    @Test
    public void launchOpensHomeInUsageThemeWithWhatsNewOnce() {
        // 0.8 is stored before the splash, so the theme chosen at launch reflects it; theme 2 is
        // expected for this value.
        prefs.edit().putFloat("percentUsed", 0.8f).apply();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds let the splash timer run out, after which it should start MainActivity and
        // finish.
        idle(4);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(1);
        // Page 1 of the pager is Home, between History (0) and Settings (2).
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Home", main.getTitle().toString());
        assertEquals(2, prefs.getInt("currentTheme", 0));
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        whatsNew.dismiss();
        idle(1);
        // Clearing the recorded dialog means the null check below sees only dialogs from the
        // second start, so What's New must not return.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void themeFollowsUsageBands() {
        // Pairs of usage fraction and expected theme: 0.75→1, 0.9→2, 0.95→3, 1→4, and NaN, which
        // fails every numeric comparison, is expected in theme 1.
        float[] used = {0.75f, 0.9f, 0.95f, 1f, Float.NaN};
        int[] theme = {1, 2, 3, 4, 1};
        for (int i = 0; i < used.length; i++) {
            prefs.edit().putFloat("percentUsed", used[i]).apply();
            start();
            // The message names the failing value, since one test checks every band.
            assertEquals("percentUsed " + used[i], theme[i], prefs.getInt("currentTheme", 0));
        }
    }

    private AlertDialog openFirstSetup() {
        MainActivity activity = start();
        // Before first setup is done, choosing Settings shows the plan dialog rather than the
        // page; it is the latest dialog after idling.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle(1);
        return latestDialog();
    }

    private static void fill(AlertDialog dialog, String limit, String used, String cycleStart) {
        ((EditText) dialog.findViewById(R.id.dialogMonthlyLimitEntry)).setText(limit);
        ((EditText) dialog.findViewById(R.id.dialogMonthlyUsageEntry)).setText(used);
        ((EditText) dialog.findViewById(R.id.dialogCycleStartEntry)).setText(cycleStart);
        // Positive runs the dialog's checks: on success the plan is stored and tracking starts, on
        // failure a toast names the bad field.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    // The first visit of Settings asks for the plan and starts tracking.
    @Test
    public void firstSetupStoresPlanAndStartsTracking() {
        AlertDialog dialog = openFirstSetup();
        // "2" and "0.5" are expected to be read as gigabytes: 2 × 1024 = 2048 and 0.5 × 1024 =
        // 512. Cycle day 12 is stored as an int.
        fill(dialog, "2", "0.5", "12");

        assertEquals("2048.0", prefs.getString("monthlyLimit", ""));
        assertEquals("512.0", prefs.getString("monthlyUsed", ""));
        assertEquals(12, prefs.getInt("cycleStartDate", 0));
        assertEquals("startup", prefs.getString("type", ""));
        assertTrue(prefs.getBoolean("service_switch", false));
        assertFalse(prefs.getBoolean("firstSetup", true));
        // Tracking starts DataService as a started service.
        Intent service = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(DataService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void firstSetupReadsLargeValuesAsMegabytes() {
        // Unlike 2 and 0.5, 50 and 20 are expected to be read as megabytes and stored unchanged
        // apart from the decimal.
        fill(openFirstSetup(), "50", "20", "1");
        assertEquals("50.0", prefs.getString("monthlyLimit", ""));
        assertEquals("20.0", prefs.getString("monthlyUsed", ""));
    }

    @Test
    public void firstSetupRejectsBadValuesWithTheirToasts() {
        // Each row is limit, used, cycle day and expected toast. An empty limit, a used amount
        // above the limit (3 > 2) and an empty cycle day are each refused.
        String[][] cases = {
                {"", "1", "1", context.getString(R.string.monthly_check_toast)},
                {"2", "3", "1", context.getString(R.string.monthly_used_check_toast)},
                {"2", "1", "", context.getString(R.string.monthly_cycle_toast)},
        };
        for (String[] c : cases) {
            fill(openFirstSetup(), c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            // A refused dialog keeps firstSetup true and stores no limit; the "" default shows
            // nothing was written.
            assertTrue(prefs.getBoolean("firstSetup", false));
            assertEquals("", prefs.getString("monthlyLimit", ""));
        }
    }

    // Menu items and Back change the page and title; Share and Rate offer the store.
    @Test
    public void navigationChangesPageAndTitle() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Marking setup done lets the Settings item open the page instead of the dialog.
        prefs.edit().putBoolean("firstSetup", false).apply();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        idle(1);
        assertEquals(0, pager.getCurrentItem());
        assertEquals("History", activity.getTitle().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        idle(1);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Settings", activity.getTitle().toString());

        // The first Back returns from Settings to Home; the second, from Home, starts a new
        // MainActivity and finishes this one.
        activity.onBackPressed();
        idle(1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Home", activity.getTitle().toString());
        activity.onBackPressed();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOffersStoreLinkAndRateOpensStorePage() throws Exception {
        MainActivity activity = start();
        // The share provider's intent lives in the support library's chooser model, which the test
        // reaches through its static get method by reflection. The default history file name
        // selects the model the provider uses.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Intent share = (Intent) model.getMethod("getIntent").invoke(get.invoke(null, activity,
                android.support.v7.widget.ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The share text must end with the store listing address for the package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.valvotor.dailydata"));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rate opens a view intent on the market scheme address carrying the package id.
        assertEquals("market://details?id=com.valvotor.dailydata", rate.getDataString());
    }

    // The upgrade dialog's three answers, and a purchase reported at start.
    @Test
    public void upgradeYesRunsUnpaidPurchaseFlow() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_upgrade));
        // Yes starts the purchase flow; with no purchase made, the flag stays false and the ad
        // view stays visible.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("isPurchased", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void upgradeOfferedAfterFourWeeksAndLaterOrNeverAnswered() {
        // 35 days in milliseconds is 3,024,000,000, above the int maximum, so the long suffix on
        // the first factor keeps the product from overflowing.
        long fiveWeeksAgo = System.currentTimeMillis() - 35L * 24 * 3600 * 1000;
        prefs.edit().putLong("startDate", fiveWeeksAgo).apply();
        start();
        // Neutral moves startDate past its old value, so the four-week wait starts again.
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getLong("startDate", 0) > fiveWeeksAgo);

        prefs.edit().putLong("startDate", fiveWeeksAgo).apply();
        ShadowDialog.reset();
        start();
        // Negative stores dismissedUpgrade, and the next start must show no AlertDialog even
        // though startDate is still five weeks old.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("dismissedUpgrade", false));
        ShadowDialog.reset();
        start();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void purchaseHidesAdsAndUpgradeAndIsReportedAtStart() {
        MainActivity activity = start();
        b_2.recordPurchase(context, "dailify_pro_1");
        // Called directly, the flow is expected to set isPurchased and hide the ad view once the
        // looper has idled.
        activity.launchPurchaseFlow();
        idle(1);
        assertTrue(prefs.getBoolean("isPurchased", false));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // With the flag cleared, the next start should find the purchase again, say so in a toast,
        // and hide both the ads and the upgrade menu item.
        prefs.edit().putBoolean("isPurchased", false).apply();
        MainActivity next = start();
        assertTrue(ShadowToast.showedToast("Upgrade already purchased"));
        assertEquals(View.GONE, next.findViewById(R.id.adView).getVisibility());
        Menu menu = new RoboMenu(context);
        // Building the options on a fake menu lets the upgrade item's visibility be read.
        next.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_upgrade).isVisible());
    }

    // The tutorial explains Home step by step, once.
    @Test
    public void homeTutorialShowsSixStepsOnce() {
        // Home has six steps; a second start shows none, so completion is remembered.
        assertEquals(6, dismissTutorial(start()));
        assertTrue(tutorialSteps(start()).isEmpty());
    }

    @Test
    public void historyTutorialShowsOnHistoryPage() {
        MainActivity activity = start();
        // Home's steps go first, so only History's three are counted.
        dismissTutorial(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
        idle(1);
        assertEquals(3, dismissTutorial(activity));
    }

    // The storage permission answer.
    @Test
    public void permissionGrantedIsStoredAndDenialExplained() {
        MainActivity activity = start();
        String[] permission = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Request code 1 with a granted result stores the permission flag.
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean("storagePermissionGranted", false));

        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, the positive answer requests the permission again.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        // The negative answer finishes the activity and stops DataService.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        Intent stopped = shadowOf((android.app.Application) context).getNextStoppedService();
        assertEquals(DataService.class.getName(), stopped.getComponent().getClassName());
    }
}
