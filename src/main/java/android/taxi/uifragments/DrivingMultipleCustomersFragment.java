/*
 * Shows the driver's current jobs in a list and switches two panels (info and logout) on when
 * there are no jobs and off otherwise. A Timer fires every 15 seconds on its own thread and posts
 * a message to viewUpdateHandler, which runs refreshView on the handler's looper. refreshView
 * makes the row adapter re-read Model and sets the panel visibility from Model.getMyJobsCount().
 * The fragment implements the adapter's row interface and passes each row action, and the manual
 * and logout buttons, on to the host callback set through setCallBack.
 */
package android.taxi.uifragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class DrivingMultipleCustomersFragment extends Fragment implements DrivingMultipleTargetsListView.MultipleCustomerInterface {

    /**
     * Host receiver for every row action and both buttons. It is dereferenced without a null
     * check, so setCallBack must run before the user can tap anything.
     */
    private DrivingMultipleCustomersInterface _callback;
    private Timer viewUpdateTimer;
    /**
     * Milliseconds, used as both the first delay and the period, so the first automatic refresh
     * comes 15 s after scheduling.
     */
    private static final int viewUpdateInterval = 15000; //15 seconds

    private TextView tvZonePosition, tvZoneAvailable;
    private LinearLayout llAvailableInfo, llAvailableLogout, llAvailableManual;
    private Button btnManual, btnLogout;
    private String zoneName = null, queuePosition = null;
    private DrivingMultipleTargetsListView adapter;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTheme(AndroidTaxiActivity.selectedTheme);
        // Runs only once onCreateView has made a timer. A cancelled java.util.Timer cannot
        // schedule new tasks, so the timer stopped in onPause is replaced here rather than reused.
        if (viewUpdateTimer != null) {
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
        // Stops the periodic refresh while the fragment is paused; onResume schedules a new timer.
        if (viewUpdateTimer != null)
            viewUpdateTimer.cancel();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Sending the Timer tick through it moves refreshView off the Timer thread and onto that
     * looper, where the views can be changed.
     */
    private Handler viewUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshView();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle inState) {

        // Inflating through a clone of the inflater bound to this wrapper makes the layout resolve
        // its attributes from AndroidTaxiActivity.selectedTheme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), AndroidTaxiActivity.selectedTheme);
        //The below line is the main trick. cloneInContext does the trick.
        LayoutInflater localInflater = inflater.cloneInContext(wrapper);

        View rootView = localInflater.inflate(R.layout.fragment_driving_multiple_customers, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.lvMultipleCustomers);

        adapter = new DrivingMultipleTargetsListView(getActivity(), this);
        llAvailableInfo = (LinearLayout) rootView.findViewById(R.id.llAvailableInfo);
        llAvailableLogout = (LinearLayout) rootView.findViewById(R.id.llAvailableLogout);
        btnManual = (Button) rootView.findViewById(R.id.btnManual);
        btnLogout = (Button) rootView.findViewById(R.id.btnLogout);

        list.setAdapter(adapter);

        // The timer is created only on the first view creation. A timer that already exists is
        // left running, and onResume rebuilds it after a pause.
        if (viewUpdateTimer == null) {
            viewUpdateTimer = new Timer();
            viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    viewUpdateHandler.obtainMessage().sendToTarget();
                }
            }, viewUpdateInterval, viewUpdateInterval);
        }

        llAvailableManual = (LinearLayout) rootView.findViewById(R.id.llAvailableManual);

        // Both buttons go straight to the host callback and change no state here.
        btnManual.setOnClickListener(view -> _callback.onStreetPickupMultipleCustomers());
        btnLogout.setOnClickListener(view -> _callback.onLogoutSelected());

        // Sets the panels and list from Model right away instead of waiting 15 s for the first
        // tick.
        refreshView();
        return rootView;
    }

    /**
     * The adapter is null-checked but the panels are not. This method therefore needs onCreateView
     * to have run first, and with no jobs (count 0) both panels are shown.
     */
    public void refreshView() {
        Log.d("DrivingMultipleCustomer", "refreshViews()");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (Model.getMyJobsCount() == 0) {
            llAvailableInfo.setVisibility(View.VISIBLE);
            llAvailableLogout.setVisibility(View.VISIBLE);
        } else {
            llAvailableInfo.setVisibility(View.GONE);
            llAvailableLogout.setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before any row or button action, because the forwarders below use _callback
     * directly.
     */
    public void setCallBack(DrivingMultipleCustomersInterface dmci) {
        this._callback = dmci;
    }

    /**
     * Each of the row forwarders logs the target id and calls the matching host method. Note that
     * the singular onMultipleCustomerStartRide maps to the host's plural
     * onMultipleCustomersStartRide.
     */
    @Override
    public void onMultipleCustomersEndRide(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomersEndRide Target ID: " + target.getIdTarget());
        _callback.onMultipleCustomersEndRide(target);
    }

    @Override
    public void onMultipleCustomersNoCustomer(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomersNoCustomer Target ID: " + target.getIdTarget());
        _callback.onMultipleCustomersNoCustomer(target);
    }

    @Override
    public void onMultipleCustomerStartRide(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomersStartRide Target ID: " + target.getIdTarget());
        _callback.onMultipleCustomersStartRide(target);
    }

    @Override
    public void onMultipleCustomerChangeDestination(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomerChangeDestination Target ID: " + target.getIdTarget());
        _callback.onMultipleCustomerChangeDestination(target);

    }

    @Override
    public void onMultipleCustomerNavigation(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomerNavigation Target ID: " + target.getIdTarget());
        _callback.onMultipleCustomerNavigation(target);
    }

    @Override
    public void onCallCustomer(Intent intent, String customerPhoneNumber) {
        // The call intent is passed through unchanged; starting it is up to the host.
        NetCabService.log.debug("DrivingMultipleCustomersFragment onCallCustomer");
        _callback.onCallCustomer(intent, customerPhoneNumber);
    }

    /**
     * Implemented by the host. It has six per-target or call actions from the rows, plus the
     * logout and manual pickup buttons.
     */
    public interface DrivingMultipleCustomersInterface {

        void onMultipleCustomersEndRide(Target target);

        void onMultipleCustomersNoCustomer(Target target);

        void onMultipleCustomersStartRide(Target target);

        void onMultipleCustomerChangeDestination(Target target);

        void onMultipleCustomerNavigation(Target target);

        void onCallCustomer(Intent intentCall, String customerPhoneNumber);

        void onLogoutSelected();

        void onStreetPickupMultipleCustomers();
    }

}
