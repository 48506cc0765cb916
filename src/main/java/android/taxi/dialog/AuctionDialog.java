/*
 * Lists all pending auctions from the shared Model.auctions in a RecyclerView through an
 * AuctionArrayAdapter, in a dialog that closes on an outside touch, the back key or its close
 * button. The IAuctionDialog callbacks refresh the adapter and the count label whenever the list
 * changes, and auctionRemoved closes the dialog once no auction remains. setUpViews runs from the
 * constructor and wires the close button, list divider, layout manager and adapter.
 */
package android.taxi.dialog;

import android.content.Context;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class AuctionDialog extends TaxiDialog implements IAuctionDialog {

	private final String TAG = "AuctionDialog";

	private AuctionArrayAdapter auctionArray;
	private AuctionArrayInterface listener;
	private AuctionAcceptanceInterface acceptanceInterface;
	private RecyclerView auctionListView = null;

	public AuctionDialog(Context context, int theme,
						 AuctionArrayInterface listener,
						 AuctionAcceptanceInterface acceptanceInterface ) {

		super(context, theme, R.layout.auction_list, true, TaxiDialogType.AuctionList);
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
		this.listener = listener;
		this.acceptanceInterface = acceptanceInterface ;
		setUpViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Sets up the views
	 */
	private void setUpViews() {
		findViewById(R.id.btnClose).setOnClickListener(view -> dismiss());

		auctionListView = (RecyclerView) findViewById(R.id.lvAuctionList);

		// The adapter shares the Model.auctions list itself, so changes to it show up after
		// notifyDataSetChanged.
		auctionArray = new AuctionArrayAdapter(
				getContext(), Model.auctions, listener, acceptanceInterface);

		DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
				getContext(), DividerItemDecoration.VERTICAL );
		mDividerItemDecoration.setDrawable(
				ContextCompat.getDrawable(getContext(), R.drawable.divider));
		auctionListView.addItemDecoration(mDividerItemDecoration);

		// The limit comes from the last auction in the list; with an empty list it stays -1 and no
		// times are computed.
		int licMaxPickupTime = -1;
		if (Model.auctions.size() > 0)
			licMaxPickupTime = Model.auctions.get(Model.auctions.size() - 1).getLicMaxPickupTime();

		if (licMaxPickupTime != -1) {
			// Same selection as in AuctionDetailDialog.bindData: up to ten of the global times at
			// or below the limit, kept in list order and padded with consecutive minutes, or 1 to
			// 10 without a global list.
			ArrayList<Integer> computedDispatchTimes = new ArrayList<>();
			if (Model._allDispatchTimes != null) {
				for (int n = Model._allDispatchTimes.size() - 1; n > -1; n--) {
					if (Model._allDispatchTimes.get(n) <= licMaxPickupTime && computedDispatchTimes.size() < 10) {
						computedDispatchTimes.add(Model._allDispatchTimes.get(n));
					}
				}
				Collections.reverse(computedDispatchTimes);

				if (computedDispatchTimes.size() < 10) {
					int next = computedDispatchTimes.isEmpty() ? 1
							: computedDispatchTimes.get(computedDispatchTimes.size() - 1) + 1;
					while (computedDispatchTimes.size() < 10) {
						computedDispatchTimes.add(next);
						next++;
					}
				}
			} else {
				for (int on = 0; on < 10; on++) {
					computedDispatchTimes.add(on + 1);
				}
			}
		}

		auctionListView.setLayoutManager(new LinearLayoutManager(auctionListView.getContext()));
		auctionListView.setAdapter(auctionArray);
	}

	/**
	 * Called when an auction is removed
	 */
	@Override
	public void auctionRemoved() {
		// Refreshes before the empty check, so the list and count are up to date even when the
		// dialog then closes.
		auctionArray.notifyDataSetChanged();
		updateAuctionCount();
		if (Model.auctions != null
				&& Model.auctions.size() == 0) {
			this.dismiss();
		}
	}

	/**
	 * Called when a new auction becomes pending
	 */
	@Override
	public void newAuctionPending() {
		auctionArray.notifyDataSetChanged();
		updateAuctionCount();
	}

	/**
	 * Called when the status of an auction changes
	 */
	@Override
	public void auctionStatusChanged() {
		auctionArray.notifyDataSetChanged();
		updateAuctionCount();
	}

	private void updateAuctionCount() {
		// The label is looked up on each call and skipped if the layout lacks it; a null auction
		// list shows "0".
		TextView tvAuctionCount = (TextView) findViewById(R.id.tvAuctionCount);
		if (tvAuctionCount != null) {
			tvAuctionCount.setText(Model.auctions == null ? "0" : String.valueOf(Model.auctions.size()));
		}
	}

}
