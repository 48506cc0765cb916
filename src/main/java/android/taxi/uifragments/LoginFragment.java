/*
 * Shows a full-screen login layout; a tap anywhere on it calls onLoginSelected on the host
 * activity. The host must implement LoginFragmentInterface, which onAttach checks by casting.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

public class LoginFragment extends Fragment {

	/**
	 * Assigned in onAttach; the click handler relies on it.
	 */
	private LoginFragmentInterface loginCallback;

	RelativeLayout rlLoginScreen;
	ImageView imgLoginIcon;

	protected static final String TAG = "LoginFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_login, container, false);

		rlLoginScreen = (RelativeLayout)view.findViewById(R.id.rlLogin);
		imgLoginIcon = view.findViewById(R.id.imgLoginIcon);
		// The icon is refreshed only if the layout contains it.
		if (imgLoginIcon != null)
			imgLoginIcon.refreshDrawableState();
		rlLoginScreen.setOnClickListener(v -> {
			Log.d(TAG, "rlLoginScreen onClick");
			loginCallback.onLoginSelected();
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			// onAttach runs before onCreateView, so this refresh happens only when a view from an
			// earlier creation is still held.
			if (imgLoginIcon != null)
				imgLoginIcon.refreshDrawableState();
			// A host without the interface fails at attach time with a message naming the
			// activity.
			loginCallback = (LoginFragmentInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement LoginFragmentInterface");
		}
	}

	public interface LoginFragmentInterface {
		void onLoginSelected();
	}

}
