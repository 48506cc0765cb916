/*
 * Shows the available state: up to five nearest stands in one list and Model.auctions in another.
 * Choosing a stand filters the auction list. Every 15 s a Timer thread posts to a Handler, which
 * calls updateLocation with the service's current location and refreshes both adapters. setContext
 * and bindListeners must come before onCreateView, because setUpAdapters reads mContext and hands
 * the bound interfaces to AuctionAdapter. Buttons for ordering a cab, pausing, logging out and
 * manual street pickup are shown by settings and routed to AvailableFragmentInterface.
 */
package android.taxi.uifragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.adapter.AuctionAdapter;
import android.taxi.adapter.StandAdapter;
import android.taxi.dialog.IAuctionDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AuctionListFragment extends Fragment implements IAuctionDialog {
	private static final String TAG = "AuctionListFragment";

	private RecyclerView rvAuctions;
	private RecyclerView rvAuctionTypeSelect;

	private Context mContext;
	private Location mMyLocation;
	private AuctionAdapter auctionAdapter;
	private StandAdapter standAdapter;

	private AuctionArrayInterface mArrayInterface;
	private AuctionAcceptanceInterface mAcceptanceInterface;
	private AvailableFragmentInterface mAvailableInterface;
	private Button btnManual, btnClose, btnLogout, btnOnPause, btnOrderNewCab;
	private View llAvailableManual, llDTCCabOrder, llOnPause;

	private Timer viewUpdateTimer;
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment. Ticks
	 * from the timer thread therefore run updateLocation on that thread, not on the timer thread.
	 */
	private Handler viewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "updateLocation()");
			updateLocation(NetCabService.getCurrentLocation());
		}
	};
	/**
	 * Used as both the first delay and the period, in milliseconds.
	 */
	private static final int viewUpdateInterval = 15 * 1000;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_available_auction_list, container, false);

		Log.d(TAG, "onCreateView()");

		btnClose = view.findViewById(R.id.btnClose);
		btnClose.setVisibility(View.GONE);

		rvAuctionTypeSelect = view.findViewById(R.id.rvAuctionTypeSelect);
		rvAuctions = view.findViewById(R.id.rvAuctions);
		llAvailableManual = view.findViewById(R.id.llAvailableManual);
		llDTCCabOrder = view.findViewById(R.id.llDTCCabOrder);
		llOnPause = view.findViewById(R.id.llOnPause);
		btnManual = view.findViewById(R.id.btnManual);
		btnLogout = view.findViewById(R.id.btnLogout);
		btnOnPause = view.findViewById(R.id.btnOnPause);
		btnOrderNewCab = view.findViewById(R.id.btnOrderNewCab);

		setUpAdapters();

		// Created only on the first view creation; onResume replaces it with a fresh Timer anyway.
		if(viewUpdateTimer == null) {
			viewUpdateTimer = new Timer();
			viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					viewUpdateHandler.obtainMessage().sendToTarget();
				}
			}, viewUpdateInterval, viewUpdateInterval);
		}

		if(NetCabSettings.getEnableNewCabOrder()) {
			llDTCCabOrder.setVisibility(View.VISIBLE);
			btnOrderNewCab.setOnClickListener(v -> {
				mAvailableInterface.onOrderNewCab();
			});
		} else {
			llDTCCabOrder.setVisibility(View.GONE);
		}

		if(NetCabSettings.getEnablePauseState()) {
			llOnPause.setVisibility(View.VISIBLE);
			btnOnPause.setOnClickListener(v -> {
				mAvailableInterface.onStartPause();
			});
		} else {
			llOnPause.setVisibility(View.GONE);
		}

		btnLogout.setOnClickListener(v-> {
			Log.d(TAG, "llLoginChangeTheme onClick");
			mAvailableInterface.onLogoutSelected();
		});

		// The manual row is hidden when the show-button setting is off. It is also hidden when the
		// connection mode is not 2 and either the manual taximeter switch is disabled or the
		// taximeter is automated. For example, mode 2 with the button setting on always shows it.
		if (NetCabSettings.getConnectionMode() != 2 && (!NetCabSettings.getEnableTaximeterManualSwitch() || TaxiMeterInterface.taximeterStatusAutomatized) || !NetCabSettings.getShowStartRideManualButton()) {
			llAvailableManual.setVisibility(View.GONE);
		} else {
			llAvailableManual.setVisibility(View.VISIBLE);
			btnManual.setOnClickListener(v-> {
				// A single-customer street pickup is handled directly: it is flagged, a
				// placeholder job is added and the meter is set to HiredManual. The multi-customer
				// and request variants go to the host.
				if (!NetCabSettings.getEnableRequestStreetPickup()) {
					if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
						AndroidTaxiActivity.setStreetPickup(true);
						Model.addMyJob(new Target("Street pickup"), -1);
						TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
					} else {
						mAvailableInterface.onStreetPickupMultipleCustomers();
					}
				} else {
					mAvailableInterface.onRequestStreetPickup();
				}
			});
		}
		
		return view;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A cancelled Timer cannot be scheduled again, so a new one is made. Because of the null
		// check, this only happens if onCreateView has already created a timer.
		if(viewUpdateTimer != null) {
			viewUpdateTimer.cancel();
			viewUpdateTimer = new Timer();
			viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					viewUpdateHandler.obtainMessage().sendToTarget();
				}
			}, viewUpdateInterval, viewUpdateInterval);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the location ticks while paused; onResume starts them again.
		if(viewUpdateTimer != null)
			viewUpdateTimer.cancel();
	}

	private void setUpAdapters() {
		rvAuctionTypeSelect.setLayoutManager(new LinearLayoutManager(rvAuctionTypeSelect.getContext()));
		rvAuctions.setLayoutManager(new LinearLayoutManager(rvAuctions.getContext()));

		String identifier = mContext.getResources().getString(R.string.position);
		// mMyLocation is whatever updateLocation last stored, possibly null on the first creation.
		ArrayList<Stand> standsToDisplay = Stand.getNearestStands(mMyLocation, identifier, 5);

		standAdapter = new StandAdapter(standsToDisplay, identifier, stand -> {
			Log.d(TAG, "onStandSelected " + stand.toString());
			// Model.auctions is passed again so the adapter filters the current auctions for the
			// chosen stand.
			auctionAdapter.setSelectedStand(Model.auctions, stand);
			auctionAdapter.notifyDataSetChanged();
		});
		rvAuctionTypeSelect.setAdapter(standAdapter);

		auctionAdapter = new AuctionAdapter(Model.auctions, standsToDisplay, mAcceptanceInterface, mArrayInterface);
		rvAuctions.setAdapter(auctionAdapter);
	}

	public void bindListeners(AuctionArrayInterface auctionArrayInterface,
							  AuctionAcceptanceInterface auctionAcceptanceInterface,
							  AvailableFragmentInterface availableFragmentInterface) {
		this.mArrayInterface = auctionArrayInterface;
		this.mAcceptanceInterface = auctionAcceptanceInterface;
		this.mAvailableInterface = availableFragmentInterface;
	}

	public void updateLocation(Location myLocation) {
		// Once a location is known, a null one is ignored so the last known stands stay. Before
		// that, null is stored.
		if (myLocation == null && mMyLocation != null) return;
		mMyLocation = myLocation;

		String identifier = mContext.getResources().getString(R.string.position);
		ArrayList<Stand> standsToDisplay = Stand.getNearestStands(mMyLocation, identifier, 5);
		// The adapters do not exist until onCreateView has run; until then the stands are computed
		// but not shown.
		if (standAdapter != null && auctionAdapter != null) {
			standAdapter.refreshStands(standsToDisplay);
			auctionAdapter.refreshStands(standsToDisplay);
		}
	}

	@Override
	public void auctionRemoved() {
		// Each auction change rebuilds the auction list from Model.auctions and refreshes the
		// stand list.
		auctionAdapter.refreshDataSet(Model.auctions);
		standAdapter.refreshDataSet();
	}

	@Override
	public void newAuctionPending() {
		auctionAdapter.refreshDataSet(Model.auctions);
		standAdapter.refreshDataSet();
	}

	@Override
	public void auctionStatusChanged() {
		auctionAdapter.refreshDataSet(Model.auctions);
		standAdapter.refreshDataSet();
	}
}
