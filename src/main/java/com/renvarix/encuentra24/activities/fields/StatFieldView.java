/*
 * Builds one filter widget for a StatField, attaches it to the parent ViewGroup, and writes the
 * user's choices straight back into that StatField. Type 0 becomes a tappable card that opens an
 * options screen, or an inline spinner when there are few plain possible values. Type 1 becomes a
 * range bar paired with two numeric boxes. Results from the options screen come back through
 * selectValue or updateOptions. getError and showError let callers validate the field and display
 * the message on whichever view exists.
 */
package com.renvarix.encuentra24.activities.fields;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;

import com.appyvet.materialrangebar.RangeBar;
import com.zenmeren.commons.utils.AppLogger;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.model.AdFieldChoice;
import com.renvarix.encuentra24.model.Data;
import com.renvarix.encuentra24.model.PossibleValues;
import com.renvarix.encuentra24.model.StatField;
import com.renvarix.encuentra24.utils.GenericUtils;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.ArrayList;
import java.util.List;

public class StatFieldView {

    private final Context context;
    private final ViewGroup parent;
    private final StatField statField;

    /**
     * Only onRestoreClick calls this listener, which runs when a selection is cleared.
     */
    private StatFieldListener listener;
    private ValidityListener validityListener;
    /**
     * Set when the card shows a selection; onRestoreClick uses it to decide whether a tap clears
     * the value or opens the options screen.
     */
    private boolean hasValue;
    private ImageButton restoreButton;
    private TextView selectedText;

    private RangeBar rangeBar;
    private EditText fromInput;
    private EditText toInput;
    private int minValue;
    private int maxValue;
    private int step;
    /**
     * A value of -1 means no range has been chosen yet; the focus handlers replace any negative
     * value with the matching bound before moving the pins.
     */
    private int currentFrom = -1;
    private int currentTo = -1;
    private ImageButton sliderResetButton;
    /**
     * Stays null for any type other than 0 or 1, and then nothing is added to the parent.
     */
    private View container = null;
    private AppCompatSpinner unitSpinner;
    private ArrayAdapter<String> spinnerAdapter;

    public StatFieldView(@NonNull ViewGroup parent, @NonNull StatField statField) {
        this.parent = parent;
        this.statField = statField;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        context = parent.getContext();

        switch (statField.getType()) {
            case 0:
                buildDropDown(inflater);
                break;

            case 1:
                // buildDropDown sets container itself, but the slider's view is returned and
                // assigned here.
                container = (ViewGroup) buildSlider(inflater);
                break;
        }

        if(container != null) {
            parent.addView(container);
        }
    }

    public void setListener(StatFieldListener listener) {
        this.listener = listener;
    }

    static public interface ValidityListener {
        void onValidityChanged(boolean valid);
    }

    static public interface StatFieldListener {
        void onStatFieldChanged(StatField statField);
    }

    private void buildDropDown(LayoutInflater inflater) {
        // The card is used when choices exist, possible values are absent, there are more than
        // seven of them, or the field is model or category. Otherwise the spinner is used: for
        // example, five possible values, no choices and field "fuel" give a spinner.
        if (statField.getChoices() != null || statField.getPossibleValues() == null ||
                statField.getPossibleValues().size() > 7 || statField.getField().equals("model") || statField.getField().equals("category")) {
            container = inflater.inflate(R.layout.layout_item_drop_down, parent, false);

            CardView cardView = container.findViewById(R.id.card_view_layout);
            cardView.setOnClickListener(StatFieldView.this::onDropdownClick);

            TextView labelText = container.findViewById(R.id.tv_label);
            labelText.setText(statField.getLabel());

            selectedText = container.findViewById(R.id.tv_value_selected);

            restoreButton = container.findViewById(R.id.btn_retore_go);
            restoreButton.setOnClickListener(StatFieldView.this::onRestoreClick);

            // Both this block and the choices block below can run. When both match, the choice
            // label overwrites the possible-value text.
            if (statField.getValue() != null && statField.getPossibleValues() != null) {
                for (PossibleValues possibleValue : statField.getPossibleValues()) {
                    if (statField.getValue().equals(possibleValue.getKey()))
                        selectedText.setText(GenericUtils.fromHtml(possibleValue.getValue()).toString());
                }
                selectedText.setVisibility(View.VISIBLE);
                restoreButton.setImageResource(R.drawable.ic_action_restore);
                hasValue = true;
            }

            if (statField.getValue() != null && statField.getChoices() != null) {
                for (AdFieldChoice adFieldChoice : statField.getChoices()) {
                    if (statField.getValue().equals(adFieldChoice.getValue()))
                        selectedText.setText(GenericUtils.fromHtml(adFieldChoice.getLabel()).toString());
                }
                selectedText.setVisibility(View.VISIBLE);
                restoreButton.setImageResource(R.drawable.ic_action_restore);
                hasValue = true;
            }

            // The model card stays hidden until updateOptions supplies a non-empty option list.
            if (statField.getField().equals("model")) {
                container.setVisibility(View.GONE);
            }

        } else {
            container = inflater.inflate(R.layout.layout_ad_add_description_spinner, parent, false);
            buildSpinner(container);
        }
    }

