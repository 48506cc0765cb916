/*
 * Asks the user to choose between logging out and ending the shift, reports the choice to the
 * listener as 0 for logout or 1 for end shift, then dismisses. The buttons are found in onCreate
 * and wired in onAttachedToWindow, which runs after onCreate, so both are set by then.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.widget.Button;

public class ChooseLogoutEndShiftDialog extends TaxiDialog {

    /**
     * Must be non-null, since both button handlers call it before dismissing.
     */
    private ChooseLogoutEndShiftDialogListener _callback;

    private Button btnLogout;
    private Button btnEndShift;

    public ChooseLogoutEndShiftDialog(Context context, int dialogThemeId, boolean isCancelable,
                                      ChooseLogoutEndShiftDialogListener logoutShiftEndShiftCallback) {
        super(context, dialogThemeId, R.layout.dialog_choose_logout_end_shift, isCancelable, TaxiDialogType.ChooseLogoutEndShift);
        this._callback = logoutShiftEndShiftCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnLogout = findViewById(R.id.btnLogout);
        btnEndShift = findViewById(R.id.btnEndShift);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        btnLogout.setOnClickListener(view -> {
            // 0 means logout; the end-shift button below sends 1.
            _callback.isLogoutOrEndShift(0);
            ChooseLogoutEndShiftDialog.this.dismiss();
        });
        btnEndShift.setOnClickListener(view -> {
            _callback.isLogoutOrEndShift(1);
            ChooseLogoutEndShiftDialog.this.dismiss();
        });
    }

    public interface ChooseLogoutEndShiftDialogListener {
        void isLogoutOrEndShift(int logoutOrEndShift);
    }

}//End of class
