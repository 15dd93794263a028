/*
 * Hosts two tabs, chat conversations and email messages, in a ViewPager whose tabs use custom
 * views with a pending-count badge. The host activity must implement ChatEmailsCallback, which
 * onAttach enforces. The host supplies the badge counts as strings and receives title changes and
 * refresh requests. The pager adapter records the live child fragment for each position, so
 * searchText, stopRecyclerScroll and deleteChats can reach the right page. Badges stay hidden on
 * the selected tab and are shown on an unselected tab when its count is non-empty.
 */
package com.renvarix.encuentra24.chat;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmeren.commons.analytics.AnalyticsTracker;
import com.zenmeren.commons.resources.ResourceUtils;
import com.google.android.material.tabs.TabLayout;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.profile.MessagesFragment;
import com.renvarix.encuentra24.utils.AnimationUtilsE24;

public class ChatEmailsMessagesFragment extends Fragment {
    /**
     * Tab positions, matching the adapter: position 0 holds ChatListFragment and position 1 holds
     * MessagesFragment.
     */
    public static final int FRAGMENT_CHAT = 0;
    public static final int FRAGMENT_EMAIL = 1;

    private TabLayout tabLayout;
    private ChatEmailsMessagesFragment.ChatEmailsPagerAdapter adapter;

    /**
     * -1 means no tab was requested, and onCreateView then opens the chat tab.
     */
    private int chatEmailSelected = -1;
    private ChatEmailsCallback callback;

