package android.taxi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.dialog.BreakdownDialog;
import android.taxi.dialog.CabOrderDialog;
import android.taxi.dialog.CancelCustomerDialog;
import android.taxi.dialog.ConfirmPaymentDialog;
import android.taxi.dialog.CustomerHandledDialog;
import android.taxi.dialog.DriverArrayAdapter;
import android.taxi.dialog.EndPauseDialog;
import android.taxi.dialog.EndRideDialog;
import android.taxi.dialog.FiscalUnlockDialog;
import android.taxi.dialog.JobAcceptDialog;
import android.taxi.dialog.JobDeleteDialog;
import android.taxi.dialog.LoginDialog;
import android.taxi.dialog.LogoutDialog;
import android.taxi.dialog.MasterDialog;
import android.taxi.dialog.NoCustomerDialog;
import android.taxi.dialog.SOSClearDialog;
import android.taxi.dialog.StartPauseDialog;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
import android.taxi.service.NetCabService;
import android.taxi.uifragments.AdvertisementFragmentInterface;
import android.taxi.uifragments.AvailableFragmentInterface;
import android.taxi.uifragments.BluetoothConnectingFragment;
import android.taxi.uifragments.CallCenterTabFragment;
import android.taxi.uifragments.DrivingFragment;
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.PopupWindowCompat;

