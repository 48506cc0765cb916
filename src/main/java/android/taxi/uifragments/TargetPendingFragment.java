package android.taxi.uifragments;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;

/**
 * Shows one pending target offer and lets the driver accept it, with or without a minute estimate,
 * or refuse it. The setters store the data, and updateUI renders it on every resume.
 * bindInterfaces must be called before any tap, because the listeners call the callback without a
 * null check.
 */
public class TargetPendingFragment extends Fragment {

    private static final int DISPATCH_TYPE_MANUAL = 1;
    private static final int DISPATCH_TYPE_AUCTION = 2;
    private static final int DISPATCH_TYPE_NEAREST = 3;
    private static final int DISPATCH_TYPE_ZONE_ANNOUNCED = 7;
    private Logger log = NetCabService.getClassLogger(TargetPendingFragment.class);
    private TargetPendingFragmentInterface targetPendingCallback;

    private LinearLayout llTPOrderCompany;
    private LinearLayout llTPPreorderTime;
    private LinearLayout llTPAcceptTarget;
    private RelativeLayout llTPAcceptTargetLayout;
    private LinearLayout llTPRemark;
    private LinearLayout llTPDestinationAddress;
    private LinearLayout llTPTimeToTarget;
    private LinearLayout llTPComment;
    private RelativeLayout rTPAcceptTarget;
    private TextView tvTPTargetAddress;
    private TextView tvTPOrderCompany;
    private TextView tvTPPreorderTime;
    private TextView tvTPRemark;
    private TextView tvTPDestinationAddress;
    private TextView tvTPTimeToTarget;
    private TextView tvTPComment;
    private TextView tvTPOrderCompanyPreorder;
    private TextView tvTPEstimatedPriceValue;
    private TextView tvTPTime1;
    private TextView tvTPTime2;
    private TextView tvTPTime3;
    private TextView tvTPTime4;
    private TextView tvTPTime5;
    private TextView tvTPTime6;
    private TextView tvTPTime7;
    private Button btnRefuse;
    private ProgressBar progressBar;

    /**
     * Minute choices for the accept buttons, stored by reference. If still null at onCreateView,
     * the values 1 to 7 are filled in, and only the first seven entries are ever used.
     */
    private ArrayList<Integer> dispatchTimes;

