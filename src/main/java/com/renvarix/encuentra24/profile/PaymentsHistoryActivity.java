/*
 * Screen with a toolbar and two swipeable tabs, one for the payment history and one for the credit
 * history, each backed by its own fragment. The intent extra EXTRA_KEY_INTENT_IS_CREDITS_HISTORY
 * makes it open on the credits tab. A "buy credits" button opens the credit plans screen, and a
 * page-change listener hides that button on the payments tab and shows it on the other. The up
 * arrow behaves like back.
 */
package com.renvarix.encuentra24.profile;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmeren.commons.resources.ResourceUtils;
import com.google.android.material.tabs.TabLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.activities.DeepLinkActivity;
import com.renvarix.encuentra24.utils.LaunchUtils;

/**
 * Class to show user payments
 */
public class PaymentsHistoryActivity extends DeepLinkActivity{

    /**
     * Stays false when the intent has no extras or no such key, so the screen opens on the
     * payments tab.
     */
    private boolean isCreditsHistory;

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payments_history);

        // The extras must be read before setupTabs, which uses the flag to pick the starting tab.
        loadExtras();
        setupToolbar();
        setupTabs();
    }

    /**
     * Load intent extras
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("EXTRA_KEY_INTENT_IS_CREDITS_HISTORY")) {
                this.isCreditsHistory = extras.getBoolean("EXTRA_KEY_INTENT_IS_CREDITS_HISTORY");
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns its
        // action bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(ResourceUtils.getString(R.string.TR_HISTORIAL));
    }

    private void setupTabs(){
        ViewPager mViewPager = (ViewPager) findViewById(R.id.tab_viewpager);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tab_historial);
        tabLayout.setupWithViewPager(mViewPager);

        final FrameLayout buyFrame = findViewById(R.id.fl_btn_buy);
        Button btnBuyFrame = findViewById(R.id.btn_buy);
        btnBuyFrame.setText(ResourceUtils.getString(R.string.TR_COMPRAR_CREDITOS));
        btnBuyFrame.setOnClickListener(this::openCreditPlans);

        // The listener is added before the credits tab may be selected below, so selecting it goes
        // through onPageSelected and sets the button's visibility.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 (payments) hides the buy-credits frame; page 1 (credits) shows it.
                if(position == 0){
                    buyFrame.setVisibility(View.GONE);
                }else{
                    buyFrame.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        if (isCreditsHistory) {
            // Index 1 is the credits tab; selecting it moves the pager there through
            // setupWithViewPager.
            tabLayout.getTabAt(1).select();
        }
    }

    private void openCreditPlans(View v) {
        LaunchUtils.launchCreditPlansActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId())
        {
            case android.R.id.home:
                // The toolbar's up arrow is handled as a back press.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar has no menu entries.
        return true;
    }

    /**
     * Exactly two pages. The titles, the cases in getItem and pageCount must stay in step.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        final int pageCount = 2;
        /**
         * Index 0 and 1 match getItem's cases; getPageTitle throws for any other position.
         */
        private final String[] titles = {ResourceUtils.getString(R.string.TR_PAGOS),
                ResourceUtils.getString(R.string.TR_CREDITO)};
        /**
         * Maps each position to the fragment currently attached for it; entries are added in
         * instantiateItem and removed in destroyItem.
         */
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PaymentsHistoryFragment.newInstance();
                case 1:
                    return CreditsHistoryFragment.newInstance();
                default:
                    // Positions outside 0..1 give no fragment; getCount keeps the pager from
                    // asking for them.
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may hand back a fragment that the FragmentManager already holds for
            // this position, so the map always gets the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry keeps the map from holding a fragment the pager has let go.
            fragments.remove(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }

    }
}
