/*
 * Builds the top action bar (SOS, driver list, master, push-to-talk and add-job buttons) and
 * declares ActionBarFragmentInterface, the callbacks the host activity must implement for both
 * action bar fragments. Touch and click handlers read Model's static driver and unit state and
 * forward to the activity, and most do nothing while the driver is LoggedOut or Unavailable.
 * Public setters let other code relabel and recolor buttons. setPttButtonColor maps an IMR status
 * code to a color and then updates the SOS button through setImrStatus. panicState moves the SOS
 * button between states 0, 1 and 2. The views exist only after onCreateView, so the setters guard
 * with isAdded, null checks or caught NullPointerException.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.model.Driver;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

/**
 * Can programatically change the background color and text displayed.
 */
public class FragmentActionBarTop extends Fragment {

    private final static String TAG = "FragmentActionBarTop";
    ImageButton actionBarAddJob;
    private Button actionBarSos, actionBardriverList, actionBarMaster, actionBarPtt;
    /**
     * The last IMR and SOS status passed to setImrStatus. sosStatusThis decides whether an SOS
     * release sends panic type 0, and setLoggedOut reuses it.
     */
    int imrStatusThis = 0;
    int sosStatusThis = 0;
    private ActionBarFragmentInterface _callback;
    /**
     * Starts at 2, the state panicState(2) shows as a grey plain "SOS" button.
     */
    private int panicState = 2;
    /**
     * Static, so it is shared by all instances. It turns true when the SOS alert is started and
     * false when SOS clears, so the alert plays once per SOS.
     */
    private static boolean sosSound;

    // Interface containing methods that are called from the UI and implemented in the activity
    public interface ActionBarFragmentInterface {
        /**
         * true on finger down and false on finger up of the PTT button.
         */
        void pttButtonAction(boolean pressed);

        void muteIMR();

        void unmuteIMR();

        /**
         * Called with 0 when the SOS button is released in state 2 with no active SOS, and with 1
         * when it is released in state 1 and the local unit is not among the alarmed drivers.
         */
        void panicButtonAction(int type);

        /**
         * Called when an SOS becomes active and no alarmed driver has the local unit id.
         */
        void playSosAlert();

        void onLoginSelected();

        void onLogoutSelected();

        void requestMasterSelected();

        void showDriverInfo();

        void muteSIP();

        void unmuteSIP();

        void onAddJobSelected();

        void openLastOrdersDialog();

        void openCallHistroyDialog();

        void switchApplicationTheme();

        void openContactList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View actionBarView = inflater.inflate(R.layout.fragment_mobile_call_center_action_bar, container, false);

        actionBarSos = (Button) actionBarView.findViewById(R.id.action_bar_sos);
        actionBardriverList = (Button) actionBarView.findViewById(R.id.action_bar_driver_list);
        actionBarMaster = (Button) actionBarView.findViewById(R.id.action_bar_master);
        actionBarPtt = (Button) actionBarView.findViewById(R.id.action_bar_ptt);
        actionBarAddJob = (ImageButton) actionBarView.findViewById(R.id.action_bar_add_job);

        // Returns false, leaving the touch unconsumed, while logged out, unavailable or IMR-muted.
        // Otherwise it consumes every event. In state 2, down shows the pressed background and up
        // sends panic type 0 (only if sosStatusThis is 0) and turns the button red. In state 1, up
        // may send type 1. State 0 reacts to nothing.
        actionBarSos.setOnTouchListener((View v, MotionEvent event) -> {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable || Model.imrMuted) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "Action was DOWN");
                    if (panicState == 2) {
                        actionBarSos.setBackgroundResource(R.drawable.button_grey_pressed);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (panicState == 2) {
                        if (sosStatusThis == 0) {
                            _callback.panicButtonAction(0);
                        }
                        actionBarSos.setBackgroundResource(R.drawable.button_red);
                    } else if (panicState == 1) {
                        // Check if alarm was set to our driver
                        boolean playSound = true;
                        // The unit id is made a string by concatenation before comparing, e.g.
                        // unit 42 becomes "42", which equals a Model.getUnitId() of "42". A match
                        // means this unit raised the alarm, so nothing is sent.
                        for (Driver driver : Model.drivers) {
                            if (driver.getAlarm()) {
                                if (("" + driver.getUnitId()).equals(Model.getUnitId())) {
                                    playSound = false;
                                    break;
                                }
                            }
                        }
                        if (playSound) {
                            _callback.panicButtonAction(1);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        });

        actionBardriverList.setOnClickListener((View v) -> {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                // Ignored while logged out or unavailable
            } else {
                _callback.showDriverInfo();
            }
        });
        // Only a Slave unit can request master; a Master or any other unit state ignores the
        // click.
        actionBarMaster.setOnClickListener((View v) -> {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                // Ignored while logged out or unavailable
            } else {
                if (Model.getUnitState() == Model.UnitState.Slave) {
                    _callback.requestMasterSelected();
                }
            }
        });

