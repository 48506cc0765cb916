/*
 * Builds the logout dialog, which doubles as an end-shift dialog once setIsShiftEndDialog supplies
 * a listener and shift data. onCreate picks the layout and wires the buttons, and it runs again
 * whenever the mode changes. A logout reaches LogoutDialogListener, with a distance if the
 * distance report setting is on, while an end shift reaches EndShiftListener with the entered
 * mileage. Dismissing also hides the soft keyboard.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.taxi.R;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.util.NetCabSettings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class LogoutDialog extends TaxiDialog {

    Activity activity;
    boolean _isEndShift = false;
    ShiftReportDriverExistsOnVehicle _shift;
    private Context mCtx;
    /**
     * One handler per dialog, so the focus task from an earlier onCreate can be cancelled when
     * onCreate runs again.
     */
    private final Handler mKeyboardHandler = new Handler();

    public interface EndShiftListener{
        void onEndShiftClick(String mileage);
    }

    EndShiftListener endShiftListener;

    /**
     * Switches to end-shift mode and rebuilds the content at once; the distance report layout
     * still wins if that setting is on.
     */
    public void setIsShiftEndDialog(EndShiftListener listener, ShiftReportDriverExistsOnVehicle shiftReportDriverExistsOnVehicle) {

        this.endShiftListener = listener;
        _isEndShift=true;
        _shift = shiftReportDriverExistsOnVehicle;
        onCreate();
    }


    public interface LogoutDialogListener {
        void onLogoutPositiveClick();
        void onLogoutPositiveClick(String distance);
        void onLogoutNegativeClick();
    }


    Button logout, cancel;
    View view;

    TextView title;
    EditText etDistance;
    private int mSelectedTheme;


    LogoutDialogListener mListener;

    /**
     * The listener is cast from context rather than activity2, so the context must implement
     * LogoutDialogListener or a ClassCastException is thrown.
     */
    public LogoutDialog(final Context context, int theme, int layoutResourceId, boolean cancelable, final Activity activity2) {
        super(context, theme, layoutResourceId, cancelable, TaxiDialogType.LogOut);


        mCtx = context;
        view = findViewById(layoutResourceId);
        mSelectedTheme = theme;
        mListener = (LogoutDialogListener) context;
        activity = activity2;
        onCreate();
    }

    public void onCreate() {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // Uses the smaller screen side as width, for example 1080 on a 1080x1920 screen.
        int width = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setLayout(width, layoutParams.height);

        LayoutInflater inflater = activity.getLayoutInflater();

        view = inflater.inflate(R.layout.dialog_logout, null);

        if (NetCabSettings.getEnableVehicleDistanceReport()) {
            view = inflater.inflate(R.layout.dialog_logout_distance, null);
        } else if (_isEndShift) {
            view = inflater.inflate(R.layout.dialog_logout_shift, null);
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        setContentView(view);


        logout = (Button) findViewById(R.id.btnLogout);
        cancel = (Button) findViewById(R.id.btnLogoutCancel);
        etDistance = (EditText) findViewById(R.id.etDistance);
        title = (TextView) findViewById(R.id.tvLogoutTitle);
        title.setText(R.string.dialogLOTitle);

        cancel.setOnClickListener((view)-> {
            // Send the negative button event back to the host activity
            mListener.onLogoutNegativeClick();
            dismiss();
        });

        // Inside this lambda, view is the clicked button, so this.view is used to reach the
        // inflated layout's distance field.
        logout.setOnClickListener((view)-> {
            // Send the positive button event back to the host activity

            if (!_isEndShift) {
                if (NetCabSettings.getEnableVehicleDistanceReport()) {
                    mListener.onLogoutPositiveClick(
                            ((EditText) this.view.findViewById(R.id.etDistance)).getText().toString()
                    );
                } else {
                    mListener.onLogoutPositiveClick();
                }
            } else {

                // In end-shift mode the mileage goes only to endShiftListener, not to mListener.
                endShiftListener.onEndShiftClick(
                        ((EditText) this.view.findViewById(R.id.etDistance)).getText().toString()
                );
            }
            dismiss();
        });

       // The shift title and start km need _shift, which setIsShiftEndDialog sets together with
       // the flag.
       if (_isEndShift){

           title.setText(
                   String.format(Locale.UK,
                           mCtx.getResources().getString(R.string.dialogLOShiftTitle),
                           _shift.VehicleNumber));

           ((TextView)view.findViewById(R.id.tvEndShiftTitle)).setText(
                   String.format(Locale.UK,
                   mCtx.getResources().getString(R.string.shift_active_start_km),
                   _shift.ActiveShiftStartKm));
       }

        // Drops any focus task still pending from an earlier onCreate, so only one runs.
        mKeyboardHandler.removeCallbacksAndMessages(null);
        mKeyboardHandler.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The check and the catch cover layouts that have no distance field.
            try {
                if (view.findViewById(R.id.etDistance) != null) {
                    if (view.findViewById(R.id.etDistance).requestFocus()) {
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 200);
    }

    // override method to ensure the keyboard is dismissed
    @Override
    public void dismiss() {
        // Closes first, then clears focus and hides the keyboard; without an activity there is no
        // input service to reach.
        super.dismiss();

        if (activity == null) {
            //no reference of the parent activity
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            // The catch also covers layouts where etDistance is absent and findViewById returns
            // null.
            try {
                view.findViewById(R.id.etDistance).clearFocus();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
