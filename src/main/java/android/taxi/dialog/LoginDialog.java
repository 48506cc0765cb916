/*
 * Builds the driver login dialog, which sends a password, and a mileage where the settings ask for
 * one, to the host activity. The layout depends on settings: the distance report layout wins over
 * the shift layout, and otherwise the plain one is used. With the end-shift setting on, shift data
 * from the second constructor fills the title and the mileage row. On login or cancel it calls the
 * listener, dismisses, and hides the soft keyboard.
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

public class LoginDialog extends TaxiDialog {

    private Activity activity;

    // Use this instance of the interface to deliver action events
    LoginDialogListener mListener;

    private Button login, cancel;

    private EditText etPassword, etDistance;
    private TextView title;
    ShiftReportDriverExistsOnVehicle _shiftData;
    private Context mCtx;

    public interface LoginDialogListener {
        void onLoginDialogPositiveClick(String password);

        void onLoginDialogPositiveClick(String password, String mileage);

        void onLoginDialogNegativeClick();
    }


    View view;
    private int mSelectedTheme;


    /**
     * The activity must implement LoginDialogListener, or the cast throws ClassCastException. This
     * constructor leaves _shiftData null, so it fits only when the end-shift setting is off.
     */
    public LoginDialog(final Context context, int theme, int layoutResourceId, boolean cancelable, final Activity activity2) {
        super(context, theme, layoutResourceId, cancelable, TaxiDialogType.LogIn);

        mCtx = context;
        mListener = (LoginDialogListener) activity2;
        activity = activity2;
        view = findViewById(layoutResourceId);
        mSelectedTheme = theme;
        onCreate();


    }


    /**
     * Same as the other constructor, but stores shift data, which onCreate reads when the
     * end-shift setting is on.
     */
    public LoginDialog(final Context context, int theme, int layoutResourceId, boolean cancelable, final Activity activity2, ShiftReportDriverExistsOnVehicle data) {
        super(context, theme, layoutResourceId, cancelable, TaxiDialogType.LogIn);

        mCtx = context;
        mListener = (LoginDialogListener) activity2;
        activity = activity2;
        view = findViewById(layoutResourceId);
        mSelectedTheme = theme;
        this._shiftData = data;
        onCreate();


    }

    /**
     * Called by both constructors, not by the framework lifecycle; it sizes the window, picks the
     * layout and wires the buttons.
     */
    public void onCreate() {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


        // Takes the smaller screen side, so a 1080x1920 display gives 1080 in either orientation.
        int width = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setLayout(width, layoutParams.height);

        LayoutInflater inflater = activity.getLayoutInflater();

        view = inflater.inflate(R.layout.dialog_login, null);

        // When both settings are on, the distance layout is used, but the shift text below still
        // runs against it.
        if (NetCabSettings.getEnableVehicleDistanceReport()) {
            view = inflater.inflate(R.layout.dialog_login_distance, null);

        } else if (NetCabSettings.getEnableEndShiftDialogDistance()) {
            view = inflater.inflate(R.layout.dialog_login_shift, null);
        }

        setContentView(view);


        login = (Button) findViewById(R.id.btnLogin);
        cancel = (Button) findViewById(R.id.btnLoginCancel);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etDistance = (EditText) findViewById(R.id.etDistance);
        title = (TextView) findViewById(R.id.tvLoginTitle);
        title.setText(R.string.loginText);

        /* end shift init text */
        if (NetCabSettings.getEnableEndShiftDialogDistance()) {

            // Reads _shiftData, so this branch requires the constructor that receives shift data.
            if (_shiftData.ShiftExists) {
                title.setText(
                        String.format(Locale.UK,
                                activity.getResources().getString(R.string.shift_continue),
                                _shiftData.VehicleNumber));
            } else {
                title.setText(
                        String.format(Locale.UK,
                                activity.getResources().getString(R.string.shift_start),
                                _shiftData.VehicleNumber));
            }

            String shift_text = "";

            // With an active shift, the start time is shown, the distance is preset to "0" and the
            // mileage row is hidden. Otherwise the previous shift's end km is shown and mileage is
            // asked for.
            if (_shiftData.ShiftExists) {
                //active shift

                String activeShiftStartTime = String.format(Locale.UK,
                        activity.getResources().getString(R.string.shift_active_start_time),
                        _shiftData.ActiveShiftStartDateTime);

                shift_text += activeShiftStartTime;


                ((EditText) view.findViewById(R.id.etDistance)).setText("0");


            } else {
                //print last shift end data
                String previousShiftEnd = String.format(Locale.UK,
                        activity.getResources().getString(R.string.shift_previous_end_km),
                        _shiftData.PreviousShiftEndKm);
                shift_text += previousShiftEnd;
            }

            ((TextView) view.findViewById(R.id.tvShiftTitle)).setText(shift_text);

            view.findViewById(R.id.llMileage).setVisibility(_shiftData.ShiftExists ? View.GONE : View.VISIBLE);

        }


        int loginTextId = R.string.loginDialogLoginText ;
        // The button reads "continue shift" only when the end-shift setting is on and a shift
        // already exists.
        if (NetCabSettings.getEnableEndShiftDialogDistance() && _shiftData.ShiftExists) {
            loginTextId = R.string.loginDialogContinueShiftText;
        }

        login.setText(loginTextId);

        cancel.setOnClickListener((view) -> {
            mListener.onLoginDialogNegativeClick();
            dismiss();
        });

        login.setOnClickListener((view) -> {
            // Either distance setting sends the mileage as well, using the two-argument overload;
            // otherwise only the password is sent.
            if (NetCabSettings.getEnableVehicleDistanceReport() || NetCabSettings.getEnableEndShiftDialogDistance()) {

                mListener.onLoginDialogPositiveClick(
                        etPassword.getText().toString(),
                        etDistance.getText().toString()
                );
            } else {
                mListener.onLoginDialogPositiveClick(
                        etPassword.getText().toString()
                );
            }
            dismiss();
        });

        // Runs once, 200 ms later; the keyboard is forced open only if the password field actually
        // takes focus.
        final Handler handler = new android.os.Handler();
        handler.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager)
                    activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (view.findViewById(R.id.etPassword).requestFocus()) {
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }, 200);
    }


    // override method to ensure the keyboard is dismissed
    @Override
    public void dismiss() {
        // Closes the dialog first, then hides the keyboard using the decor view's window token.
        super.dismiss();

        if (mListener == null) {
            //no listener attached, nothing to clean up
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getWindow().getDecorView().getRootView() != null) {
            if (imm != null) {
                etPassword.clearFocus();

                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
            }
        }
    }
}