    private String address;
    private String company;
    private String preorder;
    private String remark;
    private String tripRemark;
    private String destination;
    private String timeToTarget;
    private String comment;
    private String estimatedPrice;
    private boolean delayedPayment = false;
    /**
     * Zero matches no dispatch constant, so it takes the default transparent background.
     */
    private int dispatchType = 0;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        log.debug("onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_target_pending, container, false);
        progressBar = v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        llTPOrderCompany = v.findViewById(R.id.llTPOrderCompany);
        llTPPreorderTime = v.findViewById(R.id.llTPPreorderTime);
        rTPAcceptTarget = v.findViewById(R.id.rlTPAcceptTarget);
        llTPAcceptTarget = v.findViewById(R.id.llTPAcceptTarget);
        llTPRemark = v.findViewById(R.id.llTPRemark);
        llTPDestinationAddress = v.findViewById(R.id.llTPDestinationAddress);
        llTPTimeToTarget = v.findViewById(R.id.llTPTimeToTarget);
        llTPComment = v.findViewById(R.id.llTPComment);
        llTPAcceptTargetLayout = v.findViewById(R.id.llTPAcceptTargetLayout);
        tvTPTargetAddress = v.findViewById(R.id.tvTPTargetAddress);
        tvTPOrderCompany = v.findViewById(R.id.tvTPOrderCompany);
        tvTPPreorderTime = v.findViewById(R.id.tvTPPreorderTime);
        tvTPDestinationAddress = v.findViewById(R.id.tvTPDestinationAddress);
        tvTPRemark = v.findViewById(R.id.tvTPRemark);
        tvTPTimeToTarget = v.findViewById(R.id.tvTPTimeToTarget);
        tvTPComment = v.findViewById(R.id.tvTPComment);
        tvTPOrderCompanyPreorder = v.findViewById(R.id.tvTPOrderCompanyPreorder);
        btnRefuse = v.findViewById(R.id.btnRefuse);
        tvTPTime1 = v.findViewById(R.id.tvTPTime1);
        tvTPTime2 = v.findViewById(R.id.tvTPTime2);
        tvTPTime3 = v.findViewById(R.id.tvTPTime3);
        tvTPTime4 = v.findViewById(R.id.tvTPTime4);
        tvTPTime5 = v.findViewById(R.id.tvTPTime5);
        tvTPTime6 = v.findViewById(R.id.tvTPTime6);
        tvTPTime7 = v.findViewById(R.id.tvTPTime7);
        tvTPEstimatedPriceValue = v.findViewById(R.id.tvTPEstimatedPriceValue);

        // The height is zeroed once, when the view is created, and updateUI also hides the button
        // on each resume.
        if (NetCabSettings.getHideRefuseButton()) {
            btnRefuse.getLayoutParams().height = 0;
        }

        // In time estimation mode the accept row cannot be tapped. Acceptance happens only through
        // the minute buttons, and each one reports its own minutes.
        if (NetCabSettings.getTargetPendingTimeEstimation()) {
            rTPAcceptTarget.setBackgroundResource(R.color.transparent);
            rTPAcceptTarget.setClickable(false);
            llTPAcceptTarget.setVisibility(View.VISIBLE);

            // Only slots 6 and 7 are hidden. Slots 1 to 5 stay visible even when the configured
            // count is below five.
            if (NetCabSettings.getTargetAcceptTimesCount() < 7) {
                tvTPTime6.setVisibility(View.GONE);
                tvTPTime7.setVisibility(View.GONE);
            }
        } else {
            // Plain acceptance without minutes. The spinner appears and every input is disabled,
            // so the offer is answered at most once.
            rTPAcceptTarget.setOnClickListener(v1 -> {
                targetPendingCallback.onTargetAcceptedSelected();
                progressBar.setVisibility(View.VISIBLE);
                disableClicking();
            });

            // for manual case hide the time estimation field
            llTPAcceptTarget.setVisibility(View.GONE);
        }

        // Exactly one listener is bound. With long press enabled, a short tap on refuse does
        // nothing.
        if (!NetCabSettings.getEnableRejectTargetWithLongPress()) {
            btnRefuse.setOnClickListener(v12 -> {
                log.info("btnRefuse onClick");
                targetPendingCallback.onTargetRefusedSelected();
            });
        } else {
            btnRefuse.setOnLongClickListener(v13 -> {
                log.info("btnRefuse onLongClick");
                targetPendingCallback.onTargetRefusedSelected();
                return true;
            });
        }

        // These are the same views as tvTPTime1 to tvTPTime7, gathered in an array so they can be
        // filled by index.
        TextView tvTimes[] = new TextView[]{
                v.findViewById(R.id.tvTPTime1),
                v.findViewById(R.id.tvTPTime2),
                v.findViewById(R.id.tvTPTime3),
                v.findViewById(R.id.tvTPTime4),
                v.findViewById(R.id.tvTPTime5),
                v.findViewById(R.id.tvTPTime6),
                v.findViewById(R.id.tvTPTime7)
        };

        // Applies only when setDispatchTimes was not called before the view was created.
        if (dispatchTimes == null) {
            dispatchTimes = new ArrayList<>();
            // in case no time data is passed
            for (int i = 0; i < 7; i++) {
                dispatchTimes.add(i + 1);
            }
        }

        // The loop is bounded by both lengths. A list of [3, 5] fills slots 1 and 2; slots 3 to 7
        // keep their layout text and get no listener. Entries past the seventh are ignored.
        for (int i = 0; i < dispatchTimes.size() && i < tvTimes.length; i++) {
            log.debug(String.format(Locale.UK, "tvTimes[%d] = %d", i, dispatchTimes.get(i)));
            tvTimes[i].setText(String.format(Locale.UK, "%d", dispatchTimes.get(i)));

            // Copied into a final local so that each listener reports the value of its own slot.
            final int time = dispatchTimes.get(i);

            tvTimes[i].setOnClickListener(v14 -> {
                log.info(String.format(Locale.UK, "tvTimes %d minutes selected", time));
                targetPendingCallback.onTargetAcceptedSelected(time);
                progressBar.setVisibility(View.VISIBLE);
                // prevent rapid clicking of accept time
                disableClicking();
            });
        }
        return v;
    }

    /**
     * Has the same effect as tapping a minute button, but the minutes are not checked against
     * dispatchTimes. The view must already exist, since progressBar is used directly.
     */
    public void onVoiceRecognitionTargetAccepted(int time) {
        log.info(String.format(Locale.UK, "onVoiceRecognitionTargetAccepted %d minutes selected", time));
        targetPendingCallback.onTargetAcceptedSelected(time);
        progressBar.setVisibility(View.VISIBLE);
        // prevent rapid clicking of accept time
        disableClicking();
    }

