/*
 * Adapter that turns each of the driver's jobs in Model into a list row, reading the count and
 * items from Model live rather than keeping a copy. Each bound row shows the addresses, dispatch
 * time, distance from the current position, customer number and remark. It starts a
 * once-per-second countdown on the holder's own Handler to show the time left to reach the pickup.
 * That loop also updates the holder's canRequestNoCustomer flag, which a long press hands to the
 * job details dialog. Taps on call, start ride and the dialog's actions are all reported through
 * MultipleCustomerInterface.
 */
package android.taxi.uifragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.dialog.MultipleCustomerJobDetailsDialog;
import android.taxi.model.Model;
import android.taxi.permission.PermissionManager;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.taxi.util.ParameterRunnable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

class DrivingMultipleTargetsListView extends BaseAdapter {

    private Context _ctx;
    /**
     * Receives every row action; the fragment passes itself here.
     */
    MultipleCustomerInterface _callback;

    DrivingMultipleTargetsListView(Context ctx, MultipleCustomerInterface callback) {
        this._ctx = ctx;
        this._callback = callback;

    }

    /**
     * Also called from a row's countdown when its job has left Model, so the list drops that row.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Read from Model at each call, so a refresh picks up added or removed jobs without any
     * adapter state.
     */
    @Override
    public int getCount() {
        return Model.getMyJobsCount();
    }

