package android.taxi.dialog;

import android.content.Context;
import android.taxi.R;
import android.taxi.service.webservice.SendMessageTask;

/**
 * Shows itself while a web-service request runs. Back cancels the request, so its listener is
 * not called; SendMessageTask dismisses the dialog when the request ends.
 */
public class IndeterminateProgressDialog extends TaxiDialog {

    public IndeterminateProgressDialog(Context context, int dialogThemeId, final SendMessageTask task) {
        super(context, dialogThemeId, R.layout.dialog_indeterminate_progress, false, TaxiDialogType.LoadingDialog);
        setCancelable(true);
        setOnCancelListener(dialog -> task.cancel(true));
    }

}//End of class
