package com.renvarix.encuentra24.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenmeren.commons.errors.ServiceError;
import com.zenmeren.commons.resources.ResourceUtils;
import com.zenmeren.commons.utils.NetworkUtils;
import com.renvarix.encuentra24.R;
import com.renvarix.encuentra24.api.credits.CreditHistoryParser;
import com.renvarix.encuentra24.api.credits.CreditHistoryRequest;
import com.renvarix.encuentra24.api.credits.CreditHistoryResponse;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.LaunchUtils;

import java.util.Locale;

/**
 * The profile's credits and payments tab: the credit balance and the ways to buy credits, see the
 * payment and credit histories and change the membership plan.
 */
public class CreditsPaymentsSectionFragment extends Fragment implements CallListener {

    private TextView creditsValue;

    public static CreditsPaymentsSectionFragment newInstance() {
        return new CreditsPaymentsSectionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credits_payments_section, container, false);
        ((TextView) view.findViewById(R.id.tv_current_credits_label)).setText(ResourceUtils.getString(R.string.TR_CREDITO_DISPONIBLE));
        creditsValue = view.findViewById(R.id.tv_current_credits_value);

        Button buyCredits = view.findViewById(R.id.btn_buy_credits);
        buyCredits.setText(ResourceUtils.getString(R.string.TR_COMPRAR_CREDITOS));
        buyCredits.setOnClickListener(v -> LaunchUtils.launchCreditPlansActivity(getActivity()));

        Button payments = view.findViewById(R.id.btn_payments_history);
        payments.setText(ResourceUtils.getString(R.string.TR_HISTORIAL));
        payments.setOnClickListener(v -> LaunchUtils.launchPaymentActivity(getActivity(), false));

        Button credits = view.findViewById(R.id.btn_credits_history);
        credits.setText(ResourceUtils.getString(R.string.TR_HISTORIAL_CREDITOS));
        credits.setOnClickListener(v -> LaunchUtils.launchPaymentActivity(getActivity(), true));

        Button membership = view.findViewById(R.id.btn_membership);
        membership.setText(ResourceUtils.getString(R.string.TR_MEMBRESIAS));
        membership.setOnClickListener(v -> LaunchUtils.launchUpgradeProfile(getActivity(), null));
        return view;
    }

    /**
     * The balance is read again on every return, so a purchase made meanwhile shows up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
            new CachedCallService<>(new CreditHistoryParser()).executeAsync(new CreditHistoryRequest(1), this);
        }
    }

    @Override
    public void onCallObtained(String tag, ServiceResponse response) {
        if ("USER_PAYMENTS_CREDITS".equals(tag) && response.isSuccess() && response instanceof CreditHistoryResponse
                && creditsValue != null) {
            creditsValue.setText("$ " + String.format(Locale.ROOT, "%.2f", ((CreditHistoryResponse) response).getCredits()));
        }
    }

    @Override
    public void onError(ServiceError serviceError) {
    }
}
