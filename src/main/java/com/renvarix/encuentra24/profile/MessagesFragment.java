/*
 * Shows the user's messages in a list, fetched 20 per page from the message-list service, loading
 * the next page when the user scrolls to the bottom and starting over on pull-to-refresh. Each
 * page is sent through launchMessageService, and the results come back asynchronously to
 * onCallObtained or onError on the main thread. A successful page is sorted and handed to the
 * adapter, and a snapshot of the adapter's messages is kept in messagesUnmutable. searchText
 * filters that snapshot. On recreation the fragment skips the network: onSaveInstanceState stores
 * the shown messages in AppPreferences and the page counters in the bundle, and onActivityCreated
 * reads them back.
 */
package com.renvarix.encuentra24.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.AppPreferences;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.messages.list.MessageListParser;
import com.renvarix.encuentra24.api.messages.list.MessageListRequest;
import com.renvarix.encuentra24.api.messages.list.MessageListResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Message;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.profile.adapter.MessageAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;
import com.renvarix.encuentra24.utils.SpacesMyAdsItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment to show user Messages
 */
public class MessagesFragment extends Fragment implements CallListener {

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private TextView tvNoMessages;
    private FrameLayout layoutProgressGif;
    /**
     * Last page asked for, 1-based; launchMessageService is also called with 0 to mean "first
     * load", which still requests page 1.
     */
    private int currentPage;
    /**
     * Page count reported by the server; it starts at 1 so only the first page can be requested
     * until a response arrives.
     */
    private int totalPages;
    /**
     * True from the moment a request is sent, or the offline dialog is shown, until a response
     * with a state comes back; while true, scrolling to the bottom loads nothing.
     */
    private boolean launchRequest;
    /**
     * Scratch list holding one response's messages until they are given to the adapter; it is
     * emptied right after.
     */
    private List<Message> messages;
    // To save the messages loaded from the webservice
    private List<Message> messagesUnmutable;

