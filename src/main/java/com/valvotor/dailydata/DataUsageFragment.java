/*
 * Shows today's and the billing cycle's data usage as text and two donut charts, using figures
 * read from the "prefs" SharedPreferences. onActivityCreated finds the views and hides both
 * donuts. onResume starts DataService when a daily limit is set and tracking is on, then schedules
 * updateStats every five seconds until onPause removes the callback. updateStats gathers the daily
 * and monthly figures, formats every label, picks a theme level and recreates the activity when
 * the level changed, then sizes and redraws both donuts. onUsageUpdated can supply daily values
 * that updateStats uses instead of the stored ones.
 */
package com.valvotor.dailydata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hmkcode.views.DonutChart;

import java.text.DecimalFormat;

@SuppressWarnings("SameReturnValue")
public class DataUsageFragment extends Fragment implements DataService.UsageListener {

    /**
     * Label formats: "0.0" turns 12.345 into "12.3" for MB, "0" is for percentages, and "0.00" is
     * for GB values.
     */
    private final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private final DecimalFormat wholeFormat = new DecimalFormat("0");
    private final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private Context context;
    private TextView dataUsedView, todayLimitView, percentView;
    private TextView monthlyLimitView, monthlyUsedView, monthlyPercentView;
    private RelativeLayout monthlyLayout, dailyLayout;
    private DonutChart dailyDonut, monthlyDonut;
    /**
     * Daily figures kept between updates; monthlyFraction is the monthly donut's sweep, capped at
     * 1 before drawing.
     */
    private float dailyLimit = 0;
    private float percentUsed = 0, dataLeft = 0, dataUsed = 0, monthlyFraction;
    /**
     * A bare Canvas with no bitmap behind it, passed to each donut's draw call.
     */
    private Canvas drawCanvas = new Canvas();
    private final int refreshIntervalMs = 5000;
    /**
     * Bound to the looper of the thread that creates the fragment, so refresh callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private Runnable refreshRunnable;
    /**
     * True shows monthly figures in MB with one decimal; false divides them by 1024 and shows GB
     * with two decimals.
     */
    private Boolean showMb = true;
    /**
     * Set only by onUsageUpdated; while true, updateStats keeps the pushed daily values instead of
     * reading the four daily keys.
     */
    private Boolean useCachedValues = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.action_home);
        // Kept so updateStats and updateMonthlyDonut can open the same "prefs" file on every
        // refresh.
        context = getActivity().getApplicationContext();
        Toast.makeText(context, "Calculating usage...", Toast.LENGTH_SHORT).show();
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity rather than through the fragment's own view.
        dataUsedView = getActivity().findViewById(R.id.dataUsedText);
        todayLimitView = getActivity().findViewById(R.id.todaysLimitText);
        percentView = getActivity().findViewById(R.id.percent);
        monthlyUsedView = getActivity().findViewById(R.id.monthlyUsedText);
        monthlyLimitView = getActivity().findViewById(R.id.monthlyLimitText);
        monthlyPercentView = getActivity().findViewById(R.id.monthlyPercent);
        monthlyDonut = getActivity().findViewById(R.id.monthly_donut);
        dailyDonut = getActivity().findViewById(R.id.daily_donut);
        //draw the donuts in a software layer
        dailyDonut.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        dailyDonut.setVisibility(View.INVISIBLE); //hide until the first update
        monthlyDonut.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        monthlyDonut.setVisibility(View.INVISIBLE);
        monthlyLayout = getActivity().findViewById(R.id.monthly_layout);
        // Tapping the monthly area switches units.
        monthlyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The immediate updateStats redraws the labels in the new units without waiting up
                // to five seconds for the next tick.
                showMb = !showMb;
                updateStats();
            }
        });

        //onclick refresh stats method
        dailyLayout = getActivity().findViewById(R.id.daily_layout);
        dailyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forces an update outside the five second cycle.
                updateStats();
                Toast.makeText(getActivity().getApplicationContext(), "Updating Stats...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Boolean isServiceRunning = isServiceRunning(DataService.class);
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A limit of 0 means none is set, and the service is then not started.
        dailyLimit = prefs.getFloat("dailyLimit", 0);
        // start the service if it is not running and tracking is switched on
        if (dailyLimit != 0 && !isServiceRunning && prefs.getBoolean("service_switch", true)) {
            Intent serviceIntent = new Intent(getActivity(), DataService.class);
            getActivity().startService(serviceIntent);
        }
        // The first scheduled update runs five seconds after resuming, so the donuts stay hidden
        // until then.
        scheduleRefresh();

    }

    //repeats calling updateStats() every refreshIntervalMs
    private void scheduleRefresh() {
        // Each call replaces refreshRunnable, so onPause removes the runnable posted by the latest
        // onResume.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                updateStats();
                // Reposting itself keeps the loop going; it ends only when removeCallbacks drops
                // the pending post.
                handler.postDelayed(this, refreshIntervalMs);
            }
        };
        handler.postDelayed(refreshRunnable, refreshIntervalMs);
    }

    @Override
    public void onPause(){
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Matches the service's class name against the running services list and returns false when
     * none match.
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
     * Builds every label and both donuts from the daily fields and the "monthlyLimit" and
     * "monthlyUsed" strings. It runs from the refresh loop and from taps.
     */
    public void updateStats(){
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The flag stays as onUsageUpdated last set it, so once true, stored daily values are
        // ignored until a later call clears it.
        if (!useCachedValues) {
            dailyLimit = prefs.getFloat("dailyLimit", 0);
            dataLeft = prefs.getFloat("dataLeft", 0);
            dataUsed = prefs.getFloat("dataUsed", 0);
            percentUsed = prefs.getFloat("percentUsed", 0);
        }

        // Both monthly values are stored as strings; an empty or non-numeric string leaves the
        // value at 0.
        String monthlyLimitString = prefs.getString("monthlyLimit", "");
        float monthlyLimit = 0;
        try {
            monthlyLimit = Float.parseFloat(monthlyLimitString);
        } catch(NumberFormatException ignored) {
        }
        String monthlyUsedString = prefs.getString("monthlyUsed", "");
        float monthlyUsed = 0;
        try {
            monthlyUsed = Float.parseFloat(monthlyUsedString);
        } catch(NumberFormatException ignored) {
        }
        // The stored monthly figure excludes today, so today's usage is added. For example, 120 +
        // 2000 = 2120 MB against a 4096 MB limit gives a fraction of 0.5176 and 1976 MB left.
        float monthlyDataUsed = dataUsed + monthlyUsed;
        // A limit of 0 gives Infinity, or NaN when usage is also 0; both are reset to 0 below.
        monthlyFraction = (dataUsed + monthlyUsed) / monthlyLimit;
        float monthlyDataLeft = monthlyLimit - (dataUsed + monthlyUsed);
        if (monthlyDataLeft <= 0){ //never show negative data left
            monthlyDataLeft = 0;
        }
        if(Float.isNaN(dataLeft)){ //prevent NAN from showing
           dataLeft = 0;
        }
        if(Float.isNaN(dataUsed)){
            dataUsed = 0;
        }
        if(Float.isNaN(dailyLimit)){
            dailyLimit = 0;
        }
        if(Float.isNaN(percentUsed)){
            percentUsed = 0;
        }
        if(Float.isNaN(monthlyDataUsed)){
            monthlyDataUsed = 0;
        }
        if(Float.isNaN(monthlyFraction) || Float.isInfinite(monthlyFraction)){
            monthlyFraction = 0;
        }
        if(Float.isNaN(monthlyDataLeft)){
            monthlyDataLeft = 0;
        }

        if(percentUsed <= 0){ //hide negative % usage (can happen when switching preferences fast)
            percentUsed = 0;
        }

        // In GB mode the same 2120 MB shows as 2.07 and a 4096 MB limit as 4.00GB.
        if (showMb) {
            monthlyUsedView.setText(oneDecimalFormat.format(monthlyDataUsed) + " " + getResources().getString(R.string.data_used) + " / " +  oneDecimalFormat.format(monthlyDataLeft) + " " + getResources().getString(R.string.data_left));
            monthlyLimitView.setText(oneDecimalFormat.format(monthlyLimit) + "MB");
            // The fraction is scaled to a percentage, so 0.5176 shows as 52.
            monthlyPercentView.setText(wholeFormat.format(monthlyFraction * 100) + getResources().getString(R.string.percent));
        } else {
            monthlyUsedView.setText(twoDecimalFormat.format(monthlyDataUsed/1024) + " " + getResources().getString(R.string.data_used) + " / " +  twoDecimalFormat.format(monthlyDataLeft/1024) + " " + getResources().getString(R.string.data_left));
            monthlyLimitView.setText(twoDecimalFormat.format(monthlyLimit/1024) +  "GB");
            monthlyPercentView.setText(wholeFormat.format(monthlyFraction * 100) + getResources().getString(R.string.percent));
        }

        dataUsedView.setText(oneDecimalFormat.format(dataUsed) + " " + getResources().getString(R.string.data_used) + " / " +  oneDecimalFormat.format(dataLeft) + " " + getResources().getString(R.string.data_left));
        todayLimitView.setText(oneDecimalFormat.format(dailyLimit) + getResources().getString(R.string.data_type));
        // percentUsed is a fraction: 0.8 shows as 80, and 1.2 shows as 120 because the cap to 1
        // comes later.
        percentView.setText(wholeFormat.format(percentUsed*100) + getResources().getString(R.string.percent));

        // Capping comes after the label, so the text can read over 100% while the donut is only
        // full.
        if (monthlyFraction >= 1.0f) { //keep donut within layout
            monthlyFraction = 1;
        }

        // Thresholds on percentUsed, as in MainActivity: up to 0.75 gives 1, above that up to 0.90
        // gives 2, above 0.90 below 1.0 gives 3, and 1.0 or more gives 4. For example, 0.8 gives
        // theme 2. At 4 the daily sweep is also capped at 1.
        int currentTheme = 1;
        if(percentUsed > .75 && percentUsed <= .90){
            currentTheme = 2;
        }else if(percentUsed > .90 && percentUsed < 1.0){
            currentTheme = 3;
        }else if(percentUsed >= 1.0){
            percentUsed = 1;
            currentTheme = 4;
        }
        // The stored level, default 1, is only compared here. A mismatch rebuilds the activity,
        // and the rest of this method still runs on the current views.
        if(prefs.getInt("currentTheme",1) != currentTheme){
            getActivity().recreate();
        }

        // scale the donut to fit screen size
        float donutRadius = Math.min((monthlyDonut.getHeight()-10), monthlyDonut.getWidth()/2);
        // Both donuts take the monthly donut's size. A 600 px wide, 400 px tall view gives
        // min(390, 300) = 300.
        monthlyDonut.setRadius(donutRadius);
        dailyDonut.setRadius(donutRadius);
        //draw graphs
        updateMonthlyDonut();
        updateDailyDonut();
    }

    /**
     * The daily donut has no average line, and its sweep is percentUsed, already kept between 0
     * and 1 by updateStats.
     */
    void updateDailyDonut() {
        dailyDonut.setAverageLine(false, 0);
        dailyDonut.setSweep(percentUsed);
        dailyDonut.setVisibility(View.VISIBLE);
        dailyDonut.invalidate();
        dailyDonut.draw(drawCanvas);
        LinearLayout textLayout = getActivity().findViewById(R.id.daily_text_layout);
        // The text area height is 1.5 times the donut radius, so a radius of 300 gives 450 px.
        ViewGroup.LayoutParams textLayoutParams = textLayout.getLayoutParams();
        // make available area height match donut radius
        textLayoutParams.height = (int) (dailyDonut.getDonutRadius() * 1.5);
        textLayout.setLayoutParams(textLayoutParams);
    }

    // draw donut
    void updateMonthlyDonut() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("monthlyAverageLine", true)) {
            // The cast avoids integer division, which would give 0 for 10/30. 10 days left of 30
            // places the line at 0.667, the elapsed part of the month. The defaults 1 and 28 give
            // about 0.964.
            float averageLine = 1 - ((float) prefs.getInt("daysUntilReset", 1) / prefs.getInt("daysThisMonth", 28));
            monthlyDonut.setAverageLine(true, averageLine);
        } else {monthlyDonut.setAverageLine(false, 0);}
        // monthlyFraction was set and capped to at most 1 by updateStats just before this call.
        monthlyDonut.setSweep(monthlyFraction);
        monthlyDonut.setVisibility(View.VISIBLE);
        monthlyDonut.invalidate();
        monthlyDonut.draw(drawCanvas);
        LinearLayout textLayout = getActivity().findViewById(R.id.monthly_text_layout);
        // The monthly text area uses a factor of 1.45, slightly below the daily 1.5.
        ViewGroup.LayoutParams textLayoutParams = textLayout.getLayoutParams();
        // make available area height match donut radius
        textLayoutParams.height = (int) (monthlyDonut.getDonutRadius() * 1.45);
        textLayout.setLayoutParams(textLayoutParams);
    }

    /**
     * Only stores the values. Nothing is redrawn until the next refresh tick or tap runs
     * updateStats.
     */
    @Override
    public void onUsageUpdated(float percentUsed, float dataLeft, float dataUsed, float dailyLimit, boolean useCachedValues) {
        // cache the latest usage values
        this.percentUsed = percentUsed;
        this.dataLeft = dataLeft;
        this.dataUsed = dataUsed;
        this.dailyLimit = dailyLimit;
        this.useCachedValues = useCachedValues;
    }
}
