/*
 * Shows the pause screen with a reason, a minutes:seconds countdown and buttons that end the pause
 * or log out through the host's OnPauseFragmentInterface. The countdown is kept in timer, in
 * milliseconds. onStart begins it by calling displayTime, which shows the value, subtracts one
 * second and posts itself again on tickHandler. onStop halts it by clearing tick and any pending
 * posts. setTimerTime only changes the value that the next tick shows.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.taxi.R;
import android.taxi.model.Model;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class OnPauseFragment extends Fragment {

    private static final String TAG = "OnPauseFragment";
    public interface OnPauseFragmentInterface {
        void onLogoutSelected();
        void onEndPause();
    }

    private OnPauseFragmentInterface _callback;
    /**
     * Remaining pause time in milliseconds. The constructor starts it at 3600000, which is one
     * hour, and displayTime never lets it drop below zero.
     */
    public int timer;

    public void setTimerTime(int timerTime) {
        timer = timerTime;
    }

    private TextView tvPauseTimer;
    private TextView tvAvailable;

    private Button btnEndPause;
    private Button btnLogout;
    private LinearLayout llOnPauseEnd;
    private LinearLayout llOnPauseLogout;

    public OnPauseFragment() {
        timer = 3600000;
        tick = false;
    }


    /**
     * Needs the view from onCreateView, because tvPauseTimer is set there. For example, timer
     * 65000 is 65 seconds, or 1 minute 5 seconds, shown as "1:05", and timer then becomes 64000.
     * At timer 1000 it shows "0:01" and still reschedules; the next call shows "0:00" and stops,
     * because overallTimer is 0.
     */
    public void displayTime() {
        int remainderMin, remainderSec;
        int overallTimer = timer / 1000;
        remainderMin = overallTimer / 60;
        remainderSec = overallTimer % 60;
        if (remainderSec < 10) {
            tvPauseTimer.setText(remainderMin + ":" + "0" + remainderSec);
        } else {
            tvPauseTimer.setText(remainderMin + ":" + remainderSec);
        }
        timer = Math.max(0, timer - 1000);
        // Reschedules itself each second on the main thread while tick is set and time remains.
        // onStop removes any call already posted.
        if(tick && overallTimer > 0) {
            tickHandler.postDelayed(() -> displayTime(), 1000);
        }
    }

    private boolean tick;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private final Handler tickHandler = new Handler();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_on_pause, container, false);
        Log.d(TAG, "onCreateView()");
        llOnPauseEnd = (LinearLayout) view.findViewById(R.id.llEndPause);
        llOnPauseLogout = (LinearLayout) view.findViewById(R.id.llOnPauseLogout);
        btnLogout = (Button) view.findViewById(R.id.btnLogout);
        btnEndPause = (Button) view.findViewById(R.id.btnEndPause);
        tvAvailable = (TextView) view.findViewById(R.id.tvAvailable);
        tvPauseTimer = (TextView) view.findViewById(R.id.tvPauseTimer);
        String pauseReason = getResources().getString(R.string.on_pause_fragment_text);
        // A state from 1 to 4 picks the matching reason, and any other positive value shows the
        // default pause text. Zero or less leaves the layout's own text untouched.
        if (Model.LastDriverRequestedState > 0) {
            switch (Model.LastDriverRequestedState) {
                case 1:
                    pauseReason = getResources().getString(R.string.pause_reason_one);
                    break;
                case 2:
                    pauseReason = getResources().getString(R.string.pause_reason_two);
                    break;
                case 3:
                    pauseReason = getResources().getString(R.string.pause_reason_three);
                    break;
                case 4:
                    pauseReason = getResources().getString(R.string.pause_reason_four);
                    break;
            }
            tvAvailable.setText(pauseReason);
        }
        llOnPauseEnd.setVisibility(View.VISIBLE);
        btnEndPause.setOnClickListener(v -> _callback.onEndPause());
        btnLogout.setOnClickListener( v -> {
                    Log.d(TAG, "llLoginChangeTheme onClick");
                    _callback.onLogoutSelected();
                }
        );
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _callback = (OnPauseFragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPauseFragmentInterface");
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        tick = true;
        displayTime();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        tick = false;
        // Removing the queued callbacks as well stops a tick already posted from updating the text
        // once more after the fragment has stopped.
        tickHandler.removeCallbacksAndMessages(null);
    }
}
