/*
 * Working replacement for the month calendar, under the member names HistoryFragment calls. It
 * shows the month of its arguments "month" (1-based) and "year": the month's name between previous
 * and next arrows, and a grid of day cells, a week a row. Each cell's date is that day at local
 * midnight; days outside the min and max dates look disabled.
 */
package com.roomorama.caldroid;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CaldroidFragment extends Fragment {

    private final Calendar shown = Calendar.getInstance();
    private final Map<Long, Drawable> backgrounds = new HashMap<>();
    private CaldroidListener listener;
    private Date minDate, maxDate, selectedDate;
    private TextView monthTitle;
    private LinearLayout grid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        shown.set(args.getInt("year", shown.get(Calendar.YEAR)), args.getInt("month", a()) - 1, 1);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Only these arrows change the shown month here; Caldroid also moves between months by
        // swiping its pager.
        header.addView(arrow("<", -1));
        monthTitle = new TextView(getContext());
        monthTitle.setGravity(Gravity.CENTER);
        header.addView(monthTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(arrow(">", 1));
        view.addView(header);
        grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        view.addView(grid);
        h();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listener != null) {
            listener.onCaldroidViewCreated();
        }
    }

    private Button arrow(String text, final int months) {
        Button arrow = new Button(getContext());
        arrow.setText(text);
        arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shown.add(Calendar.MONTH, months);
                h();
                if (listener != null) {
                    listener.onChangeMonth(a(), shown.get(Calendar.YEAR));
                }
            }
        });
        return arrow;
    }

    public void setCaldroidListener(CaldroidListener listener) {
        this.listener = listener;
    }

    /** The shown month, 1-based. */
    public int a() {
        return shown.get(Calendar.MONTH) + 1;
    }

    /** Selects a date. */
    public void b(Date date) {
        selectedDate = date;
    }

    /** The min date. */
    public void c(Date date) {
        minDate = date;
    }

    /** The max date. */
    public void d(Date date) {
        maxDate = date;
    }

    /** Sets a day's background. */
    public void a(Drawable background, Date date) {
        backgrounds.put(midnight(date), background);
    }

    /** Clears a day's background. */
    public void a(Date date) {
        backgrounds.remove(midnight(date));
    }

    /** Clears the backgrounds of these days. */
    public void a(List<Date> dates) {
        for (Date date : dates) {
            a(date);
        }
    }

    private static long midnight(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /** Redraws the month and its cells. */
    public void h() {
        if (grid == null) {
            return;
        }
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shown.getTime()));
        grid.removeAllViews();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(midnight(shown.getTime()));
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        // Each row holds only this month's days after leading blank cells, with no row of weekday
        // names above them, unlike Caldroid, which by default fills six weeks with the
        // neighbouring months' days under a weekday header.
        for (int cell = 0; cell < blanks + days; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getContext());
                grid.addView(week);
            }
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 8, 0, 8);
            week.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (cell >= blanks) {
                dayCell(view, day.getTime());
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        for (int cell = (blanks + days) % 7; cell > 0 && cell < 7; cell++) {
            week.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }

    private void dayCell(TextView view, final Date date) {
        view.setText(new SimpleDateFormat("d", Locale.getDefault()).format(date));
        view.setBackground(backgrounds.get(date.getTime()));
        if (selectedDate != null && midnight(selectedDate) == date.getTime()) {
            // The selected day is only set in bold here, while Caldroid marks it with its own
            // selected cell background.
            view.setTypeface(null, Typeface.BOLD);
        }
        boolean enabled = (minDate == null || !date.before(minDate)) && (maxDate == null || !date.after(maxDate));
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.3f);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.a(date, v);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.b(date, v);
                }
                return true;
            }
        });
    }
}
