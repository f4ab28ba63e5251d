/*
 * Hosts a three-page swiper (history at 0, home at 1, settings at 2) and keeps the action bar,
 * theme, ads, tutorial and first-run setup in step with it through the shared "prefs" preferences
 * file. onCreate reads the stored usage fraction to pick a theme before the layout is inflated,
 * then wires billing, ads and the pager. Each page change records "currentFrag", hides the other
 * pages' fragments and rebuilds the menu. onResume and onPause toggle "IsActive", and onResume
 * uses "startDate" to decide whether to offer the upgrade. A new purchase, or one found at
 * startup, sets "isPurchased", which hides the ad banner and the upgrade menu item, and
 * "dismissedUpgrade", which stops the prompt; the first-run dialog validates its input, writes the
 * tracking state and starts DataService.
 */
package com.valvotor.dailydata;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import c.a.a.a.i;

import com.android.billingclient.a.g;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity {

  /**
   * Built in onCreate with the support fragment manager. onPageSelected walks its pages by index
   * to hide all but the selected one.
   */
  private MainPagerAdapter pagerAdapter;
  private AdView adView;
  private com.c.a.a.a.a_2 rateManager;
  /**
   * Filled on each layout pass by scheduleTutorial's listener from the action-bar item ids.
   * showTutorial runs the home walkthrough only while both buttons are non-null.
   */
  private View settingsButton;
  private View historyButton;
  private ViewPager pager;
  private g purchaseListener;
  private com.android.billingclient.a.b_2 billingClient;
  /**
   * Becomes true once the home walkthrough has been built, so later layout listeners from
   * scheduleTutorial skip showTutorial. The history walkthrough leaves it unchanged.
   */
  private Boolean tutorialShown = false;

    /**
     * The order matters here: the theme is chosen from stored prefs before super.onCreate and
     * setContentView inflate the views, because a theme set afterwards does not restyle them. The
     * pager and its listener are set up only after the layout exists.
     */
    @Override
  protected void onCreate(Bundle savedInstanceState) {
    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    String base64EncodedPublicKey = getResources().getString(R.string.public_key) + "YOUR_PUBLIC_KEY_SUFFIX";

    List<String> skuList = new ArrayList<>(1);
    skuList.add("dailify_pro_1");

    // Set up the purchase listener
    purchaseListener = (responseCode, purchases) -> {
      // Only a zero response with a non-null list counts as success. Each purchase goes to
      // handlePurchase, which records the upgrade whatever the item is.
      if (responseCode == 0 && purchases != null) {
        for (com.android.billingclient.a.f purchase : purchases) {
          handlePurchase(purchase);
        }
      }
    };

    // Set up the billing client
    billingClient = new com.android.billingclient.a.b_2.a_2(this).a(purchaseListener).a();
    billingClient.a(new com.android.billingclient.a.d() {
      @Override
      public void a() {
      }

      // With code 0 this looks only at the first entry of the "inapp" result. If that entry's
      // string contains the product id, the upgrade counts as already bought, and handlePurchase
      // then also hides the ads.
      @Override
      public void a(int billingResponseCode) {
        // The billing client is ready. You can query purchases here.
        if (billingResponseCode == 0) {
          com.android.billingclient.a.f.a_2 purchaseResult = billingClient.a("inapp");
          // An empty list means nothing was bought, and get(0) below would throw without this
          // check.
          if (!purchaseResult.a().isEmpty()) {
            // Check to see if we have purchased the pro upgrade
            List<com.android.billingclient.a.f> purchasedItems = purchaseResult.a();
            String purchasedUpgrade = purchasedItems.get(0).a();

            // Tell the user that it is already purchased
            if (purchasedUpgrade.contains("dailify_pro_1")) {
              showAlreadyPurchased();
            }
          }
        }
      }
    });

    float percentUsed = settings.getFloat("percentUsed", 0);
    // NaN fails every comparison below, so without this reset no theme would be set and
    // "currentTheme" would keep its old value.
    if (Float.isNaN(percentUsed)) {
      percentUsed = 0;
    }

    // Set the theme depending on how much data has been used
    if (percentUsed <= .75) {
      // The used fraction is split into bands: up to 0.75 is green (1), above 0.75 up to 0.90 is
      // yellow (2), above 0.90 and below 1 is orange (3), and 1 or more is red (4). For example,
      // 0.8 gives yellow, and exactly 0.90 is still yellow.
      this.setTheme(R.style.GreenTheme);
      editor.putInt("currentTheme", 1);
    } else if (percentUsed > .75 && percentUsed <= .90) {
      this.setTheme(R.style.YellowTheme);
      editor.putInt("currentTheme", 2);
    } else if (percentUsed > .90 && percentUsed < 1) {
      this.setTheme(R.style.OrangeTheme);
      editor.putInt("currentTheme", 3);
    } else if (percentUsed >= 1) {
      this.setTheme(R.style.RedTheme);
      editor.putInt("currentTheme", 4);
    }

    editor.apply();

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // If the fragments are stacked, pop them
    FragmentManager fm = getSupportFragmentManager();
    // Pops every back-stack entry, the first one included, so the activity starts with no stacked
    // fragments.
    if (fm.getBackStackEntryCount() > 0) {
      FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
      fm.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    //noinspection ConstantConditions
    adView = findViewById(R.id.adView);

    // Ads load only while "isPurchased" is false. handlePurchase hides the view again if a
    // purchase arrives later in this session.
    if (settings.getBoolean("isPurchased", false) == false) {
      adView.setVisibility(View.VISIBLE);
      AdRequest adRequest =
              new AdRequest.Builder().build();
      adView.loadAd(adRequest);
    } else {
      adView.setVisibility(View.GONE);
    }

    assert getSupportActionBar() != null;
    try {
      getSupportActionBar().setDisplayShowTitleEnabled(true);
    } catch (Exception e) {
      e.printStackTrace();
    }

    rateManager = new com.c.a.a.a.a_2(this);

    // Instantiate a ViewPager and a PagerAdapter.
    pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
    pager = findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
    // Home is page 1. It is set before the listener is attached, so onPageSelected does not run
    // for it. That is why "currentFrag" is written by hand here, which lets scheduleTutorial in
    // onResume take its home path.
    pager.setCurrentItem(1);
    editor.putInt("currentFrag", 1);
    editor.apply();

    // Refresh the menu when user switches screens
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Rebuilds the menu so onPrepareOptionsMenu can set the title and the visible items for
        // the new page.
        supportInvalidateOptionsMenu();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // showTutorial and scheduleTutorial read this value to know which page is showing.
        editor.putInt("currentFrag", position);
        editor.apply();

        // hide the fragments that are not in use
        try {
          // Each non-selected page is hidden in its own transaction. A commit after the state has
          // been saved throws IllegalStateException; it is swallowed, and the remaining pages stay
          // unhidden.
          for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (position != i) {
              FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
              trans.hide(pagerAdapter.getItem(i));
              trans.commit();
            }
          }
        } catch (IllegalStateException ignored) {
        }

        // Handle the tutorial for this fragment
        scheduleTutorial();

        // If this is a first run, show the data limit/cycle dialog
        if (position == 2 && prefs.getBoolean("firstSetup", true)) {
          // The first-run dialog appears each time the settings page is selected, until a
          // successful Save writes "firstSetup" false.
          showFirstSetupDialog();
        }

        // If they've switched to home
        if (position == 1) {
          // Returning home refreshes the home fragment's figures. If no fragment is found, the
          // call on null fails inside the try and is ignored.
          DataUsageFragment dataHomeFrag = (DataUsageFragment) getSupportFragmentManager().findFragmentById(R.id.main_layout);
          try {
            dataHomeFrag.updateStats();
          } catch (Exception e) {
          }
        }
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    a.a.a.a.a_2 dialog = new a.a.a.a.a_2(this);

    if (dialog.a()) {
      Dialog d = dialog.c();
      d.show();
    }
  }

  /**
   * Marks the screen active and runs the time-based prompts. Past the 28-day mark, the upgrade
   * dialog repeats on every resume until the user buys, picks never, or picks later, which moves
   * the start date forward.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }

    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("IsActive", true);
    editor.apply();

    // The clock is compared against "startDate". The two-week mark is 1209600000 ms (14 ×
    // 86400000) after it, and the four-week mark is 2419200000 ms (28 days) after it.
    long currentTime = Calendar.getInstance().getTimeInMillis();

    // Record the start date
    if (settings.getLong("startDate", 0) <= 0) {
      // Runs only when the stored value is 0 or less, the default when absent, so the date is set
      // once. Only the upgrade dialog's later button moves it afterwards.
      editor.putLong("startDate", currentTime);
      editor.apply();
    }

    // If period is longer than two weeks
    if (currentTime > settings.getLong("startDate", 0) + 1209600000L) {
      com.c.a.a.a.a_2.a_3 eval = new com.c.a.a.a.a_2.a_3() {
        @Override
        public boolean a() {
          return !rateManager.b() && !rateManager.c();
        }
      };
      eval.a();
    }

    // If period is longer than four weeks and they have not purchased it
    if (currentTime > settings.getLong("startDate", 0) + 2419200000L && !settings.getBoolean("isPurchased", false) && !settings.getBoolean("dismissedUpgrade", false)) {
      // Show dialog
      showUpgradeDialog();
    }

    // Checks the tutorial again on each resume. On the home page it waits for layout so the
    // action-bar buttons can be found.
    scheduleTutorial();
  }

  /**
   * From history or settings, back returns to home. On home it starts a new MainActivity with
   * FLAG_ACTIVITY_CLEAR_TOP and finishes this one, so the default back behaviour is not used.
   */
  @Override
  public void onBackPressed() {
    // If we are not on the home fragment, go back to it
    if (pager.getCurrentItem() != 1) {
      pager.setCurrentItem(1);
      // If we are on the home fragment, relaunch the activity and finish this one
    } else {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }

  /**
   * Records the upgrade in prefs and hides the ad banner. The purchase argument is never read,
   * which is why showAlreadyPurchased can pass null. Setting "dismissedUpgrade" as well stops
   * onResume from showing the upgrade dialog again.
   */
  void handlePurchase(com.android.billingclient.a.f purchase) {
    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("isPurchased", true);
    editor.putBoolean("dismissedUpgrade", true);
    editor.apply();
    adView.setVisibility(View.GONE);
  }

  /**
   * Used when the startup check finds the product already owned: it tells the user, then does the
   * same bookkeeping as a new purchase.
   */
  void showAlreadyPurchased() {
    Toast toast = Toast.makeText(getApplicationContext(), "Upgrade already purchased", Toast.LENGTH_LONG);
    toast.show();
    handlePurchase(null);
  }

  /**
   * Releases the ad view, then stops DataService only if "service_switch" was saved as false. An
   * absent key reads as true, so the service is left running.
   */
  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    // Tracking outlives the screen; it is stopped here only when switched off.
    if (!getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("service_switch", true)) {
      stopService(new Intent(this, DataService.class));
    }
    super.onDestroy();
  }

  /**
   * Offers three choices. Yes starts the purchase flow. Later writes the current time into
   * "startDate", so onResume's 28-day count starts over. Never sets "dismissedUpgrade", so
   * onResume stops offering the upgrade. The menu's upgrade item shows this dialog without
   * checking either flag.
   */
  private void showUpgradeDialog() {
    new AlertDialog.Builder(this)
            .setTitle("Upgrade to Pro!")
            .setMessage(R.string.upgrade_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                launchPurchaseFlow();
              }
            })
            .setNeutralButton(R.string.upgrade_later, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("startDate", System.currentTimeMillis());
                editor.apply();
              }
            })
            .setNegativeButton(R.string.upgrade_never, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("dismissedUpgrade", true);
                editor.apply();
                dialog.dismiss();
              }
            })
            .setIcon(R.drawable.ic_shop_black_48dp)
            .create()
            .show();
  }

  /**
   * Starts a purchase of the same product id and "inapp" type that onCreate's ready callback
   * checks. The result comes back through purchaseListener, not through this method.
   */
  public void launchPurchaseFlow() {
    com.android.billingclient.a.e.a_2 flowParams = new com.android.billingclient.a.e.a_2()
            .a("dailify_pro_1")
            .b("inapp");
    billingClient.a(this, flowParams.a());
  }

  /**
   * Attaches a share action whose plain-text message carries a store link built from this
   * package's name. It also hides the upgrade item once "isPurchased" is true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_main, menu);
    MenuItem item = menu.findItem(R.id.action_share);
    ShareActionProvider provider = new ShareActionProvider(this);
    MenuItemCompat.setActionProvider(item, provider);

    String storeLink = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
    String message = "You should try this Dailify app to help manage your data! " + storeLink;
    Intent shareIntent = ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setText(message)
            .getIntent();

    provider.setShareIntent(shareIntent);

    SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

    //Hide the upgrade option if they are a pro user
    MenuItem item2 = menu.findItem(R.id.action_upgrade);
    item2.setVisible(!prefs.getBoolean("isPurchased", false));

    return true;
  }

  /**
   * Runs after each menu invalidation and sets the title for the current page. Each page hides the
   * item that would navigate to itself and shows the other two. A page index outside 0 to 2 leaves
   * the title and items as they were.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    switch (pager.getCurrentItem()) {
      case 0:
        setTitle(R.string.action_history);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_history).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(true);
        break;
      case 1:
        setTitle(R.string.action_home);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_history).setVisible(true);
        menu.findItem(R.id.action_settings).setVisible(true);
        break;
      case 2:
        setTitle(R.string.action_settings);
        menu.findItem(R.id.action_home).setVisible(true);
        menu.findItem(R.id.action_history).setVisible(true);
        menu.findItem(R.id.action_settings).setVisible(false);
        break;
    }

    return true;
  }

  /**
   * Maps the settings, home and history items to pages 2, 1 and 0. Moving the pager fires
   * onPageSelected, which rebuilds the menu. The upgrade item shows the dialog even after
   * "dismissedUpgrade" is set.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
      case R.id.action_settings:
        pager.setCurrentItem(2);
        return true;
      case R.id.action_home:
        pager.setCurrentItem(1);
        return true;
      case R.id.action_history:
        pager.setCurrentItem(0);
        return true;
      case R.id.action_rate:
        rateManager.a();
        rateManager.b();
        return true;
      case R.id.action_upgrade:
        showUpgradeDialog();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Clears "IsActive", so the flag is true only between onResume and onPause.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (adView != null) {
      adView.pause();
    }

    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("IsActive", false);
    editor.apply();
  }

  /**
   * Reads "currentFrag" to choose a walkthrough. A value of 0 builds the history steps. A value of
   * 1 builds the home steps, but only once both action-bar buttons have been found. Any other
   * value, including the default 5 when the key is absent, shows nothing. Both branches share one
   * config object.
   */
  private void showTutorial() {
    // Display tutorial
    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

    // Setup configuration for the tutorial sequence
    i config = new i();
    config.a(200L);

    // History fragment
    if (settings.getInt("currentFrag", 5) == 0) {
      // History page: the first two steps point at the calendar and the last one at the history
      // layout.
      RelativeLayout historyLayout = findViewById(R.id.history_layout);
      LinearLayout calendarView = findViewById(R.id.calendar_view);

      c.a.a.a.e historySequence = new c.a.a.a.e(this, "history");
      historySequence.a(config);

      // First introduction to the calendar
      historySequence.a(new c.a.a.a.f.a_2(this)
              .a(calendarView)
              .b()
              .a(true)
              .b("Once there is data history, this calendar will be colored according to how much data was used each day")
              .a(Color.WHITE)
              .a("NEXT")
              .c());

      // Introduction to taking action for a given day
      historySequence.a(new c.a.a.a.f.a_2(this)
              .a(calendarView)
              .b()
              .a(true)
              .b("You will be able to tap on any of those days to get the details for it")
              .a("NEXT")
              .c());

      // Detail view
      historySequence.a(new c.a.a.a.f.a_2(this)
              .a(historyLayout)
              .b()
              .a(true)
              .b("The data usage stats will show up here, showing you just how much data was used and left over")
              .a("GOT IT!")
              .c());

      historySequence.b();
    }

    // Home fragment
    if (settings.getInt("currentFrag", 5) == 1 && historyButton != null && settingsButton != null) {
      // Home page: two of the six steps point at historyButton and settingsButton, which is why
      // both must already have been found by scheduleTutorial's layout listener. The other steps
      // point at the daily and monthly layouts.
      RelativeLayout monthlyLayout = findViewById(R.id.monthly_layout);
      RelativeLayout dailyLayout = findViewById(R.id.daily_layout);

      c.a.a.a.e homeSequence = new c.a.a.a.e(this, "main");
      homeSequence.a(config);

      // Daily View
      homeSequence.a(new c.a.a.a.f.a_2(this)
              .a(dailyLayout)
              .a()
              .a(true)
              .b("Hi! Thanks for downloading Dailify Data Manager!  Here's a brief guide on how to use the app to help manage your data")
              .a("NEXT")
              .c());

      // Daily View
      homeSequence.a(new c.a.a.a.f.a_2(this)
              .a(dailyLayout)
              .b()
              .a(true)
              .b("This area will display today's data stats. Once active, you can tap it to update or just let it update on its own")
              .a("NEXT")
              .c());

      // Monthly View + Limit Details
      homeSequence.a(new c.a.a.a.f.a_2(this)
              .a(monthlyLayout)
              .b()
              .a(true)
              .b("This area will display your monthly usage so far. You can tap it to switch between MB and GB")
              .a("NEXT")
              .c());

      // Monthly View + Limit Details
      homeSequence.a(new c.a.a.a.f.a_2(this)
              .a(monthlyLayout)
              .b()
              .a(true)
              .b("A white line will show where your data usage should be at the end of the current day in your billing cycle.")
              .a("NEXT")
              .c());

      // History
      homeSequence.a(new c.a.a.a.f.a_2(this)
              .a(historyButton)
              .b()
              .a(true)
              .b("You can tap here or swipe left to view your data usage history for the month")
              .a("NEXT")
              .c());

      // Settings
      homeSequence.a(new c.a.a.a.f.a_2(this)
              .a(settingsButton)
              .b()
              .a(true)
              .b("Finally, you can tap here or swipe right to enter your settings and activate the data usage monitoring service")
              .a("GOT IT!")
              .c());

      // Set before the sequence starts, so later listeners from onResume or page changes skip the
      // home walkthrough.
      tutorialShown = true;

      homeSequence.b();
    }
  }

  /**
   * On the home page the action-bar item views may not exist yet. So it waits for the next global
   * layout pass, looks the views up by their menu item ids, and runs showTutorial unless the home
   * walkthrough already ran. It then removes its listener so it fires only once. On other pages
   * showTutorial runs straight away.
   */
  private void scheduleTutorial() {
    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);

    if (settings.getInt("currentFrag", 5) == 1) {
      final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().getViewTreeObserver();
      viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          settingsButton = findViewById(R.id.action_settings);
          historyButton = findViewById(R.id.action_history);
          if (!tutorialShown) {
            showTutorial();
          }
          if (viewTreeObserver.isAlive()) {
            // removeOnGlobalLayoutListener is the newer method. If calling it throws an Exception,
            // the older removeGlobalOnLayoutListener is used instead.
            try {
              viewTreeObserver.removeOnGlobalLayoutListener(this);
            } catch (Exception e) {
              viewTreeObserver.removeGlobalOnLayoutListener(this);
            }
          }
        }
      });
    } else {
      showTutorial();
    }
  }

  /**
   * Collects the monthly limit, the usage so far and the cycle start day. Save checks them in
   * order: limit above 0, usage below the limit, then day 1 to 31. On success it resets the stored
   * totals, sets "firstSetup" false and starts DataService. On any failure it shows a toast, keeps
   * "firstSetup" true and restarts the activity. The editor is taken before the dialog is built
   * and is used inside the Save handler.
   */
  private void showFirstSetupDialog() {
    SharedPreferences settings = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    LayoutInflater inflater = getLayoutInflater();
    View dialogLayout = inflater.inflate(R.layout.dialog_initial_setup, null);

    builder.setView(dialogLayout);
    EditText monthlyLimitEntry = dialogLayout
            .findViewById(R.id.dialogMonthlyLimitEntry);
    EditText monthlyUsageEntry = dialogLayout
            .findViewById(R.id.dialogMonthlyUsageEntry);

    final EditText cycleStartEntry = dialogLayout
            .findViewById(R.id.dialogCycleStartEntry);
    // The field and the seek bar both start at day 1 and are kept in step by the two listeners
    // below. Setting a seek bar to the progress it already has does not notify its listener, so
    // the two listeners do not keep triggering each other.
    cycleStartEntry.setText("1");
    final SeekBar cycleStartBar = dialogLayout
            .findViewById(R.id.dialogCycleStartBar);
    cycleStartBar.setProgress(1);
    cycleStartBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
        // Day 0 is not allowed, so the bar is pushed back to 1. The field then shows the corrected
        // progress rather than the raw value.
        if (progress < 1) {
          seekBar.setProgress(1);
        }
        cycleStartEntry.setText(Integer.toString(cycleStartBar.getProgress()));
        // Moves the cursor to the end so that typing continues after the written value.
        cycleStartEntry.setSelection(cycleStartEntry.getText().length());
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }

    });
    cycleStartEntry.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
        // Typed text drives the bar. Empty or non-numeric text moves the bar to 1; if that changes
        // the bar, its listener writes "1" back into the field.
        try {
          cycleStartBar.setProgress(Integer.parseInt(s.toString()));
        } catch (NumberFormatException e) {
          cycleStartBar.setProgress(1);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    builder.setPositiveButton("Save",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Float monthlyLimit;
                try {
                  monthlyLimit = Float.parseFloat(monthlyLimitEntry.getText()
                          .toString());
                } catch (NumberFormatException e) {
                  monthlyLimit = 0.0f;
                }

                // A limit below 50 is taken as gigabytes and converted to megabytes: 5 becomes 5 ×
                // 1024 = 5120, while 60 stays 60. Unparsable input gives 0, which fails the check
                // further down.
                if (monthlyLimit < 50f) {
                  monthlyLimit = monthlyLimit * 1024f;
                }

                Float monthlyUsed;
                try {
                  monthlyUsed = Float.parseFloat(monthlyUsageEntry
                          .getText().toString());
                } catch (NumberFormatException e) {
                  monthlyUsed = 0.0f;
                }

                // Usage uses a lower cut-off of 20: 2.5 becomes 2560 MB, but 30 stays 30 MB.
                if (monthlyUsed < 20f) {
                  monthlyUsed = monthlyUsed * 1024f;
                }


                // A zero or negative limit, including unparsable input, ends in the
                // monthly_check_toast branch at the bottom.
                if (monthlyLimit > 0) {
                  // Usage must be strictly below the limit after both conversions. For example, a
                  // limit of 5 and usage of 6 become 5120 and 6144, which fails.
                  if (monthlyUsed < monthlyLimit) {
                    int cycleStartDate;
                    try {
                      // Unparsable text gives 0, which the range check below rejects.
                      cycleStartDate = Integer.parseInt(cycleStartEntry
                              .getText().toString());
                    } catch (NumberFormatException e) {
                      cycleStartDate = 0;
                    }

                    // Only days 1 to 31 pass, regardless of how many days the current month has.
                    if (cycleStartDate > 0 && cycleStartDate <= 31) {
                      editor.putString("type", "startup");
                      editor.remove("savedPercent");

                      // Converts megabytes to bytes in float arithmetic before the cast: 2560 MB
                      // gives 2560 × 1024 × 1024 = 2684354560.
                      long monthlyTotal = (long) (monthlyUsed * 1024 * 1024);
                      editor.putLong("runningMonthlyTotal", monthlyTotal);
                      // Removing "percentUsed" makes the next onCreate read its default of 0 and
                      // pick the green theme.
                      editor.remove("percentUsed");
                      editor.remove("dataUsed");

                      // Turns tracking on, so onDestroy does not stop the service started below.
                      editor.putBoolean("service_switch", true);

                      editor.putString("monthlyUsed", Float.toString(monthlyUsed));
                      editor.putString("monthlyLimit", Float.toString(monthlyLimit));
                      editor.putInt("cycleStartDate", cycleStartDate);
                      editor.putBoolean("firstSetup", false);

                      final Calendar calendar = Calendar.getInstance();
                      int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                      // If the cycle day is still ahead this month, the current cycle began last
                      // month. On the 10th with a cycle day of 15 in March (MONTH 2), this stores
                      // 1. In January it stores -1, since Calendar.MONTH counts from zero.
                      if (cycleStartDate > currentDayOfMonth) {
                        editor.putInt("lastMonthReset", calendar.get(Calendar.MONTH) - 1);
                      } else {
                        editor.putInt("lastMonthReset", calendar.get(Calendar.MONTH));
                      }

                      editor.apply();

                      // The service starts after apply, whose in-memory update is visible at once
                      // to readers of the same preferences.
                      Intent intent = new Intent(MainActivity.this, DataService.class);
                      startService(intent);
                      dialog.dismiss();

                    } else {
                      // Reached when the cycle day is outside 1 to 31. Each failure branch keeps
                      // "firstSetup" true, so the dialog returns when settings is selected again.
                      // It then restarts the activity, which opens on the home page.
                      Toast toast = Toast
                              .makeText(
                                      getApplicationContext(),
                                      getResources().getString(R.string.monthly_cycle_toast),
                                      Toast.LENGTH_SHORT);
                      toast.show();
                      editor.putBoolean("firstSetup", true);
                      editor.apply();
                      MainActivity.this.finish();
                      startActivity(new Intent(
                              MainActivity.this.getBaseContext(),
                              MainActivity.class));
                    }
                  } else {
                    // Reached when usage is not below the limit.
                    Toast toast = Toast
                            .makeText(
                                    getApplicationContext(),
                                    getResources()
                                            .getString(
                                                    R.string.monthly_used_check_toast),
                                    Toast.LENGTH_SHORT);
                    toast.show();
                    editor.putBoolean("firstSetup", true);
                    editor.apply();
                    MainActivity.this.finish();
                    startActivity(new Intent(
                            MainActivity.this.getBaseContext(),
                            MainActivity.class));
                  }
                } else {
                  // Reached when the limit is zero, negative or unparsable.
                  Toast toast = Toast
                          .makeText(
                                  getApplicationContext(),
                                  getResources()
                                          .getString(
                                                  R.string.monthly_check_toast),
                                  Toast.LENGTH_SHORT);
                  toast.show();
                  editor.putBoolean("firstSetup", true);
                  editor.apply();
                  MainActivity.this.finish();
                  startActivity(new Intent(
                          MainActivity.this.getBaseContext(),
                          MainActivity.class));
                }

              }
            });
    builder.setNegativeButton("Cancel",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Cancel leaves "firstSetup" unchanged, so the dialog reappears the next time
                // settings is selected.
                dialog.cancel();
              }
            });
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Request code 1 is the value that onRequestPermissionsResult matches.
   */
  private void requestStoragePermission() {
    ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
  }

  /**
   * Shown after a denial. OK asks again, which can lead back here after another denial. No stops
   * DataService, ignoring any exception, and closes the activity.
   */
  private void showPermissionRationale() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Dailify Requires a Permission")
            .setMessage("Dailify requires access to the file system in order to store and load records. No photos, media, or other files are accessed in any way.\n\nPlease enable this permission for Dailify to work properly.")
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                requestStoragePermission();
              }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                try {
                  stopService(new Intent(getApplicationContext(),
                          DataService.class));
                } catch (Exception e) {
                }
                MainActivity.this.finish();
              }
            });
    builder.create().show();
  }

  /**
   * Only request code 1 is handled. A grant is recorded as "storagePermissionGranted". A denial,
   * or an empty result array as after a cancelled request, leads to the rationale dialog.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          SharedPreferences settings = getApplicationContext()
                  .getSharedPreferences("prefs", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putBoolean("storagePermissionGranted", true);
          editor.apply();

        } else {
          // Permission denied, explain why it is needed
          showPermissionRationale();
        }
        break;
      }

    }
  }
}
