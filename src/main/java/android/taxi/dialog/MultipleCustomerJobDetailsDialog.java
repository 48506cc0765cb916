/*
 * Shows one target of a multi-customer job and turns each row tap into a call on the supplied
 * listener, after which the dialog closes. The constructor only stores the target, the listener
 * and the no-customer flag. onCreate then finds the views, and onAttachedToWindow fills in the
 * address, enables or disables rows by the target's status and wires the click handlers. The
 * handlers use the views found in onCreate, so onCreate has to run before the window is attached.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.Target;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MultipleCustomerJobDetailsDialog extends TaxiDialog {

    private MultipleCustomerJobDetailListener _callback;
    private LinearLayout llNoCustomer, llChangeDestination, llEndRide, llNavigation;
    private ImageButton ibNoCustomer, ibEndRide;
    private TextView tvJobAddress;

    private Button btnClose;

    private Target _target;
    /**
     * Decides whether the no-customer row can be chosen when the status is not 3; at status 3 that
     * row is always disabled.
     */
    private boolean _canRequestNoCustomer;

    public MultipleCustomerJobDetailsDialog(Context context, int themeResId, boolean isCancelable, Target target, MultipleCustomerJobDetailListener listener, boolean canRequestNoCustomer) {
        super(context, themeResId, R.layout.dialog_multiple_customers_job_details, isCancelable, TaxiDialogType.MultipleCustomJobDetails);
        _target = target;
        _callback = listener;
        _canRequestNoCustomer = canRequestNoCustomer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llNoCustomer = (LinearLayout) findViewById(R.id.llNoCustomer);
        llChangeDestination = (LinearLayout) findViewById(R.id.llChangeDestination);
        llEndRide = (LinearLayout) findViewById(R.id.llEndRide);
        llNavigation = (LinearLayout) findViewById(R.id.llNavigation);
        ibNoCustomer = (ImageButton) findViewById(R.id.ibNoCustomer);
        ibEndRide = (ImageButton) findViewById(R.id.ibEndRide);
        tvJobAddress = (TextView) findViewById(R.id.tvJobAddress);
        btnClose = (Button) findViewById(R.id.btnClose);
    }

    public void onAttachedToWindow() {

        super.onAttachedToWindow();

        // Runs on every attach, so showing the dialog again re-reads the target's address and
        // status instead of keeping the earlier row states.
        tvJobAddress.setText(_target.getAddress());
        // status 3: customer is on board, so ending the ride is allowed and "no customer" is not
        if (_target.getStatus() == 3) {
            llNoCustomer.setEnabled(false);
            ibNoCustomer.setImageResource(R.drawable.ic_report_problem_black_24dp);
            llEndRide.setEnabled(true);
            ibEndRide.setImageResource(R.drawable.ic_monetization_on_orange_24dp);
        } else {
            if (_canRequestNoCustomer) {
                llNoCustomer.setEnabled(true);
                ibNoCustomer.setImageResource(R.drawable.ic_report_problem_orange_24dp);
            } else {
                llNoCustomer.setEnabled(false);
                ibNoCustomer.setImageResource(R.drawable.ic_report_problem_black_24dp);
            }
        }

        // This check is separate from the one above. Statuses below 3 disable ending the ride,
        // while statuses above 3 leave llEndRide as the layout set it, because neither branch
        // touches it. Example: at status 2 end ride is disabled and no customer depends on
        // _canRequestNoCustomer; at status 4 only the no-customer row is set.
        if (_target.getStatus() < 3) {
            llEndRide.setEnabled(false);
            ibEndRide.setImageResource(R.drawable.ic_monetization_on_black_24dp);
        }

        // Every action hands the same _target back and then dismisses; _callback is used without a
        // null check, so a listener must be supplied.
        llNoCustomer.setOnClickListener(view -> {
            _callback.onNoCustomer(_target);
            dismiss();
        });

        llChangeDestination.setOnClickListener(view -> {
            _callback.onChangeDestination(_target);
            dismiss();
        });

        llEndRide.setOnClickListener(view -> {
            _callback.onEndJob(_target);
            dismiss();
        });

        llNavigation.setOnClickListener(view -> {
            _callback.onNavigation(_target);
            dismiss();
        });

        btnClose.setOnClickListener(view -> dismiss());

    }

    /**
     * Implemented by the caller; each method receives the target the dialog was built with.
     */
    public interface MultipleCustomerJobDetailListener {
        void onNoCustomer(Target target);
        void onChangeDestination(Target target);
        void onEndJob(Target target);
        void onNavigation(Target target);
    }

}
