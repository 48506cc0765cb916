package android.taxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.taxi.adapter.ZoneSignupAdapter;
import android.taxi.dialog.AddressSignupDialog;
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
import android.taxi.model.FuelType;
import android.taxi.model.Model;
import android.taxi.model.ZoneStatus;
import android.taxi.net.DownloadVersionUpgrade;
import android.taxi.net.DownloadVersionUpgradeInterface;
import android.taxi.net.SendLogZip;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTaxiActivity extends AppCompatActivity implements CancelCustomerDialog.CancelCustomerDialogListener, CustomerHandledDialog.CustomerHandledDialogListener, LoginDialog.LoginDialogListener, NoCustomerDialog.NoCustomerDialogListener, BreakdownDialog.BreakdownDialogListener, AdvertisementFragmentInterface, LoginFragment.LoginFragmentInterface, TargetPendingFragment.TargetPendingFragmentInterface, DrivingToTargetFragment.DrivingToTargetInterface, AvailableFragmentInterface, DrivingFragmentInterface, LogoutDialog.LogoutDialogListener, DownloadVersionUpgradeInterface, GpsOffFragment.GPSOffInterface, BluetoothConnectingFragment.BluetoothFragmentInterface, TargetAcceptanceTimer.TargetAcceptanceTimerListener, UpdateMonitoring.UpdateMonitoringListener, Model.ModelInterface, AuctionArrayInterface, AuctionDetailInterface, HandlePhonecall.HandlePhonecallInterface, CabOrderDialog.CabOrderDialogListener, DriverArrayAdapter.DriverArrayAdapterInterface, FragmentActionBarTop.ActionBarFragmentInterface, MasterDialog.MasterDialogListener, SOSClearDialog.SOSClearDialogListener, JobDeleteDialog.JobDeleteDialogListener, StartPauseDialog.StartPauseDialogListener, EndPauseDialog.EndPauseDialogListener, OnPauseFragment.OnPauseFragmentInterface, EndRideDialog.EndRideDialogListener, JobAcceptDialog.JobAcceptDialogListener, CallCenterTabFragment.HandleCallCenterTabFragment, SendLogZip.OnSendLogZipListener, MapFragment.MapFragmentInterface, FiscalUnlockDialog.FiscalUnlockDialogListener, DrivingMultipleCustomersFragment.DrivingMultipleCustomersInterface, ConfirmPaymentDialog.ConfirmPaymentDialogListener, ActivityInterface {

    private static long ADVERTISEMENT_TIMEOUT = 7 * 1000;
    FuelType.FuelTypeArrayAdapter fuelRefillTypesAdapter;
    private AlertDialog timeEstimationDialog;
    private UpdateState uState;
    private List<ZoneStatus> zoneList;    // The driver's zone list
    private RecyclerView zoneSignupListView;
    TaxiDialog zoneSignUpDialog;
    public static int counter;
    private TaxiDialog currentShowingDialog = null;
    Messenger mService = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Handler trackUserInactivity = new Handler();
    // Marks the user as inactive and refreshes the UI once the inactivity delay has passed
    final Runnable trackUserInactivityRunnable = new Runnable() {
        @Override
        public void run() {
            userInactive = true;
            runOnUiThread(() -> updateUI());
        }
    };
    private Target target = null;
    private DownloadVersionUpgrade downloadTask = null;
    TaxiDialog fuelRefillDialog = null;
    public enum UpdateState {Current, Downloading, Ready}
    public static int selectedTheme;
    public static String PREFS_NAME = "AndroidTaxiPref";

    private int formatTaxiFare(String fare){
        boolean hasComma;
        boolean hasDot;

        hasComma = fare.contains(",");
        hasDot = fare.contains(".");

        int moltiplicator = 100;
        if (hasComma) {
            if ((fare.length() - 2) == fare.indexOf(",")) {// xx,x
                moltiplicator = 10;
            }
            if ((fare.length() - 3) == fare.indexOf(",")) {// xxx,xx
                moltiplicator = 1;
            }
        }
        if (hasDot) {
            if ((fare.length() - 2) == fare.indexOf(".")) {// xx.x
                moltiplicator = 10;
            }
            if ((fare.length() - 3) == fare.indexOf(".")) {// xxx.xx
                moltiplicator = 1;
            }
        }
        int taxiFare = -1;
        String fareStr = fare.replace(",", "");
        fareStr = fareStr.replace(".", "");
        try{
            taxiFare = Integer.parseInt(fareStr)*moltiplicator;
        }catch (Exception e){
        }
        return taxiFare;
    }

    //Close the Keyboard
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    public void onFuelRefillSelected(){
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        fuelRefillDialog = new TaxiDialog(this, selectedTheme,R.layout.popup_fuel_refill, true, TaxiDialog.TaxiDialogType.FuelRefill);
        currentShowingDialog = fuelRefillDialog;
        fuelRefillDialog.findViewById(R.id.btnConfirm).setOnClickListener( view -> {

            Spinner spFuelType = fuelRefillDialog.findViewById(R.id.spFuelType);
            FuelType selectedFuelType = fuelRefillTypesAdapter.getItem(spFuelType.getSelectedItemPosition());
            double amount = 0;
            double totalDistance = 0;
            try {
                EditText etAmount = fuelRefillDialog.findViewById(R.id.etAmount);
                amount = Double.parseDouble(etAmount.getText().toString());
                EditText etTotalDistance = fuelRefillDialog.findViewById(R.id.etTotalDistance);
                totalDistance = Double.parseDouble(etTotalDistance.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (amount > 0 && totalDistance > 0) {
                JSONObject jFuelRefill;
                jFuelRefill = new JSONObject();
                try {
                    jFuelRefill.put("imei", getAndroidId());
                    jFuelRefill.put("msg", "FuelRefill");
                    jFuelRefill.put("fuel_type", selectedFuelType.idFuelType);
                    jFuelRefill.put("fuel_amount", amount);
                    jFuelRefill.put("total_distance", totalDistance);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                sendMessageToServer("$J" + jFuelRefill.toString() + "*");
                if (fuelRefillDialog != null) {
                    fuelRefillDialog.dismiss();
                }
                currentShowingDialog = null;
            }
        });
        fuelRefillDialog.findViewById(R.id.btnCancel).setOnClickListener( view -> fuelRefillDialog.cancel() );
        fuelRefillDialog.findViewById(R.id.btnClose).setOnClickListener( view -> fuelRefillDialog.cancel() );
        EditText etAmount = fuelRefillDialog.findViewById(R.id.etAmount);
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshFuelRefillDisplay();
            }
        });
        refillFuelTypesSpinner();

        fuelRefillDialog.setOnCancelListener((dialog) -> {
            fuelRefillDialog = null;
        });
    }

    private void refillFuelTypesSpinner() {
        if (fuelRefillDialog != null) {
            Spinner spFuelType = fuelRefillDialog.findViewById(R.id.spFuelType);
            fuelRefillTypesAdapter = new FuelType.FuelTypeArrayAdapter(getApplicationContext(),
                    android.R.layout.simple_spinner_item, Model.getFuelTypes());
            fuelRefillTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spFuelType.setAdapter(fuelRefillTypesAdapter);
            spFuelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    refreshFuelRefillDisplay();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    public void onFuelTypesRefresh() {
        refillFuelTypesSpinner();
    }

    private void refreshFuelRefillDisplay() {
        Spinner spFuelType = fuelRefillDialog.findViewById(R.id.spFuelType);
        FuelType selectedFuelType = fuelRefillTypesAdapter.getItem(spFuelType.getSelectedItemPosition());

        double amount = 0;
        double finalValue = 0;
        try {
            EditText etAmount = fuelRefillDialog.findViewById(R.id.etAmount);
            amount = Double.parseDouble(etAmount.getText().toString());
        } catch (Exception e) {

        }
        TextView tvPrice = fuelRefillDialog.findViewById(R.id.tvPrice);
        TextView tvValue = fuelRefillDialog.findViewById(R.id.tvValue);
        tvPrice.setText(String.format(Locale.UK,  "%.2f", selectedFuelType.price));
        finalValue = amount * selectedFuelType.price ;
        tvValue.setText(String.format(Locale.UK, "%.2f", finalValue));
    }
    @Override
    public void onTimeEstimationSelected(){
        //Open a dialog to ask for time estimation
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        LayoutInflater inflater = getLayoutInflater();
        View tv = inflater.inflate(R.layout.dialog_time_estimation, null);
        AlertDialog.Builder estimationDialogBuilder = new AlertDialog.Builder(AndroidTaxiActivity.this, selectedTheme);
        estimationDialogBuilder.setView(tv);
        tv.findViewById(R.id.btnEstimation1).setOnClickListener( (v) -> {
            setEstimatedArrivalTime(3);
            timeEstimationDialog.cancel();
        });
        tv.findViewById(R.id.btnEstimation2).setOnClickListener( (v) -> {
            setEstimatedArrivalTime(5);
            timeEstimationDialog.cancel();
        });
        tv.findViewById(R.id.btnEstimation3).setOnClickListener( (v) -> {
            setEstimatedArrivalTime(9);
            timeEstimationDialog.cancel();
        });
        timeEstimationDialog = estimationDialogBuilder.create();
        if (NetCabSettings.getForceTimeEstimation()) {
            timeEstimationDialog.setCancelable(false);
        }
        timeEstimationDialog.show();
    }

    private int zoneEstimationTimeSelected = 5;
    @Override
    public void onZoneSignupSelected(){
        zoneEstimationTimeSelected = 5;
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        zoneList = Model.ZoneInfoList;
        if(zoneList==null){
            requestZoneInformation();
            return;
        }
        requestZoneInformation();
        if (zoneList.size() <= 0)
            return;
        openZoneSignupDialog();
    }

    private void openZoneSignupDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View promptView = inflater.inflate(R.layout.zone_signup_list, null);

        zoneSignupListView = promptView.findViewById(R.id.lvZoneSignupList);
        Button btnAccept = promptView.findViewById(R.id.btnZoneSignupAccept);
        zoneSignUpDialog = new TaxiDialog(AndroidTaxiActivity.this, selectedTheme, R.layout.zone_signup_list, true, TaxiDialog.TaxiDialogType.ZoneSignup);
        zoneSignUpDialog.setContentView(promptView);
        ZoneSignupAdapter adapter = new ZoneSignupAdapter(zoneList, (estimationTime) -> {
            zoneEstimationTimeSelected = estimationTime;
        });
        zoneSignupListView.setLayoutManager(new LinearLayoutManager(zoneSignupListView.getContext()));
        zoneSignupListView.setAdapter(adapter);

        Model.releaseAnnouncedZone = false;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(zoneSignUpDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        zoneSignUpDialog.show();
        zoneSignUpDialog.getWindow().setAttributes(lp);

        if (NetCabSettings.getForceZoneAnnounce()) {
            zoneSignUpDialog.setCancelable(false);
        }

        btnAccept.setOnClickListener((view) -> {
            if((zoneList.size()>0)&&(!Model.releaseAnnouncedZone)) {
                DriverCommunicationProtocolMessage msg = new DriverCommunicationProtocolMessage();
                DriverCommunicationProtocolMessage.DCPMZoneDestinationRequest zoneDestination = msg.new DCPMZoneDestinationRequest(getAndroidId());
                zoneDestination.IdZone = zoneList.get(counter).getId();
                zoneDestination.targetId = target.getIdTarget();
                sendMessageToServer(zoneDestination.ToJsonString());
            }
            if (NetCabSettings.getExtendZoneAnnounceWithEstimatedTime() && zoneEstimationTimeSelected>0) {
                setEstimatedArrivalTime(zoneEstimationTimeSelected);
            }
            if(zoneSignUpDialog!=null)
                zoneSignUpDialog.dismiss();
        });
    }

    public void onAddressSignupSelected(Target target) {
        //Open a dialog to ask for a target
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        Display display = getWindowManager().getDefaultDisplay();
        AddressSignupDialog addressDialog = new AddressSignupDialog(
                AndroidTaxiActivity.this, selectedTheme, true, mService, mMessenger, target, 0);
        currentShowingDialog = addressDialog;
        addressDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = (int) (display.getWidth() * 0.8); //Display width * 80%
        int height = (int) (display.getHeight() * 0.6); //Display height * 60%
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lp);
        addressDialog.setOnCancelListener((dialog) -> {
            currentShowingDialog = null;
        });
    }

    @Override
    public void onAddressSignupSelected(int type) {
        //Open a dialog to ask for a target
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        Display display = getWindowManager().getDefaultDisplay();
        AddressSignupDialog addressDialog = new AddressSignupDialog(
                AndroidTaxiActivity.this, selectedTheme, true, mService, mMessenger, type);
        currentShowingDialog = addressDialog;
        addressDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = (int) (display.getWidth() * 0.8); //Display width * 80%
        int height = (int) (display.getHeight() * 0.6); //Display height * 60%
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lp);
        addressDialog.setOnCancelListener((dialog) -> {
            currentShowingDialog = null;
        });
    }

    @Override
    public void onAddressSignupSelected() {
        //Open a dialog to ask for a target
        trackUserInactivity.removeCallbacks(trackUserInactivityRunnable);
        trackUserInactivity.postDelayed(trackUserInactivityRunnable, ADVERTISEMENT_TIMEOUT);
        Display display = getWindowManager().getDefaultDisplay();
        AddressSignupDialog addressDialog = new AddressSignupDialog(
                AndroidTaxiActivity.this, selectedTheme, true, mService, mMessenger, 0);
        currentShowingDialog = addressDialog;
        addressDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = (int) (display.getWidth() * 0.8); //Display width * 80%
        int height = (int) (display.getHeight() * 0.6); //Display height * 60%
        lp.width = width;
        lp.height = height;
        lp.dimAmount = 0.7f;
        addressDialog.getWindow().setAttributes(lp);
        addressDialog.setOnCancelListener((dialog) -> {
            currentShowingDialog = null;
        });
    }

    public void setEstimatedArrivalTime(int minutes) {
        Log.d("AndroidTaxiActivity", "Sending time +" + minutes);
        sendMessageToServer("$TA" + getAndroidId() + "||" + minutes + "*");
    }

    @Override
    public void setEstimatedDelayTime(int minutes) {
        sendMessageToServer("$TD" + getAndroidId() + "||" + minutes + "*");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("estimatedDelayTime", minutes);
        editor.apply();
    }

    @Override
    public void setEstimatedPickupTime(int minutes) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("estimatedPickupTime", minutes);
        editor.apply();
        if (NetCabSettings.getCompanyId() == 110 ||
                NetCabSettings.getCompanyId() == 111 ||
                NetCabSettings.getCompanyId() == 120 ||
                NetCabSettings.getCompanyId() == 121) {
            return;
        }
        sendMessageToServer("$TP" + getAndroidId() + "||" + minutes + "*");
        sendRequestJobs();
    }

    private void updateApp(String packageName, int packageVersion) {
        //get current version
        PackageInfo pInfo = null;
        int currentVersion = 0;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (currentVersion < packageVersion || !packageName.contains("AndroidTaxi")) {
            Log.d("AndroidTaxiActivity", "Updating " + packageName + " to version " + packageVersion);
            File apkFile = new File(Environment.getExternalStorageDirectory(), packageName + "_" + packageVersion + ".apk");
            if (uState == UpdateState.Current) {
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                //Clean up older files...
                try {
                    File sdcard = new File(Environment.getExternalStorageDirectory().getPath());
                    File[] fl = sdcard.listFiles();
                    for (File f : fl) {
                        if (f.isFile() && f.getName().startsWith(packageName)) {
                            int version = Integer.parseInt(f.getName().substring(f.getName().lastIndexOf("_") + 1, f.getName().lastIndexOf(".")));
                            if (version < packageVersion) {
                                f.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                downloadTask = new DownloadVersionUpgrade(this, this, packageName, packageVersion);
                downloadTask.execute("http://" + NetCabSettings.getUpdateHost() + "/" + packageName + "_" + packageVersion + ".apk", packageName + "_" + packageVersion + ".apk");
            } else if (uState == UpdateState.Ready) {
                newVersionInstall(packageName, packageVersion);
            } else if (uState == UpdateState.Downloading) {
                if (packageName.compareTo("IMRService")==0) {
                    getServiceVersionFromServer();
                }
            }
        } else {
            Log.d("AndroidTaxiActivity", "Skipping update from version " + currentVersion + " to version " + packageVersion);
        }
    }

    @Override
    public void onGPSLogoutSelected() {
        onLogoutSelected();
    }

    public static int getAppTheme() {
        return selectedTheme;
    }
}