    private void onDropdownClick(View view) {
        LaunchUtils.launchDropdownOptionsActivity((Activity) context, statField);
    }

    /**
     * Toggles the card: with a selection it clears the text, icon and value; without one it opens
     * the same options screen as the card.
     */
    private void onRestoreClick(View view) {
        if (hasValue) {
            selectedText.setText("");
            selectedText.setVisibility(View.GONE);
            restoreButton.setImageResource(R.drawable.chevron_right);
            hasValue = false;
            // The listener runs before setValue(null), so it still sees the value being cleared.
            if (listener != null) {
                listener.onStatFieldChanged(statField);
            }
            statField.setValue(null);
        } else {
            LaunchUtils.launchDropdownOptionsActivity((Activity) context, statField);
        }
    }

    private void buildSpinner(View container) {
        TextView tvLabel = container.findViewById(R.id.tv_label);
        tvLabel.setText(statField.getLabel());

        final List<PossibleValues> possibleValues = statField.getPossibleValues();
        ArrayList<String> spinnerArray = new ArrayList<>();
        for (PossibleValues possibleValue : possibleValues) {
            // Entries with an empty display value get no spinner row, though they stay in
            // possibleValues for matching.
            if (!possibleValue.getValue().isEmpty()) {
                spinnerArray.add(GenericUtils.fromHtml(possibleValue.getValue()).toString());
            }
        }
        // The "-" placeholder sits at position 0. Selecting it matches no display text unless a
        // value shows "-", so the field keeps its previous value.
        spinnerArray.add(0, "-");

        spinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner = container.findViewById(R.id.sp_units);
        unitSpinner.setAdapter(spinnerAdapter);
        unitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = spinnerAdapter.getItem(position);
                ((TextView)unitSpinner.getSelectedView()).setError(null);
                for (PossibleValues possibleValue : possibleValues) {
                    // Matching is by displayed text, so if two values render the same, the later
                    // one in the list sets the key.
                    if (GenericUtils.fromHtml(possibleValue.getValue()).toString().equals(selectedItem)) {
                        statField.setValue(possibleValue.getKey());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Preselects the row whose key equals the stored value, looking it up by the same rendered
        // text used for the rows.
        if (statField.getValue() != null) {
            for (PossibleValues possibleValue : possibleValues) {
                if (statField.getValue().equals(possibleValue.getKey())) {
                    unitSpinner.setSelection(spinnerAdapter.getPosition(
                            GenericUtils.fromHtml(possibleValue.getValue()).toString()));
                }
            }
        }
    }

    private ViewGroup buildSlider(LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_item_slider, parent, false);

        TextView label = view.findViewById(R.id.tv_item_slider_label);
        label.setText(statField.getLabel());

        toInput = view.findViewById(R.id.et_item_slider_result_to);
        toInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        fromInput = view.findViewById(R.id.et_item_slider_result_from);
        fromInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        sliderResetButton = view.findViewById(R.id.btn_retore);
        sliderResetButton.setOnClickListener(StatFieldView.this::onSliderReset);

        rangeBar = view.findViewById(R.id.rangebar);
        if (statField.getData() != null) {

            // Widen the range first, then apply the field's interval and bounds.
            rangeBar.setTickStart(-10000000);
            rangeBar.setTickEnd(10000000);

            this.step = statField.getData().getStep();
            this.minValue = statField.getData().getFrom();
            this.maxValue = statField.getData().getTo();

            this.rangeBar.setTickInterval(step);
            this.rangeBar.setTickStart(minValue);
            this.rangeBar.setTickEnd(maxValue);

            fromInput.setText(String.valueOf(minValue));
            toInput.setText(String.valueOf(maxValue));

            // Restores a previously chosen range. If setRangePinsByValue rejects it, the error is
            // only logged: currentFrom and currentTo keep the saved numbers, but the boxes still
            // show the bounds.
            if (this.statField.getSliderValue() != null) {
                try {
                    Data selectedValue = this.statField.getSliderValue();
                    currentFrom = selectedValue.getFrom();
                    currentTo = selectedValue.getTo();
                    rangeBar.setRangePinsByValue(currentFrom, currentTo);

                    fromInput.setText(String.valueOf(currentFrom));
                    toInput.setText(String.valueOf(currentTo));
                } catch (IllegalArgumentException e) {
                    AppLogger.error(String.format("Error when setting values on %s slider: %s",
                            statField.getLabel(), e.getMessage()));
                }
            }
        }

        fromInput.setOnFocusChangeListener(StatFieldView.this::onFromFocusChanged);
        toInput.setOnFocusChangeListener(StatFieldView.this::onToFocusChanged);

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Converts pin indices back to values. With step 5 and min 10, left index 3 gives
                // 5*3+10 = 25.
                currentFrom = step * leftPinIndex + minValue;
                currentTo = step * rightPinIndex + minValue;
                fromInput.setText(String.valueOf(currentFrom));
                toInput.setText(String.valueOf(currentTo));
                // Every pin move stores the range on the field, even when it equals the full
                // bounds.
                statField.setSliderValue(new Data(currentFrom, currentTo));

                // The reset button is shown as soon as either end differs from its bound, and
                // hidden again when both ends are back at min and max.
                if (sliderResetButton.getVisibility() == View.GONE &&
                        (minValue != currentFrom || maxValue != currentTo)) {
                    sliderResetButton.setVisibility(View.VISIBLE);
                } else if (minValue == currentFrom && maxValue == currentTo) {
                    sliderResetButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTouchStarted(RangeBar rangeBar) {
            }

            @Override
            public void onTouchEnded(RangeBar rangeBar) {
            }
        });

        return view;
    }

