/*
 * Shows the user's credit history as a paged list with summary totals for amount bought, debits
 * and available credits. Page 1 is requested as soon as the fragment is created. Pulling to
 * refresh resets the paging state and reloads page 1, and scrolling to the bottom requests the
 * next page while pages remain. launchRequest blocks overlapping requests, notifyUpdate decides
 * whether a response replaces or extends the accumulated payments list, and
 * lastFirstVisiblePosition restores the scroll position after the adapter is refilled.
 */
package com.renvarix.encuentra24.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.zenmeren.commons.utils.StringUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.credits.CreditHistoryParser;
import com.renvarix.encuentra24.api.credits.CreditHistoryRequest;
import com.renvarix.encuentra24.api.credits.CreditHistoryResponse;
import com.renvarix.encuentra24.custom.NetworkConnectionDialog;
import com.renvarix.encuentra24.model.CreditPayment;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.profile.adapter.CreditHistoryAdapter;
import com.renvarix.encuentra24.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Historial de créditos
 */

public class CreditsHistoryFragment extends Fragment implements CallListener {

    private SwipeRefreshLayout mSwipeLayout;

    private TextView tvEmptyMessage;
    private TextView tvTotalBoughtFee;
    private TextView tvPaidFee;
    private TextView tvCreditsFee;

    /**
     * All payments loaded so far across pages; the adapter is refilled from this list after every
     * response.
     */
    private List<CreditPayment> payments;
    private RecyclerView mRecyclerView;
    private CreditHistoryAdapter mAdapter;
    /**
     * True while a request is in flight: it is set when a request is sent and cleared when its
     * response arrives, so the scroll listener does not fire a second request at the same time.
     */
    private boolean launchRequest;
    private int currentPage;
    /**
     * Page count from the latest response; paging stops once currentPage reaches it.
     */
    private int totalPages;
    /**
     * False means the next response replaces the list and true means it is appended. It becomes
     * true on the first scroll-triggered page and stays true until a refresh resets it.
     */
    private boolean notifyUpdate;
    /**
     * Adapter position to scroll back to after a refill; -1 means do not scroll, and 0 is the
     * starting value set in onCreateView.
     */
    private int lastFirstVisiblePosition;


    public static CreditsHistoryFragment newInstance() {
        return new CreditsHistoryFragment();
    }

