/*
 * Displays the meter-off screen, whose only action is a logout button. The button forwards to the
 * host activity's onGPSLogoutSelected through the GPS-off callback interface. onAttach stores the
 * host as that callback before the view is created, so the button's listener can use it.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class MeterOffFragment extends Fragment {

    private static final String TAG = "MeterOffFragment";
    /**
     * Typed as the GPS-off fragment's interface, so the host must implement
     * GpsOffFragment.GPSOffInterface to show this screen.
     */
    private GpsOffFragment.GPSOffInterface callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_meter_off, container, false);
        Log.d(TAG, "onCreateView()");
        Button btnLogout = (Button) view.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(v -> callback.onGPSLogoutSelected());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without that interface fails here at attach time, with a message naming the
            // interface.
            callback = (GpsOffFragment.GPSOffInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GPSOffInterface");
        }
    }
}