    private void onSliderReset(View view) {
        // The tick start and end were set from minValue and maxValue, so this returns both pins to
        // the full range.
        currentFrom = (int) rangeBar.getTickStart();
        currentTo = (int) rangeBar.getTickEnd();
        rangeBar.setRangePinsByValue(currentFrom, currentTo);

        fromInput.setText(String.valueOf(currentFrom));
        toInput.setText(String.valueOf(currentTo));

        // A null slider value marks the field as unfiltered, unlike the full-range Data that a pin
        // move stores.
        statField.setSliderValue(null);
        sliderResetButton.setVisibility(View.GONE);
    }

    private void onFromFocusChanged(View fromInput, boolean hasFocus) {
        // Acts only when the box loses focus, so typing alone does not move the pins.
        if (!hasFocus) {
            int from;
            try {
                from = minValue;
                // Drops every character except digits and dots: "1,500" parses as 1500, "-5" as 5,
                // and empty text throws, which falls back to minValue.
                float newFrom = Float.parseFloat(this.fromInput.getText().toString().replaceAll("[^\\d.]", ""));
                // Within the bounds, the rounded number becomes the start; if it reaches the
                // current end, the end jumps to max. With min 0, max 100, end 40, typing 60 gives
                // 60 to 100. Below min clamps to min; above max collapses both ends to max.
                if (newFrom >= minValue && newFrom <= maxValue) {
                    from = Math.round(newFrom);
                    currentFrom  = from;
                    if (newFrom >= currentTo)
                        currentTo = maxValue;
                } else if (newFrom < minValue) {
                    currentFrom = minValue;
                } else {
                    currentFrom = maxValue;
                    currentTo = maxValue;
                }
            } catch (NumberFormatException ex)  {
                from = minValue;
                currentFrom = from;
            } finally {
                // Runs on every path, including a parse failure. An unset end is replaced by
                // maxValue so the pins always get a valid pair.
                rangeBar.setRangePinsByValue(currentFrom, currentTo < 0 ? maxValue : currentTo);
            }
        }
    }

