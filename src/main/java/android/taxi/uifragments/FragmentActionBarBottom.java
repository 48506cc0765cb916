/*
 * Builds the bottom action bar: a login/logout button, two mute toggles (IMR and SIP) and four
 * menu image buttons, each forwarding its click to the host activity, which onAttach casts to
 * FragmentActionBarTop.ActionBarFragmentInterface. Labels, icons and mute-button visibility come
 * from Model's static driver state and mute flags, NetCabSettings, and the configuration
 * orientation, where 1 is treated as portrait. An OrientationEventListener is enabled in
 * onCreateView and disabled in onDestroyView. It redraws the mute icons and login label whenever
 * the configuration orientation differs from the last one seen. onAttach must run before any
 * click, because every listener calls _callback without a null check.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class FragmentActionBarBottom extends Fragment {
    protected static final String TAG = "FragmentActionBarBottom";
    /**
     * Assigned in onCreateView and null before it, which is why the orientation listener and the
     * public update methods null-check them.
     */
    Button loginButton, muteButtonIMR, muteButtonSIP;
    private ImageButton menuLastOrders, menuChangeTheme, menuCallHistory, menuPhoneBook;

    /**
     * Host activity set in onAttach and used by every click handler; it is never cleared.
     */
    private FragmentActionBarTop.ActionBarFragmentInterface _callback;

    private OrientationEventListener mOrientationEventListener;
    private boolean orientationPortrait = false;
    /**
     * Starts at 0, which matches neither portrait (1) nor landscape (2), so the first sensor
     * callback after creation redraws the buttons.
     */
    private int lastOrientation = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View actionBarView = inflater.inflate(R.layout.fragment_mobile_call_center_action_bar_bottom, container, false);
        loginButton = (Button) actionBarView.findViewById(R.id.action_bottom_login);
        muteButtonIMR = (Button) actionBarView.findViewById(R.id.action_bottom_mute_imr);
        muteButtonSIP = (Button) actionBarView.findViewById(R.id.action_bottom_mute_sip);

        menuChangeTheme = (ImageButton) actionBarView.findViewById(R.id.action_bottom_change_theme);
        menuLastOrders = (ImageButton) actionBarView.findViewById(R.id.action_botom_last_orders_list);
        menuCallHistory = (ImageButton) actionBarView.findViewById(R.id.action_botom_call_history);
        menuPhoneBook = (ImageButton) actionBarView.findViewById(R.id.action_botom_phonebook);

        // The sensor reports rotation in degrees many times per second. The degree argument is
        // ignored, and only a change in the resources' configuration orientation triggers a
        // redraw, so small tilts do nothing.
        mOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {  // Called when the screen orientation changed.
                try {
                    // getResources() throws IllegalStateException once the fragment is detached,
                    // so callbacks arriving after detach are skipped; any other exception is
                    // caught and printed.
                    if (isAdded()) {
                        final int newOrientation = getResources().getConfiguration().orientation;
                        if (lastOrientation != newOrientation) { // Change in orientation, either to portrait or landscape.
                            Log.d(TAG, "Orientation changed to: " + newOrientation + ", used to be: " + lastOrientation);
                            lastOrientation = newOrientation;

                            if (muteButtonIMR != null && muteButtonSIP != null) {
                                redrawMuteIcons(muteButtonIMR, Model.imrMuted, newOrientation, getActivity().getResources().getString(R.string.imr));
                                redrawMuteIcons(muteButtonSIP, Model.sipMuted, newOrientation, getActivity().getResources().getString(R.string.sip));
                            }
                            if (loginButton != null) {
                                updateLoginButton(newOrientation);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Sensor events start here and stop only in onDestroyView, which must keep the matching
        // disable() call.
        mOrientationEventListener.enable();

        int orientation = getActivity().getResources().getConfiguration().orientation;

        // Visibility is set before the icons are drawn. updateLoginButton at the end may hide both
        // mute buttons again while logged out.
        showHideMuteButtons();
        redrawMuteIcons(muteButtonSIP, Model.sipMuted, orientation, getActivity().getResources().getString(R.string.sip));
        redrawMuteIcons(muteButtonIMR, Model.imrMuted, orientation, getActivity().getResources().getString(R.string.imr));


        // The same LoggedOut/Unavailable test as updateLoginButton decides login versus logout.
        // The label itself is not changed here and only updates when updateLoginButton is called
        // again.
        loginButton.setOnClickListener((View v) -> {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                _callback.onLoginSelected();
            } else {
                _callback.onLogoutSelected();
            }
        });

        // The icon is redrawn after the callback returns and reads Model.imrMuted again, so it
        // matches the new state only if the callback has already updated that flag.
        muteButtonIMR.setOnClickListener((View v) -> {
            if (!Model.imrMuted) {
                _callback.muteIMR();
            } else {
                _callback.unmuteIMR();
            }

            int currentorientation = getActivity().getResources().getConfiguration().orientation;
            redrawMuteIcons(muteButtonIMR, Model.imrMuted, currentorientation, getActivity().getResources().getString(R.string.imr));
        });

        // Same toggle-then-redraw order as the IMR button, using Model.sipMuted.
        muteButtonSIP.setOnClickListener((View v) -> {
            if (!Model.sipMuted) {
                _callback.muteSIP();
            } else {
                _callback.unmuteSIP();
            }

            int currentorientation = getActivity().getResources().getConfiguration().orientation;
            redrawMuteIcons(muteButtonSIP, Model.sipMuted, currentorientation, getActivity().getResources().getString(R.string.sip));
        });


// Last orders, theme change, call log and phonebook button
        menuLastOrders.setOnClickListener((View v) -> {
            _callback.openLastOrdersDialog();
        });

        // When theme change is disabled, the button gets no click listener; its visibility is not
        // changed here.
        if (NetCabSettings.getEnableThemeChange()) {
            menuChangeTheme.setOnClickListener((View v) -> {
                _callback.switchApplicationTheme();
            });
        }

        menuCallHistory.setOnClickListener((View v) -> {
            _callback.openCallHistroyDialog();
        });

        menuPhoneBook.setOnClickListener((View v) -> {
            _callback.openContactList();
        });


        // This runs after the click listeners are attached. It sets the initial login icon and
        // text and, for a logged-in driver, re-applies mute-button visibility.
        updateLoginButton(orientation);

        // A non-zero app theme is treated as the dark theme, so the three text buttons switch to
        // white text.
        if (AndroidTaxiActivity.getAppTheme() != 0) {
            // Change color on buttons while in dark theme
            loginButton.setTextColor(getResources().getColor(R.color.white));
            muteButtonIMR.setTextColor(getResources().getColor(R.color.white));
            muteButtonSIP.setTextColor(getResources().getColor(R.color.white));
        }

        return actionBarView;
    }

    @Override
    public void onDestroyView() {
        // Stops sensor callbacks once the views are gone. The field is nulled so the listener is
        // not disabled twice.
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity, not at the first click.
            _callback = (FragmentActionBarTop.ActionBarFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException((activity.toString() + " must implement ActionBarFragmentInterface"));
        }
    }

    /**
     * Logged out or unavailable: login icon and text, and both mute buttons GONE. Otherwise:
     * logout icon, short logout text when orientation is 1 and long text otherwise, then
     * showHideMuteButtons decides visibility. The mute icons are not redrawn here. Any exception
     * is printed rather than thrown.
     */
    public void updateLoginButton(int orientation) {
        try {
            if (Model.getDriverState() == Model.DriverState.LoggedOut || Model.getDriverState() == Model.DriverState.Unavailable) {
                if (loginButton != null) {
                    loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_icon_small, 0, 0, 0);
                    loginButton.setText(R.string.loginText);
                }
                if (muteButtonIMR != null) {
                    muteButtonIMR.setVisibility(View.GONE);
                }
                if (muteButtonSIP != null) {
                    muteButtonSIP.setVisibility(View.GONE);
                }
            } else {
                if (loginButton != null) {
                    loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logout_icon, 0, 0, 0);
                    if (orientation == 1) { // portrait
                        loginButton.setText(R.string.logoutTextShort);
                    } else { // landscape and other (auto?)
                        loginButton.setText(R.string.logoutText);
                    }
                }
                showHideMuteButtons();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A button becomes VISIBLE only if the fragment is added, the global mute-button setting is on
     * and its own feature setting is on. For example, with IMR enabled and SIP disabled, IMR
     * becomes VISIBLE and SIP keeps whatever visibility it already had, because the per-feature
     * checks never set GONE.
     */
    private void showHideMuteButtons() {
        if (isAdded() && NetCabSettings.getMuteButtonVisible()) {
            if (NetCabSettings.getEnableImr() && muteButtonIMR != null) {
                muteButtonIMR.setVisibility(View.VISIBLE);
            }
            if (NetCabSettings.getEnableSipClient() && muteButtonSIP != null) {
                muteButtonSIP.setVisibility(View.VISIBLE);
            }
        } else {
            if (muteButtonIMR != null) {
                muteButtonIMR.setVisibility(View.GONE);
            }
            if (muteButtonSIP != null) {
                muteButtonSIP.setVisibility(View.GONE);
            }
        }
    }

    /**
     * mode true selects the volume-off resource and false the volume-up one. In portrait
     * (orientation 1) the icon is wrapped in a ScaleDrawable. At scale 1 and level 7500 of 10000,
     * it is drawn at 75% of its intrinsic size, e.g. 48 px becomes 36 px.
     */
    private void redrawMuteIcons(Button muteButton, boolean mode, int orientation, String text) {
        Drawable muteDrawable = getResources().getDrawable(R.drawable.ic_volume_up_black_png);
        Drawable unmuteDrawable = getResources().getDrawable(R.drawable.ic_volume_off_black_png);

        if (mode) {
            if (unmuteDrawable != null && orientation == 1) {

                unmuteDrawable.setBounds(0, 0, unmuteDrawable.getIntrinsicWidth(),
                        unmuteDrawable.getIntrinsicHeight());
                // Gravity 0 and scale 1f on both axes, so the level alone sets the size. The
                // result is placed as the left compound drawable.
                ScaleDrawable sd = new ScaleDrawable(unmuteDrawable, 0, 1f, 1f);
                sd.setLevel(7500); // When using android:drawableTop, setting width and height has no effect, but setting level does.
                muteButton.setCompoundDrawablesWithIntrinsicBounds(sd, null, null, null);
                // Portrait keeps the first three characters of the button's current text and
                // ignores the text parameter. The current text needs at least three characters, or
                // substring throws StringIndexOutOfBoundsException, which nothing in onCreateView
                // catches.
                muteButton.setText(muteButton.getText().toString().substring(0, 3));
            } else {
                // Landscape, or a null drawable: unscaled icon and the full text passed in.
                muteButton.setCompoundDrawablesWithIntrinsicBounds(unmuteDrawable, null, null, null);
                muteButton.setText(text);
            }
        } else {
            if (muteDrawable != null && orientation == 1) {
                muteDrawable.setBounds(0, 0, muteDrawable.getIntrinsicWidth(), muteDrawable.getIntrinsicHeight());
                ScaleDrawable sd = new ScaleDrawable(muteDrawable, 0, 1f, 1f);
                sd.setLevel(7500); // When using android:drawableTop, setting width and height has no effect, but setting level does.
                muteButton.setCompoundDrawablesWithIntrinsicBounds(sd, null, null, null);
                muteButton.setText(muteButton.getText().toString().substring(0, 3));
            } else {
                muteButton.setCompoundDrawablesWithIntrinsicBounds(muteDrawable, null, null, null);
                muteButton.setText(text);
            }
        }
    }
}
