/*
 * Shows the screen for a driver on a job: the job details, the manual taximeter controls, the live
 * fare and tariff of the software taximeter, and a countdown for a queued reservation. The host
 * stores job data through the setters and must call bindInterfaces before the view is used,
 * because the click handlers and refreshView call drivingCallback and mActivityInterface without
 * null checks. onCreateView builds and wires the widgets once. Each onResume calls refreshView,
 * which draws the stored fields and restarts a one-second Timer; onPause cancels that Timer.
 * Feature flags read from NetCabSettings decide which rows and buttons show.
 */
package android.taxi.uifragments;

import android.os.Bundle;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.model.SoftwareTaximeter;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen showing when driver is driving
 */
public class DrivingFragment extends Fragment implements View.OnClickListener {

    private final Logger log = LoggerFactory.getLogger(DrivingFragment.class);
    /**
     * Receives button and forced-extra events; set only by bindInterfaces.
     */
    private DrivingFragmentInterface drivingCallback;
    /**
     * Recreated by each refreshView and cancelled in onPause; both periodic tasks run on this one
     * Timer thread.
     */
    private Timer timer;
    /**
     * Used to open the details of the last queued job when the reservation box is tapped.
     */
    private ActivityInterface mActivityInterface;

    //UI
    private TextView tvDTargetAddress, tvDTimer, tvDRemark, tvTPComment, tvDTripRemark, tvDPanCustomAddress, tvDCustomer, tvDPassenger, tvDOrderCompany,
            tvDTypeOfPayment, tvDPreferedTariff, tvDComapnyOrderNote, tvDCategory, tvDDestinationAddress, tvDPreorderTime, customerInReservationTimer, tvDrivingFareValue,
            tvDrivingTariffValue;
    private RelativeLayout rlDTargetDetails, rlDriving, rlCustomerInReservation;
    private ImageButton ibTimeEstimation, ibZoneAnnounce, ibAddressAnnounce, ibQrScan;
    private Button btnResumeManual, btnStopManual, btnManual, btnOrderCab;
    private LinearLayout llDAvailableManual, llDStopManual, llDResumeManual, btnCancelCustomer, llTPComment;
    private LinearLayout llDTripRemark, llDPanCustomAddress, llDCustomer, llDPassenger, llDOrderCompany, llDTypeOfPayment, llDPreferedTariff, llDComapnyOrderNote,
            llDCategory, llDPreorderTime, llDCabOrder, llDDestinationAddress, llDRemark, llDrivingTximeter, llDrivingHolder;

    /**
     * When set, the forced extras (time estimation, zone and address announce) are shown on the next refresh
     */
    private boolean displayExtrasOnce = false;

    /**
     * Raw job values kept by the setters; nothing is drawn until refreshView reads them, except
     * destination, which setDestination also draws at once.
     */
    private String company, preorder, timeReceived, customer, passenger, typeOfPayment, preferedTariff, comapnyOrderNote, category, destination, remark,
            comment, tripRemark;