    private void onToFocusChanged(View toInput, boolean hasFocus) {
        if (!hasFocus) {
            int to;
            try {
                to = maxValue;
                // Uses the same digit-and-dot filtering as the from box, so empty or unparsable
                // text falls back to maxValue.
                float newTo = Float.parseFloat(this.toInput.getText().toString().replaceAll("[^\\d.]", ""));
                // Within the bounds, the rounded number becomes the end; if it is below the
                // current start, the start resets to min. With min 0, max 100, start 50, typing 30
                // gives 0 to 30. Above max clamps to max; below min resets the whole range.
                if (newTo <= maxValue && newTo >= minValue) {
                    to = Math.round(newTo);
                    currentTo = to;
                    if (newTo < currentFrom)
                        currentFrom = minValue;
                } else if (newTo > maxValue) {
                    currentTo = maxValue;
                } else {
                    currentFrom = minValue;
                    currentTo = maxValue;
                }
            } catch (NumberFormatException ex)  {
                to = maxValue;
                currentTo = to;
            } finally {
                // An unset start is replaced by minValue before the pins move.
                rangeBar.setRangePinsByValue(currentFrom < 0 ? minValue : currentFrom, currentTo);
            }
        }
    }

    public StatField getStatField() {
        return statField;
    }

    /**
     * Applies a pick from the options screen, and only to type 0 fields. A non-null possibleValue
     * wins; otherwise adFieldChoice supplies the value and label. The text is set as given,
     * without the HTML conversion used when the card is built.
     */
    public void selectValue(PossibleValues possibleValue, @Nullable AdFieldChoice adFieldChoice) {
        if (statField.getType() == 0) {
            if (possibleValue != null) {
                statField.setValue(possibleValue.getKey());
                selectedText.setText(possibleValue.getValue());
            } else {
                statField.setValue(adFieldChoice.getValue());
                selectedText.setText(adFieldChoice.getLabel());
            }
            selectedText.setVisibility(View.VISIBLE);
            selectedText.setError(null);
            restoreButton.setImageResource(R.drawable.ic_action_restore);
            hasValue = true;

            // The validity listener hears about this only for required fields.
            if (statField.isRequired() && validityListener != null) {
                validityListener.onValidityChanged(true);
            }
        }
    }

    /**
     * Replaces the options with a new list and shows or hides the card depending on whether it is
     * empty. Setting hasValue first makes the restore click take its clearing branch, so any
     * previous selection is cleared and the listener is notified.
     */
    public void updateOptions(ArrayList<PossibleValues> possibleValues) {
        if (!possibleValues.isEmpty()) {
            statField.setPossibleValues(possibleValues);
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
        hasValue = true;
        restoreButton.callOnClick();
    }

    public void resetValue() {
        // Only a type 0 card that currently holds a selection is cleared. Spinner fields have no
        // restore button and keep their value.
        if (statField.getType() == 0 && restoreButton != null && hasValue) {
            restoreButton.callOnClick();
        }
    }

    public String getFieldName() {
        if (statField != null) {
            return statField.getField();
        }
        // Returns an empty string when the field is null instead of null.
        return "";
    }

    @Nullable
    public String getError(){
        // StatField.checkItem does the actual validation; a blank message is turned into null so
        // callers can test for null alone.
        String error = statField.checkItem();
        return !StringUtils.isEmpty(error) ? error : null;
    }

    /**
     * Prefers the card's text, making it visible so the error icon shows. Otherwise it falls back
     * to the spinner's selected row. A slider has neither view, so nothing is shown for it.
     */
    public void showError(String error){
        if (selectedText != null) {
            selectedText.setVisibility(View.VISIBLE);
            selectedText.setError(error);
            selectedText.requestFocus();
        } else if (unitSpinner != null) {
            TextView errorText = (TextView) unitSpinner.getSelectedView();
            errorText.setError(error);
            errorText.requestFocus();
        }
    }
}
