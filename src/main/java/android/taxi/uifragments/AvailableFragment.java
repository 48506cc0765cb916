/*
 * Builds the screen a driver sees while available for work: it inflates the layout, resets the
 * stored pickup and delay estimates to 0, and shows or hides the new cab order, pause, manual
 * start and stand register controls according to NetCabSettings. Each button tap is passed to the
 * hosting activity through AvailableFragmentInterface, which onAttach requires the activity to
 * implement. The activity pushes the zone, stand, queue position and stand order in through the
 * public setters. Each setter stores its value and then redraws, and the redraw does nothing while
 * the views are still null, so onStart re-applies the stored zone and position once the views
 * exist.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.adapter.StandOrderAdapter;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.taxilibrary.StandUnitOrder;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class AvailableFragment extends Fragment {

    private static final String TAG = "AvailableFragment";
    private TextView tvZoneAvailable;
    private TextView tvStandAvailable;
    private TextView tvZoneDelimeter;
    private TextView tvZonePosition;
    private ImageButton btnStandRegister;
    private LinearLayout layoutStandRegister;

    private StandOrderAdapter mAdapter;
    private View llAvailableManual;
    private View llDTCCabOrder;
    private View llOnPause;
    private Button btnManual;
    private Button btnLogout;
    private Button btnOnPause;
    private Button btnOrderNewCab;

    private RecyclerView rvStandUnitOrder;

    /**
     * Set in onAttach; every click listener below calls through it.
     */
    private AvailableFragmentInterface _callback;

    /**
     * Last values received from the activity, kept so the views can be refilled after they are
     * created or recreated.
     */
    private String zoneName;
    private String standName;
    private String queuePosition;

    String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_available, container, false);
        Log.d(TAG, "onCreateView()");

        // Mode 0 is Context.MODE_PRIVATE; both estimates are written as 0 each time this view is
        // created, so later reads get 0 until something stores a new value.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("estimatedPickupTime", 0);
        editor.putInt("estimatedDelayTime", 0);
        editor.apply();

        tvZoneAvailable = v.findViewById(R.id.tvZoneAvailable);

        tvStandAvailable = v.findViewById(R.id.tvStandAvailable);
        tvZoneDelimeter = v.findViewById(R.id.tvZoneDelimeter);
        tvZonePosition = v.findViewById(R.id.tvZonePosition);
        btnStandRegister = v.findViewById(R.id.ibRegisterToStand);
        layoutStandRegister = v.findViewById(R.id.llRegisterToStand);

        llAvailableManual = v.findViewById(R.id.llAvailableManual);
        llDTCCabOrder = v.findViewById(R.id.llDTCCabOrder);
        llOnPause = v.findViewById(R.id.llOnPause);
        btnManual = v.findViewById(R.id.btnManual);
        btnLogout = v.findViewById(R.id.btnLogout);
        btnOnPause = v.findViewById(R.id.btnOnPause);
        btnOrderNewCab = v.findViewById(R.id.btnOrderNewCab);

        rvStandUnitOrder = v.findViewById(R.id.rvStandUnitOrder);


        // Listeners are attached only when their section is shown, so hidden buttons have no
        // handler.
        if (NetCabSettings.getEnableNewCabOrder()) {
            llDTCCabOrder.setVisibility(View.VISIBLE);
            btnOrderNewCab.setOnClickListener(v1 -> _callback.onOrderNewCab());
        } else {
            llDTCCabOrder.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnablePauseState()) {
            llOnPause.setVisibility(View.VISIBLE);
            btnOnPause.setOnClickListener(v1 -> {
                _callback.onStartPause();
            });
        } else {
            llOnPause.setVisibility(View.GONE);
        }

        btnLogout.setOnClickListener(v12 -> {
            Log.d(TAG, "llLoginChangeTheme onClick");
            _callback.onLogoutSelected();
        });

        // Show the manual button only in connection mode 2 or when the manual taximeter
        // switch is enabled and the meter is not automatized, and only if the setting allows it
        if ((NetCabSettings.getConnectionMode() == 2 || (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized)) && NetCabSettings.getShowStartRideManualButton()) {
            llAvailableManual.setVisibility(View.VISIBLE);
            btnManual.setOnClickListener(v12 -> {
                // Three outcomes. If street pickup requests are disabled and multiple customers
                // are off, it adds a "Street pickup" target with -1 to the model's jobs and
                // switches the meter to HiredManual. With multiple customers it asks the activity
                // for the customer choice instead. Otherwise the activity handles the request.
                if (!NetCabSettings.getEnableRequestStreetPickup()) {
                    if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                        AndroidTaxiActivity.setStreetPickup(true);
                        Model.addMyJob(new Target("Street pickup"), -1);
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
                    } else {// fetch Menu to select customers to add.
                        _callback.onStreetPickupMultipleCustomers();
                    }
                } else { // let the activity handle the street pickup request
                    _callback.onRequestStreetPickup();
                }
            });
        } else {
            llAvailableManual.setVisibility(View.GONE);
        }

        // With simple registration on, a tap registers at the current stand directly; otherwise it
        // opens the register popup with false.
        btnStandRegister.setOnClickListener(v13 -> {
            if (!NetCabSettings.getSimpleStandRegistration()) {
                _callback.showStandRegisterPopup(false);
            } else {
                _callback.registerToCurrentStand();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a message naming the
            // activity, rather than later at the first click.
            _callback = (AvailableFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AvailableFragmentInterface");
        }
    }

    public void setZone(String zn) {
        Log.d(TAG, "setZone(" + zn + ")");
        zoneName = zn;
        setZone();
    }

    /**
     * A null or empty zone hides the label instead of showing blank text.
     */
    private void setZone() {
        Log.d(TAG, "Setting zone");
        if (tvZoneAvailable != null) {
            if (zoneName != null && zoneName.length() > 0) {
                tvZoneAvailable.setText(zoneName);
                tvZoneAvailable.setVisibility(View.VISIBLE);
            } else {
                tvZoneAvailable.setVisibility(View.GONE);
            }
        }
    }

    public void setStand(String standnm, boolean registered) {
        standName = standnm;
        setStand(registered);
    }

    /**
     * The name shows only when it is non-empty and registered is true. Any other case also hides
     * the stand queue through setStandOrder(null). For example, setStand("North", false) stores
     * "North" but hides both the name and the list.
     */
    private void setStand(boolean registered) {
        Log.d(TAG, "Setting stand");
        if (tvStandAvailable != null) {
            if (standName != null && standName.length() > 0 && registered) {
                tvStandAvailable.setText(standName);
                tvStandAvailable.setVisibility(View.VISIBLE);
            } else {
                tvStandAvailable.setVisibility(View.GONE);
                setStandOrder(null);
            }
        }
    }

    /**
     * rvStandUnitOrder must already be bound, so this belongs after onCreateView. A null list
     * hides the queue and leaves the adapter as it is.
     */
    public void setStandOrder(ArrayList<StandUnitOrder> standUnitOrderList){
        if(standUnitOrderList != null){
            // The existing adapter is refreshed only while the RecyclerView still has one
            // attached. A RecyclerView freshly created by a new onCreateView has none, so a new
            // adapter is built and attached.
            if( mAdapter != null && rvStandUnitOrder.getAdapter() != null){ // adapter already attached
                mAdapter.refreshStandOrder(standUnitOrderList);
            } else {
                mAdapter = new StandOrderAdapter(standUnitOrderList);
                rvStandUnitOrder.setAdapter(mAdapter);
            }
            rvStandUnitOrder.setVisibility(View.VISIBLE);

        } else {
            rvStandUnitOrder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setZone();
        setPosition();
    }

    public void setPosition(String pos) {
        queuePosition = pos;
        setPosition();
    }

    /**
     * Both views are hidden first, and the delimiter and the position are then shown together only
     * for a non-empty position. For example, "3" shows both and "" hides both.
     */
    public void setPosition() {

        if (tvZonePosition != null && tvZoneDelimeter != null) {
            tvZoneDelimeter.setVisibility(View.GONE);
            tvZonePosition.setVisibility(View.GONE);
            if (queuePosition != null && queuePosition.length() > 0) {
                tvZonePosition.setText(queuePosition);
                tvZoneDelimeter.setVisibility(View.VISIBLE);
                tvZonePosition.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * layoutStandRegister is not null-checked, so this must be called after onCreateView.
     */
    public void showRegisterToStandButton(boolean show) {
        if (show) {
            layoutStandRegister.setVisibility(View.VISIBLE);
        } else {
            layoutStandRegister.setVisibility(View.GONE);
        }
    }
}