        // Returns false so the button's own press handling still runs. Only down and up are
        // forwarded; other actions are ignored.
        actionBarPtt.setOnTouchListener((View v, MotionEvent event) -> {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                // Ignored while logged out or unavailable
            } else {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    _callback.pttButtonAction(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    _callback.pttButtonAction(false);
                }
            }
            return false;
        });

        actionBarAddJob.setOnClickListener((View v) -> {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                // Ignored while logged out or unavailable
            } else {
                _callback.onAddJobSelected();
            }
        });

        return actionBarView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _callback = (ActionBarFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException((activity.toString() + " must implement ActionBarFragmentInterface"));
        }
    }

    /**
     * A null id shows only the master label (short in portrait, full otherwise). Otherwise the id
     * goes on a second line, e.g. label + "\n" + "7". An empty id trims back to the bare label,
     * which is how setLoggedOut clears it. The background is then recomputed. Errors from a
     * detached fragment are caught and printed.
     */
    public void setMasterId(String masterId) {
        try {
            if (isAdded()) {
                if (masterId == null) {
                    if (getResources().getConfiguration().orientation == 1) { // portrait
                        actionBarMaster.setText(getResources().getString(R.string.action_bar_master_btn_short));
                    } else { // landscape and other (auto?)
                        actionBarMaster.setText(getResources().getString(R.string.action_bar_master_btn));
                    }
                } else {
                    if (getResources().getConfiguration().orientation == 1) { // portrait
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn_short) + "\n" + masterId).trim());
                    } else { // landscape and other (auto?)
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn) + "\n" + masterId).trim());
                    }

                    if (getResources().getConfiguration().orientation == 1) { // portrait
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn_short) + "\n" + masterId).trim());
                    } else { // landscape and other (auto?)
                        actionBarMaster.setText((getResources().getString(R.string.action_bar_master_btn) + "\n" + masterId).trim());
                    }
                }
                setMasterButtonColor();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-negative count is shown on a second line, e.g. ("Queue", 3) gives "Queue\n3"; -1 omits
     * it.
     */
    public void setDriverListButtonTitle(String info, int count) {
        try {
            if (isAdded()) {
                if (getResources().getConfiguration().orientation == 1) { // portrait
                    if (count >= 0) {
                        actionBardriverList.setText(info + "\n" + count);
                    } else {
                        actionBardriverList.setText(info);
                    }
                } else { // landscape and other (auto?)
                    if (count >= 0) {
                        actionBardriverList.setText(info + "\n" + count);
                    } else {
                        actionBardriverList.setText(info);
                    }
                }


                // Non-empty info turns the button yellow. Empty or null info turns it grey and
                // replaces the text just set with the default label.
                if (info != null && info.length() > 0) {
                    actionBardriverList.setBackgroundResource(R.drawable.button_yellow);
                } else {
                    actionBardriverList.setBackgroundResource(R.drawable.button_grey);
                    actionBardriverList.setText(getResources().getString(R.string.action_bar_driver_list_btn));
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 is red, 1 green, 2 yellow, 3 blue, and -1 or any other value grey. setImrStatus runs
     * afterwards even when the PTT button does not exist yet, so the status is always recorded.
     */
    public void setPttButtonColor(int imrStatus, Integer sosStatus) {
        try {
            if (actionBarPtt != null) {
                switch (imrStatus) {
                    case 0:
                        actionBarPtt.setBackgroundResource(R.drawable.button_red);
                        break;
                    case 1:
                        actionBarPtt.setBackgroundResource(R.drawable.button_green);
                        break;
                    case 2:
                        actionBarPtt.setBackgroundResource(R.drawable.button_yellow);
                        break;
                    case 3:
                        actionBarPtt.setBackgroundResource(R.drawable.button_blue);
                        break;
                    case -1:
                    default:
                        actionBarPtt.setBackgroundResource(R.drawable.button_grey);
                        break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setImrStatus(imrStatus, sosStatus);
    }

    /**
     * Both values are stored before the null-view return, so a later SOS release sees them. A null
     * sosStatus throws NullPointerException when it is unboxed, and this method does not catch it.
     */
    private void setImrStatus(int imrStatus, Integer sosStatus) {
        imrStatusThis = imrStatus;
        sosStatusThis = sosStatus;

        if (actionBarSos == null) {
            return;
        }

        // SOS 0 clears the button only when panicState is not 1, so an active panic display
        // survives a cleared status. Values other than 0 and 1 leave the button unchanged.
        if (sosStatus == 0 && panicState != 1) {
            actionBarSos.setBackgroundResource(R.drawable.button_grey);
            if (sosSound) {
                sosSound = false;
            }
            actionBarSos.setText("SOS");
        } else if (sosStatus == 1) {
            actionBarSos.setBackgroundResource(R.drawable.button_red);
            if (!sosSound) {
                sosSound = true;
                // Check if alarm was set to our driver
                boolean playSound = true;
                for (Driver driver : Model.drivers) {
                    if (driver.getAlarm()) {
                        if (("" + driver.getUnitId()).equals(Model.getUnitId())) {
                            playSound = false;
                            break;
                        }
                    }
                }
                if (playSound) {
                    _callback.playSosAlert();
                }
            }
            actionBarSos.setText("SOS\n" + NetCabService.usernameSos);
            setImrUser("");
        }
    }

    /**
     * Grey while logged out or unavailable, green for Master. A Slave is red without a master id
     * (null or empty) and yellow with one. Any other unit state leaves the background unchanged.
     */
    public void setMasterButtonColor() {
        try {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                actionBarMaster.setBackgroundResource(R.drawable.button_grey);
            } else if (Model.getUnitState() == Model.UnitState.Master) {
                actionBarMaster.setBackgroundResource(R.drawable.button_green);
            } else if (Model.getUnitState() == Model.UnitState.Slave) {
                if (Model.getMasterId() == null || Model.getMasterId().length() <= 0) {
                    actionBarMaster.setBackgroundResource(R.drawable.button_red);

                } else {
                    actionBarMaster.setBackgroundResource(R.drawable.button_yellow);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The state is stored before the try block, so it still takes effect if the views do not exist
     * and the NullPointerException is caught. State 0 changes nothing visible.
     */
    public void panicState(int newState) {
        panicState = newState;
        try {
            switch (newState) {
                case 0:
                    break;
                case 1: {
                    actionBarSos.setBackgroundResource(R.drawable.button_red);
                    if (!sosSound) {
                        sosSound = true;
                        boolean playSound = true;
                        for (Driver driver : Model.drivers) {
                            if (driver.getAlarm()) {
                                if (("" + driver.getUnitId()).equals(Model.getUnitId())) {
                                    playSound = false;
                                    break;
                                }
                            }
                        }
                        if (playSound) {
                            _callback.playSosAlert();
                        }
                    }
                    // The label shows the unit id of the first driver in Model.drivers with an
                    // alarm. If none has one, the text is left as it was.
                    for (Driver driver : Model.drivers) {
                        if (driver.getAlarm()) {
                            actionBarSos.setText("SOS\n" + driver.getUnitId());
                            break;
                        }
                    }
                    break;
                }
                // Resets SOS to grey "SOS", re-arms the alert for the next SOS, clears the PTT
                // user name and sets PTT green.
                case 2: {
                    actionBarSos.setBackgroundResource(R.drawable.button_grey);
                    if (sosSound) {
                        sosSound = false;
                    }
                    actionBarSos.setText("SOS");
                    setImrUser("");
                    actionBarPtt.setBackgroundResource(R.drawable.button_green);
                    break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name must not be null, since its length is read. A non-empty name goes on a second line
     * under "PTT".
     */
    public void setImrUser(String name) {
        if (actionBarPtt != null) {
            if (name.length() > 0) {
                actionBarPtt.setText("PTT" + "\n" + name);
            } else {
                actionBarPtt.setText("PTT");
            }
        }
    }

    /**
     * Clears the master id, greys PTT with status -1 while keeping the last SOS status, clears the
     * PTT user and resets the driver-list button to its default label.
     */
    public void setLoggedOut() {
        setMasterId("");
        setPttButtonColor(-1, sosStatusThis);
        setImrUser("");
        setDriverListButtonTitle("", -1);
    }

    /**
     * Same as setLoggedOut except that the PTT color and the SOS button are left unchanged.
     */
    public void setDisconnected() {
        setMasterId("");
        setImrUser("");
        setDriverListButtonTitle("", -1);
    }
}