       public static MessagesFragment newInstance() {
        MessagesFragment fragment = new MessagesFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh fragment resets the counters and fetches; a recreated one rebuilds its list
        // in onActivityCreated from what onSaveInstanceState stored.
        if(savedInstanceState == null) {
            currentPage = 1;
            totalPages = 1;
            messages = new ArrayList<>();
            // Passing 0 requests page 1 without showing the swipe spinner.
            launchMessageService(0);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The message list goes to AppPreferences, not to the bundle; only the two page counters
        // are put in the bundle.
        AppPreferences.getInstance().setSystemMessages(mAdapter.getMessages());

        outState.putInt("currentPage",currentPage);
        outState.putInt("totalPages",totalPages);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            List<Message> systemMessages = AppPreferences.getInstance().getSystemMessages();
            // With no stored messages, refreshData only toggles the empty-list text; no request is
            // sent here.
            if(systemMessages != null && systemMessages.size() > 0){
                mAdapter.addMessages(systemMessages, false);
                // The restored list becomes the base that searchText filters.
                messagesUnmutable = mAdapter.getMessages();
                currentPage = savedInstanceState.getInt("currentPage");
                totalPages = savedInstanceState.getInt("totalPages");
            }else{
                refreshData();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        mSwipeLayout = view.findViewById(R.id.swipe_messages_container);
        mSwipeLayout.setOnRefreshListener(
                () -> {
                    // A pull resets paging so the list is rebuilt from page 1, and it clears the
                    // in-flight flag so scroll loads work again once that page arrives.
                    launchRequest = false;
                    currentPage = 1;
                    totalPages = 1;
                    clearAdapter();
                    showProgress();
                    launchMessageService(0);
                });
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.primary));

        mRecyclerView = view.findViewById(R.id.messages_list_rv);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        //separation between items
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        mRecyclerView.addItemDecoration(new SpacesMyAdsItemDecoration(spacing));

        mAdapter = new MessageAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        tvNoMessages = view.findViewById(R.id.tv_no_messages);
        tvNoMessages.setText(ResourceUtils.getString(R.string.TR_MESSAGES_EMPTY_MESSAGE));

        layoutProgressGif = view.findViewById(R.id.layout_progress_gif);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The next page loads only when the list cannot scroll further down, pages remain,
                // nothing is in flight and the list is not empty; e.g. currentPage 1 and
                // totalPages 3 become a request for page 2.
                if (!recyclerView.canScrollVertically(1) && currentPage < totalPages && !launchRequest && mAdapter.getItemCount() != 0) {
                    currentPage++;
                    launchMessageService(currentPage);
                }
            }
        });
        return view;
    }

    /**
     * The parameter hides the field of the same name; 0 means the initial load or a refresh, and
     * any other value means a scroll load.
     */
    private void launchMessageService(final int currentPage) {

        if (getActivity()!= null) {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {

                // The check uses the totalPages field, so a page past the last reported one is
                // never requested.
                if (currentPage <= totalPages) {
                    launchRequest = true;

                    MessageListRequest request = new MessageListRequest();
                    request.setPerPage(20);
                    // Page 0 is sent as 1, so the first load and page 1 ask the server for the
                    // same page.
                    request.setPage(currentPage != 0 ? currentPage : 1);

                    new CachedCallService<>(new MessageListParser()).executeAsync(request, this);
                }

                // Only scroll loads turn on the spinner here, because the refresh listener has
                // already shown it.
                if(launchRequest && currentPage !=0){
                    showProgress();
                }
            } else {
                // Set while offline so that scrolling cannot move to another page before the
                // retry.
                launchRequest = true;
                final NetworkConnectionDialog networkConnectionDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                        ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
                networkConnectionDialog.setOnClickListener(v -> {
                    networkConnectionDialog.dismiss();
                    // Retry asks again for the same page, going back through the network check.
                    launchMessageService(currentPage);
                });

                if (getFragmentManager() != null){
                    networkConnectionDialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
                }
            }
        }
    }

    @Override
    public void onCallObtained(String name, ServiceResponse response) {
        if(getActivity() != null) {
            // runOnUiThread posts the work to the main thread when the callback arrives on another
            // thread, so the views are only changed there.
            getActivity().runOnUiThread(() -> {
                hideProgress();
                hideFullProgress();

                // Responses under any other name are ignored, apart from hiding the progress
                // indicators.
                if ("USER_MESSAGE".equals(name)) {
                    if (messages == null) {
                        messages = new ArrayList<>();
                    }

                    messages.addAll(((MessageListResponse) response).getMessages());

                    // Without a state, the messages stay in the scratch list and launchRequest
                    // stays true, so the next response with a state adds them together.
                    if (((MessageListResponse) response).getState() != null) {
                        totalPages = ((MessageListResponse) response).getState().getTotalPages();
                        launchRequest = false;
                        // Only the batch being added is sorted, by Message's natural ordering;
                        // rows already in the adapter are not re-sorted.
                        Collections.sort(messages);
                        mAdapter.addMessages(messages, true);
                        messages.clear();
                        refreshData();
                        // Save all messages
                        messagesUnmutable = mAdapter.getMessages();
                    }
                }
            });
        }
    }

    private void clearAdapter(){
        // The adapter is null until onCreateView runs, and an empty one is left alone.
        if(mAdapter != null && mAdapter.getItemCount() > 0)
        {
            mAdapter.clearMessages();
        }
    }

    private void refreshData() {
        if(mAdapter.getItemCount() > 0){
            tvNoMessages.setVisibility(View.GONE);
        }else{
            tvNoMessages.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(ServiceError serviceError) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                hideProgress();
                hideFullProgress();

                // A non-empty server message is shown as is; otherwise a generic error text is
                // shown.
                if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
                    DialogUtils.showErrorDialog(getActivity(),
                            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), serviceError.getMessage());
                } else {
                    DialogUtils.showErrorDialog(getActivity(),
                            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                            ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION
                            ));
                }
            });
        }
    }

    private void showProgress(){
        mSwipeLayout.setRefreshing(true);
    }
    private void hideProgress(){
        mSwipeLayout.setRefreshing(false);
    }

    private void hideFullProgress() {
        layoutProgressGif.setVisibility(View.GONE);
    }

    /**
     * Delete unwanted messages
     * @param text String to look for
     */
    public void searchText(String text) {
        // Search within system messages
        if (messagesUnmutable != null) {
            // Filtering starts from the full snapshot rather than from the rows on screen, so each
            // search stands alone and an empty text keeps every message.
            List<Message> removeMessage = new ArrayList<>();
            List<Message> filterList = new ArrayList<>(messagesUnmutable);

            // For example, with text "car", a message whose subject is "Car wash" is kept, because
            // every field and the text are lowercased before the contains check.
            for (Message message : messagesUnmutable) {
                boolean remove;

                // check if text was found
                remove = !message.getMessage().toLowerCase().contains(text.toLowerCase());
                // A message is dropped only when the text is in none of the body, ad title,
                // subject or sender name; the checks stop at the first field that matches.
                if (remove) {
                    remove = !message.getTitleAd().toLowerCase().contains(text.toLowerCase());
                    if (remove) {
                        remove = !message.getSubject().toLowerCase().contains(text.toLowerCase());
                        if (remove) {
                            remove = !message.getNameFrom().toLowerCase().contains(text.toLowerCase());
                        }
                    }
                }

                // Add unwanted items
                if (remove) {
                    removeMessage.add(message);
                }
            }
            // removeAll uses equals, so any copy in the list equal to a dropped message is removed
            // too.
            filterList.removeAll(removeMessage);
            mAdapter.clearMessages();
            // The adapter is refilled with the filtered rows, and messagesUnmutable is left
            // unchanged for the next search.
            mAdapter.addMessages(filterList, false);
        }
    }

    public void stopRecyclerScroll(){
        if (mRecyclerView != null) {
            // Halts any fling in progress; it does nothing before the view is created.
            mRecyclerView.stopScroll();
        }
    }
}
