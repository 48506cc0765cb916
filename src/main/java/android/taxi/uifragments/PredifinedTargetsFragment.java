/*
 * Builds one page of the mobile call center, choosing its layout from the ARG_OBJECT argument, and
 * relays scheduled-job actions from its list adapter to the host activity or the server. Every
 * onCreateView registers the fragment with Model, so the model can call back through
 * ModelMobileCallCenterInterface. The last-orders list is filled from the shared
 * Model.lastOrdersArray or from setLastOrdersArrayAdapter. The host must be an
 * AndroidTaxiActivity, because several methods cast getActivity() to it.
 */
package android.taxi.uifragments;

import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.ScheduledJobsArrayAdapter;
import android.taxi.dialog.TaxiDialog;
import android.taxi.model.Model;
import android.taxi.util.AudioPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class PredifinedTargetsFragment extends Fragment implements ScheduledJobsArrayAdapter.ScheduledJobsArrayInterface, Model.ModelMobileCallCenterInterface {
    public static final String TAG = "CallCenterTabFragment";

    private ListView scheduledJobsListView;
    private ScheduledJobsArrayAdapter scheduledJobsArray;

    private ListView lastOrdersListView;
    private ProgressBar lastOrdersProgressBar;
    private LastOrdersArrayAdapter lastOrdersArray;

    public PredifinedTargetsFragment() {
    }

    /**
     * Attaches the shared last-orders adapter only when both the adapter and the list view exist,
     * then hides the loading bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(Model.lastOrdersArray != null && lastOrdersListView != null) {
            lastOrdersListView.setAdapter(Model.lastOrdersArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        }
    }

    public static final String ARG_OBJECT = "object";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();
        if(args != null) {
            Log.d(TAG, "Fragment: " + args.getInt(ARG_OBJECT));
        }
        View rootView = null;
        // Runs before the layout is chosen, so every page is registered with the model, whatever
        // its index.
        Model.initializeMobileCallCenter(this);
        if(args != null) {
            // Index 0 shows the scheduled-jobs page, sends "$BS*" to the server and wires up the
            // list. Indexes 1 and 2 only inflate their layouts. Any other index, or a missing
            // bundle, falls back to the tab1 layout without sending or wiring anything.
            switch (args.getInt(ARG_OBJECT)) {
                case 0:
                    rootView = inflater.inflate(
                        R.layout.fragment_call_center_tab1, container, false);
                    ((AndroidTaxiActivity) getActivity()).sendMessageToServer("$BS*");
                    setUpFragment1(rootView);
                    break;
                case 1:
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab2, container, false);
                    break;
                case 2:
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab3, container, false);
                    break;
                default:
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab1, container, false);
                    break;
            }
        } else {
            rootView = inflater.inflate(
                    R.layout.fragment_call_center_tab1, container, false);
        }
        return rootView;
    }


    private void setUpFragment1(View view) {
        // getCount reads Model.getScheduledJobsCount, so the row count follows the model's job
        // count, not anything stored in the adapter. The getView override just defers to the
        // parent.
        scheduledJobsArray = new ScheduledJobsArrayAdapter(getActivity(), R.layout.scheduled_jobs_list_item, this) {

            @Override
            public int getCount() {
                return Model.getScheduledJobsCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }
        };
        scheduledJobsListView = (ListView) view.findViewById(R.id.lvScheduledJobsList);
        scheduledJobsListView.setAdapter(scheduledJobsArray);
        // A tap shows the row index in a toast and redraws every visible row.
        scheduledJobsListView.setOnItemClickListener((AdapterView<?> parent, final View view1, int position, long id) -> {
            Toast.makeText(getActivity(),
                    "Clicked item number " + position, Toast.LENGTH_LONG).show();
            scheduledJobsListView.invalidateViews();
        });
    }

    /**
     * Looks up the last-orders list view and progress bar on the given page, then does the same
     * attach-and-hide step as onResume when the shared adapter exists.
     */
    private void setUpFragment2(View view) {
         lastOrdersListView = (ListView) view.findViewById(R.id.lvCCLastOrders);
         lastOrdersProgressBar = (ProgressBar) view.findViewById(R.id.pbCCLastOrderInProgress);
        if(Model.lastOrdersArray != null) {
            lastOrdersListView.setAdapter(Model.lastOrdersArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * The message is "$BD", then the device ID, job code and chosen unit separated by "||", closed
     * by "*". For device "abc", code "77" and unit "12", it sends "$BDabc||77||12*".
     */
    @Override
    public void onScheduledJobDispatched(String code, String selectedUnit) {
        ((AndroidTaxiActivity)getActivity()).sendMessageToServer("$BD"+ ((AndroidTaxiActivity) getActivity()).getAndroidId() + "||" + code + "||" + selectedUnit + "*");
    }

    /**
     * This method and the next two pass their arguments unchanged to the same-named methods of the
     * host activity.
     */
    @Override
    public void onScheduledJobAccept(String jobTime, String passengers, String orderCode) {
        ((AndroidTaxiActivity)getActivity()).onScheduledJobAccept(jobTime, passengers, orderCode);
    }
    @Override
    public void onScheduledJobCancelled(String orderId) {
        ((AndroidTaxiActivity)getActivity()).onScheduledJobCancelled(orderId);
    }

    @Override
    public void onScheduledJobEdit(String orderId) {
        ((AndroidTaxiActivity)getActivity()).onScheduledJobEdit(orderId);
    }

    /**
     * Fills the job-info dialog's address, remark, preorder time and dispatcher fields from the
     * target. A touch outside the dialog cancels it, and the cancel listener does nothing.
     */
    @Override
    public void onScheduledJobDetail(Target item) {
        final TaxiDialog jobInfoDialog = new TaxiDialog(getActivity(), AndroidTaxiActivity.selectedTheme, R.layout.popup_job_info, true, null);
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogAddress)).setText(item.getAddress());
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogRemark)).setText(item.getRemark());
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogPreorderOn)).setText(item.getPreorder());
        ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogDispatcher)).setText(item.getDispatcher());
        jobInfoDialog.setCanceledOnTouchOutside(true);
        jobInfoDialog.setOnCancelListener(dialog1 -> {
        });
    }

    /**
     * The adapter is stored even if the views do not exist yet. In that case the resulting
     * NullPointerException is caught and printed, not thrown.
     */
    public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter lastOrdersArray) {
        this.lastOrdersArray = lastOrdersArray;
        try {
            lastOrdersListView.setAdapter(this.lastOrdersArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Required by the model interface; it takes no action.
     */
    @Override
    public void onScheduledJobs() {

    }

    /**
     * Event 0 plays target_second, events 1 and 2 both play licitation_won, and any other value
     * plays nothing. Each call creates a new AudioPlayer.
     */
    @Override
    public void onJobTimeEvent(int event) {
        AudioPlayer player = new AudioPlayer();
        switch(event) {
            case 0:
                player.play(getActivity(), R.raw.target_second);
                break;
            case 1:
                player.play(getActivity(), R.raw.licitation_won);
                break;
            case 2:
                player.play(getActivity(), R.raw.licitation_won);
                break;
        }
    }
}
