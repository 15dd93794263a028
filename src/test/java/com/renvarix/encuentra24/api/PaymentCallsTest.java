/*
 * Exercises the plan, option, credit and payment requests against the local API server. Each step
 * sends a request with its parser through the shared call helper and asserts on the typed
 * response. Server state persists from step to step, so the balances asserted depend on the order
 * of the steps. The fixture account starts with 50 credits. Paying 10 leaves 40, and a 49-credit
 * membership leaves 1, which is why a later 10-credit highlight is refused.
 */
package com.renvarix.encuentra24.api;

import com.renvarix.encuentra24.api.adoption.AdOptionRequest;
import com.renvarix.encuentra24.api.adoption.AdOptionsParser;
import com.renvarix.encuentra24.api.adoption.AdOptionsResponse;
import com.renvarix.encuentra24.api.adpay.AdPayParser;
import com.renvarix.encuentra24.api.adpay.AdPayRequest;
import com.renvarix.encuentra24.api.adpay.AdPayResponse;
import com.renvarix.encuentra24.api.adpayment.AdPaymentParser;
import com.renvarix.encuentra24.api.adpayment.AdPaymentRequest;
import com.renvarix.encuentra24.api.adpayment.AdPaymentResponse;
import com.renvarix.encuentra24.api.adplan.AdPlanRequest;
import com.renvarix.encuentra24.api.adplan.AdPlanResponse;
import com.renvarix.encuentra24.api.adplan.AdPlansParser;
import com.renvarix.encuentra24.api.creditplans.CreditPlansParser;
import com.renvarix.encuentra24.api.creditplans.CreditPlansRequest;
import com.renvarix.encuentra24.api.creditplans.CreditPlansResult;
import com.renvarix.encuentra24.api.credits.CreditHistoryParser;
import com.renvarix.encuentra24.api.credits.CreditHistoryRequest;
import com.renvarix.encuentra24.api.credits.CreditHistoryResponse;
import com.renvarix.encuentra24.api.login.LoginRequest;
import com.renvarix.encuentra24.api.payment.PaymentRequest;
import com.renvarix.encuentra24.api.payments.PaymentHistoryParser;
import com.renvarix.encuentra24.api.payments.PaymentHistoryRequest;
import com.renvarix.encuentra24.api.payments.PaymentHistoryResponse;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.userinfo.UserInfoRequest;
import com.renvarix.encuentra24.model.AdPay;
import com.renvarix.encuentra24.model.AdPlan;
import com.renvarix.encuentra24.model.PayItem;
import com.renvarix.encuentra24.net.api.userplan.UserPlansParser;
import com.renvarix.encuentra24.net.api.userplan.UserPlansRequest;
import com.renvarix.encuentra24.net.api.userplan.UserPlansResponse;
import com.renvarix.encuentra24.testing.AppTestCase;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Collectors;

import static com.renvarix.encuentra24.api.AdListCallsTest.chooseCountry;
import static com.renvarix.encuentra24.testing.ApiCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Plans, options, credits and payments: the app's requests, client and parsers against the local API server. */
public class PaymentCallsTest extends AppTestCase {

    /**
     * Runs before each test. Asserting on the login stops a test at this point when the session
     * can't be opened, rather than at a later assertion whose failure would be harder to explain.
     */
    @Before
    public void panama() {
        chooseCountry("934");
        // Every later call in both tests needs this session. The membership and the history
        // lookups are made as this user.
        assertTrue(call(new UserParser(), new LoginRequest("ana@example.com", "secreto1")).isSuccess());
    }

    /**
     * Builds a pay order with one position for one ad and returns the parsed AdPay. The null last
     * argument is the card token. RequestRulesTest shows that the token is sent only for card
     * methods and never for credits.
     */
    private static AdPay pay(String method, long adId, String position, double fee) {
        ArrayList<PayItem> items = new ArrayList<>(Collections.singletonList(new PayItem(position, "", fee)));
        return ((AdPayResponse) call(new AdPayParser(), new AdPayRequest(method, adId, items, null))).getAdPay();
    }

