/*
 * Hosts a two-tab pager, with registration at position 0 and login at position 1, and opens on the
 * login tab. It builds the sign-in client while the fragment is created, tied to the activity's
 * lifecycle, and releases it on destroy. Both child fragments call back into it to start Google
 * sign-in and to sign out. The pager adapter caches live child fragments by position so that
 * loginGoogle can start the sign-in activity from the requesting child.
 */
package com.renvarix.encuentra24.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.google.android.material.tabs.TabLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.utils.StaticResources;

public class LoginRegisterFragment extends Fragment implements LoginFragment.GoogleLoginCallback, RegisterFragment.GoogleLoginCallback, org.norvevik.g.common.api.ExtensionApiClient.OnConnectionFailedListener {

    private LoginCallback callback;
    private LoginPagerAdapter adapter;
    /**
     * Null when onCreate ran without an activity.
     */
    private org.norvevik.g.common.api.ExtensionApiClient mGoogleApiClient;

    public static LoginRegisterFragment newInstance() {
        return new LoginRegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests an ID token for the server client id plus the email; LoginFragment sends that
        // ID token to the backend.
        org.norvevik.g.auth.api.signin.ExtensionSignInOptions googleSignInOptions = new org.norvevik.g.auth.api.signin.ExtensionSignInOptions.Builder(org.norvevik.g.auth.api.signin.ExtensionSignInOptions.getDefaultSignIn())
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();

        if (getActivity() != null) {
            // enableAutoManage ties the client's connection to the activity, so onDestroy must
            // call stopAutoManage with that same activity.
            mGoogleApiClient = new org.norvevik.g.common.api.ExtensionApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity(), this)
                    .addApi(org.norvevik.g.auth.api.Auth.getSignInApi(), googleSignInOptions)
                    .build();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null && getActivity() != null) {
            mGoogleApiClient.stopAutoManage(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login_register, container, false);


        // Set up Viewpager
        ViewPager viewPager = (ViewPager) root.findViewById(R.id.tab_viewpager);
        setupViewPager(viewPager);


        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tab_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The login tab is selected after the listener is added, so this first selection is
        // tracked as the LOGIN screen.
        TabLayout.Tab selectedTab = tabLayout.getTabAt(1);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the login page and every other position is tracked as REGISTER,
                // matching the adapter's order.
                AnalyticsTracker.getInstance().trackScreen(tab.getPosition() == 1 ? "LOGIN" : "REGISTER");
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        if (selectedTab != null) {
            selectedTab.select();
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback != null) {
            // The host is notified 200 ms after resume, not immediately.
            new Handler().postDelayed(() -> callback.onResumeReady(),200);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (LoginCallback)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }


    private void setupViewPager(ViewPager viewPager) {
        adapter = new LoginPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
    }

    public interface LoginCallback {
        void onResumeReady();
    }

    @Override
    public void loginGoogle(int pagerId) {
        // The page at pagerId must be instantiated, because the cache holds only pages between
        // instantiateItem and destroyItem.
        Intent googleSignInIntent = org.norvevik.g.auth.api.Auth.getGoogleSignInApi().getSignInIntent(mGoogleApiClient);
        // The child fragment starts the activity so the result with REQUEST_GOOGLE_SIGN_IN is
        // delivered to that child's onActivityResult, not to this fragment.
        adapter.getCachedFragment(pagerId).startActivityForResult(googleSignInIntent, StaticResources.REQUEST_GOOGLE_SIGN_IN);
    }

    @Override
    public void signOut() {
        // Sign-out is skipped when the client is not connected, and the result is ignored.
        if (mGoogleApiClient.isConnected()) {
            org.norvevik.g.auth.api.Auth.getGoogleSignInApi().signOut(mGoogleApiClient)
                .setResultCallback(status -> {
                });
        }
    }

    @Override
    public void onConnectionFailed(org.norvevik.g.common.ConnectionResult connectionResult) {

    }

    private class LoginPagerAdapter extends FragmentPagerAdapter {

        final int pageCount = 2;

        /**
         * Titles are indexed by page position and follow getItem's order: register, then login.
         */
        private final String[] titles = new String[] { ResourceUtils.getString(R.string.TR_NUEVO_USUARIO), ResourceUtils.getString(R.string.TR_INICIAR_SESION) };
        private final SparseArray<Fragment> fragments = new SparseArray<>();

        LoginPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null, since getCount limits the pager to 2
            // pages.
            switch (position) {
                case 0: return RegisterFragment.newInstance() ;
                case 1: return LoginFragment.newInstance();
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may reuse a fragment already in the FragmentManager without
            // calling getItem, so the cache is filled here rather than in getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is removed together with the page, so getCachedFragment returns null for a
            // page that no longer exists.
            fragments.remove(position);
        }

        Fragment getCachedFragment(int pagerId) {
            return fragments.get(pagerId);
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