    /**
     * The first request is launched here, before any view exists, so the paging state is set up
     * just before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        launchRequest = false;
        notifyUpdate = false;
        currentPage = 1;
        totalPages = 1;

        // Launch info service
        launchPaymentsService(currentPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_credits_history, container, false);

        TextView textView = root.findViewById(R.id.tv_credits_history_title);
        textView.setText(ResourceUtils.getString(R.string.TR_HISTORIAL_CREDITOS));

        textView = root.findViewById(R.id.tv_total_bought);
        textView.setText(ResourceUtils.getString(R.string.TR_TOTAL_COMPRADO));
        tvTotalBoughtFee = root.findViewById(R.id.tv_total_bought_fee);

        textView = root.findViewById(R.id.tv_paid);
        textView.setText(ResourceUtils.getString(R.string.TR_DEBITOS));
        tvPaidFee = root.findViewById(R.id.tv_paid_fee);

        textView = root.findViewById(R.id.tv_credits);
        textView.setText(ResourceUtils.getString(R.string.TR_CREDITO_VIRTUAL_DISPONIBLE));
        tvCreditsFee = root.findViewById(R.id.tv_credits_fee);

        textView = root.findViewById(R.id.tv_row_details);
        textView.setText(ResourceUtils.getString(R.string.TR_DETALLES));

        textView = root.findViewById(R.id.tv_row_bought);
        textView.setText(ResourceUtils.getString(R.string.TR_DEBITO));

        textView = root.findViewById(R.id.tv_row_credit);
        textView.setText(ResourceUtils.getString(R.string.TR_CREDITO));

        tvEmptyMessage = root.findViewById(R.id.tv_payments_empty);
        tvEmptyMessage.setText(ResourceUtils.getString(R.string.TR_PAYMENTS_EMPTY_MESSAGE));

        // SwipeRefreshLayout
        mSwipeLayout = root.findViewById(R.id.swipe_payments_container);
        // Full reset to page 1: the list is replaced rather than appended, and no scroll position
        // is restored.
        mSwipeLayout.setOnRefreshListener(() -> {
            // Refresh items
            launchRequest = false;
            currentPage = 1;
            totalPages = 1;
            lastFirstVisiblePosition = -1;
            notifyUpdate = false;
            mAdapter.clearPayments();

            showProgress();
            launchPaymentsService(currentPage);

        });
        mSwipeLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.primary));

        // RecyclerView
        mRecyclerView = root.findViewById(R.id.recycler_payments);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new CreditHistoryAdapter();
        mRecyclerView.setAdapter(mAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        lastFirstVisiblePosition = 0;
        mRecyclerView.setLayoutManager(layoutManager);
        // Loads the next page only when the list cannot scroll further down, more pages remain, no
        // request is running and the list is not empty. With totalPages 3 this loads page 2 at the
        // first bottom reach, page 3 at the next, and then stops.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
               super.onScrolled(recyclerView, dx, dy);

                if (!recyclerView.canScrollVertically(1) // Bottom
                        && currentPage < totalPages // Pages check
                        && !launchRequest // No requests running
                        && mAdapter.getItemCount() != 0) // Avoid no records situation
                {
                    // Next page
                    currentPage++;

                    // Create the request
                    launchPaymentsService(currentPage);

                    // Show progress
                    showProgress();

                    // Remembers the last visible row so the refilled list can scroll back to it
                    // instead of jumping to the top.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    lastFirstVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    notifyUpdate = true;
                }
            }
        });

        return root;
    }

    /**
     * When offline, a dialog is shown instead, and its retry button dismisses it and retries the
     * same page; launchRequest is set only when a request is actually sent.
     */
    private void launchPaymentsService(int page) {
        // Check network status
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            launchRequest = true;
            CreditHistoryRequest request = new CreditHistoryRequest(page);
            CachedCallService service = new CachedCallService<>(new CreditHistoryParser());
            service.executeAsync(request, this);
        }
        else {
            final NetworkConnectionDialog dialog = NetworkConnectionDialog.newInstance(ResourceUtils.getString(R.string.TR_ESTA_APLICACION_REQUIERE_CONEXION_A_INTERENET_PARA_SU_CORRECTO_FUNCIONAMIENTO), ResourceUtils.getString(R.string.TR_INTENTAR_DE_NUEVO));
            dialog.setOnClickListener(view -> {
                dialog.dismiss();
                launchPaymentsService(page);
            });
            dialog.show(getFragmentManager(), "INTERNET_NO_CONNECTION");
        }
    }

    @Override
    public void onCallObtained(final String callId, ServiceResponse info) {

        // A response can arrive after the fragment is detached; then there is no activity and the
        // result is dropped.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Dismiss progress loading
            hideProgress();

            // Only the credit history call id is handled; any other id just hides the progress
            // indicator.
            if ("USER_PAYMENTS_CREDITS".equals(callId) ) {
                // Unlock request queue
                launchRequest = false;

                if (payments == null) {
                    payments = new ArrayList<>();
                }

                CreditHistoryResponse response = (CreditHistoryResponse)info;
                // Totals come from the latest response, so each later page overwrites the page
                // count and the summary figures.
                totalPages = response.getTotalPages();

                if (!notifyUpdate) {
                    payments.clear();
                }

                payments.addAll(response.getPayments());

                refreshData(notifyUpdate, response);
            }
        });
    }

    /**
     * Rebuilds the adapter from the whole accumulated list, not just the new page, and shows the
     * empty message when the list has no rows. The credits figure is cast to int before
     * formatting, so 12.9 credits shows as 12.
     */
    private void refreshData(boolean notify, CreditHistoryResponse response) {
        tvTotalBoughtFee.setText("$ " + String.format(Locale.ROOT, "%.2f", response.getTotalBought()));
        tvPaidFee.setText("$ " + String.format(Locale.ROOT, "%.2f", response.getTotalPaid()));
        tvCreditsFee.setText(String.format(ResourceUtils.getString(R.string.TR_CREDITOS_PLACEHOLDER), (int) response.getCredits()));

        if (payments != null) {
            mAdapter.clearPayments();
            mAdapter.addPayments(payments);
            if (payments.size() > 0) {
                tvEmptyMessage.setVisibility(View.GONE);
                if (lastFirstVisiblePosition != -1) {
                    mRecyclerView.getLayoutManager().scrollToPosition(lastFirstVisiblePosition);
                }
            } else {
                tvEmptyMessage.setVisibility(View.VISIBLE);
            }
        } else {
            mAdapter.clearPayments();
            tvEmptyMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any error shows a dialog that finishes the host activity, with the service's message when
     * present or a generic text otherwise.
     */
    @Override
    public void onError(final ServiceError error) {

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            hideProgress();
            if (error != null && !StringUtils.isEmpty(error.getMessage())) {
                DialogUtils.showErrorDialogWithActivityToFinish(activity,
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                        error.getMessage());
            }
            else {
                DialogUtils.showErrorDialogWithActivityToFinish(activity,
                        ResourceUtils.getString(R.string.TR_TITULO_ALERTA_ERROR),
                        ResourceUtils.getString(R.string.TR_ERROR_OBTENIENDO_INFORMACION));
            }
        });
    }

    /**
     * The swipe layout's refresh spinner serves as the loading indicator for both refresh and
     * paging.
     */
    private void showProgress() {
        mSwipeLayout.setRefreshing(true);
    }

    private void hideProgress() {
        mSwipeLayout.setRefreshing(false);
    }
}
