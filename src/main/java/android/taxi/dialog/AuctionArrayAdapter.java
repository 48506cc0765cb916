/*
 * Binds a list of Auction offers to RecyclerView rows, each showing the pickup address, optional
 * order details and up to ten radio buttons of pickup times a driver can bid with. Checking a time
 * button first deselects and declines every other selected auction through the acceptance
 * callback, then changeLicitationStatus marks this row's auction selected, saves the time to
 * shared preferences and reports it to the status listener. The adapter and its row callbacks work
 * on the list passed in, changing selection flags on its items and removing items when a row is
 * rejected. Which fields and controls show depends on NetCabSettings flags and the company id.
 */
package android.taxi.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Auction;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AuctionArrayAdapter extends RecyclerView.Adapter<AuctionArrayAdapter.ViewHolder> {

    private static final String TAG = "AuctionArrayAdapter";

    /**
     * Preferences file name that changeLicitationStatus writes the chosen pickup time into.
     */
    private String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;
    private Context context;
    /**
     * Kept as the reference given to the constructor, so removals made by the reject button change
     * the caller's list too.
     */
    private List<Auction> auctions;

    /**
     * Told about each time chosen for an auction, with the auction id and the time value.
     */
    private AuctionArrayInterface _listener;
    /**
     * Told when an auction is deselected, either because another one was picked or its tick was
     * tapped, and when the row's extras area is tapped.
     */
    private AuctionAcceptanceInterface acceptanceInterface;
    /**
     * The list argument is the auctions to show; the callbacks may be called from any bound row.
     */
    AuctionArrayAdapter(Context context,
                               List<Auction> plants,
                               AuctionArrayInterface listener,
                               AuctionAcceptanceInterface acceptanceInterface) {
        this.context = context;
        this.auctions = plants;
        this._listener = listener;
        this.acceptanceInterface = acceptanceInterface;
    }

    /**
     * Plain index lookup; a position outside the list throws from List.get.
     */
    public Auction getItem(int position) { return auctions.get(position); }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false so the row gets the parent's layout params
        // while the RecyclerView does the attaching.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auction_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // When several customers per vehicle are allowed, or the company id is 800, the whole
        // selectable area of the row is hidden.
        if (NetCabSettings.getEnableMultipleCustomerPerVehicle() || NetCabSettings.getCompanyId() == 800){
            holder.rlLicitationSelectables.setVisibility(View.GONE);
        }
        // A new listener is built on every bind, capturing this holder and the bind position, and
        // is attached to the radio buttons further down.
        holder.onCheckedChangeListener = (buttonView, isChecked) -> {
            // Unchecking events are ignored, so the setChecked(false) calls made while rebinding
            // trigger no bids or declines.
            if (isChecked) {
                try {
                    // Deselects and declines every other selected auction, so after a successful
                    // pick only the auction in this row remains selected.
                    for (int i = 0; i < auctions.size(); i++) {
                        Auction auction = auctions.get(i);
                        if (auction.isSelected()) {
                            if (auction != holder.thisAuc) {
                                auction.setSelected(false);
                                // The decline carries the time looked up in Model.auctionTime by
                                // the index the auction stored when it was chosen.
                                acceptanceInterface.onDeclined(auction.getId(), Model.auctionTime[auction.getTimeSelected()]);
                            }
                        }
                    }

                    // Button radioN passes dispatchTimes entry N-1 as the time and N-1 as the
                    // stored index; for example radio3 sends dispatchTimes.get(2) with index 2.
                    switch (buttonView.getId()) {
                        case R.id.radio10:
                            // The captured position can be stale if the list shrank after binding,
                            // so the bid is only made while that index still exists.
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(9), 9);
                            }
                            // Each of the five upper cases clears rgOne and each of the five lower
                            // cases clears rgTwo after the choice is recorded.
                            holder.rgOne.clearCheck();
                            break;
                        case R.id.radio9:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(8), 8);
                            }
                            holder.rgOne.clearCheck();
                            break;
                        case R.id.radio8:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(7), 7);
                            }
                            holder.rgOne.clearCheck();
                            break;
                        case R.id.radio7:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(6), 6);
                            }
                            holder.rgOne.clearCheck();
                            break;
                        case R.id.radio6:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(5), 5);
                            }
                            holder.rgOne.clearCheck();
                            break;
                        case R.id.radio5:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(4), 4);
                            }
                            holder.rgTwo.clearCheck();
                            break;
                        case R.id.radio4:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(3), 3);
                            }
                            holder.rgTwo.clearCheck();
                            break;
                        case R.id.radio3:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(2), 2);
                            }
                            holder.rgTwo.clearCheck();
                            break;
                        case R.id.radio2:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(1), 1);
                            }
                            holder.rgTwo.clearCheck();
                            break;
                        case R.id.radio1:
                            if (auctions.size() > position) {
                                changeLicitationStatus(auctions.get(position), holder.dispatchTimes.get(0), 0);
                            }
                            holder.rgTwo.clearCheck();
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };


        // initialise default dispatch times
        if (holder.dispatchTimes == null) {
            holder.dispatchTimes = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                holder.dispatchTimes.add(i);
            }
        }

        // Optional text fields below follow one pattern: the layout shows only when the value is
        // non-null and the company id is not excluded, and text is set whenever the value is
        // non-null.
        Auction auction = auctions.get(position);
        holder.address.setText(auction.getAddress());
        String custDestination = auction.getCustomerDestination();
        // The destination is hidden for company id 300 even when present.
        holder.customerDestinationLayout.setVisibility(custDestination != null && NetCabSettings.getCompanyId() != 300 ? View.VISIBLE : View.GONE);
        if (custDestination != null) {
            holder.customerDestination.setText(custDestination);
        }
        String remark = auction.getRemark();
        holder.remarkLayout.setVisibility(remark != null && NetCabSettings.getCompanyId() != 640 ? View.VISIBLE : View.GONE);
        if (remark != null){
            holder.remark.setText(remark);
        }

        String timeToTarget = auction.getTimeToTarget();
        // Time to target, company, preorder time and category are all hidden for company ids 640
        // and 800.
        holder.timeToTargetLayout.setVisibility(timeToTarget != null && NetCabSettings.getCompanyId() != 640 && NetCabSettings.getCompanyId() != 800 ? View.VISIBLE : View.GONE);
        if (timeToTarget != null){
            holder.timeToTarget.setText(timeToTarget);
        }

        String company = auction.getCompany();
        holder.companyLayout.setVisibility(company != null && NetCabSettings.getCompanyId() != 640 && NetCabSettings.getCompanyId() != 800 ? View.VISIBLE : View.GONE);
        if (company != null){
            holder.company.setText(company);
        }

        String preorderTime = auction.getPreorderTime();
        holder.preorderTimeLayout.setVisibility(preorderTime != null && NetCabSettings.getCompanyId() != 640 && NetCabSettings.getCompanyId() != 800 ? View.VISIBLE : View.GONE);
        if (preorderTime != null){
            holder.preorderTime.setText(preorderTime);
        }

        String category = auction.getCategory();
        holder.categoryLayout.setVisibility(category != null && NetCabSettings.getCompanyId() != 640 && NetCabSettings.getCompanyId() != 800 ? View.VISIBLE : View.GONE);
        if (category != null){
            holder.category.setText(category);
        }


        // With the tick enabled, a selected auction shows it and an unselected one keeps its space
        // as INVISIBLE; with it disabled, both the tick and the circle are removed from the
        // layout.
        if (!NetCabSettings.getHideAuctionTick()) {
            if (auction.isSelected()) {
                holder.ivTick.setVisibility(View.VISIBLE);
            } else {
                holder.ivTick.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.ivTick.setVisibility(View.GONE);
            holder.ivCircle.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableAuctionRejectable()){
            holder.ivAuctionReject.setVisibility(View.VISIBLE);
            // Rejecting drops this auction from the list and redraws everything; no callback is
            // told about it.
            holder.ivAuctionReject.setOnClickListener(view -> {
                auctions.remove(auction);
                notifyDataSetChanged();
            });
        }
        else {
            holder.ivAuctionReject.setVisibility(View.GONE);
        }

        /**
         * Get any time limitation set per licitation.
         * -1 means no limit, any licitation price (from the list of times) can be chosen.
         */
        int licitationPositionLimit = auction.getLicMaxPickupTime();

        // Initialise auction times. They change if licitation limits are set.
        holder.dispatchTimes = new ArrayList<>();
        if (licitationPositionLimit != -1) {
            if (Model._allDispatchTimes != null) {
                // Walks the global times from the end, keeping values at or below the limit until
                // ten are held, so the largest allowed values are kept.
                for (int i = Model._allDispatchTimes.size() - 1; i > -1; i--) {
                    if (Model._allDispatchTimes.get(i) <= licitationPositionLimit && holder.dispatchTimes.size() < 10) {
                        holder.dispatchTimes.add(Model._allDispatchTimes.get(i));
                    }
                }
                // The walk added values in descending order, so reversing restores ascending order
                // for the buttons.
                Collections.reverse(holder.dispatchTimes);

                // Pads to ten entries counting up from the last kept value; for example global
                // times 2, 4, 6, 8 with limit 7 keep 2, 4, 6 and pad with 7 to 13, and an empty
                // result pads with 1 to 10.
                if (holder.dispatchTimes.size() < 10) {
                    // fill remaining times to prevent errors
                    int lastAdded = holder.dispatchTimes.isEmpty() ? 0 : holder.dispatchTimes.get(holder.dispatchTimes.size() - 1);
                    int time = lastAdded + 1;
                    while (holder.dispatchTimes.size() < 10) {
                        holder.dispatchTimes.add(time++);
                    }
                }
            } else {
                // Without a global list the buttons fall back to 1 to 10, the same as the no-limit
                // case.
                for (int i = 0; i < 10; i++) {
                    holder.dispatchTimes.add(i + 1);
                }
            }
        } else {
            for (int i = 0; i < 10; i++) {
                holder.dispatchTimes.add(i + 1);
            }
        }

        // Times carried by the auction itself replace everything computed above; the first five
        // buttons read entries 0 to 4 without a size check, so such a list needs at least five
        // entries.
        if (auction.getAuctionTimes().size() > 0) {
            holder.dispatchTimes = auction.getAuctionTimes();
        }


        // Remembered so the check listener can skip this auction while deselecting the others.
        holder.thisAuc = auction;

        // Only an unselected auction has its buttons cleared; a selected one keeps whatever check
        // the recycled row already shows.
        if (!holder.thisAuc.isSelected()){
            holder.radio1.setChecked(false);
            holder.radio2.setChecked(false);
            holder.radio3.setChecked(false);
            holder.radio4.setChecked(false);
            holder.radio5.setChecked(false);
            holder.radio6.setChecked(false);
            holder.radio7.setChecked(false);
            holder.radio8.setChecked(false);
            holder.radio9.setChecked(false);
            holder.radio10.setChecked(false);
        }
        // Times are formatted with a fixed locale so the digits do not change with the device
        // language.
        holder.radio1.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(0)));
        holder.radio1.setOnCheckedChangeListener(holder.onCheckedChangeListener);
        holder.radio2.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(1)));
        holder.radio2.setOnCheckedChangeListener(holder.onCheckedChangeListener);
        holder.radio3.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(2)));
        holder.radio3.setOnCheckedChangeListener(holder.onCheckedChangeListener);
        holder.radio4.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(3)));
        holder.radio4.setOnCheckedChangeListener(holder.onCheckedChangeListener);
        holder.radio5.setText(String.format(Locale.UK, "%d", holder.dispatchTimes.get(4)));
        holder.radio5.setOnCheckedChangeListener(holder.onCheckedChangeListener);

        // This could be limited to less times (see above)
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

        // The whole time chooser is hidden when time selection is turned off or the company id is
        // 640 or 800.
        if (!NetCabSettings.getAuctionTimeSelectable() || NetCabSettings.getCompanyId() == 640 || NetCabSettings.getCompanyId() == 800) {
            holder.llLicitationTimeContainer.setVisibility(View.GONE);
        }
        // A negative customer number means none, so its layout is hidden.
        if (auction.getCustomerNumber() > -1) {
            holder.customerNumber.setText(String.valueOf(auction.getCustomerNumber()));
            holder.customerNumberLayout.setVisibility(View.VISIBLE);
        } else {
            holder.customerNumberLayout.setVisibility(View.GONE);
        }

        // Tapping the extras area hands the bound auction to the acceptance callback for a detail
        // view.
        holder.llAuctionExtras.setOnClickListener(v -> {
            acceptanceInterface.onAuctionDetail(auction);
        });

        // The tick only acts on a selected auction: it deselects it, declines it with its stored
        // time and redraws every row.
        holder.ivTick.setOnClickListener(v -> {
            if (auction.isSelected()) {
                auction.setSelected(false);
                acceptanceInterface.onDeclined(auction.getId(), Model.auctionTime[auction.getTimeSelected()]);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Uses the auction id as the row id.
        return auctions.get(position).getId();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows; each call logs the count.
        int count = 0;
        if (auctions != null) {
            count = auctions.size();
        }
        Log.d(TAG, count + "");
        return count;
    }

    private void changeLicitationStatus(Auction auction, int time, int timeSelected) {
        // Mode 0 is the private mode, so only this app reads the stored time.
        SharedPreferences appSettings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = appSettings.edit();
        // Only the latest chosen time is kept; each pick overwrites the previous value.
        editor.putInt("estimatedPickupTime", time);
        editor.apply();

        // Selection is set here instead of in the check listener, so a pick that fails the
        // position guard leaves the auction unselected.
        if (!auction.isSelected()) {
            auction.setSelected(true);
        }
        // Stores both the button index and the time; the index is what later declines use to look
        // up Model.auctionTime.
        auction.setTimeSelected(timeSelected, time);
        _listener.auctionStatusChange(auction.getId(), time);
        NetCabService.log.debug("LICITATION -- licitationStatusChange(" + auction.getId() + ", " + time + ")");
    }

    /**
     * Holds the row's views plus per-row state: the times shown on the buttons, the auction last
     * bound and the check listener built for it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivTick, ivCircle, ivAuctionReject;
        TextView address;
        TextView customerDestination;
        LinearLayout customerDestinationLayout;
        TextView remark;
        LinearLayout remarkLayout;
        TextView timeToTarget;
        LinearLayout timeToTargetLayout;
        TextView company;
        LinearLayout companyLayout;
        TextView preorderTime;
        LinearLayout preorderTimeLayout;
        TextView category;
        LinearLayout categoryLayout;
        TextView customerNumber;
        LinearLayout customerNumberLayout;
        LinearLayout llAuctionExtras;
        RadioButton radio1, radio2, radio3, radio4, radio5, radio6, radio7, radio8, radio9, radio10;
        RadioGroup rgOne;
        RadioGroup rgTwo;
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
        /**
         * Rebuilt on every bind with the times the ten buttons show, in button order.
         */
        private ArrayList<Integer> dispatchTimes;
        Auction thisAuc;
        LinearLayout llLicitationTimeContainer;
        RelativeLayout rlLicitationSelectables;

        /**
         * Looks up each child view once when the row is created so binding does no searching.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivTick = itemView.findViewById(R.id.image_tick);
            ivCircle = itemView.findViewById(R.id.image_circle);
            ivAuctionReject = itemView.findViewById(R.id.ivAuctionReject);
            address = itemView.findViewById(R.id.tvAuctionAddress);
            customerDestination = itemView.findViewById(R.id.tvAuctionDestinationAddress);
            customerDestinationLayout = itemView.findViewById(R.id.llAuctionDestinationAddress);
            remark = itemView.findViewById(R.id.tvAuctionRemark);
            remarkLayout = itemView.findViewById(R.id.llAuctionRemark);
            timeToTarget = itemView.findViewById(R.id.tvAuctionTimeToTarget);
            timeToTargetLayout = itemView.findViewById(R.id.llAuctionTimeToTarget);
            company = itemView.findViewById(R.id.tvAuctionOrderCompany);
            companyLayout = itemView.findViewById(R.id.llAuctionOrderCompany);
            preorderTime = itemView.findViewById(R.id.tvAuctionPreorderTime);
            preorderTimeLayout = itemView.findViewById(R.id.llAuctionPreorderTime);
            category = itemView.findViewById(R.id.tvAuctionCategory);
            categoryLayout = itemView.findViewById(R.id.llAuctionCategory);
            customerNumber = itemView.findViewById(R.id.tvCustomerNumber);
            customerNumberLayout = itemView.findViewById(R.id.llCustomerNumber);
            llLicitationTimeContainer = itemView.findViewById(R.id.llLicitationTimeContainer);
            rlLicitationSelectables = itemView.findViewById(R.id.rlLicitationSelectables);
            rgOne = itemView.findViewById(R.id.rgOne);
            rgTwo = itemView.findViewById(R.id.rgTwo);
            radio1 = itemView.findViewById(R.id.radio1);
            radio2 = itemView.findViewById(R.id.radio2);
            radio3 = itemView.findViewById(R.id.radio3);
            radio4 = itemView.findViewById(R.id.radio4);
            radio5 = itemView.findViewById(R.id.radio5);
            radio6 = itemView.findViewById(R.id.radio6);
            radio7 = itemView.findViewById(R.id.radio7);
            radio8 = itemView.findViewById(R.id.radio8);
            radio9 = itemView.findViewById(R.id.radio9);
            radio10 = itemView.findViewById(R.id.radio10);
            llAuctionExtras = itemView.findViewById(R.id.llAuctionExtras);
        }
    }
}
