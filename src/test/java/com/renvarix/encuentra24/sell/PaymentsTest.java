/*
 * Covers the ways a logged-in user pays: credits or card for a pending ad, buying credits by
 * deposit, the payment history and a membership change. Each test checks the screens and then
 * server("/user") or the ad's record. The credit checks start from a balance of 50. payPendingAd
 * is the shared first half of the pending-ad tests and leaves the payment methods on screen.
 */
package com.renvarix.encuentra24.sell;

import com.renvarix.encuentra24.profile.CreditPlansActivity;
import com.renvarix.encuentra24.testing.AppHost;
import com.renvarix.encuentra24.testing.LoggedInTestCase;
import com.renvarix.encuentra24.utils.LoginUtils;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paying for ads, credits, the payment history and the membership. */
public class PaymentsTest extends LoggedInTestCase {

    /**
     * Opens the pending tab and its ad's Pagar y activar, and returns once the Créditos method
     * shows, so callers can pick a method straight away.
     */
    private void payPendingAd() {
        host.tapText("Pendientes (1)");
        host.waitFor("the pending ad", () -> shows("Pagar y activar"));
        host.tapText("Pagar y activar");
        host.waitFor("the payment methods", () -> shows("Créditos"));
    }

    @Test
    public void aPendingAdIsPaidWithCreditsAndGoesLive() throws Exception {
        startLoggedIn();
        payPendingAd();
        // The pending ad's gold highlight is priced at $ 10.00.
        assertTrue(shows("Destacado oro (7 días)") && shows("$ 10.00"));
        host.tapText("Créditos");
        // With credits chosen, the balance shows before and after the charge: 50 and 40.
        assertTrue(shows("$ 50.00") && shows("$ 40.00"));
        host.tapText("Pagar");
        host.waitFor("the order", () -> shows("Aceptar"));
        // the device turns on the order screen: the order is not placed again
        host.settle();
        host.top().recreate();
        host.settle();
        host.tapText("Aceptar");

        assertEquals("ad active", server("/list?id=1012").getString("adstatus"));
        assertEquals("true", server("/list?id=1012").getString("featuredgold"));
        // The ad is live with featuredgold set, and 40 credits left show that 10 was charged only
        // once despite the recreate.
        assertEquals(40, server("/user").getInt("credits"));
    }

    @Test
    public void aCardNeedsAllItsFieldsAndIsNotChargedByTheUnpaidStandIn() throws Exception {
        startLoggedIn();
        payPendingAd();
        host.tapText("Tarjeta de crédito");
        host.tapText("Pagar");
        // Paying with no card details opens the required-fields dialog, which Aceptar closes.
        assertTrue(host.dialogTexts().contains("Rellene todos campos"));
        host.tapText("Aceptar");

        host.type("Número de tarjeta", "4242424242424242");
        host.type("Mes", "12");
        host.type("Anyo", "2030");
        host.type("CVC", "123");
        host.tapText("Pagar");
        // Even with every field filled in, the dialog reports the card payment as not done.
        assertTrue(host.dialogTexts().toString(), host.dialogTexts().contains("El pago con tarjeta no se ha realizado"));
        assertEquals("payment pending", server("/ad?filter=pending").getJSONArray("records").getJSONObject(0).getString("adstatus"));
        // The ad stays payment pending and the credits stay at 50, so the failed card attempt
        // charged nothing.
        assertEquals(50, server("/user").getInt("credits"));
    }

    @Test
    public void creditsAreBoughtByAnOrderThatWaitsForItsPayment() throws Exception {
        startLoggedIn();
        host.tapText("Creditos y pagos");
        host.tapText("Comprar creditos");
        host.tapText("Comprar");
        // The first Comprar opens the credit plans screen.
        assertTrue(host.top() instanceof CreditPlansActivity);

        host.tapText("50 Creditos");
        host.tapText("Comprar");
        host.waitFor("the payment methods", () -> shows("Depósito o transferencia"));
        // Credits cannot pay for credits, so that method is absent; 50 credits are priced at $
        // 45.00.
        assertTrue(!shows("Créditos") && shows("$ 45.00"));
        host.tapText("Depósito o transferencia");
        host.waitFor("the order", () -> shows("Pago pendiente"));

        // Paying by deposit leaves the order pending, so the balance stays at 50.
        assertEquals(50, server("/user").getInt("credits"));
    }

    @Test
    public void theHistoryListsPaymentsAndCreditMovements() {
        startLoggedIn();
        host.tapText("Creditos y pagos");
        host.tapText("Historial");
        host.waitFor("the payments", () -> shows("Destacado oro - anuncio 1001"));
        assertTrue(AppHost.visibleTexts(host.top()).toString(), shows("Total comprado") && shows("$ 60.00") && shows("50 creditos"));
        // Only the end of the row is matched; whatever comes before " - ID:" is not checked.
        assertTrue(AppHost.visibleTexts(host.top()).stream().anyMatch(text -> text.endsWith(" - ID:  - Compra de 60 créditos")));
    }

    @Test
    public void theMembershipIsUpgradedWithCreditsAndOnlyWithEnough() throws Exception {
        startLoggedIn();
        host.tapText("Creditos y pagos");
        host.tapText("Membresias");
        host.tapText("Profesional");
        host.tapText("Modificar membresia");
        host.tapText("Créditos");
        host.tapText("Pagar");
        host.waitFor("the order", () -> shows("Pago realizado"));
        host.tapText("Aceptar");
        assertEquals("AUTO_PRO", server("/user").getString("memberplan"));
        // The Pro plan took 49 credits: 50 down to 1.
        assertEquals(1, server("/user").getInt("credits"));
        // the job the payment scheduled brings the server's user to the device three minutes later
        assertEquals(50, LoginUtils.getInstance().getCurrentUser().getOriginalJSON().getInt("credits"));
        // passTime advances the main looper and runs each pending job whose minimum delay fits in
        // three minutes; the wait then sees the device's copy of the user reach 1 credit.
        host.passTime(TimeUnit.MINUTES.toMillis(3));
        host.waitFor("the user refreshed", () -> LoginUtils.getInstance().getCurrentUser().getOriginalJSON().optInt("credits") == 1);

        host.tapText("Membresias");
        host.tapText("Agente");
        host.tapText("Modificar membresia");
        host.tapText("Créditos");
        // The Agente plan would leave -58, so it costs 59 against the 1 credit left.
        assertTrue(shows("$ -58.00"));
        host.tapText("Pagar");
        host.waitFor("the refusal", () -> host.dialogTexts().contains("Error inesperado"));
        assertEquals("AUTO_PRO", server("/user").getString("memberplan"));
        // After the refusal, the plan and the credits stay as they were.
        assertEquals(1, server("/user").getInt("credits"));
    }
}