import java.io.File;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity
        extends AppCompatActivity
        implements CancelCustomerDialog.CancelCustomerDialogListener,
        CustomerHandledDialog.CustomerHandledDialogListener,
        LoginDialog.LoginDialogListener,
        NoCustomerDialog.NoCustomerDialogListener,
        BreakdownDialog.BreakdownDialogListener,
        AdvertisementFragmentInterface,
        LoginFragment.LoginFragmentInterface,
        TargetPendingFragment.TargetPendingFragmentInterface,
        DrivingToTargetFragment.DrivingToTargetInterface,
        AvailableFragmentInterface,
        DrivingFragmentInterface,
        LogoutDialog.LogoutDialogListener,
        DownloadVersionUpgradeInterface,
        GpsOffFragment.GPSOffInterface,
        BluetoothConnectingFragment.BluetoothFragmentInterface,
        TargetAcceptanceTimer.TargetAcceptanceTimerListener,
        UpdateMonitoring.UpdateMonitoringListener,
        Model.ModelInterface,
        AuctionArrayInterface,
        AuctionDetailInterface,
        HandlePhonecall.HandlePhonecallInterface,
        CabOrderDialog.CabOrderDialogListener,
        DriverArrayAdapter.DriverArrayAdapterInterface,
        FragmentActionBarTop.ActionBarFragmentInterface,
        MasterDialog.MasterDialogListener,
        SOSClearDialog.SOSClearDialogListener,
        JobDeleteDialog.JobDeleteDialogListener,
        StartPauseDialog.StartPauseDialogListener,
        EndPauseDialog.EndPauseDialogListener,
        OnPauseFragment.OnPauseFragmentInterface,
        EndRideDialog.EndRideDialogListener,
        JobAcceptDialog.JobAcceptDialogListener,
        CallCenterTabFragment.HandleCallCenterTabFragment,
        SendLogZip.OnSendLogZipListener,
        MapFragment.MapFragmentInterface,
        FiscalUnlockDialog.FiscalUnlockDialogListener,
        DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface,
        ConfirmPaymentDialog.ConfirmPaymentDialogListener,
        ActivityInterface {


    private final static Logger log = LoggerFactory.getLogger(AndroidTaxiActivity.class);

    private static long ADVERTISEMENT_TIMEOUT = 7000; // 7 seconds
    public static int selectedTheme;

    Messenger mService = null;

    private Handler trackUserInactivity = new Handler();
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            userInactive = true;
            runOnUiThread(() -> {
                updateUI();
            });
        }
    };

    private DrivingFragment drivingFragment;

    private Target target=null;
    private UpdateState uState;
    public enum UpdateState{Current, Downloading, Ready}

    @Override
    public void onDownloadStart() {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        uState=UpdateState.Downloading;

        LayoutInflater inflater = (LayoutInflater) getSystemService(androidx.appcompat.app.AppCompatActivity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_update_downloading, null);

        updateDownloadingPopupWindow = new PopupWindow(
                layout,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        pbPopupUpdateDownloading=(ProgressBar)layout.findViewById(R.id.pbPopupUpdateDownloading);
        pbPopupUpdateDownloading.setIndeterminate(false);
        pbPopupUpdateDownloading.setProgress(0);
        if (updateDownloadingPopupWindow==null){
            Log.e("AndroidTaxiActivity", "null1");
        }
        if(isFinishing()){
            Log.e("AndroidTaxiActivity", "null3");
        }


        View llDownloadingBackground = layout.findViewById(R.id.llDownloadingBackground);
        llDownloadingBackground.setBackgroundColor(getResources().getColor((selectedTheme==0) ? R.color.white : R.color.dark_gray));

        View container=(View)findViewById(R.id.base_container);
        container.post(() -> {
            runOnUiThread(() -> {
                try{
                    PopupWindowCompat.setOverlapAnchor(updateDownloadingPopupWindow, true);
                    PopupWindowCompat.showAsDropDown(updateDownloadingPopupWindow, layout, 0, 0, 1);
                }
                catch(Exception e){
                    Log.e("AndroidTaxiActivity", e.getStackTrace().toString());
                }
            });
        });
    }

    private PopupWindow updateDownloadingPopupWindow =null;
    private ProgressBar pbPopupUpdateDownloading;

    @Override
    public void onDownloadComplete(String appName, int version) {
        uState=UpdateState.Ready;
        if(updateDownloadingPopupWindow!=null){
            if(updateDownloadingPopupWindow.isShowing()){
                try{
                    updateDownloadingPopupWindow.dismiss();
                }
                catch(IllegalArgumentException iae){
                    log.info(iae.getMessage());
                }
                catch(Exception e){
                    log.info(e.getMessage());
                }
            }
        }
        updateDownloadingPopupWindow=null;
        pbPopupUpdateDownloading=null;
        this.newVersionInstall(appName, version);
    }

    @Override
    public void onDownloadProgressUpdate(int progress) {
        pbPopupUpdateDownloading.setProgress(progress);
    }

    @Override
    public void onDownloadFail() {
        uState=UpdateState.Current;
        try {
            if (updateDownloadingPopupWindow != null) {
                if (updateDownloadingPopupWindow.isShowing()) {
                    updateDownloadingPopupWindow.dismiss();
                }
            }
        } catch (IllegalStateException e) {
            Log.e("AndroidTaxiActivity", e.toString());
        }  catch (IllegalArgumentException e) {
            Log.e("AndroidTaxiActivity", e.toString());
        }
    }


    private void newVersionInstall(String appName, int version){
        final File file = new File(Environment.getExternalStorageDirectory(), appName+"_"+version+".apk");
        if(file.exists()) {
            if (Build.VERSION.SDK_INT >= 24) {
                Uri apkUri = FileProvider.getUriForFile(AndroidTaxiActivity.this, "android.taxi.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
            else{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        else{
            uState=UpdateState.Current;
        }

    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = mgr.getActiveNetworkInfo();
        return ni!=null && ni.isConnected();
    }


    public void onQrResponseReceived(String companyName) {
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);

        Dialog dialog=new Dialog(this, R.style.Theme_Dialog_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_qr);
        ((TextView)dialog.findViewById(R.id.tvQrCompany)).setText(companyName);

        LinearLayout llAccept=(LinearLayout)dialog.findViewById(R.id.llQrAccept);
        LinearLayout llDeny=(LinearLayout)dialog.findViewById(R.id.llQrDeny);
        LinearLayout llScanAgain=(LinearLayout)dialog.findViewById(R.id.llQrScanAgain);
        LinearLayout llEnterByHand=(LinearLayout)dialog.findViewById(R.id.llQrEnterByHand);

        dialog.setCancelable(false);
        dialog.show();

        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if(keyCode== KeyEvent.KEYCODE_BACK) {
                sendMessageToServer("$QR0*");
                dialog1.dismiss();
            }
            return true;
        });

        llAccept.setOnClickListener(view -> {
            sendMessageToServer("$QR1*");
            dialog.dismiss();
        });

        llDeny.setOnClickListener(view -> {
            sendMessageToServer("$QR0*");
            dialog.dismiss();
        });

        llScanAgain.setOnClickListener(view -> {
            dialog.dismiss();
            drivingFragment.startQrScan();
        });

        llEnterByHand.setOnClickListener(view -> {
            dialog.dismiss();
            onQrManualInputSelected();
        });
    }

    public void onQrManualInputSelected() {
        Dialog dialog=new Dialog(this, R.style.Theme_Dialog_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.popup_qr_by_hand);

        LinearLayout llDeny=(LinearLayout)dialog.findViewById(R.id.llQrDeny);
        LinearLayout llSend=(LinearLayout)dialog.findViewById(R.id.llQrSend);
        EditText etEnterManual=(EditText)dialog.findViewById(R.id.etEnterManual);

        dialog.show();

        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if(keyCode== KeyEvent.KEYCODE_BACK) {
                sendMessageToServer("$QR0*");
                dialog1.dismiss();
            }
            return true;
        });

        llDeny.setOnClickListener(view -> {
            sendMessageToServer("$QR0*");
            dialog.dismiss();
        });

        llSend.setOnClickListener(view -> {
            String manualInput=etEnterManual.getText().toString();
            dialog.dismiss();
            sendMessageToServer("$QR"+getAndroidId()+"||"+manualInput+"*");
        });
    }

    LayoutInflater inflater;
    LinearLayout voucher_layout;
    View childLayout;
    ImageButton remove_voucher;
    Dialog dialog;
    int vouchers = 0;
    EditText etVoucher, etEnterTaxiFare;
    TextView error;

    private void addVoucher() {
        inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        error.setVisibility(View.GONE);
        if (etVoucher.getText().toString().compareTo("") == 0) {
            error.setVisibility(View.VISIBLE);
        } else {

            childLayout = inflater.inflate(R.layout.voucher_item, null);
            voucher_layout.addView(childLayout, 0);
            vouchers++;
            // text view ids are 100 + voucher number, remove button ids are 300 + voucher number
            TextView voucherNumber = (TextView) dialog.findViewById(R.id.voucherText);
            voucherNumber.setId(vouchers + 100);

            voucherNumber.setText(etVoucher.getText().toString());
            etVoucher.setText("");
            float voucherPrice = 4.60f;
            if (target != null) {
                voucherPrice = target.getVoucherPrice();
            }
            etEnterTaxiFare.setText("" + ((float) Math.round((float) voucherPrice * (float) vouchers * (float) 100) / (float) 100));
            remove_voucher = (ImageButton) dialog.findViewById(R.id.remove_voucher);
            remove_voucher.setId(vouchers + 300);
            remove_voucher.setOnClickListener(v1 -> {
                removeVoucher(v1.getId());
            });
        }
    }

    private void removeVoucher(int id) {
        voucher_layout.removeViewAt(vouchers - id + 300);

        for (int i = 1; i <= vouchers; i++) {
            if (i > (id - 300)) {
                TextView voucherNumber = (TextView) dialog.findViewById(i + 100);
                voucherNumber.setId(i + 100 - 1);
                remove_voucher = (ImageButton) dialog.findViewById(i + 300);
                remove_voucher.setId(i + 300 - 1);
            }
        }
        vouchers--;
        float voucherPrice = 4.60f;
        if (target != null) {
            voucherPrice = target.getVoucherPrice();
        }
        etEnterTaxiFare.setText("" + ((float) Math.round((float) voucherPrice * (float) vouchers * (float) 100) / (float) 100));

    }

    @Override
    public void onMultipleCustomersNoCustomer(Target target) {
        showNoCustomerDialog(Integer.parseInt(target.getIdTarget()));
    }

    @Override
    public void onMultipleCustomersStartRide(Target target) {
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersStartRideRequest startRideRequest = dcpm.new DCPMMultipleCustomersStartRideRequest(getAndroidId());
        startRideRequest.IdTarget = Integer.parseInt(target.getIdTarget());
        sendMessageToServer(startRideRequest.ToJsonString());
        try {
            mService.send(Message.obtain(null, 49));
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    @Override
    public void onMultipleCustomersEndRide(Target target) {
        this.target=target;
        onTaxiFare(target.getIdTarget());
    }

    @Override
    public void onMultipleCustomerChangeDestination(Target target) {
        onAddressSignupSelected(target);
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage();
        DriverCommunicationProtocolMessage.DCPMMultipleCustomersChangeDestinationRequest changeDestinationRequest = dcpm.new DCPMMultipleCustomersChangeDestinationRequest(getAndroidId());
        changeDestinationRequest.IdTarget = Integer.parseInt(target.getIdTarget());
        sendMessageToServer(changeDestinationRequest.ToJsonString());
    }

    @Override
    public void onMultipleCustomerNavigation(Target target) {
        String destinationAddress;
        if (target != null) {
            if (target.getStatus() == 1
                    || target.getStatus() == 2
                    || target.getStatus() == 3) {
                try {
                    double destinationLatitude = 0, destinationLongitude = 0;
                    if (target.getStatus() == 2) {
                        destinationLatitude = target.getLatitude();
                        destinationLongitude = target.getLongitude();
                    }
                    if (target.getStatus() == 3) {
                        destinationLatitude = target.getDestinationLatitude();
                        destinationLongitude = target.getDestinationLongitude();
                    }
                    destinationAddress = target.getDestination().replace(" ", "%20");

                    Uri mapUri = null;
                    // coordinates take precedence over the destination text
                    if (destinationLatitude > 0 && destinationLongitude > 0) {
                        mapUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + destinationLatitude + "," + destinationLongitude);
                    } else {
                        if (destinationAddress == null || destinationAddress.length() <= 1) {
                            mapUri = Uri.parse("http://maps.google.com/maps");
                        } else {
                            mapUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + destinationAddress);
                        }
                    }
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                    startActivity(mapIntent);
                } catch (NullPointerException e) {
                    Uri mapUri = Uri.parse("http://maps.google.com/maps");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                    startActivity(mapIntent);
                }
            } else {
                Uri mapUri = Uri.parse("http://maps.google.com/maps");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                startActivity(mapIntent);
            }
        } else {
            Uri mapUri = Uri.parse("http://maps.google.com/maps");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
            startActivity(mapIntent);
        }
    }

    String calledPhoneNumber;
    @Override
    public void onCallCustomer(Intent jcIntent, String phoneNumber) {
        calledPhoneNumber=phoneNumber;
        startActivityForResult(jcIntent, 102);
    }

    public void onTaxiFare() {
        onTaxiFare(null);

        NetCabService.setTaxiFareDialogOpened(true);
    }

}
