package com.renvarix.encuentra24.activities;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

/**
 * Base for screens that show the window's action bar with an up arrow that acts as Back.
 */
public abstract class BaseActionBarActivity extends BaseActivity {

    protected void setBackActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public ActionBar getCustomActionBar() {
        return getSupportActionBar();
    }

    protected void showProgressDialog(String title, String message) {
        showProgressDialog(message);
        if (title != null) {
            getCurrentDialog().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
