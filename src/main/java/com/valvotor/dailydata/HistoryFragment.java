/*
 * Shows stored daily data records on a month calendar. Each recorded day in the shown month is
 * tinted by how much of its limit was used, and a date passed to the listener's a callback fills a
 * text panel and a donut chart with that day's figures. All data comes from the "prefs"
 * SharedPreferences. There, "myDates" lists timestamps separated by spaces or commas, and each
 * timestamp string is itself a key whose value holds the day's figures. onResume rebuilds the
 * calendar child fragment and wires its listener. updateHistoryColors needs minDate and maxDate
 * set by setCalendarMonth first, since Date.before(null) throws. selectedTime and highlightedDate
 * carry the chosen day between callbacks, and savedState carries selectedTime across a destroyed
 * view.
 */
package com.valvotor.dailydata;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hmkcode.views.DonutChart;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends Fragment {

    /**
     * Formats figures with one decimal place, so 1234.56 prints as "1234.6"; all three figure
     * texts in showDataForDate go through it.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * Medium-length date in the device locale for the heading of a chosen day; format accepts the
     * long millis because DateFormat formats any Number as a date.
     */
    private final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    private CardView barGraphCard;
    private TextView limitView;
    private TextView dataUsedView;
    private TextView historyTextView;
    private TextView monthlyUsedView;
    private DonutChart donutChart;

    private Canvas measureCanvas = new Canvas();
    /**
     * Canvas with no bitmap behind it, passed to donutChart.draw by drawDonut after the view is
     * invalidated.
     */
    private Canvas donutCanvas = new Canvas();
    private Context context;
    private CaldroidFragment calendar;
    /**
     * Holds selectedTime from onDestroyView until the next onResume, which applies it once and
     * then sets the field back to null.
     */
    private Bundle savedState = null;
    // Keep selected time, min and max times
    private long selectedTime = 0;
    // Bounds of the displayed month; only dates inside them get colored
    private Date minDate, maxDate;
    // Last highlighted date, reset before a new date is highlighted
    private Date highlightedDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context is kept for the SharedPreferences lookups; onResume takes it again.
        context = getActivity().getApplicationContext();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The chart is found in the activity's layout rather than this fragment's own view, and
        // stays hidden until drawDonut makes it visible.
        donutChart = getActivity().findViewById(R.id.history_donut);
        donutChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        donutChart.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {

        super.onResume();
        context = getActivity().getApplicationContext();

        // Views are looked up again on every resume, so the fields point at the current layout
        // after the view has been rebuilt.
        barGraphCard = getActivity().findViewById(R.id.bar_graph_card);
        limitView = getActivity().findViewById(R.id.historyLimit);
        dataUsedView = getActivity().findViewById(R.id.historyDataUsed);
        historyTextView = getActivity().findViewById(R.id.historyText);
        monthlyUsedView = getActivity().findViewById(R.id.historyMonthlyUsed);

        measureCanvas.getHeight();

        // Hidden again so the chart only appears once showDataForDate below has redrawn it.
        donutChart.setVisibility(View.INVISIBLE);

        // Fragment replacing to calendar
        calendar = new CaldroidFragment();

        // The arguments open the calendar on the current month and year, with swipe and square
        // cells turned off.
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // +1 because months start on zero
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("enableSwipe", false);
        args.putBoolean("squareTextViewCell", false);
        calendar.setArguments(args);
        // A new CaldroidFragment replaces whatever sits in calendar_view on each resume, so the
        // listener below is attached to the fresh instance. commit only schedules the change, so
        // the calendar's view is not built yet when onResume returns.
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar_view, calendar);
        t.commit();

        final CaldroidListener listener = new CaldroidListener() {

            // Keeps the date's millis as the selection that saveState stores, shows its record in
            // the panel, and recolors the month with that date drawn blue.
            @Override
            public void a(Date date, View view) {
                Log.d("Dailify Date Selected", Long.toString(date.getTime()));
                selectedTime = date.getTime();
                showDataForDate(date.getTime());

                // Update selected date color
                updateHistoryColors(date);
            }

            // Only the month is passed on, so setCalendarMonth keeps the current year. The null
            // argument recolors the month without adding a blue selection.
            @Override
            public void onChangeMonth(int month, int year) {
                setCalendarMonth(month);
                updateHistoryColors(null);
            }

            // Second date callback, left empty, so that event changes nothing here.
            @Override
            public void b(Date date, View view) {

            }

            // Bounds are set from the value calendar.a() returns before measureFragment runs the
            // first coloring pass, which filters dates against those bounds.
            @Override
            public void onCaldroidViewCreated() {
                setCalendarMonth(calendar.a());
                measureFragment(calendar);
            }
        };

        calendar.setCaldroidListener(listener);

        // Restores the selection kept by onDestroyView by passing it to calendar.b; clearing
        // savedState right after means it is applied only once.
        if (savedState != null) {
            calendar.b(new Date(savedState.getLong("selectedDate", System.currentTimeMillis())));
        }
        savedState = null;

        // Zero means no date, so the panel starts with empty figures and the prompt to select a
        // day.
        showDataForDate(0);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The selection is kept in a field, not in an instance-state bundle, so it lasts only as
        // long as this fragment instance.
        savedState = saveState();
    }

    /**
     * Bundle holding just the selected time under "selectedDate"; it is 0 when no date has been
     * chosen since the fragment was created.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        state.putLong("selectedDate", selectedTime);
        return state;
    }

    /**
     * Computes the first and last moments of a month in the current year, passes them to
     * calendar.c and calendar.d, and keeps copies in minDate and maxDate. selectedMonth is 1 to
     * 12, so 1 is subtracted for Calendar's 0-based months: 3 sets MONTH to 2, which is March.
     */
    private void setCalendarMonth(int selectedMonth) {

        Calendar cal = Calendar.getInstance();

        // Min date is first day of month
        cal.set(Calendar.MONTH, selectedMonth - 1);
        // Day, hour, minute, second and millisecond are all zeroed, so minDate is midnight at the
        // start of day 1.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 00);
        calendar.c(cal.getTime());
        minDate = cal.getTime();

        Log.d("Min Date", minDate.toString());

        // Max date is last day of month
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // Only the hour changes here, so maxDate is 23:00:00.000 on the month's last day (28 to
        // 31); minute, second and millisecond stay zero from above.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        calendar.d(cal.getTime());
        maxDate = cal.getTime();

    }

    /**
     * Measures the given fragment's view using the bar graph card's current height, asks for a new
     * layout, then runs the first coloring pass for the month.
     */
    private void measureFragment(Fragment fragment) {

        // Do not continue measuring if fragment is null
        if (fragment == null)
            return;

        View view = fragment.getView();
        assert view != null;
        view.measure(barGraphCard.getHeight(), View.MeasureSpec.EXACTLY);
        view.requestLayout();

        updateHistoryColors(null);

    }

    /**
     * Update History Dates with the appropriate background color according to
     * data used for that day
     */
    private void updateHistoryColors(Date selectedDate) {

        // The previous highlight and then the new selection are each passed to calendar.a(Date)
        // before any color is set in this pass.
        if (highlightedDate != null) {
            calendar.a(highlightedDate);
        }

        if (selectedDate != null) {
            calendar.a(selectedDate);
        }

        // A space anywhere in "myDates" makes space the separator, otherwise commas are used. An
        // empty preference splits into one empty token, which fails to parse and is skipped.
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String myDates = "";

        try {
            myDates = sharedPreferences.getString("myDates", "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> results;
        if (myDates.contains(" ")) {
            results = new ArrayList<>(Arrays.asList(myDates.split(" ")));
        } else {
            results = new ArrayList<>(Arrays.asList(myDates.split(",")));
        }

        //Store dates as long timestamps
        List<Date> allDates = new ArrayList<>();
        // Tokens that are not whole numbers are dropped here and skipped again in the coloring
        // loop below.
        for (String s : results) {
            try {
                allDates.add(new Date(Long.parseLong(s)));
            } catch (NumberFormatException e) {
                //do nothing.
            }
        }

        // Every parsed date goes over as one list, including dates outside the shown month.
        calendar.a(allDates);

        Date date = null;
        Calendar cal = Calendar.getInstance();
        // Billing day of the month, 1 when unset. cal takes that day and the month from
        // calendar.a() minus 1, keeping the current year and time of day, and that cell is set
        // gray.
        int billDay = sharedPreferences.getInt("cycleStartDate", 1);

        cal.set(Calendar.DAY_OF_MONTH, billDay);
        cal.set(Calendar.MONTH, calendar.a() - 1);
        calendar.a(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.gray)), cal.getTime());

        // Set background color of each date cell with certain color after date retrieved from preferences
        for (String s : results) {

            try {
                date = new Date(Long.parseLong(s));
            } catch (NumberFormatException e) {
                continue;
            }

            // Set time to date retrieved
            cal.setTime(date);

            // Ensure date retrieved falls in range
            if (date.before(minDate) || date.after(maxDate))
                continue;

            // Get history string (data) stored in preferences
            String data = sharedPreferences.getString(s, "");
            // Only the day of the month is compared, so with billDay 1 a record on the 1st gets
            // the dark shade in every month.
            boolean billDate = false;

            if (cal.get(Calendar.DAY_OF_MONTH) == billDay)
                billDate = true;

            // Continue storing values only if not empty
            if (!data.equals("")) {

                float result = 0;

                String[] separated;
                // Extract array information
                if (data.contains(" "))
                    separated = data.split(" ");
                else
                    separated = data.split(",");

                // Calculate percentage
                try {
                    // Ratio of the first field to the third (used over limit): 800 / 1000 gives
                    // 0.8. A zero limit gives NaN for 0/0, which is reset to 0 below, or Infinity
                    // for positive use, which ends up red.
                    result = Float.parseFloat(separated[0]) / Float.parseFloat(separated[2]);
                } catch (NumberFormatException e) {
                    result = 0.0f;
                }

                if (Float.isNaN(result))
                    result = 0.0f;

                ColorDrawable backgroundColor = null;
                ColorDrawable darkColor = null;

                // Later tests overwrite earlier ones, so the last match wins. 0.75 exactly stays
                // green, 0.8 is yellow, 0.95 passes the 0.9 test and turns orange, and 1.2 ends
                // red. Negative ratios count as green.
                if (result <= 0.75) { // Used up to 75% of data
                    backgroundColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.green));
                    darkColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.darkgreen));
                }
                if (result > 0.75) { // Used more than 75% of data
                    backgroundColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.yellow));
                    darkColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.darkyellow));
                }
                if (result >= 0.9f) { // Used at least 90% of data
                    backgroundColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.orange));
                    darkColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.darkorange));
                }
                if (result >= 1) { // Used at least 100% of data
                    backgroundColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.red));
                    darkColor = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.darkred));
                }

                // Billing day gets the darker shade, other days the regular one
                if (!billDate) {
                    calendar.a(backgroundColor, date);
                } else {
                    calendar.a(darkColor, date);
                }

            }
        }

        // Add color to selected date
        if (selectedDate != null) {

            // The selected day is set blue after the record colors, so it covers its own record's
            // tint, and it is remembered in highlightedDate for the next call.
            ColorDrawable datecolor = new ColorDrawable(Color.BLUE);
            calendar.a(datecolor, selectedDate);
            highlightedDate = selectedDate;

        }

        calendar.h();

    }

    /**
     * Load history data of given date
     */
    private void showDataForDate(long date) {

        // Load data from preferences

        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Empty values are written first, so a date of 0, or one with no record, leaves the panel
        // reset to zero figures, no-history texts and an empty donut.
        dataUsedView.setText("0.0 " + getResources().getString(R.string.data_used) + " / 0.0 " + getResources().getString(R.string.data_left));
        limitView.setText("0 MB");
        historyTextView.setText(getResources().getString(R.string.no_history));
        drawDonut(0);
        monthlyUsedView.setText(getResources().getString(R.string.no_history));

        // Only look up history when a date is selected
        if (date != 0) {

            // History string of date passed in
            String data = sharedPreferences.getString(Long.toString(date), "");

            // Continue storing values only if not empty
            if (!data.equals("")) {

                // Record fields: 0 is shown as data used, 1 as data left, 2 as the limit and an
                // optional 3 as the monthly total. They are split on spaces if any appear,
                // otherwise on commas; "120.5,379.5,500" fills everything but the monthly line.
                String[] separated;

                // Extract array information
                if (data.contains(" "))
                    separated = data.split(" ");
                else
                    separated = data.split(",");

                historyTextView.setText(dateFormat.format(date));
                dataUsedView.setText(decimalFormat.format(Float.parseFloat(separated[0])) + " " + getResources().getString(R.string.data_used) + " / " + decimalFormat.format(Float.parseFloat(separated[1])) + " " + getResources().getString(R.string.data_left));
                limitView.setText(decimalFormat.format(Float.parseFloat(separated[2])) + getResources().getString(R.string.data_type));

                // A record with only three fields throws at index 3, and the catch falls back to
                // the no-history text.
                try {
                    if (separated[3] != null) {
                        monthlyUsedView.setText(getResources().getString(R.string.history_used_month) + " " + decimalFormat.format(Float.parseFloat(separated[3])) + getResources().getString(R.string.data_type));
                    } else {
                        monthlyUsedView.setText(getResources().getString(R.string.no_history));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    monthlyUsedView.setText(getResources().getString(R.string.no_history));
                }

                // Calculate percentage
                float percentUsed = Float.parseFloat(separated[0]) / Float.parseFloat(separated[2]);
                // Clamped to 0 through 1 for the chart: 600 / 500 = 1.2 becomes 1. A zero limit's
                // NaN fails both comparisons, hence the separate NaN test that turns it into 0.
                if (percentUsed <= 0)
                    percentUsed = 0;
                if (percentUsed >= 1)
                    percentUsed = 1;
                if (Float.isNaN(percentUsed))
                    percentUsed = 0;
                drawDonut(percentUsed);

                // Size the text layout relative to the donut radius
                LinearLayout historyTextLayout = getActivity().findViewById(R.id.history_text_layout);
                ViewGroup.LayoutParams params = historyTextLayout.getLayoutParams();
                // The text block is 1.3 times the donut radius wide, so a radius of 200 gives 260.
                params.width = (int) (donutChart.getDonutRadius() * 1.3);
                historyTextLayout.setLayoutParams(params);

            }

        } else {
            // With no date, the heading asks the user to select one instead of saying there is no
            // history.
            historyTextView.setText(getResources().getString(R.string.select_history));
        }

    }

    private void drawDonut(float percentage) {

        // The radius is the smaller of the height minus 10 and half the width, where width / 2 is
        // integer division. A 300 by 400 view gives min(290, 200) = 200. The percentage passed to
        // setSweep is the 0 to 1 fraction from showDataForDate.
        float radius = Math.min(donutChart.getHeight() - 10.0F, (donutChart.getWidth() / 2));

        donutChart.setRadius(radius);
        donutChart.setSweep(percentage);
        donutChart.setVisibility(View.VISIBLE);
        donutChart.invalidate();
        // invalidate above schedules the on-screen redraw; this extra draw goes to donutCanvas,
        // which has no bitmap.
        donutChart.draw(donutCanvas);

    }

}
