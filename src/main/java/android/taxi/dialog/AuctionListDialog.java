/*
 * Shows a cancelable dialog with two lists. The first holds the five stands nearest the driver's
 * location. The second holds the auctions from Model.auctions, filtered by the stand picked in the
 * first list. Picking a stand hands it to the auction adapter and redraws it, and the three
 * IAuctionDialog callbacks reload both adapters from Model.auctions. Between onCreate and onStop a
 * timer fires every 15 seconds; through a handler it re-reads the service's current location and
 * refreshes both adapters when the nearest stands have changed. setActivityListener must be called
 * before the close or show-stands button is pressed, since both call into it.
 */
package android.taxi.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.taxi.ActivityInterface;
import android.taxi.R;
import android.taxi.adapter.AuctionAdapter;
import android.taxi.adapter.StandAdapter;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.util.Log;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AuctionListDialog extends TaxiDialog implements IAuctionDialog {

	private static final String TAG = "AuctionListDialog";
	/**
	 * Period of the location refresh in milliseconds, used both as the first delay and as the
	 * repeat period, so the first refresh comes 15 s after onCreate.
	 */
	private static final int viewUpdateInterval = 15000;
	/**
	 * Location the stand lists were last computed from; updateLocation replaces it.
	 */
	private Location mMyLocation;
	private Button btnShowStands;
	private Button btnClose;
	/**
	 * List whith driver types and other selectables
	 */
	private RecyclerView rvAuctionTypeSelect;
	/**
	 * List of auctions
	 */
	private RecyclerView rvAuctions;
	/**
	 * Non-null only between onCreate and onStop; the null check in onCreate keeps a second create
	 * from starting a second timer.
	 */
	private Timer viewUpdateTimer;
	private ActivityInterface mActvityInterface;
	private AuctionArrayInterface mArrayInterface;
	private AuctionAcceptanceInterface mAcceptanceInterface;
	private AuctionAdapter auctionAdapter;
	private StandAdapter standAdapter;
	/**
	 * Timer ticks run on the Timer's own background thread and only post an empty message here, so
	 * updateLocation, which touches the adapters, runs on the thread whose looper this handler was
	 * bound to when the dialog was built.
	 */
	private Handler viewUpdateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "updateLocation()");
			updateLocation(NetCabService.getCurrentLocation());
		}
	};

	public AuctionListDialog(Context context, int _dialogThemeId,
							 AuctionArrayInterface arrayInterface,
							 AuctionAcceptanceInterface acceptInterface,
							 Location myLocation) {
		super(context, _dialogThemeId, R.layout.dialog_auction_list, true, TaxiDialogType.AuctionList);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		this.mArrayInterface = arrayInterface;
		this.mAcceptanceInterface = acceptInterface;
		this.mMyLocation = myLocation;
		setUpAdapters();
	}

	public void setActivityListener(ActivityInterface activityInterface) {
		this.mActvityInterface = activityInterface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnClose = (Button) this.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(v -> {
			// Tells the activity not to keep the auction dialog open, then closes it;
			// mActvityInterface must already be set through setActivityListener.
			mActvityInterface.setKeepAuctionDialogOpen(false);
			AuctionListDialog.this.dismiss();
		});
		btnShowStands = (Button) this.findViewById(R.id.btnShowStands);
		btnShowStands.setOnClickListener(v -> mActvityInterface.showStandInfoDialog());
		rvAuctionTypeSelect = (RecyclerView) this.findViewById(R.id.rvAuctionTypeSelect);
		rvAuctions = (RecyclerView) this.findViewById(R.id.rvAuctions);
		if (viewUpdateTimer == null) {
			viewUpdateTimer = new Timer();
			// Fixed-rate scheduling keeps ticks 15 s apart on average and fires missed ticks in
			// quick succession if a run was delayed.
			viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					viewUpdateHandler.obtainMessage().sendToTarget();
				}
			}, viewUpdateInterval, viewUpdateInterval);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (viewUpdateTimer != null) {
			// cancel stops future ticks, and nulling the field lets a later onCreate schedule a
			// fresh timer, because a cancelled Timer accepts no new tasks.
			viewUpdateTimer.cancel();
			viewUpdateTimer = null;
		}
	}

	private void setUpAdapters() {
		//Set layoutManager for recyclerViews
		rvAuctionTypeSelect.setLayoutManager(new LinearLayoutManager(rvAuctionTypeSelect.getContext()));
		rvAuctions.setLayoutManager(new LinearLayoutManager(rvAuctions.getContext()));
		// Asks for the 5 stands nearest mMyLocation; the same list feeds both adapters so the
		// stand selector and the auction filter work from the same stands.
		ArrayList<Stand> stands = Stand.getNearestStands(mMyLocation, getContext().getResources().getString(R.string.position), 5);
		//Check if we should show auctions without specific stand
		boolean displayAuctionWithNoStand = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("display_auction_with_no_stand_in_stand_view", false);
		// A null stand is still passed to setSelectedStand; only the log line is skipped for it.
		standAdapter = new StandAdapter(stands, getContext().getResources().getString(R.string.position), stand -> {
            if (stand != null){
                Log.d(TAG, "onStandSelected " + stand.toString());
            }
            auctionAdapter.setSelectedStand(Model.auctions, stand);
            auctionAdapter.notifyDataSetChanged();
        });
		rvAuctionTypeSelect.setAdapter(standAdapter);
		auctionAdapter = new AuctionAdapter(Model.auctions, stands, mAcceptanceInterface, mArrayInterface, displayAuctionWithNoStand);
		rvAuctions.setAdapter(auctionAdapter);
	}

	//TODO refactor and look in to this method if it really need to be called from above mentioned timer and do everyhting in Model layer when location is updated.
	private void updateLocation(Location newLocation) {
		// Proceeds when a new fix arrived, or when no location was held yet; in that second case a
		// null newLocation is stored and the stands are looked up from it.
		if (newLocation != null || mMyLocation == null) {
			mMyLocation = newLocation;
			//Load nearest stands
			ArrayList<Stand> nearestStands = Stand.getNearestStands(mMyLocation, getContext().getResources().getString(R.string.position), 5);
			//First check if the stands we are already downloaded and initialized should be updated. If already updated return
			int checkIfToUpdate = 0;
			// Counts positions where the new nearest stand has the same IdStand as the stand at
			// that index in Model.getStands(). A count of 5, one match per requested stand,
			// returns early. If only the third stand differs, the count is 4 and both adapters get
			// the new list.
			for (int i = 0; i < nearestStands.size(); i++) {
				if (((Stand) Model.getStands().get(i)).IdStand == nearestStands.get(i).IdStand) {
					checkIfToUpdate++;
				}
			}
			if (checkIfToUpdate == 5) {
				//Stands are already updated. Do nothing
				return;
			}
			//Add new updated stands to adapters
			standAdapter.refreshStands(nearestStands);
			auctionAdapter.refreshStands(nearestStands);
		}
	}

	@Override
	public void auctionRemoved() {
		// All three callbacks do the same thing: both adapters reload from the current
		// Model.auctions, so the kind of event makes no difference here.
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

}//End of class
