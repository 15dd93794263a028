/*
 * Lets the user browse a region tree passed in as a serialized Node, search all of it, and return
 * one node to the caller. The incoming node's children form nodes, and a copy in filteredNodes is
 * shown whenever the search field is empty; a non-empty query rebuilds the shared matches list
 * from nodes and their descendants. Expanding a row moves selectedNode down one level and back
 * moves it up one, with pathText and the adapter following it. Tapping a row returns that row's
 * node, while the save item or filter button returns selectedNode; drilledDown and hasQuery decide
 * when those save controls appear.
 */
package com.renvarix.encuentra24.ads.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmeren.commons.resources.ResourceUtils;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.ads.add.adapters.RegionAdapter;
import com.renvarix.encuentra24.model.Node;
import com.renvarix.encuentra24.model.Region;
import com.renvarix.encuentra24.utils.GenericUtils;

import java.util.ArrayList;
import java.util.List;

public class RegionDropdownActivity extends DeepLinkActivity implements RegionAdapter.RegionListener
{
    private EditText searchEditText;
    private TextView pathText;
    private FrameLayout filterLayout;
    private FrameLayout headerLayout;
    /**
     * Node whose children are on screen after an expansion; null until the first one.
     */
    private Node<Region> selectedNode;
    private RegionAdapter adapter;
    private List<Node<Region>> nodes;
    private List<Node<Region>> filteredNodes;
    /**
     * One list reused for every search: cleared at the start of each filter and handed to the
     * adapter as is.
     */
    private final ArrayList<Node<Region>> matches = new ArrayList<>();
    /**
     * Set by the first expansion; onBackPressed does not reset it, so save stays available after
     * moving back up.
     */
    private boolean drilledDown;
    private boolean hasQuery;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropdown_options);
        headerLayout = findViewById(R.id.region_header_layout);
        pathText = findViewById(R.id.tv_region_path);
        // The header path starts at the country name, which also stands for the top level later
        // on.
        pathText.setText(AppPreferences.getInstance().getCountry().getName());
        readIntentNode();
        setupSearch();
        setupRecycler();
    }

    private void readIntentNode()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("EXTRA_KEY_INTENT_NODE"))
            {
                // Shows the header, then keeps the node's children as the top-level list; a
                // missing extra or null node finishes the activity, though finish does not stop
                // the rest of onCreate from running.
                Node<Region> node = (Node<Region>) bundle.getSerializable("EXTRA_KEY_INTENT_NODE");
                headerLayout.setVisibility(View.VISIBLE);
                if (node != null)
                {
                    nodes = node.getChildren();
                    // Copy kept so an emptied search field can restore the unfiltered top level.
                    filteredNodes = new ArrayList<>(nodes);
                }
                else
                {
                    finish();
                }
            }
            else
            {
                finish();
            }
        }
    }

    private void setupSearch()
    {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_back_dropdown);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchEditText = findViewById(R.id.search_dropdown);
        searchEditText.setHint(ResourceUtils.getString(R.string.TR_BUSCAR) + " " +
                ResourceUtils.getString(R.string.TR_UBICACION));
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
                // An emptied field always goes back to the top-level list and the country name,
                // whatever level was open before the search; selectedNode keeps its value.
                if (s.length() > 0)
                {
                    if (!hasQuery)
                    {
                        hasQuery = true;
                        invalidateOptionsMenu();
                    }
                    filterNodes(s.toString());
                }
                else
                {
                    if (hasQuery)
                    {
                        hasQuery = false;
                        invalidateOptionsMenu();
                    }
                    adapter.setRegions(filteredNodes, false);
                    pathText.setText(AppPreferences.getInstance().getCountry().getName());
                    headerLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Unused method
            }
        });
    }

    private void filterNodes(String query)
    {
        // Both query and candidate text pass through GenericUtils.stripDiacritics and toLowerCase,
        // and a candidate matches when its text contains the query. Top-level nodes are compared
        // by their path, deeper nodes by their HTML-decoded name; if the normalized query is
        // empty, every node is added.
        String myQuery = GenericUtils.stripDiacritics(query);
        matches.clear();
        for (Node<Region> node : nodes)
        {
            String text1 = GenericUtils.stripDiacritics(node.getPath());
            if (myQuery.isEmpty() || text1.toLowerCase().contains(myQuery.toLowerCase()))
            {
                matches.add(node);
            }
            // Descends into every top-level node, matched or not, so a child can match under a
            // parent that did not, and both can appear in the results.
            collectMatches(node, myQuery);
        }
        adapter.setRegions(matches, true);
        // The header is hidden while results from several levels are shown.
        headerLayout.setVisibility(View.GONE);
    }

    // Recursively adds every descendant whose name matches the query
    private void collectMatches(Node<Region> node, String query)
    {
        // Depth-first: each matching child is added before its own matching descendants, and
        // leaves end the recursion.
        if (!node.isLeaf())
        {
            for (Node<Region> child : node.getChildren())
            {
                String text2 = GenericUtils.stripDiacritics(GenericUtils.fromHtml(child.getData().getName()).toString());
                if (query.isEmpty() || text2.toLowerCase().contains(query.toLowerCase()))
                {
                    matches.add(child);
                }
                collectMatches(child, query);
            }
        }
    }

    private void setupRecycler()
    {
        RecyclerView recyclerView = findViewById(R.id.recycler_dropdown_options);
        recyclerView.setAdapter(adapter = new RegionAdapter(filteredNodes, this));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        filterLayout = findViewById(R.id.filter_btn_layout);
        Button filterButton = findViewById(R.id.btn_filter);
        filterButton.setText(String.format("%s %s", ResourceUtils.getString(R.string.TR_GUARDAR),
                ResourceUtils.getString(R.string.TR_UBICACION)));
        filterButton.setOnClickListener(this::onFilterClicked);
    }

    private void onFilterClicked(View view)
    {
        returnSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Rebuilt on every invalidateOptionsMenu. The clear item shows only while there is text;
        // the save item and the bottom filter layout show only after an expansion and while the
        // field is empty.
        getMenuInflater().inflate(R.menu.menu_region_dropdown, menu);
        MenuItem deleteItem = menu.findItem(R.id.menu_action_close);
        deleteItem.setTitle(ResourceUtils.getString(R.string.TR_ELIMINAR));
        MenuItem saveItem = menu.findItem(R.id.menu_action_save);
        saveItem.setTitle(ResourceUtils.getString(R.string.TR_GUARDAR));
        if (!hasQuery)
        {
            deleteItem.setVisible(false);
        }
        if (!drilledDown || hasQuery)
        {
            // The slide-down animation replays each time the menu is rebuilt in this state, since
            // the layout is hidden again even if already gone.
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
            filterLayout.startAnimation(animation);
            filterLayout.setVisibility(View.GONE);
            saveItem.setVisible(false);
        }
        else
        {
            filterLayout.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            case R.id.menu_action_save:
                returnSelection();
                return true;
            case R.id.menu_action_close:
                searchEditText.setText("");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed()
    {
        // With no expansion yet, or at a root node, back leaves the activity; otherwise it moves
        // selectedNode to its parent and shows the parent's children instead of leaving.
        hideKeyboard();
        if (selectedNode != null)
        {
            if (selectedNode.isRoot())
            {
                super.onBackPressed();
            }
            else
            {
                selectedNode = selectedNode.getParent();
                adapter.setRegions(selectedNode.getChildList(), false);
                // An empty parent path shows the country name instead.
                if (!selectedNode.getPath().isEmpty())
                {
                    pathText.setText(selectedNode.getPath());
                }
                else
                {
                    pathText.setText(AppPreferences.getInstance().getCountry().getName());
                }
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void returnSelection()
    {
        // Returns the level currently open; the save controls become visible only once drilledDown
        // is true.
        Intent i = new Intent();
        i.putExtra("EXTRA_KEY_INTENT_NODE", selectedNode);
        setResult(Activity.RESULT_OK, i);
        hideKeyboard();
        finish();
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
    public void onRegionSelected(int position)
    {
        // Returns the tapped row's node directly; if the adapter gives null, the activity closes
        // without setting a result, so the caller gets the default canceled result.
        Intent returnIntent = new Intent();
        Node<Region> node = adapter.getRegion(position);
        if (node != null)
        {
            returnIntent.putExtra("EXTRA_KEY_INTENT_NODE", node);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        hideKeyboard();
        finish();
    }

    @Override
    public void onRegionExpanded(int position)
    {
        // Flag and menu update come first so the rebuilt menu can show the save controls for the
        // new level.
        drilledDown = true;
        invalidateOptionsMenu();
        // The expanded row becomes the current level; its children replace the list and its path
        // fills the header.
        selectedNode = adapter.getRegion(position);
        if (selectedNode != null)
        {
            adapter.setRegions(selectedNode.getChildList(), false);
            pathText.setText(selectedNode.getPath());
            headerLayout.setVisibility(View.VISIBLE);
        }
    }
}
