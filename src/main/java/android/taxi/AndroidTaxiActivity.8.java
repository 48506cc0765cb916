package android.taxi;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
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
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.AuctionDetailInterface;
import android.taxi.model.Model;
import android.taxi.net.DownloadString;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
import android.taxi.permission.PermissionManager;
import android.taxi.protocol.DriverCommunicationProtocolMessage;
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
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener,
        CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener,
        AdvertisementFragmentInterface, LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface, DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface, DrivingFragmentInterface, LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener, UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener, DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

    private static final Logger log = LoggerFactory
            .getLogger(AndroidTaxiActivity.class);
    public static boolean canCommitFragments = true;
    Messenger mService = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private int versionCode;
    private int versionCodeService;

    private boolean taxiFarePopupDisplayed = false;

    Dialog dialog;
    TaxiDialog auctionDialog = null;

    @Override
    public void panicButtonAction(int state) {
        switch (state) {
            case 0:
                sendMessageToServer("$BA" + getAndroidId() + "*");
                sendMessageToServer("$SO" + getAndroidId() + "*");
                if (mService != null) {
                    try {
                        Message msg = Message.obtain(null, 9, 1, 0);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        // Service has crashed, nothing to be done
                    }
                }
                break;
            case 1:
                if (AndroidTaxiActivity.canCommitFragments) {
                    SOSClearDialog sosClearFragment = new SOSClearDialog();
                    sosClearFragment.show(getSupportFragmentManager(), "SOSClearFragment");
                }
                break;
        }
    }

    @Override
    public void pttButtonAction(boolean pushed) {


        if (mService != null) {
            try {
                if (pushed) {
                    Message msg = Message.obtain(null, 11, 1, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    Message msg = Message.obtain(null, 11, 0, 0);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                }
            } catch (RemoteException e) {
                // Service has crashed, nothing to be done
            }

        }
    }


    /**
     * reads the installed version codes of this app and, with IMR enabled, of the IMR service
     */
    public void getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
            log.info("getVersion() versionCode =" + versionCode);

            if (NetCabSettings.getEnableImr()) {
                PackageInfo pInfo2 = getPackageManager().getPackageInfo("de.vontis.vontis", 0);
                versionCodeService = pInfo2.versionCode;
                log.info("getVersion() versionCodeService =" + versionCodeService);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runs the DownWorker
     */
    public void getVersionFromServer() {
        DownloadString downWorker = new DownloadString(serverVersionHandler);
        downWorker.execute(new String[]{"http://" + NetCabSettings.getUpdateHost() + "/version.txt"});
    }

    public void getServiceVersionFromServer() {
        if (NetCabSettings.getEnableImr()) {
            DownloadString downWorker = new DownloadString(serverVersionServiceHandler);
            downWorker.execute(new String[]{"http://" + NetCabSettings.getUpdateHost() + "/version-imr.txt"});
        }
    }


    @Override
    public void onBackPressed() {
        if (this.auctionDialog != null && this.auctionDialog.isShowing()) {
            auctionDialog.cancel();
            if (NetCabSettings.getReopenAuctionDialogOnTargetRefused()) {
                setKeepAuctionDialogOpen(false);
            }
        }
        if (this.dialog != null && this.dialog.isShowing() && taxiFarePopupDisplayed) {
            this.dialog.dismiss();
        }
    }


    /**
     * Returns the device id: the IMEI left-padded with zeros to 16 digits,
     * or the Android id if that is configured or no IMEI is available
     *
     * @return this phone's device id
     */
    public String getAndroidId() {
        String imei = null;
        if (NetCabSettings.getDeviceIdType() == 0) {
            TelephonyManager m = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (PermissionManager.checkPhonePermission()) {
                if (m != null) {
                    imei = m.getDeviceId();
                }
            }
        } else {
            imei = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (imei == null) {
            imei = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            String prefix = "";
            for (int i = 0; i < 16 - imei.length(); i++) {
                prefix += "0";
            }
            imei = prefix + imei;
        }
        Model.imei = imei;
        return imei;
    }

    public void sendRequestJobs() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage("", "");
        String msg = m.new DCPMRequestJobs(getAndroidId()).jsonToSend();
        sendMessageToServer(msg);
    }

    public void sendRequestSMSList() {
        DriverCommunicationProtocolMessage m = new DriverCommunicationProtocolMessage("", "");
        String msg = m.new DCPMRequestSMSList(getAndroidId()).jsonToSend();
        sendMessageToServer(msg);
    }


    public void sendMessageToServer(String string) {
        try {
            mService.send(Message.obtain(null, 3, 0, 0, string));
        } catch (NullPointerException e) {
            Log.e("AndroidTaxiActivity", "Activity not yet attached to service");
            e.printStackTrace();
        } catch (RemoteException e) {
            // Service has crashed, nothing to be done
        }
    }


}
