/*
 * Builds one input row of an ad's repost form and picks the widget from the field's numeric type:
 * a spinner for 0, a date row for 5, a list of chosen hours for 4, and an on/off switch for 1 when
 * the field is "isactive". Each widget writes the user's choice back into the shared RepostField
 * and reports it through RepostCallback. The hours row must first receive a time zone from a
 * one-off Firebase read; until then allValues is null, so removePastHours only sets a flag and the
 * reload is later requested through onRefreshRequested. Date rows built on one parent share a
 * single group found by tag. The switch sits at child index 0 and greys out and disables every
 * later sibling.
 */
package com.renvarix.encuentra24.ads.reposition;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.zenmeren.commons.resources.ResourceUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.model.RepostField;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RepostFieldView {

    private final Context context;
    private final LayoutInflater inflater;
    private final RepostCallback callback;
    private AppCompatSpinner spinner;
    /**
     * Set when removePastHours runs before applyTimeZone has filled allValues; applyTimeZone then
     * asks the host for a refresh instead of binding directly.
     */
    private boolean deferredRefresh;
    private ArrayAdapter<String> adapter;
    private RepostField repostField;
    private ViewGroup parent;
    /**
     * Assigned only by createDateItem, so setDateHidden needs a type 5 view.
     */
    private ViewGroup dateContainer;
    private TextView valueView;
    private LinearLayout hoursContainer;
    private ViewGroup activeContainer;
    /**
     * Full list of hour choices with converted labels, kept so each removePastHours call filters
     * from the complete set rather than from the list a previous date already trimmed.
     */
    private ArrayList<PossibleValues> allValues;

    public RepostFieldView(ViewGroup parent, RepostField repostField, RepostCallback callback) {
        this.callback = callback;
        this.parent = parent;
        this.repostField = repostField;
        this.inflater = LayoutInflater.from(parent.getContext());
        this.context = parent.getContext();

        // Only the spinner and hours builders return their view for attaching here; the date and
        // switch builders add their own views, so view stays null for them, and type 1 with any
        // other field name builds nothing.
        ViewGroup view = null;
        switch (repostField.getType()) {
            case 0:
                view = createSpinnerItem(this.inflater);
                break;
            case 5:
                createDateItem(this.inflater);
                break;
            case 4:
                view = createHoursItem(this.inflater);
                break;
            case 1:
                if (repostField.getField().equals("isactive")) {
                    createActiveSwitch(this.inflater);
                }
        }

        if (view != null) {
            parent.addView(view);
        }
    }

    private ViewGroup createSpinnerItem(LayoutInflater inflater) {
        // Inflated against this.parent only for layout params; the constructor attaches it.
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.layout_ad_add_description_spinner, this.parent, false);
        bindSpinner(parent);
        return parent;
    }

    private void bindSpinner(ViewGroup parent) {
        ((TextView) parent.findViewById(R.id.tv_label)).setText(repostField.getLabel());
        // Empty values are skipped, so adapter positions need not match list indexes, which is why
        // selection is matched by decoded text rather than by position.
        List<PossibleValues> possibleValues = repostField.getPossibleValues();
        List<String> strings = new ArrayList<>();
        for (PossibleValues value : possibleValues) {
            if (!value.getValue().isEmpty()) {
                strings.add(GenericUtils.fromHtml(value.getValue()).toString());
            }
        }
        adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, strings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner = parent.findViewById(R.id.sp_units);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String item = adapter.getItem(position);

                TextView textView = (TextView) spinner.getSelectedView();
                // Clears an error that showError may have put on the selected view.
                textView.setError(null);

                // Every entry whose decoded text equals the chosen item sets the value and fires
                // the callback, so if two entries decode to the same text the later one's key is
                // what remains stored.
                for (PossibleValues value : possibleValues) {
                    if (GenericUtils.fromHtml(value.getValue()).toString().equals(item)) {
                        repostField.setValue(value.getKey());
                        callback.onValueSelected(value);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Preselects the spinner item whose key equals any value the field already holds.
        bindRepostField(repostField);
    }

    private void createDateItem(LayoutInflater inflater) {
        ViewGroup llRepostContainer = null;
        ViewGroup groupDate;

        // A tag on the parent means an earlier date view already created the shared group, so this
        // one looks for the child tagged 5 and adds itself to that group's container instead of
        // inflating a new group.
        if (parent.getTag() != null) {
            groupDate = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                groupDate = (ViewGroup) parent.getChildAt(i);
                if (groupDate.getTag() != null && groupDate.getTag().equals(5)) {
                    llRepostContainer = groupDate.findViewById(R.id.ll_repost_container);
                    break;
                }
            }
        } else {
            groupDate = (ViewGroup) inflater.inflate(R.layout.layout_ad_repost_date_container, this.parent, false);
            llRepostContainer = groupDate.findViewById(R.id.ll_repost_container);
            parent.setTag(repostField.getType());
            parent.addView(groupDate);
        }

        // groupDate is used only for layout params; the row is attached to llRepostContainer at
        // the end, and only if a container was found.
        dateContainer = (ViewGroup) inflater.inflate(R.layout.layout_ad_repost_date, groupDate, false);
        ((TextView)dateContainer.findViewById(R.id.tv_label)).setText(repostField.getLabel());

        final TextView textView = dateContainer.findViewById(R.id.tv_value_selected);
        textView.setText(formatDateValue());

        // Holds the picker's current date; the date listener and the click handler share it, so
        // reopening the dialog starts on the last chosen day.
        final Calendar newCalendar = Calendar.getInstance();

        initCalendar(newCalendar);

        final DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            onDateChosen(newCalendar, textView, view, year, monthOfYear, dayOfMonth);
        };

        dateContainer.setOnClickListener((v) -> {
            showDatePicker(onDateSetListener, newCalendar, v);
        });

        if (groupDate != null) {
            groupDate.setTag(repostField.getType());
        }

        if (llRepostContainer != null) {
            llRepostContainer.addView(dateContainer);
        }
    }

    /**
     * Calendar months are zero-based, so the stored value adds one and has no zero padding:
     * monthOfYear 2 with day 5 in year Y stores "Y-3-5".
     */
    private void onDateChosen(Calendar newCalendar, TextView textView, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        newCalendar.set(Calendar.YEAR, year);
        newCalendar.set(Calendar.MONTH, monthOfYear);
        newCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        repostField.setValue(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
        textView.setText(formatDateValue());
        // When the host reports the repost as inactive, the year passed to onDateSelected is one
        // more than the picked year, while the stored value keeps the picked year.
        boolean active = callback.isActive();
        if (!active) {
            year = year + 1;
        }
        callback.onDateSelected(year, monthOfYear + 1, dayOfMonth);
    }

    /**
     * The earliest allowed day is today, or tomorrow when the field is "scheduleend"; on versions
     * below Lollipop the minimum is set one second earlier.
     */
    private void showDatePicker(DatePickerDialog.OnDateSetListener onDateSetListener, Calendar newCalendar, View v) {
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener,
                newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        Calendar calendar = Calendar.getInstance();
        if (repostField.getField().equals("scheduleend")) {
            calendar.add(Calendar.DATE, 1);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis() - 1000);
        } else {
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }
        datePickerDialog.show();
    }

    /**
     * Parses the stored "yyyy-MM-dd" value into the calendar; if parsing fails the calendar keeps
     * the current time and only a stack trace is printed.
     */
    public void initCalendar(Calendar newCalendar) {
        String value = repostField.getValue();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            newCalendar.setTime(simpleDateFormat.parse(value));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the stored "yyyy-MM-dd" value into a long form, day first, with the month name written
     * in the device's default locale; a value that fails to parse yields null, so the label is
     * left blank.
     */
    private String formatDateValue() {
        SimpleDateFormat inSdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat outSdf = new SimpleDateFormat("d 'de' MMMM 'de' yyyy");
        String formattedDate = null;
        try {
            Date datevalue = inSdf.parse(repostField.getValue());
            formattedDate = outSdf.format(datevalue);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * The hour rows are built only later, by bindRepostField once applyTimeZone has run, because
     * the labels depend on the time zone that loadTimeZone fetches asynchronously.
     */
    private ViewGroup createHoursItem(LayoutInflater inflater) {
        ViewGroup hoursContainer = (ViewGroup) inflater.inflate(R.layout.layout_ad_repost_hours, parent, false);
        ((TextView)hoursContainer.findViewById(R.id.tv_label)).setText(repostField.getLabel());
        valueView = hoursContainer.findViewById(R.id.tv_value_selected);
        valueView.setText(ResourceUtils.getString(R.string.TR_HORAS_REPOSICIONAMIENTO));
        ImageButton btnRepostAddHours = hoursContainer.findViewById(R.id.btn_repost_add_hours);
        loadTimeZone();
        btnRepostAddHours.setOnClickListener((v) -> onAddHoursClicked(v));
        this.hoursContainer = hoursContainer.findViewById(R.id.ll_repost_hours_container);
        return hoursContainer;
    }

    private void onAddHoursClicked(View v) {
        // Hands the field and its currently selected hour keys to the hour-selection screen,
        // started from the context cast to an Activity.
        LaunchUtils.launchAdRepostHoursCheckboxActivity((Activity) context, repostField, repostField.getValues());
    }

    /**
     * Reads app/timezones/<country id> once; a stored number is passed as an offset to the
     * country's getAppTimeZone, and a missing value or a cancelled read falls back to the
     * America/Panama zone.
     */
    private void loadTimeZone() {
        String countryId = String.valueOf(AppPreferences.getInstance().getCountry().getId());
        FirebaseDatabase
                .getInstance()
                .getReference("app")
                .child("timezones")
                .child(countryId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        DateTimeZone appTimeZone;
                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                            // Firebase returns whole numbers as Long, so the cast holds for a
                            // numeric entry.
                            long timezoneOffset = (Long) dataSnapshot.getValue();
                            appTimeZone = AppPreferences.getInstance().getCountry().getAppTimeZone((int) timezoneOffset);
                        } else {
                            appTimeZone = DateTimeZone.forID("America/Panama");
                        }

                        applyTimeZone(appTimeZone);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        DateTimeZone userDateTimeZone = DateTimeZone.forID("America/Panama");
                        applyTimeZone(userDateTimeZone);
                    }
                });
    }

    /**
     * Each key is read as "HH:mm" in the given zone, shifted into the country's app zone and shown
     * as "h:mm a" in US style; with both zones at the same offset, key "14:00" gets the label
     * "2:00 PM". Keys are kept unchanged and only the labels are replaced.
     */
    private void applyTimeZone(DateTimeZone userDateTimeZone) {
        ArrayList<PossibleValues> possibleValues = new ArrayList<>();
        DateTimeZone appTimezone = AppPreferences.getInstance().getCountry().getAppTimeZone();
        for (PossibleValues possibleValue : repostField.getPossibleValues()) {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");
            DateTime dateTime = fmt.withZone(userDateTimeZone).parseDateTime(possibleValue.getKey())
                    .withZone(appTimezone);
            possibleValues.add(new PossibleValues(possibleValue.getKey(), dateTime.toLocalTime().toString("h:mm a", Locale.US)));
        }
        repostField.setPossibleValues(possibleValues);
        // Snapshot of the converted list; removePastHours filters from this copy, not from the
        // field's list.
        allValues = new ArrayList<>(repostField.getPossibleValues());

        // If a date was picked before the zone arrived, the host is asked to refresh so filtering
        // can rerun; otherwise the rows are simply bound.
        if (deferredRefresh) {
            callback.onRefreshRequested();
        } else {
            bindRepostField(repostField);
        }
    }

    /**
     * Expects a one-based month (onDateChosen passes monthOfYear + 1) and parses each converted
     * label back into a time on that day in the app zone. Times not after now are dropped from the
     * offered list and also removed from the selection, and the count is reported each time one is
     * removed. When allValues is still null, only a flag is set.
     */
    public void removePastHours(int year, int month, int day) {
        if (allValues != null) {
            DateTimeZone appTimezone = AppPreferences.getInstance().getCountry().getAppTimeZone();
            DateTime today = new DateTime().withZone(appTimezone);
            ArrayList<PossibleValues> values = new ArrayList<>();
            boolean isPM = false;
            // The list is treated as ascending across midnight: with "10:00 PM" followed by "1:00
            // AM" on day D, the second is checked as 1:00 AM on day D+1.
            for (PossibleValues possibleValue : allValues) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a").withLocale(Locale.US);
                LocalTime hoursAndMinutes = LocalTime.parse(possibleValue.getValue(), fmt);
                DateTime selected = new DateTime()
                        .withDate(year, month, day)
                        .withZone(appTimezone)
                        .withTime(hoursAndMinutes);

                // AM hours listed after a PM hour fall on the following day
                if (possibleValue.getValue().endsWith("PM")) {
                    isPM = true;
                } else if (isPM) {
                    selected = selected.plusDays(1);
                }

                if (selected.isAfter(today)) {
                    values.add(possibleValue);
                } else if (repostField.getValues().size() > 0) {
                    repostField.getValues().remove(possibleValue.getKey());
                    callback.onCountChanged(repostField.getValues().size());
                    if (repostField.getValues().size() == 0) {
                        hoursContainer.setVisibility(View.GONE);
                    }
                }
            }
            // Only hours still ahead remain offered; rebinding redraws the chosen rows from this
            // trimmed list.
            repostField.setPossibleValues(values);
            bindRepostField(repostField);
        } else {
            deferredRefresh = true;
        }
    }

    /**
     * Added at index 0, which the toggle and setChildrenEnabled rely on to skip this row. It
     * starts checked, but the field value is written only when it is toggled.
     */
    private void createActiveSwitch(LayoutInflater inflater) {
        activeContainer = (ViewGroup) inflater.inflate(R.layout.layout_ad_repost_is_active, parent, false);
        ((TextView)activeContainer.findViewById(R.id.tv_label)).setText(ResourceUtils.getString(R.string.TR_ACTIVAR_REPOSICIONAMIENTO));
        SwitchCompat switchCompat = activeContainer.findViewById(R.id.switch_is_active);
        switchCompat.setChecked(true);
        // The whole row takes the click, and the switch state is flipped in code rather than by
        // the switch itself.
        activeContainer.setOnClickListener((v) -> onActiveToggled(switchCompat, v));
        parent.addView(activeContainer, 0);
    }

    private void onActiveToggled(SwitchCompat switchCompat, View v) {
        switchCompat.setChecked(!switchCompat.isChecked());
        repostField.setValue(String.valueOf(switchCompat.isChecked()));

        // Starts at 1 so the switch row stays fully opaque; the others drop to half opacity when
        // turned off.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View childAt = parent.getChildAt(i);
            childAt.setAlpha(switchCompat.isChecked() ? 1f : 0.5f);
        }
        setChildrenEnabled(switchCompat.isChecked(), parent, true);
        callback.onActiveChanged(switchCompat.isChecked());
    }

    /**
     * triggerEvent is true only at the top level, to skip the switch row at index 0; nested groups
     * are walked from index 0 so every descendant is set.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup parent, boolean triggerEvent) {
        for (int i = triggerEvent ? 1 : 0; i < parent.getChildCount(); i++) {
            View childAt = parent.getChildAt(i);
            childAt.setEnabled(enabled);
            if (childAt instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) childAt, false);
            }
        }
    }

    /**
     * Simulates a tap on the switch row, so it applies only to the "isactive" view, whose
     * activeContainer is set.
     */
    public void triggerActiveClick() {
        activeContainer.callOnClick();
    }

    /**
     * Returns the same RepostField instance that the widgets have been updating in place.
     */
    public RepostField getRepostField() {
        validateType();
        return repostField;
    }

    private void validateType() {
        switch (repostField.getType()) {
            case 0:
                break;
            case 5:
                break;
            case 4:
                break;
            case 1:
                break;
        }
    }

    /**
     * The branch is chosen by this view's own field type. For type 4 the selected keys are copied
     * from the argument, then one removable row is drawn for each offered hour whose key is
     * selected, in offered order. Type 0 restores the spinner selection, and types 5 and 1 do
     * nothing.
     */
    public void bindRepostField(RepostField repostField) {
        switch (this.repostField.getType()) {
            case 0: {
                if (this.repostField.getValue() != null) {
                    List<PossibleValues> possibleValues = this.repostField.getPossibleValues();
                    for (final PossibleValues value : possibleValues) {
                        if (this.repostField.getValue().equals(value.getKey())) {
                            spinner.setSelection(adapter.getPosition(GenericUtils.fromHtml(value.getValue()).toString()));
                        }
                    }
                }
                break;
            }
            case 5: {

                break;
            }
            case 4: {
                valueView.setError(null);
                // Clearing first keeps repeated binds from stacking duplicate rows.
                hoursContainer.removeAllViews();
                this.repostField.setValues(repostField.getValues());
                callback.onCountChanged(this.repostField.getValues().size());
                hoursContainer.setVisibility(this.repostField.getValues().size() == 0 ? View.GONE : View.VISIBLE);
                for (PossibleValues possibleValue : this.repostField.getPossibleValues()) {
                    if (repostField.getValues().contains(possibleValue.getKey())) {
                        // Inflated with no root, so the row gets default layout params when it is
                        // added.
                        View hourItemContainer = inflater.inflate(R.layout.layout_ad_repost_hours_item, null);
                        ((TextView)hourItemContainer.findViewById(R.id.tv_value_selected)).setText(possibleValue.getValue());
                        hoursContainer.addView(hourItemContainer);
                        ImageButton btnRepostRemoveHours = hourItemContainer.findViewById(R.id.btn_repost_remove_hours);
                        btnRepostRemoveHours.setOnClickListener((v) -> onHourRemoved(possibleValue, hourItemContainer, v));
                    }
                }
                break;
            }
            case 1:
                break;
        }
    }

    /**
     * Deselects the hour, removes its row, reports the new count, and hides the container once
     * nothing is selected.
     */
    private void onHourRemoved(PossibleValues possibleValue, View hourItemContainer, View v) {
        repostField.getValues().remove(possibleValue.getKey());
        hoursContainer.removeView(hourItemContainer);
        callback.onCountChanged(repostField.getValues().size());
        if (repostField.getValues().size() == 0) {
            hoursContainer.setVisibility(View.GONE);
        }
    }

    public String getFieldName() {
        // An empty string is returned when no field is held.
        String name = "";
        if (this.repostField != null) {
            name = this.repostField.getField();
        }
        return name;
    }

    /**
     * The spinner's selected view takes precedence; otherwise the hours label shows the error, and
     * date and switch views show nothing.
     */
    public void showError(String errorMessage) {
        if (spinner != null) {
            TextView textView = (TextView) spinner.getSelectedView();
            textView.setError(errorMessage);
            textView.requestFocus();
        } else if (valueView != null) {
            valueView.setError(errorMessage);
        }
    }

    public void setDateHidden(boolean isHidden) {
        dateContainer.setVisibility(isHidden ? View.GONE : View.VISIBLE);
    }

    /**
     * The host implements this interface. isActive is queried when a date is picked, and every
     * other method is a notification about a change in this view.
     */
    public interface RepostCallback {

        void onCountChanged(int count);

        void onDateSelected(int year, int month, int dayOfMonth);

        void onValueSelected(PossibleValues possibleValue);

        void onActiveChanged(boolean isActive);

        boolean isActive();

        void onRefreshRequested();
    }
}
