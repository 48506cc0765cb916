/*
 * One fragment class serves three call-center tabs, selected by the int ARG_OBJECT argument. Tab 0
 * shows the scheduled jobs list (a manual-target layout when the predefined target list is
 * enabled) and sends "$BS*" to the server. Tabs 1 and 2 inflate their own layouts, and unknown
 * values reuse the tab 0 layout without the list setup or the server message. Every tab then
 * passes through setAvailableView, which resets stored estimates and wires the logout, new cab
 * order, pause and manual start buttons when the layout has them. The fragment registers itself
 * with Model and with the scheduled-jobs adapter as their listener and passes job actions on to
 * AndroidTaxiActivity.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.ScheduledJobsArrayAdapter;
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.util.AudioPlayer;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class CallCenterTabFragment extends Fragment implements ScheduledJobsArrayAdapter.ScheduledJobsArrayInterface, Model.ModelMobileCallCenterInterface {

    /**
     * Argument key whose int value picks the tab layout: 0, 1, 2, or anything else for the
     * default.
     */
    public static final String ARG_OBJECT = "object";
    public static final String TAG = "CallCenterTabFragment";
    private ListView scheduledJobsListView;
    private ScheduledJobsArrayAdapter scheduledJobsArray;

    private ListView lastOrdersListView;
    private ProgressBar lastOrdersProgressBar;
    private LastOrdersArrayAdapter lastOrdersArray;
    /**
     * Set in onAttach; the button listeners in setAvailableView call through it.
     */
    private HandleCallCenterTabFragment _callback;

    private LinearLayout llAvailableManual;
    private LinearLayout llDTCCabOrder;
    private LinearLayout llOnPause;
    private Button btnManual;
    private Button btnLogout;
    private Button btnCabOrder;
    private Button btnPause;

    String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;


    public interface HandleCallCenterTabFragment {
        void onLogoutSelected();
        void onOrderNewCab();
        void onStartPause();
        void showStandRegisterPopup(boolean removeWhenNamesAreEqual);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Model.lastOrdersArray != null) {
            lastOrdersListView.setAdapter(Model.lastOrdersArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The last two arguments ensure LayoutParams are inflated
        // properly.
        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle.
        Log.d(TAG, "Fragment: " + args.getInt(ARG_OBJECT));
        // Registers this fragment as Model's mobile call-center listener each time a view is
        // created, before the layout is chosen.
        Model.initializeMobileCallCenter(this);

        int pos = args.getInt(ARG_OBJECT);

        View rootView;
        switch (pos) {
            case 0:
                if (NetCabSettings.getEnablePredifinedTargetList()) {
                    rootView = inflater.inflate(R.layout.fragment_call_center_tab1manual, container, false);
                } else {
                    rootView = inflater.inflate(R.layout.fragment_call_center_tab1, container, false);
                }

                ((AndroidTaxiActivity)getActivity()).sendMessageToServer("$BS*");
                // Only tab 0 builds the scheduled jobs adapter, so the scheduled-job callbacks
                // expect the tab 0 view.
                setUpFragment1(rootView);

                break;

            case 1:
                rootView = inflater.inflate(R.layout.fragment_call_center_tab2, container, false);
                break;

            case 2:
                rootView = inflater.inflate(R.layout.fragment_call_center_tab3, container, false);
                break;

            default:
                if (NetCabSettings.getEnablePredifinedTargetList()) {
                    rootView = inflater.inflate(R.layout.fragment_call_center_tab1manual, container, false);
                } else {
                    rootView = inflater.inflate(R.layout.fragment_call_center_tab1, container, false);
                }

                break;
        }
        // Runs for every tab, including those whose layouts lack the available-state buttons.
        setAvailableView(rootView);

        return rootView;
    }



    private void setAvailableView(View rootView) {
        // Besides zeroing both estimates like AvailableFragment, this sets saveTimeReceived to
        // true.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("saveTimeReceived", true);
        editor.putInt("estimatedPickupTime", 0);
        editor.putInt("estimatedDelayTime", 0);
        editor.apply();

        llAvailableManual = (LinearLayout) rootView.findViewById(R.id.llAvailableManual);
        llDTCCabOrder = (LinearLayout) rootView.findViewById(R.id.llDTCCabOrder);
        llOnPause = (LinearLayout) rootView.findViewById(R.id.llOnPause);
        btnLogout = (Button) rootView.findViewById(R.id.btnLogout);
        btnCabOrder = (Button) rootView.findViewById(R.id.btnOrderNewCab);
        btnPause = (Button) rootView.findViewById(R.id.btnPause);
        btnManual = (Button) rootView.findViewById(R.id.btnManual);

        // A layout without the cab order section returns here, leaving every button unwired. Past
        // this check, the other sections and buttons are assumed to be present too.
        if (llDTCCabOrder == null)
            return;

        if (NetCabSettings.getEnableNewCabOrder()) {
            llDTCCabOrder.setVisibility(View.VISIBLE);
            btnCabOrder.setOnClickListener(v -> _callback.onOrderNewCab());
        } else {
            llDTCCabOrder.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnablePauseState()) {
            llOnPause.setVisibility(View.VISIBLE);
            btnPause.setOnClickListener(v -> {
                _callback.onStartPause();
            });
        } else {
            llOnPause.setVisibility(View.GONE);
        }

        btnLogout.setOnClickListener(v -> {
            Log.d(TAG, "llLoginChangeTheme onClick");
            _callback.onLogoutSelected();
        });

        // Show the manual button only in connection mode 2 or when the manual taximeter
        // switch is enabled and the meter is not automatized
        if ((NetCabSettings.getConnectionMode() == 2 || (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized))) {
            llAvailableManual.setVisibility(View.VISIBLE);
            // Unlike AvailableFragment, this only flags a street pickup and switches the meter to
            // HiredManual. It adds no job and does not check the show-manual-button setting.
            btnManual.setOnClickListener(v -> {
                AndroidTaxiActivity.setStreetPickup(true);
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
            });
        } else {
            llAvailableManual.setVisibility(View.GONE);
        }
    }

    private void setUpFragment1(View rootView) {
        // getCount reads Model.getScheduledJobsCount(), so the row count follows the model rather
        // than the adapter's own contents; getView simply delegates.
        scheduledJobsArray = new ScheduledJobsArrayAdapter(getActivity(), R.layout.scheduled_jobs_list_item, this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                return view;
            }

            @Override
            public int getCount() {
                return Model.getScheduledJobsCount();
            }
        };
        scheduledJobsListView = (ListView) rootView.findViewById(R.id.lvScheduledJobsList);
        if (scheduledJobsListView != null) {
            if (scheduledJobsListView.getAdapter() == null) {
                scheduledJobsListView.setAdapter(scheduledJobsArray);

            } else {
                scheduledJobsArray.notifyDataSetChanged();
            }
            // A tap shows the row index in a toast and redraws all visible rows.
            scheduledJobsListView.setOnItemClickListener((parent, view, position, id) -> {
                Toast.makeText(getActivity(), "Clicked item number " + position, Toast.LENGTH_LONG).show();
                scheduledJobsListView.invalidateViews();
            });
        }
    }

    /**
     * Sends "$BD", the android id, "||", the order number, "||", the dispatch time and "*". For
     * example, id a1, order 42 and time T give "$BDa1||42||T*".
     */
    @Override
    public void onScheduledJobDispatched(String orderNumber, String dispTime) {
        ((AndroidTaxiActivity) getActivity()).sendMessageToServer("$BD" + ((AndroidTaxiActivity) getActivity()).getAndroidId() + "||" + orderNumber + "||" + dispTime + "*");
    }

    @Override
    public void onScheduledJobAccept(String orderNumber, String pastruseNumber, String dispatcher) {
        ((AndroidTaxiActivity) getActivity()).onScheduledJobAccept(orderNumber, pastruseNumber, dispatcher);
    }

    @Override
    public void onScheduledJobCancelled(String orderNumber) {
        ((AndroidTaxiActivity) getActivity()).onScheduledJobCancelled(orderNumber);
    }

    /**
     * post runs invalidateViews on the list's UI thread, so this callback may arrive from any
     * thread.
     */
    @Override
    public void onScheduledJobs() {
        // a lost connection reports the driver unavailable on the connection's thread
        scheduledJobsListView.post(scheduledJobsListView::invalidateViews);
    }

    @Override
    public void onScheduledJobEdit(String orderNumber) {
        ((AndroidTaxiActivity) getActivity()).onScheduledJobEdit(orderNumber);
    }

    /**
     * Fills the job info dialog with the target's address, remark, preorder and dispatcher, and
     * lets a touch outside cancel it.
     */
    @Override
    public void onScheduledJobDetail(Target t) {
        FragmentActivity h = getActivity();
        TaxiDialog jobInfoDialog = new TaxiDialog(h, ((AndroidTaxiActivity) getActivity()).selectedTheme, R.layout.popup_job_info, true, null);

        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogAddress)).setText(t.getAddress());
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogRemark)).setText(t.getRemark());
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogPreorderOn)).setText(t.getPreorder());
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogDispatcher)).setText(t.getDispatcher());
        jobInfoDialog.setCanceledOnTouchOutside(true);
        jobInfoDialog.setOnCancelListener(dialog -> {

        });
    }

    public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter lastOrdArray) {
        lastOrdersArray = lastOrdArray;
        // The field is updated before the attempt, and any exception while binding is printed and
        // swallowed.
        try {
            lastOrdersListView.setAdapter(lastOrdArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 plays target_second, 1 and 2 both play licitation_won, and any other value plays nothing.
     * Each event creates a new AudioPlayer.
     */
    @Override
    public void onJobTimeEvent(int timeEvent) {
        AudioPlayer audioPlayer = new AudioPlayer();
        switch (timeEvent) {
            case 0: audioPlayer.play(getActivity(), R.raw.target_second);
                break;
            case 1: audioPlayer.play(getActivity(), R.raw.licitation_won);
                break;
            case 2: audioPlayer.play(getActivity(), R.raw.licitation_won);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Failure rethrows ClassCastException naming the activity.
            _callback = (HandleCallCenterTabFragment)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HandlePhonecallInterface");
        }
    }
}