    @Test
    public void plansOptionsAndPayingForAnAd() {
        // Plans for ad 1012 in "autos-usados" are mapped to their ids and compared as one string,
        // so the server's order (FREE, then AUTO_PLUS) is part of the check.
        AdPlanResponse plans = call(new AdPlansParser(), new AdPlanRequest("autos-usados", 1012L));
        assertEquals("[FREE, AUTO_PLUS]", plans.getPlans().stream().map(AdPlan::getPlan).collect(Collectors.toList()).toString());
        AdOptionsResponse options = call(new AdOptionsParser(), new AdOptionRequest("autos-usados", 1012L));
        // The second item of the first option group is FEAT_GOLD, the same position id that the
        // pay calls below buy.
        assertEquals("FEAT_GOLD", options.getOptions().get(0).getItemList().get(1).getId());
        // The first payment method is "credits". Its amount is the account balance, 50 at the
        // start, as the 40 read after spending 10 confirms.
        AdPaymentResponse methods = call(new AdPaymentParser(), new AdPaymentRequest());
        assertEquals("credits", methods.getPayments().get(0).getId());
        assertEquals(50, methods.getPayments().get(0).getAmount(), 0);

        // a card order stays unpaid; credits pay the pending highlight and put the ad online
        AdPay byCard = pay("stripe", 1012, "FEAT_GOLD", 10);
        // A card order with no token comes back as pending, and the ad stays pending with it.
        assertEquals("pending", byCard.getStatus());
        assertEquals("pending", byCard.getAdStatus());
        AdPay byCredits = pay("credits", 1012, "FEAT_GOLD", 10);
        assertEquals("ok", byCredits.getStatus());
        assertEquals("active", byCredits.getAdStatus());
        // The credits payment charges the full fee of 10. The ITBM of 0.7 is 7% of it (10 × 0.07).
        // The 1e-9 delta absorbs floating-point rounding.
        assertEquals(10, byCredits.getAmount(), 0);
        assertEquals(0.7, byCredits.getItbm(), 1e-9);
        // A fresh methods request re-reads the balance: 50 − 10 = 40.
        assertEquals(40, ((AdPaymentResponse) call(new AdPaymentParser(), new AdPaymentRequest())).getPayments().get(0).getAmount(), 0);
    }

    @Test
    public void membershipsCreditPlansAndHistories() {
        // User plans are grouped by category. The first group is "autos", and its second plan is
        // AUTO_PRO, the membership bought below.
        UserPlansResponse plans = call(new UserPlansParser(), new UserPlansRequest());
        assertEquals("autos", plans.getPlans().get(0).getCategorySlug());
        assertEquals("AUTO_PRO", plans.getPlans().get(0).getCategoryPlans().get(1).getPlan());
        CreditPlansResult creditPlans = call(new CreditPlansParser(), new CreditPlansRequest());
        assertEquals(3, creditPlans.getOptions().size());

        // a membership paid with credits; then the balance is short for a highlight
        assertEquals("ok", ((AdPayResponse) call(new AdPayParser(), new PaymentRequest("AUTO_PRO", "credits", null))).getAdPay().getStatus());
        // The membership was sent as a PaymentRequest but parsed with AdPayParser. The user info
        // is re-read to show that the member plan changed on the server.
        assertEquals("AUTO_PRO", ((UserResult) call(new UserParser(), new UserInfoRequest())).getUser().getMemberPlan());
        // After the 49-credit membership the balance is 50 − 49 = 1, which is short of the fee of
        // 10, so the credits payment returns "error".
        assertEquals("error", pay("credits", 1012, "FEAT_GOLD", 10).getStatus());
        // Buying the CR50 package by card with a token stays pending. The credit history below
        // still shows a balance of 1, so no credits were added.
        assertEquals("pending", ((AdPayResponse) call(new AdPayParser(), new PaymentRequest("CR50", "stripe", "tok_visa"))).getAdPay().getStatus());
        // Going back to "free" sends the literal string "null" as the method and succeeds with no
        // payment.
        assertEquals("ok", ((AdPayResponse) call(new AdPayParser(), new PaymentRequest("free", "null", null))).getAdPay().getStatus());
        assertEquals("free", ((UserResult) call(new UserParser(), new UserInfoRequest())).getUser().getMemberPlan());

        PaymentHistoryResponse payments = call(new PaymentHistoryParser(), new PaymentHistoryRequest(1));
        // The first entry of payment-history page 1 is the 49-credit membership.
        assertEquals(49, payments.getPayments().get(0).getAmount(), 0);
        assertEquals(1, payments.getState().getCurrentPage());
        CreditHistoryResponse credits = call(new CreditHistoryParser(), new CreditHistoryRequest(1));
        // Credit history reports the remaining balance of 1 (50 − 49), and its first item is the
        // matching debit of 49.
        assertEquals(1, credits.getCredits(), 0);
        assertEquals(49, credits.getItems().get(0).getDebit(), 0);
    }
}
