/*
 * Shows the choices of one form field as a checkbox list and returns that field with the picked
 * values written back. The field comes in as either an AdField or a RepostField under
 * EXTRA_KEY_INTENT_AD_FIELD, along with earlier picks under EXTRA_KEY_INTENT_CHOICES_SELECTED. The
 * selectedValues list is handed to CheckboxAdapter and later stored into the field by
 * returnSelection, so what ends up in that list is what is returned.
 */
package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.adapters.CheckboxAdapter;
import com.renvarix.encuentra24.model.AdField;
import com.renvarix.encuentra24.model.RepostField;

import java.util.ArrayList;

public class DropdownCheckboxActivity extends DeepLinkActivity implements CheckboxAdapter.CheckboxListener
{

    /**
     * Raw list of options, taken from getChoices or getPossibleValues depending on the field type;
     * stays null when no field extra is present.
     */
    private ArrayList choices;
    private String label;
    private AdField adField;
    private RepostField repostField;
    /**
     * Stays null unless the selections extra is present; a present but null list becomes an empty
     * one.
     */
    private ArrayList<String> selectedValues;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_checkbox);
        readIntentExtras();
        setupToolbar();
        setupViews();
    }

    private void readIntentExtras()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("EXTRA_KEY_INTENT_CHOICES_SELECTED"))
            {
                selectedValues = bundle.getStringArrayList("EXTRA_KEY_INTENT_CHOICES_SELECTED");
                if (selectedValues == null)
                {
                    selectedValues = new ArrayList<>();
                }
            }

            if (bundle.containsKey("EXTRA_KEY_INTENT_AD_FIELD"))
            {
                // The parcel's runtime type picks the branch; if it is neither type, both fields
                // stay null and choices and label are never set.
                if (bundle.getParcelable("EXTRA_KEY_INTENT_AD_FIELD") instanceof AdField)
                {
                    adField = (AdField) bundle.getParcelable("EXTRA_KEY_INTENT_AD_FIELD");
                    if (adField != null)
                    {
                        choices = adField.getChoices();
                        label = adField.getLabel();
                    }
                }
                else if (bundle.getParcelable("EXTRA_KEY_INTENT_AD_FIELD") instanceof RepostField)
                {
                    repostField = (RepostField) bundle.getParcelable("EXTRA_KEY_INTENT_AD_FIELD");
                    if (repostField != null)
                    {
                        choices = repostField.getPossibleValues();
                        label = repostField.getLabel();
                    }
                }
            }
        }
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_dropdown);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The field's label, null if no field was read.
        getSupportActionBar().setTitle(label);
    }

    private void setupViews()
    {
        RecyclerView recyclerView = findViewById(R.id.recycler_dropdown_checkbox);
        recyclerView.setAdapter(new CheckboxAdapter(this, choices, selectedValues, this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        Button filterButton = findViewById(R.id.btn_filter);
        // Button text joins the localized save word and the label with a space.
        filterButton.setText(String.format("%s %s", ResourceUtils.getString(R.string.TR_GUARDAR), label));
        filterButton.setOnClickListener(this::onFilterClicked);
    }

    private void onFilterClicked(View view)
    {
        returnSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the bar shows no items; the up arrow is
        // still handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                this.onBackPressed();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void returnSelection()
    {
        Intent i = new Intent();

        // AdField wins when set; the same object goes back under the key it came in with, carrying
        // the new selection.
        if (adField != null)
        {
            adField.setSelectedChoicesValues(selectedValues);
            i.putExtra("EXTRA_KEY_INTENT_AD_FIELD", adField);
        }
        else if (repostField != null)
        {
            repostField.setValues(selectedValues);
            i.putExtra("EXTRA_KEY_INTENT_AD_FIELD", repostField);
        }

        // RESULT_OK is sent even when neither field was read, in which case the intent carries no
        // field.
        setResult(Activity.RESULT_OK, i);
        finish();
    }

}