    @Override
    public Object getItem(int position) {
        return Model.getMyJobsAtPosition(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rebuilds a row for the job at this position. Every view and listener is reset on each bind,
     * because a recycled row may have shown another job.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new themed wrapper is made on each bind. The countdown and the long-press dialog also
        // capture it to resolve colours.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(_ctx, AndroidTaxiActivity.selectedTheme);
        LayoutInflater inflater = (LayoutInflater) _ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater localInflater = inflater.cloneInContext(wrapper);
        // Inflated only when there is no row to recycle. The holder is kept in the view's tag. The
        // default background is captured here so a recycled row that was painted green can be
        // restored.
        if (view == null) {
            view = localInflater.inflate(R.layout.multiple_customers_list_item, null);
            holder = new ViewHolder();
            holder.tvTargetAddress = (TextView) view.findViewById(R.id.tvTargetAddress);
            holder.tvDestinationAddress = (TextView) view.findViewById(R.id.tvTargetDestination);
            holder.tvCustomerNumber = (TextView) view.findViewById(R.id.tvCustomerNumber);
            holder.tvTimeReceivedAt = (TextView) view.findViewById(R.id.tvTimeReceivedAt);
            holder.tvDistanceToCustomer = (TextView) view.findViewById(R.id.tvDistanceToCustomer);
            holder.llCallCustomer = (LinearLayout) view.findViewById(R.id.llCallCustomer);
            holder.ibCallCustomer = (ImageButton) view.findViewById(R.id.ibCallCustomer);
            holder.tvTimeToAddress = (TextView) view.findViewById(R.id.tvTimeToAddress);
            holder.tvRemark = (TextView) view.findViewById(R.id.tvRemark);
            holder.llStartRide = (LinearLayout) view.findViewById(R.id.llStartRide);
            holder.defaultBackground = view.getBackground();
            view.setTag(holder);

        } else holder = (ViewHolder) view.getTag();

        // When Model has no job at this position, the view is returned as is, with whatever it
        // showed before.
        final Target myJob = (Target) Model.getMyJobsAtPosition(position);

        if (myJob != null) {

            holder.tvTargetAddress.setText(myJob.getAddress());
            holder.tvDestinationAddress.setText(myJob.getDestination());
            holder.tvTimeReceivedAt.setText(myJob.getDispatchAt());
            try {
                // distanceTo returns metres, which are shown as kilometres with two decimals in UK
                // format (dot separator); for example, 1534.2 m shows as "1.53 km".
                Location locTarget = new Location("targetLoc");
                locTarget.setLatitude(myJob.getLatitude());
                locTarget.setLongitude(myJob.getLongitude());
                Location locMe = new Location("myLoc");
                // The service keeps the latitude in lon and the longitude in lat (as MapFragment reads them).
                locMe.setLatitude(NetCabService.lon);
                locMe.setLongitude(NetCabService.lat);
                float distance = locTarget.distanceTo(locMe);
                holder.tvDistanceToCustomer.setText(String.format(Locale.UK, "%.2f km", (double) distance / 1000));
            } catch (Exception e) {
                // Any failure while building the locations or measuring shows "0.00 km" instead of
                // leaving the old value.
                holder.tvDistanceToCustomer.setText(String.format(Locale.UK, "%.2f km", 0.0D));
            }

            // Calls only when the job has a non-empty number and PermissionManager grants the
            // phone permission. The ACTION_CALL intent is handed to the callback rather than
            // started here.
            holder.llCallCustomer.setOnClickListener(view1 -> {
                if (myJob.getPhoneNumber() != null && myJob.getPhoneNumber().length() > 0)
                    if (PermissionManager.checkPhonePermission()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + myJob.getPhoneNumber()));
                        _callback.onCallCustomer(callIntent, myJob.getPhoneNumber());
                    }
            });

            // Each holder gets one redraw loop. Any earlier loop is removed on every bind, so a
            // recycled row counts down for the job it now shows. That loop carries its own job and
            // re-reads it from Model by id on each tick.
            holder.redrawViewHandler.removeCallbacksAndMessages(null);
            // The job and holder travel in mParams. The first run comes after 1 ms, so the time
            // appears almost at once after binding.
            holder.redrawViewHandler.postDelayed(new ParameterRunnable(new Object[]{myJob, holder}) {
                @Override
                public void run() {
                    Target mJob = (Target) mParams[0];
                    ViewHolder vh = (ViewHolder) mParams[1];
                    // Re-reading by id means the tick uses the job's current fields and notices
                    // once the job has been removed from Model.
                    Target recycledMyJob = Model.myJobWithIdExists(mJob.getIdTarget());
                    if (recycledMyJob != null) { // job was apparently not manually discarded
                        Log.d("DrivingMultipleCustomer", "timeToTargetUpdateHandler");
                        // True once the job is overdue by more than the cancel delay, compared in
                        // milliseconds. For example, 120 s to target and 200000 ms elapsed gives
                        // 120000 − 200000 = −80000, which is below −60000 for a 60000 delay.
                        vh.canRequestNoCustomer = (int) ((recycledMyJob.getSecondsToTarget() * 1000) - (System.currentTimeMillis() - recycledMyJob.getMillisTargetReceived())) < -NetCabSettings.getCancelCustomerButtonDelay();

                        // A manual pickup shows "00:00" and returns without reposting, so its
                        // countdown stops.
                        if (recycledMyJob.getManualPickup()) {
                            vh.tvTimeToAddress.setText("00:00");
                            return;
                        } else {
                            // For example, 300 s to target and 100 s elapsed gives 200 s, which
                            // shows "03:20". At 330 s elapsed the result is −30 s: minutes
                            // truncate to 0 and seconds are −30, which shows "-00:30". At 400 s
                            // elapsed the result is −100 s, giving −1 minute and −40 seconds,
                            // which shows "-01:40".
                            int timeElapsed = (int) (System.currentTimeMillis() - recycledMyJob.getMillisTargetReceived()) / 1000;
                            int timeLeftMin = (recycledMyJob.getSecondsToTarget() - timeElapsed) / 60;
                            int timeLeftSec = (recycledMyJob.getSecondsToTarget() - timeElapsed - (timeLeftMin * 60)) % 60;
                            String timeToAddrStr;

                            // Overdue times get a leading minus and red text, but only while the
                            // status is below 3.
                            if (timeLeftSec < 0 && recycledMyJob.getStatus() < 3) {

                                timeToAddrStr = "-" + String.format(Locale.UK, "%02d", Math.abs(timeLeftMin)) + ":" + String.format(Locale.UK, "%02d", Math.abs(timeLeftSec));
                                vh.tvTimeToAddress.setTextColor(wrapper.getResources().getColor(R.color.red));
                            } else {
                                timeToAddrStr = String.format(Locale.UK, "%02d", timeLeftMin) + ":" + String.format(Locale.UK, "%02d", timeLeftSec);
                                vh.tvTimeToAddress.setTextColor(wrapper.getResources().getColor(R.color.black));
                            }

                            // Status 3 always shows "00:00", even after the colour has been chosen
                            // above.
                            if (recycledMyJob.getStatus() == 3)
                                timeToAddrStr = "00:00";

                            vh.tvTimeToAddress.setText(timeToAddrStr);
                            // Reposts every second while the row is on screen. The loop ends
                            // when the job leaves Model, turns into a manual pickup, the row is
                            // bound again, or the row leaves the window with its screen; a row
                            // that is shown again is bound again, which restarts it.
                            if (vh.tvTimeToAddress.isAttachedToWindow())
                                vh.redrawViewHandler.postDelayed(this, 1000);
                        }
                    } else {
                        // The job is gone, so this asks the list to rebind without it, and this
                        // loop is not reposted.
                        notifyDataSetChanged();
                    }
                }
            }, 1);

            holder.tvCustomerNumber.setText(String.valueOf(myJob.getVehicleCustomerNum()));

            holder.tvRemark.setText(myJob.getRemark());

            // Status 3 rows are painted green and their start-ride control is disabled. Any other
            // status re-enables the control and puts back the background saved at inflation.
            if (myJob.getStatus() == 3) {
                holder.llStartRide.setEnabled(false);
                view.setBackgroundColor(wrapper.getResources().getColor(R.color.green));
            } else {
                holder.llStartRide.setEnabled(true);
                view.setBackground(holder.defaultBackground);
            }

            // Passes the job captured at this bind to the start-ride callback.
            holder.llStartRide.setOnClickListener(view2 -> {
                _callback.onMultipleCustomerStartRide(myJob);

            });

            // Builds the job details dialog with the flag from the last countdown tick, and each
            // dialog action is forwarded to the callback. Returning false reports the long press
            // as not consumed.
            view.setOnLongClickListener(view3 -> {
                MultipleCustomerJobDetailsDialog multipleCustomerJobDetailsDialogFragment = new MultipleCustomerJobDetailsDialog(wrapper, AndroidTaxiActivity.selectedTheme, true, myJob, new MultipleCustomerJobDetailsDialog.MultipleCustomerJobDetailListener() {
                    @Override
                    public void onChangeDestination(Target target) {
                        _callback.onMultipleCustomerChangeDestination(target);
                    }

                    @Override
                    public void onNoCustomer(Target target) {
                        _callback.onMultipleCustomersNoCustomer(target);
                    }

                    @Override
                    public void onEndJob(Target target) {
                        _callback.onMultipleCustomersEndRide(target);
                    }

                    @Override
                    public void onNavigation(Target target) {
                        _callback.onMultipleCustomerNavigation(target);
                    }
                }, holder.canRequestNoCustomer);
                return false;
            });
        }
        return view;
    }

    static class ViewHolder {
        TextView tvTargetAddress, tvDestinationAddress, tvCustomerNumber, tvTimeReceivedAt, tvDistanceToCustomer, tvTimeToAddress, tvRemark;
        LinearLayout llCallCustomer;
        ImageButton ibCallCustomer;
        LinearLayout llStartRide;
        boolean canRequestNoCustomer;
        Drawable defaultBackground;
        /**
         * One Handler per holder, bound to the thread that binds the row, so the countdown runs on
         * that same thread and can update the row's views.
         */
        private Handler redrawViewHandler = new Handler();
    }

    /**
     * Row actions the adapter reports; the fragment implements them and passes them on to its
     * host.
     */
    interface MultipleCustomerInterface {
        void onMultipleCustomersEndRide(Target target);

        void onMultipleCustomersNoCustomer(Target target);

        void onMultipleCustomerStartRide(Target target);

        void onMultipleCustomerChangeDestination(Target target);

        void onMultipleCustomerNavigation(Target target);

        void onCallCustomer(Intent callIntent, String customerPhoneNumber);
    }

}
