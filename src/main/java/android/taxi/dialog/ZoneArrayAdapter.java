/*
 * Adapter for zone and stand lists whose rows depend on a mode passed as numberOfColumns. The four
 * modes are a zone selector with an optional arrival-time picker, a stand list that can ask the
 * service for the units logged on a stand, a detailed zone occupancy list, and a short list with
 * one total per zone. The Messengers from one constructor are used only by stand rows, and the
 * listener from another only by selector rows. updateZones swaps the backing list, but the adapter
 * does not refresh itself.
 */
package android.taxi.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.ZoneStatus;
import android.taxi.util.NetCabSettings;
import android.taxi.service.NetCabService;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class ZoneArrayAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    private final static String TAG = "ZoneArrayAdapter";

    /**
     * Values for numberOfColumns that choose how getView builds rows. Any other value makes
     * getView return the recycled view it was given, which may be null.
     */
    public static final int ZONE_SELECTOR = 1;
    public static final int STAND_INFO_LIST = 2;
    public static final int ZONE_INFO_LIST = 3;
    public static final int ZONE_INFO_LIST_SHORT = 4;

    private Context context;
    private List<ZoneStatus> zones;
    private int numberOfColumns;
    /**
     * Target for stand logged-unit requests, and the reply address attached to them. Both are set
     * only by the Messenger constructor and stay null otherwise.
     */
    private Messenger mService;
    private Messenger mServiceResponse;

    /**
     * Receives the minutes chosen in the zone selector. It is null unless the listener constructor
     * is used; then time changes still update the label but are reported to no one.
     */
    private ZoneAnnounceListener callback;

    /**
     * Replaces the list reference only; notifyDataSetChanged must still be called for rows to
     * redraw.
     */
    public void updateZones(List<ZoneStatus> zones) {
        this.zones = zones;
    }



    public ZoneArrayAdapter(Context context, int layoutResourceId, List<ZoneStatus> zones, int numberOfColumns){
        this.context = context;
        this.zones = zones;
        this.numberOfColumns = numberOfColumns;
    }

    public ZoneArrayAdapter(Context context, List<ZoneStatus> zones, int numberOfColumns, Messenger mService, Messenger mServiceResponse) {
        // Passes 0 as the layout id. The Messengers are needed by STAND_INFO_LIST rows whose
        // logged-units button is shown.
        this(context, 0, zones, numberOfColumns);
        this.mService = mService;
        this.mServiceResponse = mServiceResponse;
    }

    public ZoneArrayAdapter(Context context, int layoutResourceId, List<ZoneStatus> zones, int numberOfColumns, ZoneAnnounceListener callback) {
        this(context, layoutResourceId, zones, numberOfColumns);
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return zones.size();
    }

    @Override
    public ZoneStatus getItem(int position) {
        return zones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater no row can be built, so the recycled view, possibly null, is
        // returned untouched.
        if (inflater == null)
            return view;

        View rowView = view;
        ZoneStatus currentZone;
        // Each mode uses its own layout. numberOfColumns is set only in the constructor, so one
        // adapter keeps one mode, and recycled rows always come from that mode's layout.
        switch (numberOfColumns) {
            case ZONE_SELECTOR:
                ViewHolder viewHolder;
                // reuse views
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.zone_signup_list_item, null);
                    // configure view holder
                    viewHolder = new ViewHolder();
                    // Final alias so the click lambdas use this row's holder. The holder, and the
                    // minutes count in it, stay with the row view when it is recycled for another
                    // zone.
                    final ViewHolder holder = viewHolder;
                    viewHolder.rlViewindex = (RelativeLayout) rowView.findViewById(R.id.rrZoneSignupLayout);
                    viewHolder.tvHolder = (TextView) rowView.findViewById(R.id.tvZoneSignupId);
                    viewHolder.llZoneAnnounceTime = rowView.findViewById(R.id.llZoneAnnounceTime);
                    // The picker is wired only when the setting is on and the layout has the
                    // picker container; otherwise those holder fields stay null.
                    if(NetCabSettings.getExtendZoneAnnounceWithEstimatedTime()){
                        if(viewHolder.llZoneAnnounceTime != null) {
                            viewHolder.tvZoneAnnounceTime = rowView.findViewById(R.id.tvZoneAnnounceTime);
                            viewHolder.llZoneAnnounceTime.setVisibility(View.VISIBLE);
                            viewHolder.zoneAnnounceTime = rowView.findViewById(R.id.zoneAnnounceTime);
                            viewHolder.increaseZoneAnnounceTime = rowView.findViewById(R.id.increaseZoneAnnounceTime);
                            viewHolder.decreaseZoneAnnounceTime = rowView.findViewById(R.id.decreaseZoneAnnounceTime);
                            // Tapping the time reports the current count without changing it.
                            viewHolder.zoneAnnounceTime.setOnClickListener(v -> {
                                if(callback != null){
                                    callback.onZoneEstimatedArrivalTimeSelected(holder.zoneAnnounceTimeInt);
                                }
                            });

                            viewHolder.increaseZoneAnnounceTime.setOnClickListener(v -> {
                                // There is no upper limit: each press adds a minute, updates the
                                // label and reports the new value.
                                holder.zoneAnnounceTimeInt++;
                                holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);

                            });
                            viewHolder.decreaseZoneAnnounceTime.setOnClickListener(v -> {
                                // The lower bound is 1 minute. From the default of 5, four presses
                                // reach 1 and further presses do nothing.
                                if(holder.zoneAnnounceTimeInt > 1) {
                                    holder.zoneAnnounceTimeInt--;
                                    holder.changeAnnounceTime(holder.zoneAnnounceTimeInt);
                                }
                            });
                        }
                    }


                    // Stored on the view so recycled rows skip inflation and view lookups.
                    rowView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag();
                }


                // set text
                currentZone = getItem(i);
                // The row text is the zone name. The row at index AndroidTaxiActivity.counter then
                // gets the red pressed background, and every other row is reset to transparent,
                // because a recycled view may still be red.
                viewHolder.tvHolder.setText(currentZone.getName());
                // change background
                if (i == AndroidTaxiActivity.counter) {
                    // red color (pressed)
                    viewHolder.rlViewindex.setBackgroundResource(R.drawable.button_red_pressed);
                } else {
                    // clear background
                    viewHolder.rlViewindex.setBackgroundColor(Color.TRANSPARENT);
                }
                break;
            case STAND_INFO_LIST:

                currentZone = getItem(i);
                // Final copy for the click lambda. The lambda captures the zone bound now, and
                // rebinding a recycled row sets a new listener.
                final ZoneStatus standZone = currentZone;

                if (rowView == null)
                    rowView = inflater.inflate(R.layout.stand_information_list_item, viewGroup, false);



                TextView tvStand = rowView.findViewById(R.id.tvStandId);
                TextView tvStandVehicleNo = rowView.findViewById(R.id.tvStandVehicleNo);

                tvStand.setText(currentZone.getName());
                // Locale.UK keeps the count in ASCII digits whatever the device locale is.
                tvStandVehicleNo.setText(String.format(Locale.UK, "%d", currentZone.getFreeNo()));

                // On every bind the button is either shown with a new listener or hidden, so a
                // recycled row never keeps the previous stand's button state.
                if (currentZone.getShowStandLoggedUnits())
                {
                    rowView.findViewById(R.id.btnStandShowLoggedUnits).setVisibility(View.VISIBLE);
                    rowView.findViewById(R.id.btnStandShowLoggedUnits).setOnClickListener(v -> {
                        Log.d(TAG, "btnStandShowLoggedUnits clicked ID is: " + standZone.getId());
                        // The request carries the stand id boxed as a Long in obj, and replyTo
                        // names mServiceResponse as the reply address.
                        Message message = Message.obtain(null, NetCabService.MSG_REQUEST_STAND_LOGGED_UNITS, Long.valueOf(standZone.getId()));
                        message.replyTo = mServiceResponse;
                        try {
                            mService.send(message);
                        } catch (RemoteException e) {
                            // A failed send is only printed; the tap has no other effect.
                            e.printStackTrace();
                        }
                    });
                } else {
                    rowView.findViewById(R.id.btnStandShowLoggedUnits).setVisibility(View.GONE);
                }

                break;
            case ZONE_INFO_LIST:

                currentZone = getItem(i);

                if (rowView == null)
                    rowView = inflater.inflate(R.layout.zone_information_list_item, viewGroup, false);

                // Both list modes share zone_information_list_item, which holds every label, so
                // this mode hides the total label.
                TextView tvZone = rowView.findViewById(R.id.tvZoneId);
                TextView tvZoneFree = rowView.findViewById(R.id.tvZoneFree);
                TextView tvZoneTaken = rowView.findViewById(R.id.tvZoneTaken);

                tvZone.setText(currentZone.getName());
                tvZoneFree.setText(String.format(Locale.UK, "%d", currentZone.getFreeNo()));
                tvZoneTaken.setText(String.format(Locale.UK, "%d", currentZone.getZoneTakenNo()));

                // hide total zone label
                rowView.findViewById(R.id.tvZoneTotal).setVisibility(View.GONE);

                // show only if driving taken vehicles are present
                if(currentZone.getZoneTakenDrivingNo() != -1){
                    // Reached when the driving count is not -1, the value that marks it absent.
                    // The else branch hides the label, so recycled rows lose stale counts.
                    TextView tvZoneTakenDriving = rowView.findViewById(R.id.tvZoneTakenDriving);
                    tvZoneTakenDriving.setText(String.format(Locale.UK, "%d", currentZone.getZoneTakenDrivingNo()));
                    tvZoneTakenDriving.setVisibility(View.VISIBLE);
                } else {
                    rowView.findViewById(R.id.tvZoneTakenDriving).setVisibility(View.GONE);
                }

                break;

            case ZONE_INFO_LIST_SHORT:
                currentZone = getItem(i);

                if (rowView == null)
                    rowView = inflater.inflate(R.layout.zone_information_list_item, viewGroup, false);

                // Uses the same layout as ZONE_INFO_LIST, cut down to name and total by hiding the
                // other counts below.
                TextView tvZoneName = rowView.findViewById(R.id.tvZoneId);
                TextView tvZoneTotal = rowView.findViewById(R.id.tvZoneTotal);
                tvZoneName.setText(currentZone.getName());

                // hide other zone labels
                rowView.findViewById(R.id.tvZoneFree).setVisibility(View.GONE);
                rowView.findViewById(R.id.tvZoneTaken).setVisibility(View.GONE);
                rowView.findViewById(R.id.tvZoneTakenDriving).setVisibility(View.GONE);

                // show total zone label
                rowView.findViewById(R.id.tvZoneTotal).setVisibility(View.VISIBLE);
                // The total is free plus taken plus driving, with a driving count of -1 treated as
                // 0. Free 3, taken 2 and driving -1 gives 5; with driving 4 it gives 9.
                int zoneTotalNumber = currentZone.getFreeNo()
                        + currentZone.getZoneTakenNo()
                        + ((currentZone.getZoneTakenDrivingNo() == -1) ? 0 : currentZone.getZoneTakenDrivingNo());

                tvZoneTotal.setText(String.format(Locale.UK, "%d", zoneTotalNumber));
                break;

        }

        return rowView;
    }

    /**
     * Implemented by callers that want the minutes picked in the zone selector.
     */
    public interface ZoneAnnounceListener{
        void onZoneEstimatedArrivalTimeSelected(int minutes);
    }

    /**
     * Per-row cache of views for ZONE_SELECTOR. The announce-time fields are filled only when the
     * picker is enabled, and zoneAnnounceTimeInt starts at 5 minutes for each newly inflated row.
     */
    private class ViewHolder {
        public RelativeLayout rlViewindex;
        public TextView tvHolder;
        LinearLayout llZoneAnnounceTime;
        TextView tvZoneAnnounceTime;
        LinearLayout zoneAnnounceTime;
        LinearLayout increaseZoneAnnounceTime;
        LinearLayout decreaseZoneAnnounceTime;
        int zoneAnnounceTimeInt = 5;

        /**
         * Writes the label as, for example, 7 min, and reports the value to the listener. The
         * label is set only when the picker container was found.
         */
        private void changeAnnounceTime(int minutes){
            if(zoneAnnounceTime != null){
                tvZoneAnnounceTime.setText(String.format(Locale.UK, "%d min", minutes));
            }

            if(callback != null){
                callback.onZoneEstimatedArrivalTimeSelected(minutes);

            }
        }
    }
}
