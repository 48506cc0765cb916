/*
 * Base dialog for the app's popups: the constructor picks a light or night dialog style, with
 * large or small buttons, inflates the given layout, dims what lies behind it and stretches
 * full-screen dialogs to the whole window. It then shows itself at once, unless the driver is
 * driving and dialogs during rides are turned off; a few types are exempt from that rule. The
 * show() and dismiss() overrides write a static map keyed by dialog type. That map stops two
 * dialogs of the same type from being on screen together, across all instances.
 */
package android.taxi.dialog;

import android.content.Context;
import android.preference.PreferenceManager;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import java.util.HashMap;

public class TaxiDialog extends AppCompatDialog {
    @SuppressWarnings("unused")
    private final static String TAG = "TaxiDialog";


    public enum TaxiDialogType{
        LastOrders,
        CallHistory,
        ContactList,
        DriverList,
        AddressSignup,
        Invoice,
        SendSMS,
        StandInfo,
        ZoneInfo,
        FuelRefill,
        ShiftReport,
        TripInfo,
        AuctionList,
        ContactInfo,
        ZoneSignup,
        MultipleCustomJobDetails,
        ChooseLogoutEndShift,
        Help,
        AuctionDetail,
        DriverDispatchTypes,
        WebHelp,
        ChangeDriverCategories,
        LoadingDialog,
        StandSignUpDialog,
        TargetDetail,
        PaymentReminderDialog,
        InterventionDialog,
        FiscalUnlockDialog,
        CancelCustomerReasonDialog,
        IPayDialog,
        TaxiBlokDialog,
        LogIn,
        LogOut,

    }
    public TaxiDialogType dialogType;

    /**
     * Shared by every instance. It maps each type to whether a dialog of that type is showing; a
     * type with no entry counts as not showing.
     */
    static private HashMap<TaxiDialogType, Boolean> mShowingDialogs = new HashMap<>();

    public TaxiDialog(Context context, int theme, int layout, boolean isFullScreen, TaxiDialogType dialogType) {
        // The style comes from the enable_large_buttons preference, which defaults to true, and
        // from AndroidTaxiActivity.selectedTheme: 0 picks a light style and any other value a
        // night style.
        super(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_large_buttons", true)
                ? (AndroidTaxiActivity.selectedTheme == 0 ? R.style.Theme_Dialog_Light : R.style.Theme_Dialog_Night)
                : (AndroidTaxiActivity.selectedTheme == 0 ? R.style.Theme_Dialog_Light_SmallButtons : R.style.Theme_Dialog_Night_SmallButtons));

        Log.d(TAG, "TaxiDialog");

        this.dialogType = dialogType;
        // Only full-screen dialogs can be cancelled with the back key.
        setCancelable(isFullScreen);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.dimAmount = 0.7f;
        // fullscreen dialog
        if (isFullScreen) {
            params.width = -1; // ViewGroup.LayoutParams.MATCH_PARENT
            params.height = -1; // ViewGroup.LayoutParams.MATCH_PARENT
        }
        getWindow().setAttributes(params);
        // While driving, the dialog opens only if the setting allows dialogs during a ride or its
        // type is Invoice, AddressSignup, AuctionList, TripInfo, ContactInfo or SendSMS. Otherwise
        // it is built but stays hidden.
        boolean canLoadDialog = Model.getDriverState() != Model.DriverState.Driving || NetCabSettings.getEnableDialogsFragmentsDuringRide()
                || dialogType == TaxiDialogType.Invoice || dialogType == TaxiDialogType.AddressSignup || dialogType == TaxiDialogType.AuctionList
                || dialogType == TaxiDialogType.TripInfo || dialogType == TaxiDialogType.ContactInfo
                || dialogType == TaxiDialogType.SendSMS;

        if(canLoadDialog){
            // A LogOut dialog is built but stays hidden until show() is called on it.
            if(dialogType != TaxiDialogType.LogOut){
                show();
            }
            if (isFullScreen) {
                // -1 is MATCH_PARENT; the full size is applied to the window again after show().
                getWindow().setLayout(-1, -1);
            }
        }
    }

    @Override
    public void show() {
        if (isDialogOpen(dialogType)) {
            // dialog of same type is shown
            return;
        }
        // For company id 490, an auction list is not shown while an SMS dialog is open.
        if(NetCabSettings.getCompanyId() == 490 && isDialogOpen(TaxiDialogType.SendSMS) && dialogType == TaxiDialogType.AuctionList){
            return;
        }
        // Marks this type as showing, so later dialogs of the same type return early until
        // dismiss() clears the flag.
        mShowingDialogs.put(dialogType, true);
        super.show();
    }

    private boolean isDialogOpen(TaxiDialogType dialogType){
        if (!mShowingDialogs.containsKey(dialogType)) {
            return false;
        }
        return mShowingDialogs.get(dialogType);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the flag lets the next dialog of this type show.
        mShowingDialogs.put(dialogType, false);
    }



}
