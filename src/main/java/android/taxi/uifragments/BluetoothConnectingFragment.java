/*
 * Shows the Bluetooth connecting screen, whose only action is a logout button. A tap on it is
 * forwarded to the hosting activity through the nested BluetoothFragmentInterface. onAttach casts
 * the activity to that interface and throws ClassCastException when it does not implement it, so
 * the callback is set before the view's listener can fire.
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
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class BluetoothConnectingFragment extends Fragment {
    private static final String TAG = "BTConnectingFragment";
    private LinearLayout llBluetoothLogout;
    private Button btnLogout;
    private BluetoothFragmentInterface bluetoothLogoutCallback;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_bluetooth, container, false);

        llBluetoothLogout = v.findViewById(R.id.llBluetoothLogout);
        btnLogout = v.findViewById(R.id.btnLogout);

        // The callback is guaranteed by onAttach, which runs before onCreateView.
        btnLogout.setOnClickListener(v1 -> {
            Log.d(TAG, "llLoginChangeTheme onClick");
            bluetoothLogoutCallback.onBluetoothLogoutSelected();
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            bluetoothLogoutCallback = (BluetoothFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BluetoothFragmentInterface");
        }
    }

    /**
     * The hosting activity must implement this. Its one method is called on logout.
     */
    public interface BluetoothFragmentInterface {
        void onBluetoothLogoutSelected();
    }
}
