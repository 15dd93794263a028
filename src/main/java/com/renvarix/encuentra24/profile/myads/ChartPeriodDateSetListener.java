/*
 * Forwards a date chosen in a DatePickerDialog to MyAdDetailFragment.onChartPeriodDateSet,
 * together with the calendar, label, format and the two period arrays captured when the listener
 * was built. It holds no logic of its own, so the fragment decides what the picked date changes.
 */
package com.renvarix.encuentra24.profile.myads;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Each instance is tied to one label and one set of period arrays, so a screen with several date
 * fields needs one listener per field.
 */
final class ChartPeriodDateSetListener
        implements DatePickerDialog.OnDateSetListener
{
    private final MyAdDetailFragment fragment;
    private final Calendar calendar;
    private final TextView label;
    private final SimpleDateFormat format;
    private final String[] periodKeys;
    private final String[] periodLabels;

    ChartPeriodDateSetListener(final MyAdDetailFragment fragment,
                               final Calendar calendar,
                               final TextView label,
                               final SimpleDateFormat format,
                               final String[] periodKeys,
                               final String[] periodLabels)
    {
        this.fragment = fragment;
        this.calendar = calendar;
        this.label = label;
        this.format = format;
        this.periodKeys = periodKeys;
        this.periodLabels = periodLabels;
    }

    @Override
    public void onDateSet(final DatePicker view,
                          final int year,
                          final int month,
                          final int dayOfMonth)
    {
        // The month comes from DatePicker, where it is zero-based (January is 0), and is passed on
        // unconverted, so the fragment must handle that offset itself.
        fragment.onChartPeriodDateSet(
                calendar, label, format, periodKeys, periodLabels,
                view, year, month, dayOfMonth);
    }
}