    /**
     * Turns off every accept and refuse target at once. Nothing in this class turns them back on.
     */
    private void disableClicking() {
        rTPAcceptTarget.setClickable(false);
        llTPAcceptTarget.setClickable(false);
        tvTPTime1.setClickable(false);
        tvTPTime2.setClickable(false);
        tvTPTime3.setClickable(false);
        tvTPTime4.setClickable(false);
        tvTPTime5.setClickable(false);
        tvTPTime6.setClickable(false);
        tvTPTime7.setClickable(false);
        btnRefuse.setClickable(false);
        btnRefuse.setLongClickable(false);
    }

    /**
     * Takes effect only if called before onCreateView.
     */
    public void setDispatchTimes(ArrayList<Integer> times) {
        dispatchTimes = times;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        log.debug("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // On API 24 and later, an unfocused activity in multi-window mode may stay paused, so
        // onResume would not render the data. The UI is drawn here instead.
        if (Build.VERSION.SDK_INT >= 24 && getActivity() != null && getActivity().isInMultiWindowMode() &&
                !getActivity().hasWindowFocus()) {
            updateUI();
        }
    }

    public void onCreate(Bundle savedInstance) {
        log.debug("onCreate");
        super.onCreate(savedInstance);
    }

    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Rebuilds every field from the stored values. It runs on every resume, so setter changes made
     * while paused are shown.
     */
    private void updateUI() {
        if (NetCabSettings.getEnablePredifinedTargetList()) {
            llTPAcceptTargetLayout.setPadding(0, 0, 0, 0);
        }
        try {
            // Only the placeholder address and the price are shown. The price is joined to the
            // currency without the space used in the normal branch.
            if (NetCabSettings.getHideTargetPendingData()) {
                tvTPTargetAddress.setText(getResources().getString(R.string.target_pending_not_visible));
                tvTPEstimatedPriceValue.setText(String.format("%s%s", estimatedPrice, NetCabSettings.getCurrency()));
                llTPOrderCompany.setVisibility(View.GONE);
                llTPPreorderTime.setVisibility(View.GONE);
                llTPRemark.setVisibility(View.GONE);
                llTPDestinationAddress.setVisibility(View.GONE);
                llTPTimeToTarget.setVisibility(View.GONE);
                tvTPOrderCompanyPreorder.setVisibility(View.GONE);
                llTPComment.setVisibility(View.GONE);
            } else {
                String displayAddress = address;
                // The remark is appended directly to the address, e.g. "Main St 1" + "/B" gives
                // "Main St 1/B". It is then left out of the remark row below.
                if (NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0)
                    displayAddress = address + remark;

                tvTPTargetAddress.setText(displayAddress);
                tvTPTargetAddress.setVisibility(View.VISIBLE);

                if (company != null && company.length() > 0) {
                    tvTPOrderCompany.setText(company);
                    llTPOrderCompany.setVisibility(View.VISIBLE);
                } else {
                    llTPOrderCompany.setVisibility(View.GONE);
                }

                if (preorder != null && preorder.length() > 0) {
                    tvTPPreorderTime.setText(preorder);
                    llTPPreorderTime.setVisibility(View.VISIBLE);
                } else {
                    llTPPreorderTime.setVisibility(View.GONE);
                }

                // The remark wins unless it was merged into the address. tripRemark is shown only
                // when the remark is empty or merged.
                if (!NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0) {
                    tvTPRemark.setText(remark);
                    llTPRemark.setVisibility(View.VISIBLE);
                } else if (tripRemark != null && tripRemark.length() > 0) {
                    tvTPRemark.setText(tripRemark);
                    llTPRemark.setVisibility(View.VISIBLE);
                } else {
                    llTPRemark.setVisibility(View.GONE);
                }

                if (destination != null && destination.length() > 0) {
                    tvTPDestinationAddress.setText(destination);
                    llTPDestinationAddress.setVisibility(View.VISIBLE);
                } else {
                    llTPDestinationAddress.setVisibility(View.GONE);
                }

                if (timeToTarget != null && timeToTarget.length() > 0) {
                    tvTPTimeToTarget.setText(timeToTarget);
                    llTPTimeToTarget.setVisibility(View.VISIBLE);
                } else {
                    llTPTimeToTarget.setVisibility(View.GONE);
                }

                // The delayed payment label can be suppressed by a setting even when
                // delayedPayment is true.
                if (delayedPayment && !NetCabSettings.getHideCompanyOrderLabel()) {
                    tvTPOrderCompanyPreorder.setVisibility(View.VISIBLE);
                } else {
                    tvTPOrderCompanyPreorder.setVisibility(View.GONE);
                }

                if (comment != null && comment.length() > 0) {
                    tvTPComment.setText(comment);
                    llTPComment.setVisibility(View.VISIBLE);
                } else {
                    llTPComment.setVisibility(View.GONE);
                }

                // An empty price leaves the text that was set before, either the layout default or
                // an earlier value.
                if (estimatedPrice != null && estimatedPrice.length() > 0) {
                    tvTPEstimatedPriceValue.setText(String.format("%s %s",
                            estimatedPrice, NetCabSettings.getCurrency()));
                }
            }

            if (NetCabSettings.getHideRefuseButton()) {
                btnRefuse.setVisibility(View.GONE);
            }

            // View.setBackground needs API 16, hence the version check.
            if (NetCabSettings.getDisplayDispatchTypeColorForPendingTarget()
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable bgDrawable;
                // Auction sets nothing, so a color left over from an earlier dispatch type stays
                // in place.
                switch (dispatchType) {
                    case DISPATCH_TYPE_MANUAL:
                        //red
                        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#66FF0000"));
                        llTPAcceptTarget.setBackground(colorDrawable);
                        rTPAcceptTarget.setBackground(colorDrawable);
                        break;
                    case DISPATCH_TYPE_AUCTION:
                        // keep the background for now
                        break;
                    case DISPATCH_TYPE_NEAREST:
                        //yellow
                        colorDrawable = new ColorDrawable(Color.parseColor("#66FFF700"));
                        llTPAcceptTarget.setBackground(colorDrawable);
                        rTPAcceptTarget.setBackground(colorDrawable);
                        break;
                    case DISPATCH_TYPE_ZONE_ANNOUNCED:
                        //green
                        colorDrawable = new ColorDrawable(Color.parseColor("#6600ff00"));
                        llTPAcceptTarget.setBackground(colorDrawable);
                        rTPAcceptTarget.setBackground(colorDrawable);
                        break;
                    default:
                        // When the fragment is detached there is no theme to read, so the
                        // background is left as it is.
                        if(getActivity() == null) {
                            break;
                        }
                        // Looks up the transparent resource through the theme. If no id comes
                        // back, a plain transparent ColorDrawable is used instead.
                        TypedArray a = getActivity().getTheme().obtainStyledAttributes(R.style.Theme_Light, new int[] {R.color.transparent});
                        int attributeResourceId = a.getResourceId(0, 0);
                        a.recycle();
                        if(attributeResourceId != 0) {
                            bgDrawable = getResources().getDrawable(attributeResourceId);
                            // set transparent
                            llTPAcceptTarget.setBackground(bgDrawable);
                            rTPAcceptTarget.setBackground(bgDrawable);
                        }
                        else {
                            colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                            llTPAcceptTarget.setBackground(colorDrawable);
                            rTPAcceptTarget.setBackground(colorDrawable);
                        }

                }
            }
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        log.debug("onHiddenChanged " + hidden);
    }

    public void bindInterfaces(TargetPendingFragmentInterface targetPendingCallback) {
        this.targetPendingCallback = targetPendingCallback;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setPreorder(String preorder) {
        this.preorder = preorder;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setTimeToTarget(String timeToTarget) {
        this.timeToTarget = timeToTarget;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDelayedPayment(boolean delayedPayment) {
        this.delayedPayment = delayedPayment;
    }

    public void setTripRemark(String tripRemark) {
        this.tripRemark = tripRemark;
    }

    public void setDispatchType(int dispatchType) {
        this.dispatchType = dispatchType;
    }

    public void setEstimatedPrice(String estimatedPrice){
        this.estimatedPrice = estimatedPrice;
    }

    /**
     * Implemented by the host. The no-argument accept fires only when time estimation is off, and
     * the minutes variant fires from the buttons or voice.
     */
    public interface TargetPendingFragmentInterface {
        void onTargetAcceptedSelected(int minutes);

        void onTargetAcceptedSelected();

        void onTargetRefusedSelected();
    }

}
