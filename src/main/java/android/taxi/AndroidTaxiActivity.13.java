package android.taxi;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.IPayDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.dialog.TaxiBlokRideIdDialog;
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.model.SoftwareTaximeter;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragmentInterface;
import android.taxi.uifragments.DrivingMultipleCustomersFragment;
import android.taxi.uifragments.DrivingToTargetFragment;
import android.taxi.uifragments.FragmentActionBarTop;
import android.taxi.uifragments.GpsOffFragment;
import android.taxi.uifragments.HandlePhonecall;
import android.taxi.uifragments.LoginFragment;
import android.taxi.uifragments.MapFragment;
import android.taxi.uifragments.OnPauseFragment;
import android.taxi.uifragments.TargetPendingFragment;
import android.taxi.util.NetCabSettings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main activity; it implements the listener interfaces of its dialogs and fragments, so each of
 * them calls back into this one class. The fare dialog code below is shared by single rides
 * (idTarget null) and by rides with several customers per vehicle (idTarget set).
 */
public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener, CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener,
                                        NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface, LoginFragment.LoginFragmentInterface,
                                        TargetPendingFragment.TargetPendingFragmentInterface, DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface, DrivingFragmentInterface,
                                        LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener,
                                        UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener,
                                        DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener,
                                        EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener,
                                        MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

    private static final Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);
    // Delay in milliseconds after which the user counts as inactive and the UI is refreshed. Every
    // reschedule removes the pending callback first, so only one timer is ever queued.
    private static long ADVERTISEMENT_TIMEOUT = 7000;
    // Static, so it keeps its value across activity instances. When true, the fare dialog skips
    // preselecting the target's payment method. It is reset only when the fare dialog is closed
    // from its own buttons.
    public static boolean streetPickup = false;

    public static int selectedTheme;
    private TaxiDialog currentShowingDialog = null;
    Dialog dialog;
    TextView error;
    EditText etEnterTaxiFare, etVoucher;
    LinearLayout voucher_layout;
    Messenger mService = null;
    private Handler trackUserInactivity = new Handler();
    // Runs after ADVERTISEMENT_TIMEOUT. updateUI is posted to the UI thread because it touches
    // views.
    final Runnable trackUserInactivityRunnable = new Runnable() {
        public void run() {
            userInactive = true;
            runOnUiThread(() -> {
                updateUI();
            });
        }
    };

    private Target target = null;
    private boolean userInactive = false;

    private boolean taxiFarePopupDisplayed = false;  //used in onTaxiFare procedure to prevent showing the Taxi Fare dialog again if it is already on screen
    private boolean tripFarePopupDisplayed = false; //used in onTaxiFare procedure to prevent showing the Trip Fare dialog again if it is already on screen

    // Number of voucher entries added with the add button. It is reset to 0 each time the voucher
    // section is opened, and confirm reads entries with ids 100 + 1 up to 100 + vouchers.
    int vouchers = 0;
    // Set by the TextWatcher in onTextChanged and acted on in afterTextChanged, because the
    // Editable may only be changed in afterTextChanged.
    boolean deleteText = false;

    // Read once when the activity is created, so changing the setting takes effect only in a new
    // activity instance.
    boolean userPayingWithIPayRs = NetCabSettings.getEnableIPayRs();

    // Time in milliseconds when the trip fare popup was shown. Taps on its confirm area are
    // ignored until getTripFareDelay has passed since then.
    long tripFarePopupDisplayedAt = 0;

    // Show the dialog where the taxi fare is shown
    public void onTaxiFare(String idTarget) {

        // The first match wins: the iPay dialog, then the invoice dialog, then the editable fare
        // dialog, then the read-only trip fare display. The iPay route needs a client id above 0
        // and an e-mail containing '@'.
        if (userPayingWithIPayRs && target != null && target.getIdClient() > 0 &&
                !target.getCustomerEmail().equals("") && target.getCustomerEmail().contains("@")) {
            Log.d("AndroidTaxiActivity", "Starting iPay dialog for target ID:" + target.getIdTarget());

            currentShowingDialog = new IPayDialog(this, selectedTheme, target, (i, s) -> {
                try {
                    Log.d("AndroidTaxiActivity", "Sending taxi fare from iPay dialog for target ID:" + target.getIdTarget() +
                            ", payment method:" + i + ", taxi fare:" + s);

                    // Fare reaches the service through the same message code and argument order as
                    // the fare dialog's single-ride path: payment method in arg1, fare in arg2.
                    mService.send(Message.obtain(null, 21, i, formatTaxiFare(s)));
                } catch (RemoteException e) {
                    //ignore
                }
            });
            currentShowingDialog.show();

            // Returning here keeps the fare dialogs below from opening on top of the iPay dialog.
            return;
        }

        // Invoice dialog only when fiscal register and manual meter switching are on, the meter
        // status is not automated, and the product list has at least one item.
        if (NetCabSettings.getEnableFiscalRegister() && Model.getFiscalRegister() != null && Model.getProductList() != null && Model.getProductList().size() > 0 && NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized) {
            openInvoiceDialog(null, true);
        } else if (NetCabSettings.getEnableTaxiFareReport()) {
            dialog = new Dialog(this, selectedTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_taxi_fare);

            // When data entry while driving is allowed, the dialog can be cancelled and may be
            // created again while one is showing. Otherwise a second call returns while the first
            // is on screen.
            if (NetCabSettings.getDataWhenDriving()) {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
            } else if (!NetCabSettings.getEnableTaxiFareReport() || taxiFarePopupDisplayed) {
                return;
            }

            taxiFarePopupDisplayed = true;

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Opening the dialog counts as activity. The inactivity timer is restarted so it fires
            // ADVERTISEMENT_TIMEOUT from now.
            userInactive = false;
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            etEnterTaxiFare = dialog.findViewById(R.id.etTaxiFareAmount);
            // Some companies get a prefilled fare. Locale.UK forces '.' as the decimal separator
            // whatever the device locale, for example 12.5 becomes "12.50". Company 808
            // recalculates the software meter fare before reading it.
            if (NetCabSettings.getCompanyId() == 640) {
                etEnterTaxiFare.setText("");
                etEnterTaxiFare.append("20");
            } else if (NetCabSettings.getCompanyId() == 740 || NetCabSettings.getCompanyId() == 801) {
                etEnterTaxiFare.setText("");
                etEnterTaxiFare.append(String.format(Locale.UK, "%.2f", SoftwareTaximeter.GetFare()));
            } else if (NetCabSettings.getCompanyId() == 808 ) {
                etEnterTaxiFare.setText("");
                SoftwareTaximeter.recalculateFare();
                etEnterTaxiFare.append(String.format(Locale.UK, "%.2f", SoftwareTaximeter.GetFare()));
            }

            // Without price editing the field is not focusable, so the requestFocus at the end of
            // this branch fails and the keyboard is not forced open.
            if (!NetCabSettings.getEnablePriceEditing()) {
                etEnterTaxiFare.setFocusable(false);
            } else {
                etEnterTaxiFare.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        AndroidTaxiActivity.this.deleteText = false;
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // count == 1 means one character was inserted. If the text then begins
                        // with '0', the whole field is cleared, so a value can never start with
                        // zero. For example, typing "5" into "0" gives "05", which is cleared to
                        // "".
                        if (count == 1 && s.charAt(0) == '0') {
                            AndroidTaxiActivity.this.deleteText = true;
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (AndroidTaxiActivity.this.deleteText) {
                            // Clearing fires the watcher again with count 0, so deleteText goes
                            // back to false and this does not loop.
                            s.clear();
                        }
                    }
                });
            }

            Button btnConfirm = dialog.findViewById(R.id.btnConfirm);
            RadioGroup rG = dialog.findViewById(R.id.popup_taxi_fare_radioGroup);
            RadioButton rB0 = dialog.findViewById(R.id.popup_taxi_fare0);
            RadioButton rB1 = dialog.findViewById(R.id.popup_taxi_fare1);
            RadioButton rB2 = dialog.findViewById(R.id.popup_taxi_fare2);
            RadioButton rB3 = dialog.findViewById(R.id.popup_taxi_fare3);
            RadioButton rB4 = dialog.findViewById(R.id.popup_taxi_fare4);
            RadioButton rB5 = dialog.findViewById(R.id.popup_taxi_fare5);
            // Company 815 hides the typed amount and leaves only three enlarged payment buttons:
            // rB1, rB2 and rB5.
            if (NetCabSettings.getCompanyId() == 815) {
                etEnterTaxiFare.setVisibility(View.GONE);
                dialog.findViewById(R.id.tvTaxiFareCurrency).setVisibility(View.GONE);
                rB1.setTextSize(120f);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                rB1.setLayoutParams(params);

                rB2.setTextSize(120f);
                RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                rB2.setLayoutParams(params2);

                rB5.setTextSize(120f);
                RadioGroup.LayoutParams params5 = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                rB5.setLayoutParams(params5);

                rB0.setVisibility(View.GONE);
                rB3.setVisibility(View.GONE);
                rB4.setVisibility(View.GONE);
            }
            if (NetCabSettings.getCompanyId() == 670) {
                rB2.setVisibility(View.GONE);
                rB3.setVisibility(View.GONE);
            }

            // Choosing the voucher option shows the voucher entry. The fare stays editable only
            // when the target has no voucher price (NaN or 0); with a null target the fare field
            // is locked.
            rB4.setOnCheckedChangeListener((buttonView, isChecked) -> {
                LinearLayout voucherLayoutMainPopupFare = dialog.findViewById(R.id.voucher_layout_main_fare);

                if (isChecked) {
                    if (target != null && (Float.isNaN(target.getVoucherPrice()) || target.getVoucherPrice() == 0)) {
                        etEnterTaxiFare.setFocusable(true);
                    } else {
                        etEnterTaxiFare.setFocusable(false);
                    }
                    voucherLayoutMainPopupFare.setVisibility(View.VISIBLE);
                    voucher_layout = dialog.findViewById(R.id.voucher_layout);
                    error = dialog.findViewById(R.id.tvVoucherError);
                    vouchers = 0;
                    etVoucher = dialog.findViewById(R.id.voucher);
                    etVoucher.requestFocus();
                    ImageButton addButton = dialog.findViewById(R.id.add_voucher);
                    addButton.setOnClickListener(v -> addVoucher());
                } else {
                    voucherLayoutMainPopupFare.setVisibility(View.GONE);
                }
            });

            // This setting locks the order-form and voucher buttons (rB0, rB4) before any
            // preselection is made.
            if (NetCabSettings.getDisableVoucherAndOrderFormSelection()) {
                rB0.setClickable(false);
                rB4.setClickable(false);
            } else {
                rB0.setClickable(true);
                rB4.setClickable(true);
            }

            rB1.setClickable(true);
            rB2.setClickable(true);
            rB3.setClickable(true);
            // Default selection, kept when the payment method is 0, the ride is a street pickup,
            // or the method matches none of the cases below.
            rB1.setChecked(true);
            int paymentMethod;

            if (target != null) {
                streetPickup = target.getManualPickup();
            }

            // Payment method n preselects radio button n - 1, for example method 3 checks rB2.
            // With no target the method defaults to 1 (rB0).
            if (target == null) {
                paymentMethod = 1;
            } else {
                paymentMethod = target.getTypeOfPaymentNumber();
            }

            LinearLayout voucherLayoutMainPopupFare2 = dialog.findViewById(R.id.voucher_layout_main_fare);
            voucherLayoutMainPopupFare2.setVisibility(View.GONE);

            if (paymentMethod != 0 && !streetPickup) {
                if (paymentMethod == 1) {
                    rB0 = dialog.findViewById(R.id.popup_taxi_fare0);
                    rB0.setChecked(true);
                    // With selection locked, a preselected method 1 leaves rB0 checked and rB1 to
                    // rB4 unclickable. rB5 stays clickable.
                    if (NetCabSettings.getDisableVoucherAndOrderFormSelection()) {
                        rB1.setClickable(false);
                        rB2.setClickable(false);
                        rB3.setClickable(false);
                        rB4.setClickable(false);
                    }
                }

                if (paymentMethod == 2)
                    rB1.setChecked(true);

                if (paymentMethod == 3)
                    rB2.setChecked(true);

                if (paymentMethod == 4)
                    rB3.setChecked(true);

                // Company 815 hides rB4, so method 5 is not preselected there. This repeats the
                // rB4 listener's setup, because the listener may not fire when the group state
                // changes during setup.
                if (paymentMethod == 5 && NetCabSettings.getCompanyId() != 815) {
                    rB4.setChecked(true);
                    if (NetCabSettings.getDisableVoucherAndOrderFormSelection()) {
                        rB0.setClickable(false);
                        rB1.setClickable(false);
                        rB2.setClickable(false);
                        rB3.setClickable(false);
                        rB4.setClickable(false);
                    }
                    LinearLayout voucherLayoutMainPopupFare = dialog.findViewById(R.id.voucher_layout_main_fare);

                    if (target != null && (Float.isNaN(target.getVoucherPrice()) || target.getVoucherPrice() == 0)) {
                        etEnterTaxiFare.setFocusable(true);
                    } else {
                        etEnterTaxiFare.setFocusable(false);
                    }

                    voucherLayoutMainPopupFare.setVisibility(View.VISIBLE);
                    voucher_layout = dialog.findViewById(R.id.voucher_layout);
                    error = dialog.findViewById(R.id.tvVoucherError);
                    vouchers = 0;
                    etVoucher = dialog.findViewById(R.id.voucher);
                    etVoucher.requestFocus();
                    ImageButton addButton = dialog.findViewById(R.id.add_voucher);
                    addButton.setOnClickListener(v -> addVoucher());
                }

                if (paymentMethod == 6)
                    rB5.setChecked(true);
            }

            btnConfirm.setOnClickListener(v -> {
                // The fare is handled as hundredths of the currency unit: the minimum check and
                // the trip record both use fare / 100.
                int fare = formatTaxiFare(etEnterTaxiFare.getText().toString().trim());
                int paymentMethod1;
                int checkedRadioButtonId = rG.getCheckedRadioButtonId();
                // The inverse of the preselection mapping: rB0..rB5 give methods 1..6, and no
                // selection gives -1.
                switch (checkedRadioButtonId) {
                    case R.id.popup_taxi_fare0:
                        paymentMethod1 = 1;
                        break;
                    case R.id.popup_taxi_fare1:
                        paymentMethod1 = 2;
                        break;
                    case R.id.popup_taxi_fare2:
                        paymentMethod1 = 3;
                        break;
                    case R.id.popup_taxi_fare3:
                        paymentMethod1 = 4;
                        break;
                    case R.id.popup_taxi_fare4:
                        paymentMethod1 = 5;
                        break;
                    case R.id.popup_taxi_fare5:
                        paymentMethod1 = 6;
                        break;
                    default:
                        paymentMethod1 = -1;
                }
                if (fare > 0) {
                    // Minimum fare of 20 whole units applies only to multi-customer rides. Integer
                    // division means 1999 gives 19 and is rejected, while 2000 is accepted.
                    if (idTarget != null && NetCabSettings.getEnableMultipleCustomerPerVehicle() && fare / 100 < 20) { //minimum fare
                        Toast.makeText(getApplicationContext(), String.format(getResources().getString(R.string.lowest_allowed_fare_format), 20, NetCabSettings.getCurrency()), Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        if (paymentMethod1 != 5) {
                            // Single ride: fare and method go to the service. Multi-customer ride:
                            // message 46 is sent and an end-ride request carrying the trip record
                            // goes to the server. idTarget must be a decimal integer string for
                            // Integer.valueOf.
                            if (idTarget == null) {
                                mService.send(Message.obtain(null, 21, paymentMethod1, fare));
                            } else {
                                mService.send(Message.obtain(null, 46));
                                TripRecord tripRecord = new TripRecord();
                                tripRecord.setExtraFare(tripRecord.getFare());
                                tripRecord.setFare("" + fare / 100);
                                tripRecord.setPaymentMethod("" + paymentMethod1);
                                tripRecord.setIdTarget(idTarget);
                                tripRecord.setHiredDistance(String.valueOf(SoftwareTaximeter.getDistanceTravelled()));
                                addLog("MSG_SET_FARE_AND_PAYMETHOD, sendTripRecordToServer");
                                DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideRequest dcpm = new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersEndRideRequest(getAndroidId());
                                android.taxi.meterinterface.TripRecord = tripRecord;
                                dcpm.IdTarget = Integer.valueOf(idTarget);
                                sendMessageToServer(dcpm.ToJsonString());
                            }
                        } else {
                            // Voucher codes are joined with "&&" and the trailing separator is
                            // dropped. For example "A" and "B" give "A&&B&&", which becomes
                            // "A&&B". With no added vouchers, the text of the fare field is used
                            // as the coupon.
                            String coupon = "";
                            if (vouchers > 0) {
                                for (int i = 1; i <= vouchers; i++) {
                                    TextView tv = dialog.findViewById(100 + i);
                                    if (tv != null)
                                        coupon += tv.getText().toString() + "&&";
                                }
                            } else {
                                TextView tv = dialog.findViewById(R.id.etTaxiFareAmount);
                                if (tv != null) {
                                    coupon = tv.getText().toString() + "&&";
                                }
                            }
                            String showCoupon = coupon.substring(0, coupon.length() - 2);
                            if(idTarget == null) {
                                mService.send(Message.obtain(null, 21, paymentMethod1, fare, showCoupon));
                            } else {
                                mService.send(Message.obtain(null, 46));
                                TripRecord tripRecord = new TripRecord();
                                tripRecord.setExtraFare(tripRecord.getFare());
                                tripRecord.setCoupon("" + showCoupon);
                                tripRecord.setFare("" + fare / 100);
                                tripRecord.setPaymentMethod("" + paymentMethod1);
                                tripRecord.setIdTarget(idTarget);
                                tripRecord.setHiredDistance(String.valueOf(SoftwareTaximeter.getDistanceTravelled()));
                                addLog("MSG_SET_FARE_AND_PAYMETHOD, sendTripRecordToServer");
                                DriverCommunicationProtocolMessage.DCPMMultipleCustomersEndRideRequest dcpm = new DriverCommunicationProtocolMessage().new DCPMMultipleCustomersEndRideRequest(getAndroidId());
                                android.taxi.meterinterface.TripRecord = tripRecord;
                                dcpm.IdTarget = Integer.valueOf(idTarget);
                                sendMessageToServer(dcpm.ToJsonString());
                            }
                        }
                        // Card payment (method 3) with Moneta enabled launches the external POS
                        // app by package name; company 815 reads that name from the
                        // "pos_preference" preference. If the package has no launch intent,
                        // nothing is started.
                        if (NetCabSettings.getEnableMoneta()) {
                            if (paymentMethod1 == 3) {
                                PackageManager packageManager = getPackageManager();
                                String mposString = "com.hsl.moneta";
                                if (NetCabSettings.getCompanyId() == 815) {
                                    SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                                    mposString = p.getString("pos_preference", "droidmentor.bnv_with_viewpager");
                                }
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage(mposString);
                                    if (i != null) {
                                        startActivity(i);
                                        if (NetCabSettings.getStayInBackgroundIfMposOpened()) {
                                            NetCabService.mPosAppIsOpened = true;
                                        }
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    NetCabService.mPosAppIsOpened = false;
                                }
                            }
                        }

                    } catch (NullPointerException e) {
                        // mService is null until the activity is bound to the service. The catch
                        // also ends the rest of this try block, including the POS launch.
                        Log.e("AndroidTaxiActivity", "Activity not yet attached to service");
                        e.printStackTrace();
                    } catch (RemoteException e) {
                        //ignore
                    }
                    // Sent only for single-customer rides while still driving to the target.
                    if (Model.getDriverState() == Model.DriverState.DrivingToTarget && !NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                        sendMessageToServer("$H" + getAndroidId() + "*");
                    }


                    // Show confirm payment dialog
                    if (NetCabSettings.getEnablePaymentFinishedConfirmationDialog()) {
                        ConfirmPaymentDialog confirmPaymentDialog = new ConfirmPaymentDialog();
                        confirmPaymentDialog.setStyle(selectedTheme, R.style.Theme_AppCompat_DayNight_Dialog);
                        confirmPaymentDialog.setDialogToClose(dialog);
                        confirmPaymentDialog.show(getSupportFragmentManager(), "ConfirmPaymentDialog");
                    } else {
                        dialog.dismiss();
                        taxiFarePopupDisplayed = false;
                        streetPickup = false;

                        // Manual meter switching, or connection mode 2, requires the meter to be
                        // set back to ForHireManual by the app.
                        if (NetCabSettings.getEnableTaximeterManualSwitch() || NetCabSettings.getConnectionMode() == 2) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                        }
                    }
                } else {
                    // zero fare: payment methods 1, 3, 5 and 6 have their own handling
                    if (paymentMethod1 == 1 || paymentMethod1 == 3 || paymentMethod1 == 5 || paymentMethod1 == 6) {
                        if (paymentMethod1 == 3) {
                            if (NetCabSettings.getCompanyId() == 815){
                                PackageManager packageManager = getPackageManager();
                                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
                                String mposString = p.getString("pos_preference", "droidmentor.bnv_with_viewpager");
                                try {
                                    Intent i = packageManager.getLaunchIntentForPackage(mposString);
                                    if (i != null) {
                                        startActivity(i);
                                        if (NetCabSettings.getStayInBackgroundIfMposOpened()) {
                                            NetCabService.mPosAppIsOpened = true;
                                        }
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    NetCabService.mPosAppIsOpened = false;
                                }
                                // Here the confirmation dialog is skipped while the meter reports
                                // a payment in progress.
                                if (NetCabSettings.getEnablePaymentFinishedConfirmationDialog()
                                        && TaxiMeterInterface.getMeterStatus() != SetMeterStatus.MeterStatus.PaymentInProgress) {
                                    ConfirmPaymentDialog confirmPaymentDialog = new ConfirmPaymentDialog();
                                    confirmPaymentDialog.setStyle(selectedTheme, R.style.Theme_AppCompat_DayNight_Dialog);
                                    confirmPaymentDialog.setDialogToClose(dialog);
                                    confirmPaymentDialog.show(getSupportFragmentManager(), "ConfirmPaymentDialog");
                                }
                            }
                        }
                        if (paymentMethod1 == 6 && target != null) {
                            // Dispatch type 0 asks for a ride id for the first job in the list
                            // instead of closing the dialog.
                            if (target.getDispatchType() != 0) {
                                // When the taximeter drives this dialog, the ride has to be ended
                                // on the meter while a payment is in progress during Driving.
                                if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter() &&
                                        !NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() &&
                                        TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress &&
                                        Model.getDriverState() == Model.DriverState.Driving) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.use_taximeter_to_end_ride), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (Model.getDriverState() == Model.DriverState.DrivingToTarget && !NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                                        sendMessageToServer("$H" + getAndroidId() + "*");
                                    }
                                    dialog.dismiss();
                                    taxiFarePopupDisplayed = false;
                                    streetPickup = false;
                                    // Set to true immediately, unlike the opening path, so the UI
                                    // counts as inactive right after close. The timer is still
                                    // restarted.
                                    userInactive = true;
                                    trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                                    trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

                                    if (NetCabSettings.getEnableTaximeterManualSwitch() || NetCabSettings.getConnectionMode() == 2) {
                                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                                    }
                                }
                            } else { // dispatch type 0: ride id dialog
                                new TaxiBlokRideIdDialog(this, selectedTheme,
                                        R.layout.dialog_taxi_blok_ride_id, true,
                                        this, Model.getMyJobsAtPosition(0).getIdTarget());
                            }
                        }
                    } else if (NetCabSettings.getOpenTaxiFareDialogFromTaximeter() &&
                            !NetCabSettings.getOpenTaxiFareDialogOnTaximeterForHireSignal() &&
                            TaxiMeterInterface.getMeterStatus() == SetMeterStatus.MeterStatus.PaymentInProgress &&
                            Model.getDriverState() == Model.DriverState.Driving) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.use_taximeter_to_end_ride), Toast.LENGTH_SHORT).show();
                    } else {
                        if (Model.getDriverState() == Model.DriverState.DrivingToTarget && !NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                            sendMessageToServer("$H" + getAndroidId() + "*");
                        }
                        dialog.dismiss();
                        taxiFarePopupDisplayed = false;
                        streetPickup = false;
                        userInactive = true;
                        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

                        if (NetCabSettings.getEnableTaximeterManualSwitch() || NetCabSettings.getConnectionMode() == 2) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                        }
                    }
                }
            });

            dialog.show();

            // Covers every way the dialog closes, including dismissal by the confirmation dialog
            // and outside taps when the dialog is cancellable.
            dialog.setOnDismissListener(dialog1 -> {
                taxiFarePopupDisplayed = false;
                userInactive = true;

                trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
                hideKeyboard(this);
            });
            if (NetCabSettings.getRequestFocusOnEnterTaxiFare()) {
                if (etEnterTaxiFare.requestFocus()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Forces the soft keyboard because focus alone does not open it on every
                        // device.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
                    }
                }
            }
        } else if (NetCabSettings.getEnableTripFareDisplay()) {
            // display total fare, discount and final fare
            TaxiMeterInterface.log("tripFarePopupDisplayed:" + tripFarePopupDisplayed);
            // Only one trip fare popup at a time. It cannot be cancelled, so only the confirm area
            // or the dismiss listener clears this flag.
            if (tripFarePopupDisplayed) {
                return;
            }
            dialog = new Dialog(this, R.style.Theme_Dialog_Light);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_trip_fare);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            userInactive = false;
            trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
            trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
            etEnterTaxiFare = dialog.findViewById(R.id.etTaxiFareAmount);

            LinearLayout llTripFareConfirm = dialog.findViewById(R.id.llTripFareConfirm);
            int discount = NetCabSettings.getTripFareDiscount();

            String totalValue = TripRecord.totalFare;
            String finalValue = TripRecord.finalFare;

            TaxiMeterInterface.log("totalValue:" + totalValue);
            TaxiMeterInterface.log("finalValue:" + finalValue);
            // If the final fare is null or the text "null", nothing is shown and the flag stays
            // false, so the next call tries again.
            if (finalValue != null && !"null".equals(finalValue)) {
                try {
                    // Both values are shown with two decimals. If parsing fails, the raw strings
                    // are shown, although finalValue may already have been formatted.
                    float fl = Float.parseFloat(finalValue);
                    finalValue = String.format(Locale.UK, "%.2f", fl);
                    fl = Float.parseFloat(totalValue);
                    totalValue = String.format(Locale.UK, "%.2f", fl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                TextView tvTotal = dialog.findViewById(R.id.totalPrice);
                tvTotal.setText(String.format("%s %s", totalValue, NetCabSettings.getCurrency()));
                TextView tvDiscount = dialog.findViewById(R.id.discount);
                // For example, a discount of 10 is shown as "-10%".
                tvDiscount.setText(String.format("-%s%%", String.valueOf(discount)));
                TextView tvFinal = dialog.findViewById(R.id.finalPrice);
                tvFinal.setText(String.format("%s %s", finalValue, NetCabSettings.getCurrency()));

                // With no discount, only the final price is shown. Otherwise the total is struck
                // through above it.
                if (discount == 0) {
                    LinearLayout llDiscount = dialog.findViewById(R.id.lldiscount);
                    LinearLayout llTotal = dialog.findViewById(R.id.lltotalPrice);
                    llDiscount.setVisibility(View.GONE);
                    llTotal.setVisibility(View.GONE);
                } else {
                    tvTotal.setPaintFlags(tvTotal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                llTripFareConfirm.setOnClickListener(view -> {
                    // Taps are ignored until the delay has passed. For example, with a delay of
                    // 3000 ms a tap 2 s after showing does nothing.
                    if (tripFarePopupDisplayedAt + NetCabSettings.getTripFareDelay() > System.currentTimeMillis()) {
                        return;
                    }
                    dialog.dismiss();
                    tripFarePopupDisplayed = false;

                    userInactive = true;
                    trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                    trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
                });

                tripFarePopupDisplayed = true;
                tripFarePopupDisplayedAt = System.currentTimeMillis();
                dialog.show();

                dialog.setOnDismissListener(dialog1 -> {
                    tripFarePopupDisplayed = false;
                    userInactive = true;

                    trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
                    trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
                });
            } else {
                TaxiMeterInterface.log("on return popup, finalValue=" + finalValue);
            }
        }

    }
}
