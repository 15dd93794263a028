/*
 * Shows the user's payment history as a paged list, with the pages fetched one at a time from the
 * payment-history service. Pages are collected in payments: the first page or a refresh replaces
 * the list, and a page loaded by scrolling to the bottom is appended. After each page the adapter
 * is cleared and refilled with the whole list, then scrolled back to where the user was.
 * launchRequest keeps scroll loads from overlapping. Offline, a retry dialog is shown, and service
 * errors are reported with the helper variant that takes the activity to finish.
 */
package com.renvarix.encuentra24.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.payments.PaymentHistoryParser;
import com.renvarix.encuentra24.api.payments.PaymentHistoryRequest;
import com.renvarix.encuentra24.api.payments.PaymentHistoryResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.Payment;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.profile.adapter.PaymentsAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PaymentsHistoryFragment extends Fragment implements CallListener {

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView  mRecyclerView;
    private PaymentsAdapter mAdapter;
    private TextView tvEmptyMessage;
    /**
     * Last page requested, 1-based.
     */
    private int currentPage;
    /**
     * Page count from the last response that had a state; it starts at 1 so no scroll load happens
     * before a response.
     */
    private int totalPages;
    /**
     * True while a request is in flight or the offline dialog is up; it is cleared in
     * onCallObtained, and while it is true, scrolling loads nothing.
     */
    private boolean launchRequest;
    /**
     * Only a scroll load sets it, and only a pull-to-refresh clears it.
     */
    private boolean notifyUpdate; //if the list is updated because we load more results
    /**
     * Row to scroll to after the list is redrawn; -1 means stay put, as after a refresh.
     */
    private int lastFirstVisiblePosition;

    /**
     * All pages loaded since the last refresh; it is the only source the adapter is filled from.
     */
    private List<Payment> payments;

    public static PaymentsHistoryFragment newInstance() {
       return new PaymentsHistoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launchRequest = false;
        notifyUpdate = false;
        currentPage = 1;
        totalPages = 1;

        // The first page is requested as soon as the fragment is created.
        launchPaymentsService(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_payments_history, container, false);

        ((TextView)view.findViewById(R.id.tv_payments_message)).setText(
                ResourceUtils.getString(R.string.TR_LOS_VALORES_MOSTRADOS_EXTAN_EXENTOS_DE_IMPUESTOS));
        ((TextView)view.findViewById(R.id.tv_payment_no)).setText(
                ResourceUtils.getString(R.string.TR_NO_PAYMENT));
        ((TextView)view.findViewById(R.id.tv_payment_date)).setText(
                ResourceUtils.getString(R.string.TR_FECHA));
        ((TextView)view.findViewById(R.id.tv_payment_detail)).setText(
                ResourceUtils.getString(R.string.TR_DETALLE));
        ((TextView)view.findViewById(R.id.tv_payment_amount)).setText(
                ResourceUtils.getString(R.string.TR_CANTIDAD));

        tvEmptyMessage = view.findViewById(R.id.tv_payments_empty);
        tvEmptyMessage.setText(ResourceUtils.getString(R.string.TR_PAYMENTS_EMPTY_MESSAGE));

        mSwipeLayout = view.findViewById(R.id.swipe_payments_container);
        mSwipeLayout.setOnRefreshListener(
                () -> {
                    // A pull restarts at page 1: the next response replaces the list, and no
                    // scroll position is restored.
                    currentPage     = 1;
                    totalPages      = 1;
                    lastFirstVisiblePosition = -1;
                    notifyUpdate    = false;
                    showProgress();
                    mAdapter.clearPayments();
                    launchPaymentsService(currentPage);
                });
        if (getActivity() != null) {
            mSwipeLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.primary));
        }

        mRecyclerView = view.findViewById(R.id.recycler_payments);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new PaymentsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // start with the first element as the first visible position
        lastFirstVisiblePosition = 0;
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads more only at the bottom of the list, with pages left, nothing in flight
                // and rows shown; e.g. currentPage 2 of 4 becomes a request for page 3.
                if (!recyclerView.canScrollVertically(1) && currentPage < totalPages && !launchRequest && mAdapter.getItemCount() != 0) {
                    currentPage++;
                    launchPaymentsService(currentPage);
                    showProgress();
                    LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The last visible row is saved so refreshData can bring it back into view
                    // after the list is refilled.
                    lastFirstVisiblePosition = llm.findLastVisibleItemPosition();
                    // Marks the coming response as an extra page to append rather than a
                    // replacement.
                    notifyUpdate = true;
                }
            }
        });
        return view;
    }
    /**
     *
     * @param page (1 is the first page)
     */
    private void launchPaymentsService(final int page){
        // Both an activity and an available network are needed to send; otherwise the retry dialog
        // path is taken.
        if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {

            launchRequest = true;

            // The page number goes straight into the request; it is 1-based.
            PaymentHistoryRequest request = new PaymentHistoryRequest(page);

            new CachedCallService<>(new PaymentHistoryParser()).executeAsync(request, this);

        } else {
            // Kept true while the retry dialog is pending, so scrolling does not skip pages.
            launchRequest = true;
            final NetworkConnectionDialog networkConnectionDialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO),
                    ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            networkConnectionDialog.setOnClickListener(v -> {
                networkConnectionDialog.dismiss();
                // Retry asks again for the same page and goes back through the network check.
                launchPaymentsService(page);
            });
            if (getFragmentManager() != null){
                networkConnectionDialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
            }
        }
    }

    @Override
    public void onCallObtained(String name, ServiceResponse response) {
        if (getActivity() != null) {
            // runOnUiThread posts the work to the main thread when the callback arrives on another
            // thread, so the views are only changed there.
            getActivity().runOnUiThread(() -> {
                hideProgress();
                if ("USER_PAYMENTS".equals(name)) {
                    // Cleared on any response with this name, even one without a state, so scroll
                    // loads can go on.
                    launchRequest = false;
                    if (payments == null) {
                        payments = new ArrayList<>();
                    }

                    PaymentHistoryResponse paymentHistoryResponse = (PaymentHistoryResponse) response;
                    if (paymentHistoryResponse.getState() != null) {
                        // Without a state, totalPages keeps its old value.
                        totalPages = paymentHistoryResponse.getState().getTotalPages();
                    }
                    // If we load next page we need to add the list to the current one
                    if (!notifyUpdate){
                        // For example, after a refresh the old rows are dropped; after scrolling
                        // to page 2, the 2nd page's rows go after page 1's.
                        payments.clear();
                    }
                    // Rows are appended in the order the response gives them; nothing is sorted.
                    payments.addAll(paymentHistoryResponse.getPayments());

                    refreshData();
                }
            });
        }
    }

    private void refreshData() {
        if(payments != null) {
            // The whole accumulated list replaces the rows shown.
            mAdapter.clearPayments();
            // Refilling from scratch keeps the rows shown equal to the accumulated list, in both
            // replace and append mode.
            mAdapter.addPayments(payments);

            if(payments.size() > 0){
                tvEmptyMessage.setVisibility(View.GONE);

                // if we are doing a pull refresh, do not scroll
                if (lastFirstVisiblePosition != -1 ){
                    // For example, if row 19 was last visible when page 2 was requested, the list
                    // scrolls to row 19 after the redraw; on the first load the value is 0.
                    mRecyclerView.getLayoutManager().scrollToPosition(lastFirstVisiblePosition);
                }
            }else{
                tvEmptyMessage.setVisibility(View.VISIBLE);
            }
        } else {
            // With no list yet, the screen shows only the empty message.
            mAdapter.clearPayments();
            tvEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError(ServiceError serviceError) {
        if (getActivity() != null){
            getActivity().runOnUiThread(() -> {
                hideProgress();

                // A non-empty server message is shown; otherwise a generic error text is shown.
                if (serviceError != null && !StringUtils.isEmpty(serviceError.getMessage())) {
                    DialogUtils.showErrorDialogWithActivityToFinish(getActivity(),
                            ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR), serviceError.getMessage());
                } else {
                    DialogUtils.showErrorDialogWithActivityToFinish(getActivity(),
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

}