    /**
     * The requested tab index travels in the arguments and is read back in onCreate.
     */
    public static ChatEmailsMessagesFragment newInstance(int type) {
        ChatEmailsMessagesFragment fragment = new ChatEmailsMessagesFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_KEY_INTENT_CHOICES_SELECTED", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            chatEmailSelected = getArguments().getInt("EXTRA_KEY_INTENT_CHOICES_SELECTED");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_email_messages, container, false);

        ViewPager tabViewPager = (ViewPager) view.findViewById(R.id.tab_viewpager);
        // The adapter must be set before setupWithViewPager so the tabs are created from it.
        // setTabTitles must come after, because the tabs exist only then.
        setupViewPager(tabViewPager);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_tabs);
        tabLayout.setupWithViewPager(tabViewPager);
        setTabTitles();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(callback != null) {
                    // The host title follows the tab: position 0 uses the chat search string, any
                    // other position the email one.
                    callback.setActionBarTitle(ResourceUtils.getString(tab.getPosition() == 0 ? R.string.TR_ENCONTRAR_CHAT : R.string.TR_ENCONTRAR_EMAIL));
                }
                View selectedView = tab.getCustomView();
                if(selectedView != null) {
                    TextView tab_title = (TextView) selectedView.findViewById(R.id.tab_title);
                    // A selected tab shows a white title and hides its badge.
                    tab_title.setTextColor(androidx.core.content.ContextCompat.getColor(tab_title.getContext(), R.color.white));
                    ((TextView) selectedView.findViewById(R.id.tab_pending)).setVisibility(View.GONE);
                }
                // Records a screen view for the tab on every selection or reselection.
                AnalyticsTracker.getInstance().trackScreen(tab.getPosition() == 0 ? "USER_CHATS_LIST" : "MESSAGES");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // An unselected tab dims its title to 50 % white. It refills its badge from the
                // host's current count and fades it in only when that count is non-empty.
                View selectedView = tab.getCustomView();
                if(selectedView != null) {
                    TextView tab_title = (TextView) selectedView.findViewById(R.id.tab_title);
                    tab_title.setTextColor(androidx.core.content.ContextCompat.getColor(tab_title.getContext(), R.color.white_50));
                    TextView tab_pending = (TextView) selectedView.findViewById(R.id.tab_pending);

                    String pendingText;
                    if(tab.getPosition() == 0) {
                        pendingText = callback.getChatPendingCount();
                    } else {
                        pendingText = callback.getEmailPendingCount();
                    }

                    if(!pendingText.isEmpty()) {
                        tab_pending.setText(pendingText);
                        AnimationUtilsE24.fadeIn(ChatEmailsMessagesFragment.this.getContext(), tab_pending, null);
                    }

                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Also reached when select() targets the already-current tab, so the default chat
                // tab still gets its title, styling and tracking.
                onTabSelected(tab);
            }
        });

        // The listener is already attached here, so this selection updates the host title.
        if(chatEmailSelected != -1) {
            setChatEmailTab(chatEmailSelected);
        }else {
            setChatEmailTab(FRAGMENT_CHAT);
        }

        // Initial badges are set after the selection, so setPendingMsgs already knows which tab is
        // selected and keeps that tab's badge hidden.
        setChatPendingMsgs(callback.getChatPendingCount());
        setEmailPendingMsgs(callback.getEmailPendingCount());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(callback != null) {
            // Asks the host to refresh the pending counts every time this fragment resumes.
            callback.refreshPendingCounts();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the callback fails right away with a descriptive
            // ClassCastException.
            callback = (ChatEmailsMessagesFragment.ChatEmailsCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement callback");
        }
    }

    private class ChatEmailsPagerAdapter extends FragmentPagerAdapter {
        final Context context;
        /**
         * Fixed at two pages; getItem only handles positions 0 and 1.
         */
        final int pageCount = 2;
        /**
         * Titles are resolved once, when the adapter is built, and shared by the tab views and
         * getPageTitle.
         */
        private final String[] tabTitles = new String[] { ResourceUtils.getString(R.string.TR_CHAT), ResourceUtils.getString(R.string.TR_EMAIL) };
        /**
         * Recorded in instantiateItem rather than getItem. FragmentPagerAdapter can hand back an
         * existing fragment without calling getItem, and instantiateItem sees both new and reused
         * instances.
         */
        private final SparseArray<androidx.fragment.app.Fragment> fragmentsByPosition;

        ChatEmailsPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            fragmentsByPosition = new SparseArray<>();
            this.context = context;
        }

        View createTabView(int tabPosition) {
            // The tab view is inflated without a parent; TabLayout attaches it when it becomes a
            // custom view.
            View tab = LayoutInflater.from(context).inflate(R.layout.chat_messages_tab, null);
            TextView tabTitle = (TextView) tab.findViewById(R.id.tab_title);
            tabTitle.setText(tabTitles[tabPosition]);
            return tab;
        }


        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return ChatListFragment.newInstance();
                case 1:
                    return MessagesFragment.newInstance();
            }
            // Any position other than 0 or 1 yields null; getCount keeps the pager to those two.
            return null;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            androidx.fragment.app.Fragment createdFragment = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
            // save the appropriate reference depending on position
            fragmentsByPosition.put(position, createdFragment);
            return createdFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The entry is dropped, so getFragmentAt returns null for a page without a live
            // instance.
            fragmentsByPosition.remove(position);
        }

        androidx.fragment.app.Fragment getFragmentAt(int position) {
            return fragmentsByPosition.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }


    }

    private void setupViewPager(ViewPager viewPager) {
        adapter = new ChatEmailsMessagesFragment.ChatEmailsPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
    }

    private void setTabTitles() {
        // Replaces each default tab view with the custom view holding the title and badge.
        for(int i=0; i<tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null) tab.setCustomView(adapter.createTabView(i));
        }
    }

    public void setChatPendingMsgs(String pending) {
        if(tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(FRAGMENT_CHAT);
            if(tab != null) {
                setPendingMsgs(tab, FRAGMENT_CHAT, pending);
            }
        }
    }

    public void setEmailPendingMsgs(String pending) {
        if(tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(FRAGMENT_EMAIL);
            if(tab != null) {
                setPendingMsgs(tab, FRAGMENT_EMAIL, pending);
            }
        }
    }

    /**
     * The text is always updated, but visibility changes only on a tab that is not selected. With
     * the chat tab selected, an email count going from "" to "3" fades the badge in. Going from
     * "3" to "5" only changes the text, and going to "" hides it.
     */
    private void setPendingMsgs(TabLayout.Tab tab, final int fragmentType, String pending) {
        View selectedView = tab.getCustomView();
        if(selectedView != null) {
            TextView tab_pending = (TextView) selectedView.findViewById(R.id.tab_pending);
            String prevPending = tab_pending.getText().toString();
            tab_pending.setText(pending);

            if (tabLayout.getSelectedTabPosition() != fragmentType) {
                if (pending.isEmpty()) {
                    tab_pending.setVisibility(View.GONE);
                } else if (prevPending.isEmpty() && !pending.isEmpty()) {
                    AnimationUtilsE24.fadeIn(getContext(), tab_pending, null);
                }
            }
        }
    }

    public void searchText(String text) {
        // Forwards to whichever page is selected. Nothing happens if that page has no live
        // instance yet.
        androidx.fragment.app.Fragment fragment = adapter.getFragmentAt(tabLayout.getSelectedTabPosition());
        if(fragment != null && fragment instanceof ChatListFragment) {
            ((ChatListFragment)fragment).searchText(text);
        } else if(fragment != null && fragment instanceof MessagesFragment) {
            ((MessagesFragment)fragment).searchText(text);
        }
    }

    public String getSearchHint() {
        // The hint follows the selected tab, the same way the title does in onTabSelected.
        return ResourceUtils.getString(tabLayout.getSelectedTabPosition() == 0 ? R.string.TR_ENCONTRAR_CHAT : R.string.TR_ENCONTRAR_EMAIL);
    }

    public void stopRecyclerScroll() {
        androidx.fragment.app.Fragment fragment = adapter.getFragmentAt(tabLayout.getSelectedTabPosition());
        if(fragment != null && fragment instanceof ChatListFragment) {
            ((ChatListFragment)fragment).stopRecyclerScroll();
        } else if(fragment != null && fragment instanceof MessagesFragment) {
            ((MessagesFragment)fragment).stopRecyclerScroll();
        }
    }

    public void deleteChats(String options) {
        // Always targets position 0, the chat list, whichever tab is showing. Nothing happens if
        // that page is not instantiated.
        ChatListFragment chatList = (ChatListFragment)adapter.getFragmentAt(0);
        if(chatList != null) {
            chatList.deleteChats(options);
        }
    }

    public void setChatEmailTab(int fragment) {
        // An index with no tab gives null and is ignored.
        TabLayout.Tab tab =  tabLayout.getTabAt(fragment);
        if(tab != null) {
            tab.select();
        }
    }


    /**
     * The counts are display strings; an empty string means no badge is shown.
     */
    public interface ChatEmailsCallback {
        void refreshPendingCounts();
        void setActionBarTitle(String title);
        String getChatPendingCount();
        String getEmailPendingCount();
    }
}
