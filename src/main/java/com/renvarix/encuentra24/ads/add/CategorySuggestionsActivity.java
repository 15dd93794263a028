/*
 * Lets the user type text, shows category suggestions fetched for it, and returns the chosen
 * keyword to the calling activity. Each text change stores the text in query and reschedules
 * searchRunnable on the handler, so a request goes out only after typing pauses; the request uses
 * a new CachedCallService with this activity as its CallListener. Replies arrive through
 * onCallObtained or onError and are moved onto the UI thread before any view is touched. The
 * hasQuery flag decides whether the options menu holds the clear item, and picking a suggestion
 * ends the activity through returnResult.
 */
package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.adapters.CategoryAdapter;
import com.renvarix.encuentra24.net.api.suggestions.SuggestionParser;
import com.renvarix.encuentra24.net.api.suggestions.SuggestionRequest;
import com.renvarix.encuentra24.net.api.suggestions.SuggestionResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.model.CategorySuggestion;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CategorySuggestionsActivity extends DeepLinkActivity implements CategoryAdapter.OnCategorySelectedListener, CallListener
{
    private EditText searchEditText;
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private List<CategorySuggestion> suggestions;
    /**
     * True while the search field holds text; flipped only when the text goes between empty and
     * non-empty, so invalidateOptionsMenu runs once per change of state rather than on every
     * keystroke.
     */
    private boolean hasQuery;
    /**
     * Latest field text, written by onTextChanged and read both when the delayed search runs and
     * when its reply arrives; it stays null until the first text change.
     */
    private String query;
    /**
     * Created with the looper of the thread that builds the activity, so the delayed search runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Checked again at run time because clearing the field does not remove a pending run;
            // with an empty query the run does nothing.
            if (query.length() > 0)
            {
                SuggestionRequest request = new SuggestionRequest();
                // A new service per search; handleResponse later casts the reply it delivers to
                // SuggestionResponse.
                CachedCallService service = new CachedCallService<>(new SuggestionParser());
                request.setQuery(query);
                service.executeAsync(request, CategorySuggestionsActivity.this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_suggestions);
        setupSearchBar();
        setupRecycler();
    }

    private void setupSearchBar()
    {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_dropdown);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchEditText = findViewById(R.id.et_search_suggestions);
        searchEditText.setHint(ResourceUtils.getString(R.string.TR_ENCONTRAR_CATEGORIA));
        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Unused method
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Stored before the branch so the pending run and any reply handled later see the
                // newest text.
                query = s.toString();
                if (query.length() > 0)
                {
                    if (!hasQuery)
                    {
                        hasQuery = true;
                        invalidateOptionsMenu();
                    }
                    // Debounce the suggestion request while the user is typing
                    handler.removeCallbacks(searchRunnable);
                    // Each keystroke cancels the previous pending run and starts a new 600 ms
                    // wait; typing four letters 100 ms apart sends one request, 600 ms after the
                    // last letter.
                    handler.postDelayed(searchRunnable, 600);
                }
                else
                {
                    if (hasQuery)
                    {
                        hasQuery = false;
                        invalidateOptionsMenu();
                    }
                    // Emptying the field drops the shown suggestions and hides the list until a
                    // later reply makes it visible again.
                    adapter.clear();
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Unused method
            }
        });
        searchEditText.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
    }

    /**
     * Consumes key-down Enter only when the field has text, and then only hides the keyboard;
     * other keys, key-up events and Enter on an empty field return false so the field handles them
     * as usual.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event)
    {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
        {
            if (!StringUtils.isEmpty(searchEditText.getText().toString()))
            {
                hideKeyboard();
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the picked keyword back to the caller under EXTRA_KEY_INTENT_KEYWORD with RESULT_OK,
     * then closes the keyboard and the activity.
     */
    private void returnResult(String keyword)
    {
        Intent i = new Intent();
        i.putExtra("EXTRA_KEY_INTENT_KEYWORD", keyword);
        setResult(Activity.RESULT_OK, i);
        hideKeyboard();
        finish();
    }

    private void setupRecycler()
    {
        suggestions = new ArrayList<>();
        recyclerView = findViewById(R.id.recycler_search_suggestions);
        // Hidden until the first successful reply for a non-empty query.
        recyclerView.setVisibility(View.GONE);
        adapter = new CategoryAdapter(this, suggestions, this);
        recyclerView.setAdapter(adapter);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Without text the menu stays empty; with text only the clear item is shown, since the
        // save item is hidden.
        if (hasQuery)
        {
            getMenuInflater().inflate(R.menu.menu_dropdown_multi, menu);
            MenuItem saveItem = menu.findItem(R.id.menu_action_save);
            saveItem.setVisible(false);
            MenuItem deleteItem = menu.findItem(R.id.menu_action_close);
            deleteItem.setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR));
            saveItem.setTitle(ResourceUtils.getString(R.string.TR_GUARDAR));
        }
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
            case R.id.menu_action_close:
            {
                // Setting empty text fires onTextChanged, which resets hasQuery, rebuilds the
                // menu, clears the adapter and hides the list.
                searchEditText.setText("");
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void hideKeyboard()
    {
        final View v = getCurrentFocus();
        if (v != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onCallObtained(String callType, ServiceResponse response)
    {
        // The call may report from another thread; runOnUiThread runs the handling on the UI
        // thread, directly when already there.
        runOnUiThread(() -> handleResponse(response, callType));
    }

    private void handleResponse(ServiceResponse response, String callType)
    {
        // Failed responses are ignored here; errors arrive through onError instead.
        if (response.isSuccess())
        {
            switch (callType)
            {
                case "POST_CATEGORY_SUGGESTIONS":
                    // If the field was emptied after the request left, the late reply is dropped
                    // so the hidden list stays empty.
                    if (query.length() > 0)
                    {
                        SuggestionResponse suggestionResponse = (SuggestionResponse) response;
                        recyclerView.setVisibility(View.VISIBLE);
                        suggestions.clear();
                        adapter.setSuggestions(suggestionResponse.getSuggestions());
                    }
                    break;
                default:
                    // Call types other than the suggestion call go to the superclass handling.
                    super.onCallObtained(callType, response);
                    break;
            }
        }
    }

    @Override
    public void onError(ServiceError error)
    {
        runOnUiThread(() -> showError(error));
    }

    private void showError(ServiceError error)
    {
        // A null error or one without a message falls back to the generic error text.
        if (error == null || StringUtils.isEmpty(error.getMessage()))
        {
            DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                    ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
        }
        else
        {
            DialogUtils.showErrorDialog(this, ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), error.getMessage());
        }
    }

    @Override
    public void onCategorySelected(String keyword)
    {
        returnResult(keyword);
    }

    @Override
    protected void onDestroy()
    {
        // Removes a pending search so no request is started for a destroyed activity.
        handler.removeCallbacks(searchRunnable);
        super.onDestroy();
        hideKeyboard();
    }
}
