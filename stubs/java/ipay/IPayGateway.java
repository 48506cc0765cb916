/*
 * Stand-in for the iPay card payment gateway, a billing service that can't be had here. It takes
 * no money and answers every payment unpaid (declined), so the app's own code runs on to its log
 * and its fare.
 */
package ipay;

public class IPayGateway {

    /** Response code of a paid payment. */
    public static final String APPROVED = "00";
    /** Response code of a declined payment: the only answer of this stand-in. */
    public static final String DECLINED = "05";

    public interface PaymentListener {
        void onPaymentResult(String responseCode);
    }

    /** Charges amount to the card of the client with this e-mail, through the company's gateway code. */
    public static void pay(String gatewayCode, String customerEmail, double amount, PaymentListener listener) {
        listener.onPaymentResult(DECLINED);
    }
}
