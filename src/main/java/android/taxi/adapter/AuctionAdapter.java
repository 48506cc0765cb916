/*
 * Shows auctions in a RecyclerView, filtered by stand, and lets the user bid one of up to ten
 * dispatch times per auction through radio buttons. refreshDataSet replaces the displayed list
 * with the filtered one, and refreshStands and setSelectedStand both route through it. Checking a
 * time goes through changeAuctionStatus to the AuctionArrayInterface. Clicking the checkbox
 * reports a decline to the AuctionAcceptanceInterface, and the reject button removes the auction
 * through Model by id.
 */
package android.taxi.adapter;

import android.content.Context;
import android.taxi.R;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AuctionAdapter extends RecyclerView.Adapter<AuctionViewHolder> {

	private static final String TAG = "AuctionAdapter";

	/**
	 * The list currently displayed. When no stand filter applies, it is the very list passed in,
	 * not a copy.
	 */
	private List<Auction> mAuctions;
	private AuctionAcceptanceInterface mAcceptanceInterface;
	private AuctionArrayInterface _listener;
	private ArrayList<Stand> mStands;
	/**
	 * An IdStand above 0 keeps only auctions at this stand's title, below 0 keeps auctions at any
	 * stand in mStands, and 0 shows all.
	 */
	private Stand mSelectedStand;

	/**
	 * Lets the stands-list filter also keep auctions whose stand is empty.
	 */
	private boolean showAuctionsWithNoStandAssigned;

	public AuctionAdapter(List<Auction> auctions, ArrayList<Stand> stands, AuctionAcceptanceInterface acceptanceInterface, AuctionArrayInterface arrayInterface)
    {
        this(auctions, stands, acceptanceInterface, arrayInterface, false);
    }

	public AuctionAdapter(List<Auction> auctions, ArrayList<Stand> stands, AuctionAcceptanceInterface acceptanceInterface, AuctionArrayInterface arrayInterface, boolean showAuctionsWithNoStandAssigned)
	{
		mAuctions = auctions;
		mStands = stands;
		mSelectedStand = new Stand();
		mAcceptanceInterface = acceptanceInterface;
		_listener = arrayInterface;
        this.showAuctionsWithNoStandAssigned = showAuctionsWithNoStandAssigned;

		refreshDataSet(mAuctions);
	}



	public void refreshStands(ArrayList<Stand> stands) {
		this.mStands = stands;
		// Refilters the list already shown rather than an earlier unfiltered one, so auctions
		// dropped by a previous filter are not brought back.
		refreshDataSet(this.mAuctions);
	}



	/**
	 * Stand matching compares titles exactly with compareTo. Example for IdStand below 0, with
	 * mStands titled A and B and auctions at stands A, C and empty: A is kept, C never is, and the
	 * empty one only when showAuctionsWithNoStandAssigned is set, added once because of the
	 * contains check. With mStands empty nothing is kept, not even empty-stand auctions, since the
	 * inner loop never runs.
	 */
	public void refreshDataSet(final List<Auction> auctions) {
		List<Auction> tmp = auctions;

		if (mSelectedStand != null && mSelectedStand.IdStand > 0) {
			tmp = new ArrayList<>();
			for (int i = 0; i < auctions.size(); i++) {
				if (auctions.get(i).getStand().compareTo(mSelectedStand.Title) == 0) {
					tmp.add(auctions.get(i));
				}
			}
		}
		else if (mSelectedStand != null && mSelectedStand.IdStand < 0) {
			tmp = new ArrayList<>();

			for (int i = 0; i < auctions.size(); i++) {
				for (int j = 0; j < mStands.size(); j++) {
					if (auctions.get(i).getStand().compareTo(mStands.get(j).Title) == 0) {
						tmp.add(auctions.get(i));
					}
					else if (showAuctionsWithNoStandAssigned && auctions.get(i).getStand().length() <= 0 && !tmp.contains(auctions.get(i))) {
					    tmp.add(auctions.get(i));
                    }
				}
			}
		}
		Log.d(TAG, "refreshDataSet auction size is " + tmp.size());
		this.mAuctions = tmp;
		// A full refresh, because filtering can drop any row.
		notifyDataSetChanged();
	}

    /**
     * Filters the list given here, not the stored one, after switching the stand.
     */
    public void setSelectedStand(List<Auction> list, Stand stand) {
	    mSelectedStand = stand;
		refreshDataSet(list);
    }

	@NonNull
	@Override
	public AuctionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because RecyclerView adds the row view itself.
		View view = inflater.inflate(R.layout.item_auction, parent, false);

		return new AuctionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull final AuctionViewHolder holder, int position) {
		final Auction auction = mAuctions.get(position);

		holder.tvAddress.setText(auction.getAddress());
		holder.tvDestination.setText(auction.getCustomerDestination());

		if (auction.getRemark() != null && auction.getRemark().length() > 0) {
			holder.tvNote.setText(auction.getRemark());
			holder.tvNote.setVisibility(View.VISIBLE);
			holder.tvNoteTag.setVisibility(View.VISIBLE);
            holder.dividerNotes.setVisibility(View.VISIBLE);
		} else {
			holder.tvNote.setVisibility(View.GONE);
			holder.tvNoteTag.setVisibility(View.GONE);
            holder.dividerNotes.setVisibility(View.GONE);
		}

		if (auction.getCategory() != null && auction.getCategory().length() > 0) {
			holder.tvCategories.setText(auction.getCategory());
			holder.tvCategories.setVisibility(View.VISIBLE);
			holder.tvCategoriesTag.setVisibility(View.VISIBLE);
            holder.dividerCategories.setVisibility(View.VISIBLE);
		} else {
			holder.tvCategories.setVisibility(View.GONE);
			holder.tvCategoriesTag.setVisibility(View.GONE);
            holder.dividerCategories.setVisibility(View.GONE);
		}

		holder.cbApplied.setChecked(auction.isSelected());
		
		// Holders are reused, so an unselected auction clears both groups to drop a check left by
		// an earlier row. The previous binding's listener, still attached, sees only unchecks and
		// ignores them.
		if (!auction.isSelected()) {
			holder.rgOne.clearCheck();
			holder.rgTwo.clearCheck();
		}

		// radio1 to radio5 clear rgTwo and radio6 to radio10 clear rgOne, so only one time stays
		// checked across both groups. The index passed is the button's position, and its time is
		// read from holder.dispatchTimes when the button is checked.
		holder.onCheckedChangeListener = (CompoundButton buttonView, boolean isChecked) -> {
			if (isChecked) {
				switch (buttonView.getId()) {
					case R.id.radio1:
						changeAuctionStatus(auction, holder.dispatchTimes.get(0), 0);
						holder.rgTwo.clearCheck();
						break;
					case R.id.radio2:
						changeAuctionStatus(auction, holder.dispatchTimes.get(1), 1);
						holder.rgTwo.clearCheck();
						break;
					case R.id.radio3:
						changeAuctionStatus(auction, holder.dispatchTimes.get(2), 2);
						holder.rgTwo.clearCheck();
						break;
					case R.id.radio4:
						changeAuctionStatus(auction, holder.dispatchTimes.get(3), 3);
						holder.rgTwo.clearCheck();
						break;
					case R.id.radio5:
						changeAuctionStatus(auction, holder.dispatchTimes.get(4), 4);
						holder.rgTwo.clearCheck();
						break;
					case R.id.radio6:
						changeAuctionStatus(auction, holder.dispatchTimes.get(5), 5);
						holder.rgOne.clearCheck();
						break;
					case R.id.radio7:
						changeAuctionStatus(auction, holder.dispatchTimes.get(6), 6);
						holder.rgOne.clearCheck();
						break;
					case R.id.radio8:
						changeAuctionStatus(auction, holder.dispatchTimes.get(7), 7);
						holder.rgOne.clearCheck();
						break;
					case R.id.radio9:
						changeAuctionStatus(auction, holder.dispatchTimes.get(8), 8);
						holder.rgOne.clearCheck();
						break;
					case R.id.radio10:
						changeAuctionStatus(auction, holder.dispatchTimes.get(9), 9);
						holder.rgOne.clearCheck();

						break;
				}
			}
		};

		// A limit of -1 skips filtering and gives the times 1 to 10.
		int licMaxPickupTime = auction.getLicMaxPickupTime();
		holder.dispatchTimes = new ArrayList<Integer>();

		if (licMaxPickupTime != -1)
		{
			if (Model._allDispatchTimes != null)
			{
				// Walks from the end to keep at most ten stored times within the limit, then
				// reverses them to restore their stored order. Example: stored 5, 10, 15, 20, 25
				// with limit 17 keeps 15, 10, 5, reversed to 5, 10, 15, and padding then adds 16
				// to 22.
				for (int i = Model._allDispatchTimes.size()-1;i>-1; i--)
				{
					if (Model._allDispatchTimes.get(i) <= licMaxPickupTime && holder.dispatchTimes.size()<10)
					{
						holder.dispatchTimes.add(Model._allDispatchTimes.get(i));
					}
				}

				Collections.reverse(holder.dispatchTimes);

				// The padding starts from the last kept value, or from 1 when no stored time is
				// within the limit.
				if (holder.dispatchTimes.size() < 10)
				{
					int lastTime = holder.dispatchTimes.isEmpty() ? 0 : holder.dispatchTimes.get(holder.dispatchTimes.size()-1);
					lastTime++;
					while (holder.dispatchTimes.size()<10)
					{
						holder.dispatchTimes.add(lastTime);
						lastTime++;
					}
				}

			}
			else
			{
				// With no stored times, the list defaults to 1 to 10.
				for (int i=0;i<10;i++)
				{
					holder.dispatchTimes.add(i + 1);
				}
			}
		}
		else
		{
			for (int i=0;i<10;i++)
			{
				holder.dispatchTimes.add(i + 1);
			}
		}

		// Times carried by the auction replace the computed ones entirely. The first five buttons
		// read indexes 0 to 4 unconditionally, so such a list needs at least five entries, while
		// buttons six to ten appear only as far as it reaches.
		if (auction.getAuctionTimes().size() > 0) {
			holder.dispatchTimes = auction.getAuctionTimes();
		}

		holder.radio1.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(0)));
        // Listeners are attached after the checked states above are set, so restoring state does
        // not report a bid for this auction.
        holder.radio1.setOnCheckedChangeListener(holder.onCheckedChangeListener);

		holder.radio2.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(1)));
        holder.radio2.setOnCheckedChangeListener(holder.onCheckedChangeListener);

		holder.radio3.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(2)));
        holder.radio3.setOnCheckedChangeListener(holder.onCheckedChangeListener);

		holder.radio4.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(3)));
        holder.radio4.setOnCheckedChangeListener(holder.onCheckedChangeListener);

		holder.radio5.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(4)));
        holder.radio5.setOnCheckedChangeListener(holder.onCheckedChangeListener);

		if (holder.dispatchTimes.size() >= 6) {
			holder.radio6.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(5)));
            holder.radio6.setOnCheckedChangeListener(holder.onCheckedChangeListener);

			holder.radio6.setVisibility(View.VISIBLE);
			holder.rgTwo.setVisibility(View.VISIBLE);
		} else {
			holder.rgTwo.setVisibility(View.GONE);
			holder.radio6.setVisibility(View.GONE);
		}

		if (holder.dispatchTimes.size() >= 7) {
			holder.radio7.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(6)));
            holder.radio7.setOnCheckedChangeListener(holder.onCheckedChangeListener);

			holder.radio7.setVisibility(View.VISIBLE);
		} else {
			holder.radio7.setVisibility(View.GONE);
		}

		if (holder.dispatchTimes.size() >= 8) {
			holder.radio8.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(7)));
            holder.radio8.setOnCheckedChangeListener(holder.onCheckedChangeListener);

			holder.radio8.setVisibility(View.VISIBLE);
		} else {
			holder.radio8.setVisibility(View.GONE);
		}

		if (holder.dispatchTimes.size() >= 9) {
			holder.radio9.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(8)));
            holder.radio9.setOnCheckedChangeListener(holder.onCheckedChangeListener);

			holder.radio9.setVisibility(View.VISIBLE);
		} else {
			holder.radio9.setVisibility(View.GONE);
		}

		if (holder.dispatchTimes.size() >= 10) {
			holder.radio10.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(9)));
            holder.radio10.setOnCheckedChangeListener(holder.onCheckedChangeListener);

			holder.radio10.setVisibility(View.VISIBLE);
		} else {
			holder.radio10.setVisibility(View.GONE);
		}

		// Reports a decline with the time currently stored on the auction, then marks it
		// unselected. The row is not rebound here.
		holder.cbApplied.setOnClickListener(v -> {
			mAcceptanceInterface.onDeclined(auction.getId(), auction.getTimeSelected());
			auction.setSelected(false);
		});

		holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

		// Removal goes through Model by id; this adapter does not update its own list here.
		holder.ibAuctionReject.setOnClickListener(v -> Model.removeAuction(auction.getId()));
	}

	@Override
	public int getItemCount() {
		return mAuctions.size();
	}

	/**
	 * Runs only for a checked button. It marks the auction selected, stores the slot index and
	 * time on it, and reports the auction id and time to the AuctionArrayInterface.
	 */
	private void changeAuctionStatus(Auction auction, int dispatchTime, int id) {
		if (!auction.isSelected()) {
			auction.setSelected(true);
		}

		auction.setTimeSelected(id, dispatchTime);
		_listener.auctionStatusChange(auction.getId(), dispatchTime);
		NetCabService.log.debug("AUCTION" + " -- " + "auctionStatusChange(" + auction.getId() + ", " + dispatchTime + ")");
	}
}