    /**
     * Supplies the dispatch time, the preorder flag and the client id and email checked when a
     * manual ride ends.
     */
    private Target target;
    /**
     * Shown as the header text in refreshView, with the remark appended when the custom-address
     * setting is on.
     */
    private String address; // Driving header title

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_driving, container, false);

        rlDriving = (RelativeLayout) view.findViewById(R.id.rlDriving);

        // A company background is set only when job details are hidden; when they are shown, the
        // details layout is used instead and no background is set here.
        if (!NetCabSettings.getDataWhenDriving()) {
            switch (NetCabSettings.getCompanyId()) {
                case 100:
                case 101:
                    rlDriving.setBackgroundResource(R.drawable.taxi_pan);
                    break;
                case 120:
                case 121:
                    rlDriving.setBackgroundResource(R.drawable.taxi_int);
                    break;
                // This company id keeps the layout's own background.
                case 130:
                    break;
                case 140:
                    rlDriving.setBackgroundResource(R.drawable.taxi_tr);
                    break;
                case 240:
                    rlDriving.setBackgroundResource(R.drawable.taxi_delta);
                    break;
                case 230:
                    rlDriving.setBackgroundResource(R.drawable.taxi_mbtaxi);
                    break;
                case 390:
                    rlDriving.setBackgroundResource(R.drawable.taxi_taxi_sos);
                    break;
                case 290:
                    rlDriving.setBackgroundResource(R.drawable.sos_adv);
                    break;
                // With the software taximeter on, no background is set, so the taximeter box is
                // not covered by the logo image.
                case 200:
                    if (!NetCabSettings.getEnableSoftwareTaximeter()) {
                        rlDriving.setBackgroundResource(R.drawable.taxi);
                    }
                    break;
                case 780:
                    rlDriving.setBackgroundResource(R.drawable.alotaxi);
                    break;
                case 815:
                    rlDriving.setBackgroundResource(R.drawable.pinkbeograd);
                    break;
                case 816:
                    rlDriving.setBackgroundResource(R.drawable.banattaxi);
                    break;
                default:
                    rlDriving.setBackgroundResource(R.drawable.taxi);
                    break;
            }
        }

        rlDTargetDetails = (RelativeLayout) view.findViewById(R.id.rlDTargetDetails);

        llDOrderCompany = (LinearLayout) view.findViewById(R.id.llDOrderCompany);
        llDPreorderTime = (LinearLayout) view.findViewById(R.id.llDPreorderTime);
        llDRemark = (LinearLayout) view.findViewById(R.id.llDRemark);
        llDTripRemark = (LinearLayout) view.findViewById(R.id.llDTripRemark);
        llDPanCustomAddress = (LinearLayout) view.findViewById(R.id.llDPanCustomAddress);
        llDCategory = (LinearLayout) view.findViewById(R.id.llDCategory);
        llDDestinationAddress = (LinearLayout) view.findViewById(R.id.llDDestinationAddress);
        llDCustomer = (LinearLayout) view.findViewById(R.id.llDCustomer);
        llDPassenger = (LinearLayout) view.findViewById(R.id.llDPassenger);
        llDTypeOfPayment = (LinearLayout) view.findViewById(R.id.llDTypeOfPayment);
        llDPreferedTariff = (LinearLayout) view.findViewById(R.id.llDPreferedTariff);
        llDComapnyOrderNote = (LinearLayout) view.findViewById(R.id.llDComapnyOrderNote);

        tvDTargetAddress = (TextView) view.findViewById(R.id.tvDTargetAddress);
        tvDOrderCompany = (TextView) view.findViewById(R.id.tvDOrderCompany);
        tvDPreorderTime = (TextView) view.findViewById(R.id.tvDPreorderTime);
        tvDTimer = (TextView) view.findViewById(R.id.tvDTimer);
        tvDDestinationAddress = (TextView) view.findViewById(R.id.tvDDestinationAddress);
        tvDRemark = (TextView) view.findViewById(R.id.tvDRemark);
        tvDTripRemark = (TextView) view.findViewById(R.id.tvDTripRemark);
        tvDPanCustomAddress = (TextView) view.findViewById(R.id.tvDPanCustomAddress);
        tvDCustomer = (TextView) view.findViewById(R.id.tvDCustomer);
        tvDPassenger = (TextView) view.findViewById(R.id.tvDPassenger);
        tvDTypeOfPayment = (TextView) view.findViewById(R.id.tvDTypeOfPayment);
        tvDPreferedTariff = (TextView) view.findViewById(R.id.tvDPreferedTariff);
        tvDComapnyOrderNote = (TextView) view.findViewById(R.id.tvDComapnyOrderNote);
        tvDCategory = (TextView) view.findViewById(R.id.tvDCategory);
        tvTPComment = (TextView) view.findViewById(R.id.tvTPComment);

        btnCancelCustomer = (LinearLayout) view.findViewById(R.id.llDrivingDenyCustomer);

        ibTimeEstimation = (ImageButton) view.findViewById(R.id.ibTimeEstimation);
        ibZoneAnnounce = (ImageButton) view.findViewById(R.id.ibZoneAnnounce);
        ibAddressAnnounce = (ImageButton) view.findViewById(R.id.ibAddressAnnounce);
        ibQrScan = (ImageButton) view.findViewById(R.id.ibQrScan);

        llDAvailableManual = (LinearLayout) view.findViewById(R.id.llDAvailableManual);
        llDStopManual = (LinearLayout) view.findViewById(R.id.llDStopManual);
        llDCabOrder = (LinearLayout) view.findViewById(R.id.llDTCCabOrder);

        llDResumeManual = (LinearLayout) view.findViewById(R.id.llDResumeManual);
        llTPComment = (LinearLayout) view.findViewById(R.id.llTPComment);
        btnResumeManual = (Button) view.findViewById(R.id.btnResumeManual);
        btnStopManual = (Button) view.findViewById(R.id.btnStopManual);
        btnManual = (Button) view.findViewById(R.id.btnManual);
        btnOrderCab = (Button) view.findViewById(R.id.btnOrderNewCab);

        llDrivingTximeter = view.findViewById(R.id.llDrivingTximeter);
        tvDrivingTariffValue = view.findViewById(R.id.tvDrivingTariffValue);
        tvDrivingFareValue = view.findViewById(R.id.tvDrivingFareValue);
        llDrivingHolder = view.findViewById(R.id.llDrivingHolder);

        rlCustomerInReservation = (RelativeLayout) view.findViewById(R.id.rlCustomerInReservation);

        // Opens the last entry of the job list, the same entry whose countdown displayTimer shows.
        rlCustomerInReservation.setOnClickListener(view1 -> mActivityInterface.showTargetInformation(Model.getMyJobsAtPosition
                (Model.getMyJobsCount() - 1)));

        customerInReservationTimer = (TextView) rlCustomerInReservation.findViewById(R.id.tvCustomerInReservationTimer);

        if (!NetCabSettings.getEnableCustomerInReservationTimer()) {
            customerInReservationTimer.setVisibility(View.GONE);
        }

        // The fare and tariff box shows only when the software taximeter is enabled; the Timer in
        // refreshView updates its text either way.
        if (!NetCabSettings.getEnableSoftwareTaximeter()) {
            llDrivingTximeter.setVisibility(View.GONE);
        } else {
            llDrivingTximeter.setVisibility(View.VISIBLE);
        }

        btnCancelCustomer.setOnClickListener(view12 -> {
        });

        rlDriving.setOnClickListener(view1 -> drivingCallback.onDrivingScreenSelected());

        // Each optional button gets a listener only when its feature is enabled; otherwise its
        // holder row is hidden.
        if (NetCabSettings.getEnableTimeEstimation()) {
            ibTimeEstimation.setOnClickListener(view13 -> drivingCallback.onTimeEstimationSelected());
        } else {
            view.findViewById(R.id.llBtnTimeEstimation).setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableZoneAnnounce()) {
            ibZoneAnnounce.setOnClickListener(view14 -> {
                log.debug("btnZoneSignup onClick");
                drivingCallback.onZoneSignupSelected();
            });
        } else {
            ibZoneAnnounce.setVisibility(View.GONE);
            view.findViewById(R.id.llZoneAnnounce).setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableAddressAnnounce()) {

            ibAddressAnnounce.setOnClickListener(view15 -> {
                log.debug("ibAddressAnnounce onClick");
                drivingCallback.onAddressSignupSelected();
            });
        } else {
            ibAddressAnnounce.setVisibility(View.GONE);
            view.findViewById(R.id.llAddressAnnounce).setVisibility(View.GONE);
        }

        if (!NetCabSettings.getEnableQrScan())
            ((LinearLayout) view.findViewById(R.id.llBtnQrScan)).setVisibility(View.GONE);
        else
            ibQrScan.setOnClickListener(view16 -> {
                startQrScan();
            });

        // Switches the meter to StoppedManual and swaps the Stop row for the Available and Resume
        // rows.
        btnStopManual.setOnClickListener(view17 -> {
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.StoppedManual);
            llDAvailableManual.setVisibility(View.VISIBLE);
            llDStopManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.VISIBLE);
        });

        // Switches the meter back to HiredManual; the Stop row comes back only in connection mode
        // 2, the only mode where onCreateView shows it at start.
        btnResumeManual.setOnClickListener(view18 -> {
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
            llDAvailableManual.setVisibility(View.GONE);
            if (NetCabSettings.getConnectionMode() == 2) {
                llDStopManual.setVisibility(View.VISIBLE);
            }
            llDResumeManual.setVisibility(View.GONE);
        });

        // Ends the ride. With confirmation enabled, the host handles it. Otherwise the fare report
        // screen opens, or the meter goes straight to ForHireManual when no report is needed.
        btnManual.setOnClickListener(view19 -> {

            if (NetCabSettings.getEnableEndRideConfirmation()) {
                drivingCallback.onEndRide();

            } else {
                if (!NetCabSettings.getEnableFiscalRegister()) {
                    // For company 808, a ride ending while SoftwareTaximeter.inZandraZone() is
                    // false is marked to be charged for the way back before the fare is reported.
                    if (NetCabSettings.getCompanyId() == 808 && !SoftwareTaximeter.inZandraZone()) {
                        SoftwareTaximeter.setChargeForComeBack(true);
                    }

                    // With no fare report and no iPay, the meter is freed at once. With iPay, the
                    // report is skipped unless the target has a client id above 0 and an email
                    // containing "@".
                    if (!NetCabSettings.getEnableTaxiFareReport()) {
                        if (!NetCabSettings.getEnableIPayRs()) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                            return;
                        } else if (!(this.target != null && this.target.getIdClient() > 0 && !this.target.getCustomerEmail().equals("") &&
                                this.target.getCustomerEmail().contains("@"))) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                            return;
                        }

                    }
                    // Reached when the fare report is enabled, or when iPay is enabled and the
                    // client id and email checks pass.
                    drivingCallback.onDrivingFareReport();
                } else {// Fiscal Register enabled
                    FiscalRegister fiscalRegister = Model.getFiscalRegister();
                    List productList = Model.getProductList();

                    // With the fiscal register on, the report opens when fare reports are enabled
                    // or when a register object and at least one product exist; with an empty or
                    // null product list the meter is simply freed.
                    if (NetCabSettings.getEnableTaxiFareReport()) {
                        drivingCallback.onDrivingFareReport();

                    } else if ((fiscalRegister != null) && (productList != null && productList.size() > 0)) {
                        drivingCallback.onDrivingFareReport();

                    } else {
                        TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                    }
                }
            }
        });

        // Sets the initial state of the three manual-meter rows; refreshView recomputes them,
        // taking the current meter status into account.
        if (NetCabSettings.getConnectionMode() == 2) {
            llDStopManual.setVisibility(View.VISIBLE);
            llDAvailableManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
        } else if (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized) {
            llDStopManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.VISIBLE);
            llDResumeManual.setVisibility(View.GONE);
        } else {
            llDStopManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
        }

        // Ordering a new cab while driving needs both the general flag and the while-driving flag.
        if (NetCabSettings.getEnableNewCabOrder() && NetCabSettings.getEnableNewCabOrderWhenDriving()) {
            llDCabOrder.setVisibility(View.VISIBLE);

            btnOrderCab.setOnClickListener(view110 -> drivingCallback.onOrderNewCab());
        } else
            llDCabOrder.setVisibility(View.GONE);

        // The reservation box appears only when more than one job is held, so the last job is one
        // besides the current ride.
        if ((Model.getMyJobsCount() > 1) && NetCabSettings.getEnableCustomerInReservation()) {
            rlCustomerInReservation.setVisibility(View.VISIBLE);
        } else {
            rlCustomerInReservation.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws on every resume, which also restarts the Timer that onPause cancelled.
        refreshView();
    }

    /**
     * Method for reloading the whole view
     */
    public void refreshView() {
        
        // The forced dialogs open only on the first refresh after resetExtras; the flag is cleared
        // after the check in every case, so later resumes do not open them again.
        if (displayExtrasOnce) {
            if (NetCabSettings.getForceTimeEstimation()) {
                drivingCallback.onTimeEstimationSelected();
            }

            if (NetCabSettings.getForceZoneAnnounce()) {
                drivingCallback.onZoneSignupSelected();
            }

            if (NetCabSettings.getForceAddressAnnounce()) {
                drivingCallback.onAddressSignupSelected();
            }
        }
        displayExtrasOnce = false;

        if (NetCabSettings.getDataWhenDriving()) {
            if (rlDTargetDetails != null)
                rlDTargetDetails.setVisibility(View.VISIBLE);
            // With the predefined target list on, the padding of the details block is removed.
            if (NetCabSettings.getEnablePredifinedTargetList()) {
                if (rlDTargetDetails != null)
                    rlDTargetDetails.setPadding(0, 0, 0, 0);
            }

            // The remark is appended with no separator, for example "Main 5" plus "gate B" gives
            // "Main 5gate B".
            String displayAddress = address;
            if (NetCabSettings.getPanCustomAddress() && (remark != null && remark.length() > 0))
                displayAddress += remark;

            tvDTargetAddress.setText(displayAddress);

            // Any value set through setTimeReceived is replaced here by the target's dispatch
            // time, or by null when no target is set.
            if (target != null)
                timeReceived = target.getDispatchAt();
            else
                timeReceived = null;

            if (timeReceived != null && timeReceived.length() > 0) {
                tvDTimer.setText(timeReceived);
                tvDTimer.setVisibility(View.VISIBLE);
            } else {
                tvDTimer.setVisibility(View.GONE);
            }

            if ((company != null) && (company.length() > 0)) {
                tvDOrderCompany.setText(company);
                llDOrderCompany.setVisibility(View.VISIBLE);
            } else {
                llDOrderCompany.setVisibility(View.GONE);
            }

            // A preorder time is shown only when the target itself is flagged as a preorder.
            if ((preorder != null) && (preorder.length() > 0) && target.getIsPreorder()) {
                tvDPreorderTime.setText(preorder);
                llDPreorderTime.setVisibility(View.VISIBLE);
            } else {
                llDPreorderTime.setVisibility(View.GONE);
            }

            if ((destination != null) && (destination.length() > 0)) {
                tvDDestinationAddress.setText(destination);
                llDDestinationAddress.setVisibility(View.VISIBLE);
            } else
                llDDestinationAddress.setVisibility(View.GONE);

            // Customer is given as "phone,name"
            if (NetCabSettings.getEnableCustomerDisplay() && (customer != null) && (customer.length() > 0)) {
                String customerName;
                String customerPhone;
                // For "0641234567,Guest", the phone is "0641234567" and the name is "Guest". With
                // no comma, index 1 throws, and the whole string becomes the phone if isPhoneRegex
                // accepts it, otherwise the name.
                try {
                    customerName = customer.split(",")[1];
                    customerPhone = customer.split(",")[0];
                } catch (Exception ex) {
                    if (!isPhoneRegex(customer)) {
                        customerName = customer;
                        customerPhone = "";
                    } else {
                        customerPhone = customer;
                        customerName = "";
                    }
                }

                if (!NetCabSettings.getEnableCustomerPhoneDisplay()) {
                    tvDCustomer.setText(customerName);
                } else if (NetCabSettings.getCustomerPhoneDisplayOnlyLastThreeDigits() && customerPhone.length() > 3) {
                    String customerPhoneLastThreeDigits = customerPhone.substring(customerPhone.length() - 3);

                    tvDCustomer.setText(String.format("%s %s", customerName, customerPhoneLastThreeDigits));
                } else {
                    tvDCustomer.setText(String.format("%s %s", customerName, customerPhone));
                }
                llDCustomer.setVisibility(View.VISIBLE);
            } else
                llDCustomer.setVisibility(View.GONE);

            // Passenger is given as "name,phone"
            if (NetCabSettings.getEnablePassengerDisplay() && (passenger != null) && (passenger.length() > 0)) {
                String passengerName;
                String passengerPhone = "";
                // The passenger order is the reverse of the customer order. With no comma, index 0
                // still succeeds and index 1 throws, so the catch decides whether the whole text
                // is a name or a phone.
                try {
                    passengerName = passenger.split(",")[0];
                    passengerPhone = passenger.split(",")[1];
                } catch (Exception ex) {
                    if (!isPhoneRegex(passenger)) {
                        passengerName = passenger;
                    } else {
                        passengerPhone = passenger;
                        passengerName = "";
                    }
                }

                if (!NetCabSettings.getEnablePassengerPhoneDisplay()) {
                    tvDPassenger.setText(passengerName);
                } else if (NetCabSettings.getPassengerPhoneDisplayOnlyLastThreeDigits() && passengerPhone.length() > 3) {
                    String passengerPhoneLastThreeDigits = passengerPhone.substring(passengerPhone.length() - 3);

                    tvDPassenger.setText(String.format("%s %s", passengerName, passengerPhoneLastThreeDigits));
                } else {
                    tvDPassenger.setText(String.format("%s %s", passengerName, passengerPhone));
                }
                llDPassenger.setVisibility(View.VISIBLE);
            } else
                llDPassenger.setVisibility(View.GONE);

            if (NetCabSettings.getEnableTypeOfPayment() && (typeOfPayment != null) && (typeOfPayment.length() > 0)) {
                tvDTypeOfPayment.setText(typeOfPayment);
                llDTypeOfPayment.setVisibility(View.VISIBLE);
            } else
                llDTypeOfPayment.setVisibility(View.GONE);

            if (NetCabSettings.getEnablePreferedTariff() && (preferedTariff != null) && (preferedTariff.length() > 0)) {
                tvDPreferedTariff.setText(preferedTariff);
                llDPreferedTariff.setVisibility(View.VISIBLE);
            } else
                llDPreferedTariff.setVisibility(View.GONE);

            if ((comapnyOrderNote != null) && (comapnyOrderNote.length() > 0)) {
                tvDComapnyOrderNote.setText(comapnyOrderNote);
                llDComapnyOrderNote.setVisibility(View.VISIBLE);
            } else
                llDComapnyOrderNote.setVisibility(View.GONE);

            if ((tripRemark != null) && (tripRemark.length() > 0)) {
                tvDTripRemark.setText(tripRemark);
                llDTripRemark.setVisibility(View.VISIBLE);
            } else
                llDTripRemark.setVisibility(View.GONE);

            if ((remark != null) && (remark.length() > 0)) {
                tvDRemark.setText(remark);
                llDRemark.setVisibility(View.VISIBLE);
            } else
                llDRemark.setVisibility(View.GONE);

            // This row is always hidden; the custom address text is appended to the header
            // instead.
            llDPanCustomAddress.setVisibility(View.GONE);


            if ((category != null) && (category.length() > 0)) {
                tvDCategory.setText(category);
                llDCategory.setVisibility(View.VISIBLE);
            } else
                llDCategory.setVisibility(View.GONE);

            if ((comment != null) && comment.length() > 0) {
                tvTPComment.setText(comment);
                llTPComment.setVisibility(View.VISIBLE);
                log.debug("comment VISIBLE " + comment);
            } else {
                llTPComment.setVisibility(View.GONE);
                log.debug("comment GONE");
            }
        } else {
            rlDTargetDetails.setVisibility(View.GONE);
        }

        // In connection mode 2 with the software taximeter, the rows follow the meter:
        // StoppedManual shows Resume and Available, and any other status shows Stop.
        if (NetCabSettings.getConnectionMode() == 2) {

            if (NetCabSettings.getEnableSoftwareTaximeter()) {
                if (TaxiMeterInterface.getMeterStatus() != SetMeterStatus.MeterStatus.StoppedManual) {
                    llDStopManual.setVisibility(View.VISIBLE);
                    llDResumeManual.setVisibility(View.GONE);
                    llDAvailableManual.setVisibility(View.GONE);
                } else {
                    llDStopManual.setVisibility(View.GONE);
                    llDResumeManual.setVisibility(View.VISIBLE);
                    llDAvailableManual.setVisibility(View.VISIBLE);
                }
            } else {
                llDStopManual.setVisibility(View.GONE);
                llDResumeManual.setVisibility(View.GONE);
                llDAvailableManual.setVisibility(View.VISIBLE);
            }
        } else if (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized) {
            llDStopManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.VISIBLE);
        } else {
            llDStopManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.GONE);
        }

        // When the service reports no manual taximeter, the Available row is hidden whatever was
        // chosen above.
        if (!NetCabService.manualTaximeter) {
            llDAvailableManual.setVisibility(View.GONE);
        }


        // Cancelling the previous Timer keeps repeated refreshes from stacking duplicate
        // one-second tasks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the Timer thread, so the widget updates are posted to the UI thread.
        // Locale.UK keeps a dot as the decimal separator, so a fare of 12.5 shows as "12.50".
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                getActivity().runOnUiThread(() -> {
                    float fare = SoftwareTaximeter.GetFare();
                    tvDrivingFareValue.setText(String.format(Locale.UK, "%.2f", fare));
                    tvDrivingTariffValue.setText(String.format(Locale.UK, "%d", SoftwareTaximeter.GetTariff()));
                });
            }
        }, 0, 1000);

        if ((Model.getMyJobsCount() > 1) && NetCabSettings.getEnableCustomerInReservation()) {
            rlCustomerInReservation.setVisibility(View.VISIBLE);

            // This task shares the fare Timer, so the single cancel in onPause stops both.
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

    /**
     * Updates the reservation countdown for the last job, once a second from the Timer. Depending
     * on the timer-descending setting, it counts down to a deadline or counts up past the target
     * time, and writes "m:ss" with a leading "- " once the deadline has passed.
     */
    private void displayTimer() {
        // After the fragment is detached there is no activity to post to, so the tick is dropped.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                long remainingTime = 0;

                Target target = Model.getMyJobsAtPosition(Model.getMyJobsCount() - 1);

                // These defaults apply when the job is null: received now, zero seconds to target,
                // and the cancel delay from settings.
                long targetReceivedAt = System.currentTimeMillis();
                int targetTime = 0;
                int customerPickupDelay = NetCabSettings.getNoCustomerButtonDelayTime();
                int driverPickupDelay = 0;

                if (target != null) {
                    targetReceivedAt = target.getMillisTargetReceived();
                    targetTime = target.getSecondsToTarget();
                    customerPickupDelay = target.getTargetCancelTime();
                    driverPickupDelay = target.getDriverAnnouncedPickupMin();
                }

                long currentTime = System.currentTimeMillis();
                long timePassed = (currentTime - targetReceivedAt);

                if (NetCabSettings.getEnableTimerDesc()) {
                    if (NetCabSettings.getCompanyId() == 150){
                        // Company 150 subtracts the driver's announced pickup minutes; others
                        // subtract the cancel time in seconds. For example, 600 s to target,
                        // 200000 ms passed and a 120 s delay give 600000 - 200000 - 120000 =
                        // 280000 ms, shown as "4:40".
                        remainingTime = (targetTime * 1000) - timePassed - (60 * 1000) * driverPickupDelay;
                    }else {
                        remainingTime = (targetTime * 1000) - timePassed - (1000) * customerPickupDelay;
                    }
                } else {
                    // Counts up instead: 5 announced minutes plus 700000 ms passed against 600 s
                    // to target gives 300000 + 100000 = 400000 ms, shown as "6:40".
                    remainingTime = (60 * 1000) * driverPickupDelay + (timePassed - (targetTime * 1000));
                }

                if (NetCabSettings.getEnableTimerDesc()) {
                    // Pushing negative values one more second away from zero makes an overdue time
                    // show at least one second, so -500 ms shows as "- 0:01" instead of "0:00".
                    if (remainingTime < 0) {
                        remainingTime = remainingTime - 1000;
                    }

                    // Minutes and seconds come from the absolute value, and the sign is shown
                    // separately as the "- " prefix.
                    int min = (int) ((Math.abs(remainingTime) / 1000) / 60);
                    int sec = (int) ((Math.abs(remainingTime) - (60 * 1000) * min) / 1000);

                    // getResources needs the fragment to be attached; the text is set even when it
                    // is not.
                    if (isAdded()) {
                        // Overdue time turns red except for companies 100 and 101, which keep the
                        // theme color; theme 0 uses dark red and other themes use gray.
                        if (remainingTime < 0 && (NetCabSettings.getCompanyId() != 100 &&
                                NetCabSettings.getCompanyId() != 101)) {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.red));
                        } else
                            if (AndroidTaxiActivity.getAppTheme() == 0) {
                                customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                            } else {
                                customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                            }
                    }

                    String timer = "";

                    // Seconds below 10 get a leading zero, so 65 s shows as "1:05".
                    if (sec > 9) {
                        if (remainingTime <= 0 && (NetCabSettings.getCompanyId() != 100 &&
                                NetCabSettings.getCompanyId() != 101))
                            timer = "- " + min + ":" + sec;
                        else
                            timer = min + ":" + sec;
                    } else {
                        if (remainingTime <= 0 && (NetCabSettings.getCompanyId() != 100 &&
                                NetCabSettings.getCompanyId() != 101))
                            timer = "- " + min + ":0" + sec;
                        else
                            timer = min + ":0" + sec;
                    }

                    customerInReservationTimer.setText(timer);

                } else {
                    // In count-up mode the value is never negative after the sum, so no sign or
                    // red color is used.
                    int min = (int) ((Math.abs(remainingTime) / 1000) / 60);
                    int sec = (int) ((Math.abs(remainingTime) - (60 * 1000) * min) / 1000);

                    if (isAdded()) {
                        if (AndroidTaxiActivity.getAppTheme() == 0) {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                        } else {
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                        }
                    }

                    String timer = "";

                    if (sec > 9) {
                        timer = min + ":" + sec;
                    } else {
                        timer = min + ":0" + sec;
                    }

                    customerInReservationTimer.setText(timer);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops both periodic tasks so no UI updates run while the fragment is paused.
        timer.cancel();
        timer = null;
    }

    @Override
    public void onClick(View v) {
        log.debug("onClick()");
    }

    /**
     * Must be called before the view is shown, since listeners and refreshView use both callbacks
     * directly.
     */
    public void bindInterfaces(DrivingFragmentInterface drivingCallback, ActivityInterface mActivityInterface) {
        this.drivingCallback = drivingCallback;
        this.mActivityInterface = mActivityInterface;
    }

    /**
     * Makes the next refresh show the forced extras
     */
    public void resetExtras() {
        displayExtrasOnce = true;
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

    /**
     * Unlike the other setters, this one also updates the destination row at once when the view
     * already exists; before onCreateView it only stores the value.
     */
    public void setDestination(String destination) {
        this.destination = destination;

        if ((this.destination != null) && (this.destination.length() > 0)) {
            if ((tvDDestinationAddress != null) && (llDDestinationAddress != null)) {
                tvDDestinationAddress.setText(destination);
                llDDestinationAddress.setVisibility(View.VISIBLE);
            }
        } else if (llDDestinationAddress != null)
            llDDestinationAddress.setVisibility(View.GONE);
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Formats the epoch millis as "dd.MM.yyyy HH:mm:ss" in the device time zone, for example
     * "05.03.2021 14:07:09"; refreshView replaces this with the target's dispatch time.
     */
    public void setTimeReceived(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "dd.MM.yyyy HH:mm:ss", Locale.UK);
        this.timeReceived = dateFormat.format(c.getTime());
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public void setTypeOfPayment(String typeOfPayment) {
        this.typeOfPayment = typeOfPayment;
    }

    public void setPreferedTariff(String preferedTariff) {
        this.preferedTariff = preferedTariff;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Shown in the comment row when not empty.
     */
    public void setComment(String comment) { this.comment = comment; }

    /**
     * Set company driving order note
     *
     * @param comapnyOrderNote
     */
    public void setCompanyOrderNote(String comapnyOrderNote) {
        this.comapnyOrderNote = comapnyOrderNote;
    }

    /**
     * Read by refreshView and by the end-ride button; a null target hides the time and fails the
     * iPay email check.
     */
    public void setTarget(Target target) {
        this.target = target;
    }

    public void setTripRemark(String tripRemark) {
        this.tripRemark = tripRemark;
    }

    public void startQrScan() {
    }

    /**
     * Checks whether the text looks like a phone number
     */
    public static boolean isPhoneRegex(String text) {
        String regex = "^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[0-9]*$";
        return text.matches(regex);
    }

    public void showUITargetDetails(boolean manual) {
    }
}
