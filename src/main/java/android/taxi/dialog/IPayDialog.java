package android.taxi.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.taxi.service.webservice.SendMessageTask;
import android.taxi.service.webservice.request.WritePaymentGatewayDriverLog;
import android.widget.EditText;
import android.widget.TextView;

import ipay.IPayGateway;

/**
 * Card payment of the fare through the company's iPay gateway, for a job whose client has an
 * e-mail. Each answer of the gateway is written to the payment gateway driver log. A paid fare
 * goes to the listener as payment method 6 (iPay); after a decline the driver may take the fare
 * in cash, method 2. The dialog can't be cancelled: it ends with a payment method.
 */
public class IPayDialog extends TaxiDialog {

    public interface IIPayResult {
        void onIPayResult(int paymentMethod, String fare);
    }

    private static final int PAYMENT_METHOD_CASH = 2;
    private static final int PAYMENT_METHOD_IPAY = 6;

    private IIPayResult callback;
    private Target target;
    private EditText etFare;
    private TextView tvStatus;


    public IPayDialog(Context context, int dialogThemeId, Target target, final IIPayResult callback) {
        super(context, dialogThemeId, R.layout.dialog_ipay, false, TaxiDialogType.IPayDialog);
        this.callback = callback;
        this.target = target;
        setUpViews();
    }

    private void setUpViews() {
        ((TextView) findViewById(R.id.tvIPayCustomerEmail)).setText(target.getCustomerEmail());
        etFare = findViewById(R.id.etIPayFare);
        tvStatus = findViewById(R.id.tvIPayStatus);
        findViewById(R.id.btnIPayPay).setOnClickListener(view -> {
            String fare = etFare.getText().toString().trim();
            if (fare.length() == 0) {
                return;
            }
            final double amount;
            try {
                amount = Double.parseDouble(fare.replace(',', '.'));
            } catch (NumberFormatException e) {
                return;
            }
            IPayGateway.pay(Model.getIPayGatewayCode(), target.getCustomerEmail(), amount, responseCode -> {
                writeLog(amount, responseCode);
                if (IPayGateway.APPROVED.equals(responseCode)) {
                    finish(PAYMENT_METHOD_IPAY, fare);
                } else {
                    tvStatus.setText(getContext().getString(R.string.ipayDeclinedFormat, responseCode));
                }
            });
        });
        findViewById(R.id.btnIPayCash).setOnClickListener(view -> {
            String fare = etFare.getText().toString().trim();
            if (fare.length() > 0) {
                finish(PAYMENT_METHOD_CASH, fare);
            }
        });
    }

    private void writeLog(double amount, String responseCode) {
        WritePaymentGatewayDriverLog log = new WritePaymentGatewayDriverLog();
        log.UnitId = Model.getUnitId();
        log.IdTarget = target.getIdTargetInt();
        log.PaymentAmount = amount;
        log.ResponseCode = responseCode;
        new SendMessageTask(null, getContext(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, log);
    }

    private void finish(int paymentMethod, String fare) {
        callback.onIPayResult(paymentMethod, fare);
        dismiss();
    }

}//End of class
