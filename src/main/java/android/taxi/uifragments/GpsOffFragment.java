/*
 * Inflates a screen with a logout button and a manual button that appears only under certain
 * settings. Logout and street-pickup choices are passed to the host activity through
 * GPSOffInterface, which the host must implement. A manual tap with street pickup and multiple
 * customers both turned off sets the taximeter status directly instead.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class GpsOffFragment extends Fragment {

	/**
	 * Assigned in onAttach; both click handlers call it, so they depend on the fragment having
	 * been attached.
	 */
	private GPSOffInterface gpsLogoutCallback;

	private static final String TAG = "GpsOffFragment";

	private Button btnManual, btnLogout;

	private LinearLayout llGPSLogout, llGPSManual;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_gps_off, container, false);
		
		llGPSLogout = view.findViewById(R.id.llGPSLogout);
		btnLogout = view.findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(v -> {
			Log.d(TAG, "llLoginChangeTheme onClick");
			gpsLogoutCallback.onGPSLogoutSelected();
		});

		llGPSManual = view.findViewById(R.id.llGPSManual);
		btnManual = view.findViewById(R.id.btnManual);
		// The manual row is shown when connection mode is 2, or when the manual switch setting is
		// on and the meter status is not automated. Otherwise it is hidden and its button gets no
		// listener.
		if ((NetCabSettings.getConnectionMode() == 2) ||
				(NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized)) {
			llGPSManual.setVisibility(View.VISIBLE);
			btnManual.setOnClickListener(v -> {
				// Street pickup requests take priority over the other two branches; the
				// multiple-customer branch runs only when both earlier checks fail.
				if (NetCabSettings.getEnableRequestStreetPickup()) {
					gpsLogoutCallback.onRequestStreetPickup();
				} else if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
					TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
				} else {
					gpsLogoutCallback.onStreetPickupMultipleCustomers();
				}
			});
		} else {
			llGPSManual.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// message naming the activity.
			gpsLogoutCallback = (GPSOffInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement GPSOffInterface");
		}
	}

	public interface GPSOffInterface {
		void onGPSLogoutSelected();

		void onStreetPickupMultipleCustomers();
		void onRequestStreetPickup();
	}

}
