/*
 * Shows an advertisement web page from the configured advertisement host. A fallback video can
 * play over the web view while it is paused, and an overlay panel shows the newest reservation
 * with a label refreshed every second. onCreateView wires the views and calls
 * showCustomerInReservation, and refreshView repeats that check whenever the host calls it. The
 * overlay ticks on a java.util.Timer background thread, and displayTimer hands each tick to the UI
 * thread. bindInterfaces must run before the user can touch anything, because the close button and
 * every web view touch report to mListener.
 */
package android.taxi.uifragments;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.taxi.net.CustomWebChromeClient;
import android.taxi.net.CustomWebViewClient;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementWebViewFragment extends Fragment implements IAdvertisementFragment {
	protected static final String TAG = "AdvertisementFragment";

	private ActivityInterface mActivityInterface;
	private AdvertisementFragmentInterface mListener;
	private ImageButton webViewCloseButton;

	private WebView webView;
	private RelativeLayout rlCustomerInReservation;

	private ImageView fallbackImage;
	private VideoView vvFallbackVideo;
	private TextView customerInReservationTimer;
	private Timer timer;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_advertisement_web_view, container, false);
		
		// WebView.setWebContentsDebuggingEnabled exists from API 19 on, and here it is switched on
		// only when the app is built debuggable.
		if (Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled((view.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		webView = view.findViewById(R.id.adWebView);
		webView.setBackgroundColor(Color.BLACK);

		webViewCloseButton = (ImageButton) view.findViewById(R.id.adWebViewCloseButton);
		webViewCloseButton.setOnClickListener(v -> mListener.onAdvertSelected());

		rlCustomerInReservation = view.findViewById(R.id.rlCustomerInReservation);
		rlCustomerInReservation.setOnClickListener(v -> {
			// Opens the last entry in the job list, which is the same reservation displayTimer
			// reads.
			Target target = Model.getMyJobsAtPosition(Model.getMyJobsCount()-1);
			mActivityInterface.showTargetInformation(target);
		});
		customerInReservationTimer = rlCustomerInReservation.findViewById(R.id.tvCustomerInReservationTimer);
		// Only the label is hidden; the panel and its one-second timer still run when the panel is
		// shown.
		if(!NetCabSettings.getEnableCustomerInReservationTimer()) {
			customerInReservationTimer.setVisibility(View.GONE);
		}
		showCustomerInReservation();

		fallbackImage = view.findViewById(R.id.adWebViewFallbackImage);
		vvFallbackVideo = view.findViewById(R.id.vvFallbackVideo);
		// Undoes the pause applied when the fallback video started, so the advert page runs again
		// once the video finishes.
		vvFallbackVideo.setOnCompletionListener(mediaPlayer -> {
			vvFallbackVideo.setVisibility(View.GONE);
			webView.onResume();
			webView.resumeTimers();
		});

		webView.loadUrl("http://" + NetCabSettings.getAdvertisementHost() + "/AndroidTaxiAdverts.aspx");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Plays the fallback video over the paused web view
		webView.setWebViewClient(new CustomWebViewClient(getContext(), fallbackImage, videoURL -> {
			// The view changes are posted with runOnUiThread, because views may only be changed on
			// the UI thread.
			getActivity().runOnUiThread(() -> {
				vvFallbackVideo.setVisibility(View.VISIBLE);
				vvFallbackVideo.setVideoPath(videoURL);
				vvFallbackVideo.start();
				webView.onPause();
				webView.pauseTimers();
			});
		}));

		webView.setWebChromeClient(new CustomWebChromeClient());

		// Returning false lets the WebView still handle the touch, so scrolling and links work
		// while every touch also reports a selection.
		webView.setOnTouchListener((v, event) -> {
			mListener.onAdvertSelected();
			return false;
		});

		return view;
	}

	/**
	 * Any running timer is cancelled first, so repeated calls from refreshView never stack timers.
	 * The panel appears only with more than one job and the setting on. A delay of 0 fills the
	 * label at once, and later ticks follow every 1000 ms.
	 */
	private void showCustomerInReservation() {
		if (rlCustomerInReservation != null) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if(Model.getMyJobsCount() > 1 && NetCabSettings.getEnableCustomerInReservation()){
				rlCustomerInReservation.setVisibility(View.VISIBLE);
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						displayTimer();
					}
				}, 0, 1000);
			} else {
				rlCustomerInReservation.setVisibility(View.GONE);
			}
		}
	}

	private void displayTimer(){
		// The TimerTask runs on the timer thread and may fire after the fragment has left its
		// activity.
		if(getActivity() == null)
			return;
		getActivity().runOnUiThread(() -> {
			try {
				// If there is no last reservation, these defaults make the elapsed time and the
				// announced time both 0, and the cancel time comes from settings.
				long miliInFuture = System.currentTimeMillis();
				int miliInFutureAnnounced = 0;
				int cancelTime = NetCabSettings.getNoCustomerButtonDelayTime();
				int driverAnnouncedPickupMin = 0;
				Target lastReservation = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);
				if (lastReservation != null) {
					miliInFuture = lastReservation.getMillisTargetReceived();
					miliInFutureAnnounced = lastReservation.getSecondsToTarget();
					cancelTime = lastReservation.getTargetCancelTime();
					driverAnnouncedPickupMin = lastReservation.getDriverAnnouncedPickupMin();
				}
				long passedTime = System.currentTimeMillis() - miliInFuture;
				// Example: the target was received 90 s ago with secondsToTarget 600, so 600000 -
				// 90000 = 510000 ms remain. With descending mode, a company other than 150 and a
				// cancel time of 120 s, the label shows 510000 - 120000 = 390000 ms, that is 6:30.
				long totalMillies = miliInFutureAnnounced*1000 - passedTime;
				long totalMilliesRounded;

				if(NetCabSettings.getEnableTimerDesc()) {
					if (NetCabSettings.getCompanyId() == 150) {
						int arrivalTime = driverAnnouncedPickupMin * 60 * 1000;
						totalMillies = totalMillies - arrivalTime;
					} else {
						int cancelTimeMilli = cancelTime * 1000;
						totalMillies = totalMillies - cancelTimeMilli;
					}
				} else {
					// Counting mode: announced pickup minutes plus the time past the announced
					// arrival. With 5 min, 600 s and 90 s passed: 300000 + (90000 - 600000) =
					// -210000, which prints as 3:30 because only the magnitude is shown.
					totalMillies = driverAnnouncedPickupMin * 60 * 1000 + (passedTime - miliInFutureAnnounced*1000);
				}
				if(NetCabSettings.getEnableTimerDesc()) {
					if(totalMillies < 0) {
						// Overdue values are shifted by one more second, so -500 ms becomes -1500
						// and reads "- 0:01" rather than "- 0:00".
						totalMilliesRounded = totalMillies - 1000;
					} else {
						totalMilliesRounded = totalMillies;
					}

					// Minutes and seconds come from the magnitude; the sign appears only as the "-
					// " prefix and the red colour.
					int minutes = (int)(Math.abs(totalMilliesRounded) / 1000) / 60;
					int seconds = (int)((Math.abs(totalMilliesRounded) - (minutes * 60 * 1000)) / 1000);
					// getResources throws IllegalStateException when the fragment is not attached,
					// so the colour is set only while it is added.
					if(isAdded()) {
						if (totalMilliesRounded < 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101) {
							customerInReservationTimer.setTextColor(getResources().getColor(R.color.red));
						} else {
							if (AndroidTaxiActivity.getAppTheme() == 0) {
								customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
							} else {
								customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
							}
						}
					}
					String timer = "";
					// Seconds are padded to two digits and minutes are not, for example 6:05 or
					// 12:30.
					if(seconds > 9) {
						if(totalMilliesRounded <= 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101) {
							timer = "- " + minutes + ":" + seconds;
						} else {
							timer = minutes + ":" + seconds;
						}
					} else {
						if(totalMilliesRounded <= 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101) {
							timer = "- " + minutes + ":0" + seconds;
						} else {
							timer = minutes + ":0" + seconds;
						}
					}
					customerInReservationTimer.setText(timer);
				} else {
					int minutes = (int)(Math.abs(totalMillies) / 1000) / 60;
					int seconds = (int)((Math.abs(totalMillies) - (minutes * 60 * 1000)) / 1000);

					if(isAdded()) {
						if (AndroidTaxiActivity.getAppTheme() == 0) {
							customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
						} else {
							customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
						}
					}
					String timer = "";
					if(seconds > 9) {
						timer = minutes + ":" + seconds;
					} else {
						timer = minutes + ":0" + seconds;
					}
					customerInReservationTimer.setText(timer);
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		});
	}

	@Override
	public void bindInterfaces(AdvertisementFragmentInterface mListener, ActivityInterface mActivityInterface) {
		this.mListener = mListener;
		this.mActivityInterface = mActivityInterface;
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
		webView.pauseTimers(); //pauses layout, parsing and JavaScript timers in all WebViews
		Log.d(TAG, "onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
		webView.resumeTimers();
		webView.loadUrl("http://" + NetCabSettings.getAdvertisementHost() + "/AndroidTaxiAdverts.aspx");
		Log.d(TAG, "onResume");
	}

	@Override
	public void onDestroyView() {
		// Cancelled before the view goes away, so no later tick writes to a destroyed label.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void refreshView() {
		showCustomerInReservation();
	}
}
