/*
 * Shows a cancelable payment reminder with the given text and a close button, and wires its views
 * straight from the constructor.
 */
package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.widget.Button;
import android.widget.TextView;

public class PaymentReminderDialog extends TaxiDialog {

    private String message;

    public PaymentReminderDialog(Context context, int themeResId, String message) {
        super(context, themeResId, R.layout.dialog_payment_reminder, true, TaxiDialogType.PaymentReminderDialog);
        this.message = message;
        setUpViews();
    }

    /**
     * Called from the constructor right after the message is stored, so the text is set once and
     * not refreshed later.
     */
    private void setUpViews() {
        ((TextView) findViewById(R.id.tvPaymentDetailMessage)).setText(message);
        ((Button) findViewById(R.id.btnClose)).setOnClickListener(view -> dismiss());
    }

}
