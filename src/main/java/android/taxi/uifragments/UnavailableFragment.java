package android.taxi.uifragments;

import android.os.Bundle;
import android.taxi.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Static screen that only inflates its layout. It holds no state and exposes no callbacks, so the
 * host needs nothing to set up.
 */
public class UnavailableFragment extends Fragment {

    private static final String TAG = "UnavailableFragment";


    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // layout of this fragment
        final View v = inflater.inflate(R.layout.fragment_unavailable, container, false);
        Log.d(TAG, "onCreateView()");

        return v;
    }

}
