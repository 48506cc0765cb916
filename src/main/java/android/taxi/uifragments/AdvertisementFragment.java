/*
 * Shows rotating adverts and, when the driver has more than one job, a banner with a countdown or
 * count-up timer for the last job. onResume builds an Advertisement source, schedules a 60-second
 * Timer that refreshes adverts through handlerTimer, and posts adSwitcher, which shows the next
 * image, plays a video, or falls back to a per-company drawable and reposts itself. A finished
 * video posts adSwitcher again to continue rotation. onPause stops the handler, timers and source,
 * so onResume must run before onPause, and bindInterfaces must be called before any tap because
 * the click listeners use both callbacks.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.adverts.Advert;
import android.taxi.adverts.Advertisement;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementFragment extends Fragment implements IAdvertisementFragment {
    View view;

    protected static final String TAG = "AdvertisementFragment";

    private ImageView imgAdvertisement;

    private AdvertisementFragmentInterface adCallback;
    private ActivityInterface mActivityInterface;

    private boolean paused = true;
    /**
     * Read once when the class loads, so later changes to the setting are not picked up; used as
     * the delay in milliseconds between image adverts.
     */
    private static final int ADVERT_DISPLAY_TIME = NetCabSettings.getAdvertDisplayTimeout();
    /**
     * Static so setAndroidId can set it before any instance exists; passed into each Advertisement
     * built in onResume.
     */
    private static String androidId;

    private Advertisement advertisement;
    /**
     * Created in onResume and nulled in onPause; adSwitcher reposts itself only while it is
     * non-null and the fragment is not paused.
     */
    private Handler handlerAdvertisement;
    /**
     * Bound to the looper of the thread that constructs the fragment; timer ticks post advert
     * refreshes here so the work leaves the Timer thread.
     */
    private final Handler handlerTimer = new Handler();

    private RelativeLayout rlCustomerInReservation;
    private TextView customerInReservationTimer;
    /**
     * Cancelled in onPause; a cancelled Timer cannot be scheduled again, which is why onResume
     * catches IllegalStateException and builds a new one.
     */
    private Timer timer = new Timer();
    /**
     * One-second Timer driving displayTimer; replaced each time showCustomerInReservation runs.
     */
    private Timer reservationTimer;

    private VideoView vidAdvertisement;
    private RelativeLayout rlVideo;

    private TimerTask timerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            // After onPause advertisement is null, so a refresh still queued here throws and is
            // only logged.
            handlerTimer.post(() -> {
                try {
                    advertisement.updateAdvertisements();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Runs on handlerAdvertisement; each run shows one advert and decides whether to schedule the
     * next.
     */
    private Runnable adSwitcher = new Runnable() {
        public void run() {
            Log.d(TAG, "Switching ad");

            // Stays true unless an image advert was shown, so the fallback drawable is set when
            // there is no source, no bitmap, or a video.
            boolean updateAdvertisementBackground = true;
            boolean isVideo = false;

            if(advertisement != null) {
                Bitmap adBitmap = advertisement.changeAdvert();
                if(adBitmap != null) {
                    Bitmap finalAdBitmap = adBitmap;
                    runOnUiThread(() -> {
                        imgAdvertisement.setImageBitmap(finalAdBitmap);
                        rlVideo.setVisibility(View.GONE);
                        imgAdvertisement.setVisibility(View.VISIBLE);
                    });
                    updateAdvertisementBackground = false;
                }
                else {
                    Advert currAdvert = advertisement.getCurrentAdvertisement();
                    // A null bitmap with a video advert switches to the video view; the file is
                    // looked up by the advert's file name under the AndroidTaxi folder of external
                    // storage.
                    if (currAdvert != null && currAdvert.type == Advert.MEDIA_VIDEO) {
                        File sdCardRoot = Environment.getExternalStorageDirectory();
                        File dir;
                        dir = new File (sdCardRoot.getAbsolutePath() + "/AndroidTaxi");
                        File advertVideo = new File(dir, currAdvert.File);
                        Log.d("AdvertisementFragment", "new advert: " + advertVideo.getAbsolutePath());
                        Uri uri = Uri.parse(advertVideo.getAbsolutePath());
                        Log.d(TAG, "removing callbacks");
                        // Pending switches are dropped and isVideo blocks the repost below, so the
                        // next advert comes only from the completion listener.
                        handlerAdvertisement.removeCallbacks(this);
                        isVideo = true;

                        // Returning false tells the player this listener did not handle the error,
                        // so its default handling applies.
                        vidAdvertisement.setOnErrorListener((mp, what, extra) -> false);
                        runOnUiThread(() -> {
                            vidAdvertisement.setVideoURI(uri);
                            rlVideo.setVisibility(View.VISIBLE);
                            imgAdvertisement.setVisibility(View.GONE);
                            vidAdvertisement.setVisibility(View.VISIBLE);
                            vidAdvertisement.start();


                        });

                    }
                }
            }

            // Company id picks a built-in drawable; 130 leaves the current image, 200 sets one
            // only when the software taximeter is off, and unknown ids use the default. In the
            // video case it goes to the image view the video branch hides.
            if(updateAdvertisementBackground) {
                int companyId = NetCabSettings.getCompanyId();

                switch (companyId) {
                    case 100:
                        imgAdvertisement.setImageResource(R.drawable.taxi_pan);
                        break;
                    case 101:
                        imgAdvertisement.setImageResource(R.drawable.taxi_pan);
                        break;
                    case 120:
                        imgAdvertisement.setImageResource(R.drawable.taxi_int);
                        break;
                    case 121:
                        imgAdvertisement.setImageResource(R.drawable.taxi_int);
                        break;
                    case 130:
                        break;
                    case 140:
                        imgAdvertisement.setImageResource(R.drawable.taxi_tr);
                        break;
                    case 200:
                        if (!NetCabSettings.getEnableSoftwareTaximeter()) {
                            imgAdvertisement.setImageResource(R.drawable.taxi);
                        }
                        break;
                    case 230:
                        imgAdvertisement.setImageResource(R.drawable.taxi_mbtaxi);
                        break;
                    case 240:
                        imgAdvertisement.setImageResource(R.drawable.taxi_delta);
                        break;
                    case 280:
                        imgAdvertisement.setImageResource(R.drawable.taxi);
                        break;
                    case 290:
                        imgAdvertisement.setImageResource(R.drawable.sos_adv);
                        break;
                    case 390:
                        imgAdvertisement.setImageResource(R.drawable.taxi_taxi_sos);
                        break;
                    case 420:
                        imgAdvertisement.setImageResource(R.drawable.taxi);
                        break;
                    default:
                        imgAdvertisement.setImageResource(R.drawable.taxi);
                        break;
                }
            }

            // Reschedules only while resumed and showing an image; after a video the completion
            // listener restarts the cycle.
            if (handlerAdvertisement != null && !paused && !isVideo) {
                handlerAdvertisement.postDelayed(this, ADVERT_DISPLAY_TIME);
            }
        }
    };

    /**
     * Skips the runnable when the fragment is detached, since getActivity then returns null.
     */
    private void runOnUiThread(Runnable runnable){
        Activity activity = getActivity();
        if(activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each cleanup step has its own try so a failure in one does not skip the rest.
        try {
            if (handlerAdvertisement != null) {
                handlerAdvertisement.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            handlerTimer.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (timer != null) {
                // purge drops the cancelled tasks from the Timer's queue.
                timer.cancel();
                timer.purge();
            }
            if (reservationTimer != null) {
                reservationTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (timerTask != null) {
                timerTask.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.advertisement_fragment, container, false);

        imgAdvertisement = view.findViewById(R.id.advertisementImage);
        vidAdvertisement = view.findViewById(R.id.advertisementVideo);
        rlVideo = view.findViewById(R.id.rlVideo);
        rlCustomerInReservation = view.findViewById(R.id.rlCustomerInReservation);
        // Tapping the banner opens the last job in the model's list, at index count minus one;
        // needs bindInterfaces first.
        rlCustomerInReservation.setOnClickListener(v -> mActivityInterface.showTargetInformation(Model.getMyJobsAtPosition(Model.getMyJobsCount() -1)));
        customerInReservationTimer = rlCustomerInReservation.findViewById(R.id.tvCustomerInReservationTimer);
        // With the timer setting off the banner can still show, just without its time text.
        if(!NetCabSettings.getEnableCustomerInReservationTimer()){
            customerInReservationTimer.setVisibility(View.GONE);
        }
        // Sets the banner's first visibility and starts its timer when it applies.
        showCustomerInReservation();

        imgAdvertisement.setOnClickListener(v -> adCallback.onAdvertSelected());

        // Touching a playing video stops it and reports a selection; returning false leaves the
        // touch unconsumed.
        vidAdvertisement.setOnTouchListener((v, event) -> {
            vidAdvertisement.stopPlayback();
            adCallback.onAdvertSelected();
            return false;
        });


        /*iProm integration - handle video end event */
        vidAdvertisement.setOnCompletionListener(mp -> {
            // When a video ends, adSwitcher is posted again to resume the rotation it stopped
            // rescheduling during playback.
            try{
                if (handlerAdvertisement != null) {
                    handlerAdvertisement.post(adSwitcher);
                }
                vidAdvertisement.setVisibility(View.GONE);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });

        return view;
    }

    /**
     * Must be called before the user can tap, since the view listeners call both callbacks
     * directly.
     */
    @Override
    public void bindInterfaces(AdvertisementFragmentInterface callback, ActivityInterface activityInterface) {
        adCallback = callback;
        mActivityInterface = activityInterface;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        paused = true;
        // Assumes onResume ran and created the handler; nulling it and advertisement makes the
        // next onResume build fresh ones.
        handlerAdvertisement.removeCallbacksAndMessages(null);
        handlerAdvertisement = null;
        advertisement = null;
        // The cancelled Timer is rebuilt in onResume through the IllegalStateException path.
        timer.cancel();
        if (reservationTimer != null) {
            reservationTimer.cancel();
        }
        Log.d(TAG, "Timer cancelled");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Cleared before adSwitcher is posted so its repost check passes.
        paused = false;

        //iProm integration
        if(!NetCabSettings.getUseOldAdvertisements()) {
            // The two sources differ in host setting, a trailing slash and the boolean flag; both
            // open the "Advertisement" preferences file in private mode (0).
            advertisement = new Advertisement("http://" + NetCabSettings.getAdvertisementHostIProm(), getActivity().getSharedPreferences("Advertisement", 0), true, androidId, getActivity());
        }
        else {
            advertisement = new Advertisement("http://" + NetCabSettings.getAdvertisementHost() + "/", getActivity().getSharedPreferences("Advertisement", 0), false, androidId, getActivity());
        }

        Log.d(TAG, "Timer scheduled for " + 60 + " seconds");
        try {
            // Throws IllegalStateException once the Timer was cancelled or the task already
            // scheduled, as on every resume after the first; the catch builds a new Timer and task
            // with the same body.
            timer.schedule(timerTask, 0, 60000); // update adverts every 60 seconds
        } catch (IllegalStateException e) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handlerTimer.post(() -> {
                        try {
                            advertisement.updateAdvertisements();
                        }
                        catch (Exception e1){
                            e1.printStackTrace();
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, 60000); // update adverts every 60 seconds
        }

        // Null after construction and after each onPause, so every resume posts one immediate
        // switch.
        if(handlerAdvertisement == null) {
            handlerAdvertisement = new Handler();

            Log.d(TAG, "Immediate post onResume");
            handlerAdvertisement.post(adSwitcher);
        }

        // Same visibility rule as showCustomerInReservation, which is called to restart the
        // one-second timer stopped in onPause.
        if(Model.getMyJobsCount() > 1) {
            if (NetCabSettings.getEnableCustomerInReservation()) {
                rlCustomerInReservation.setVisibility(View.VISIBLE);
                showCustomerInReservation();
            } else {
                rlCustomerInReservation.setVisibility(View.GONE);
            }

        }
        else{
            rlCustomerInReservation.setVisibility(View.GONE);
        }
    }

    /**
     * Call before onResume so the Advertisement built there gets the id.
     */
    public static void setAndroidId(String androidId_)
    {
        androidId = androidId_;
    }

    /**
     * Re-evaluates the banner and restarts its one-second timer.
     */
    @Override
    public void refreshView() {
        showCustomerInReservation();
    }

    /**
     * The old timer is cancelled before a new one is made, so only one ticks at a time; ticks run
     * on a Timer thread and displayTimer moves to the UI thread.
     */
    private void showCustomerInReservation() {
        if(rlCustomerInReservation != null) {
            if(Model.getMyJobsCount() > 1) {
                if (NetCabSettings.getEnableCustomerInReservation()) {
                    rlCustomerInReservation.setVisibility(View.VISIBLE);
                    if (reservationTimer != null) {
                        reservationTimer.cancel();
                    }
                    reservationTimer = new Timer();
                    reservationTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            displayTimer();
                        }
                    }, 0, 1000);
                } else {
                    rlCustomerInReservation.setVisibility(View.GONE);
                }
            }
            else{
                rlCustomerInReservation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Computes the shown time for the last job in the model's list and writes it to the banner.
     */
    private void displayTimer(){
        Activity activity = getActivity();
        if(activity == null){
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                Target myTarget = Model.getMyJobsAtPosition(Model.getMyJobsCount() -1);

                // Defaults used when there is no job: zero elapsed time and the configured
                // no-customer delay.
                long millisTargetReceived = System.currentTimeMillis();
                int secondsToTarget = 0;
                int targetCancelTime = NetCabSettings.getNoCustomerButtonDelayTime();
                int driverReportedPickupTime = 0;
                if (myTarget != null) {
                    millisTargetReceived = myTarget.getMillisTargetReceived();
                    secondsToTarget = myTarget.getSecondsToTarget();
                    targetCancelTime = myTarget.getTargetCancelTime();
                    driverReportedPickupTime = myTarget.getDriverAnnouncedPickupMin();
                }
                long milis = (System.currentTimeMillis() - millisTargetReceived);
                long time;

                // Descending mode counts down to the target time minus the cancel delay, or for
                // company 150 minus the driver's announced pickup minutes. Example: 600 s to
                // target, 90 s elapsed, 60 s cancel delay gives 450000 ms, shown as 7:30.
                if(NetCabSettings.getEnableTimerDesc()) {
                    if(NetCabSettings.getCompanyId() == 150) {
                        time = (secondsToTarget) * 1000 - milis - (driverReportedPickupTime * 60 * 1000);
                    }
                    else {
                        time = (secondsToTarget) * 1000 - milis - targetCancelTime * 1000;
                    }
                }
                else{
                    // Ascending mode counts time past the target. Example: 120 s elapsed, 30 s to
                    // target, no announced pickup gives 90000 ms, shown as 1:30.
                    time = milis - secondsToTarget * 1000 + (driverReportedPickupTime * 60 * 1000);
                }

                if(NetCabSettings.getEnableTimerDesc()) {
                    // Pushing negatives one more second keeps zero from showing twice: 500 ms
                    // shows 0:00, while -500 ms becomes -1500 and shows - 0:01.
                    if (time < 0)
                        time -= 1000;

                    // Whole minutes and leftover seconds of the absolute value; 450000 ms gives 7
                    // and 30.
                    int minutes = (int) (Math.abs(time) / 1000) / 60;
                    int seconds = (int) (Math.abs(time) - minutes * 60000) / 1000;

                    // getResources needs the fragment attached, so colouring is skipped otherwise.
                    if(isAdded()) {
                        // Overdue time is red except for companies 100 and 101, which also never
                        // show the minus sign below.
                        if (time < 0 && NetCabSettings.getCompanyId() != 100 && NetCabSettings.getCompanyId() != 101) {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.red));
                        } else {
                            if (AndroidTaxiActivity.getAppTheme() == 0) {
                                customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                            } else {
                                customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                            }
                        }
                    }

                    String displayed = "";

                    // Seconds under ten get a leading zero, so 65000 ms reads 1:05.
                    if (seconds > 9) {
                        if (time > 0 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101)
                            displayed = minutes + ":" + seconds;
                        else
                            displayed = "- " + minutes + ":" + seconds;
                    } else {
                        if (time > 0 || NetCabSettings.getCompanyId() == 100 || NetCabSettings.getCompanyId() == 101)
                            displayed = minutes + ":0" + seconds;
                        else
                            displayed = "- " + minutes + ":0" + seconds;
                    }

                    customerInReservationTimer.setText(displayed);
                }
                else{
                    // The sign is dropped here, so a time before the target shows without a minus.
                    int minutes = (int) (Math.abs(time) / 1000) / 60;
                    int seconds = (int) (Math.abs(time) - minutes * 60000) / 1000;

                    String displayed = "";
                    if(isAdded()) {
                        if (AndroidTaxiActivity.getAppTheme() == 0) {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                        } else {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                        }
                    }
                    if (seconds > 9) {
                        displayed = minutes + ":" + seconds;
                    } else {
                        displayed = minutes + ":0" + seconds;
                    }

                    customerInReservationTimer.setText(displayed);
                }
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        });
    }

}
