/*
 * Holds the app's configuration as public static fields, so one process-wide copy is read directly
 * wherever a setting is needed. InternalSettings fills these fields by having Gson deserialize
 * server JSON into this class with static fields included. Each JSON key sets the field of the
 * same name, and fields with no matching key keep their current value. Fields with an initializer
 * start at that default, and the others start at Java's defaults of false, 0 or null. The
 * no-argument initialize here is empty and exists only to satisfy ISettingsRepository.
 */
package android.taxi.util.settings;

/**
 * Implementing ISettingsRepository gives this class and its subclasses its constants, such as
 * AUCTION_EXPIRE_TIME and IMEI, though the fields below still qualify them by interface name.
 */
public class BaseSettings implements ISettingsRepository {

    /**
     * The connection endpoint is kept as text, port included; both stay null until loaded JSON
     * supplies "host" and "port".
     */
    public static String host;
    public static String port;
    public static long unpluggedMaxTime;
    public static boolean enableUnitId;
    public static String gsmPredefinedNumber;
    public static boolean enableGoogleLocationServices;
    public static String serviceHost;
    public static boolean enableDebug;
    public static String googleApiKeys;
    public static boolean openTaxiFareDialogFromTaximeter;
    public static boolean simpleStandRegistration;
    public static boolean enableVehicleDistanceReport;
    /**
     * The search radius and coordinates are held as strings; Gson stores a JSON number read into a
     * String field as its text, so either form in the JSON loads.
     */
    public static String callCenterLocationSearchRadius;
    public static String callCenterLocationSearchLat;
    /**
     * These initializers are only starting values: any matching key in loaded JSON replaces them.
     */
    public static long reconnectionInterval = 7000;                                     //interval after connection died
    public static int pttTimeout = 120000;
    /**
     * Worked from the interface constant, 30000 × 20 = 600000, fixed once when the class loads; a
     * JSON updateCycleTime later replaces the product rather than recomputing it.
     */
    public static int updateCycleTime = ISettingsRepository.AUCTION_EXPIRE_TIME * 20;   // update time interval
    public static String updateHost;                                                    // url of update host
    /**
     * InternalSettings appends this to the settings URL, so it must be set before a server fetch;
     * left at 0, the request asks for company 0. The interface lists the company codes, with
     * COMPANY_DEBUGING as 1.
     */
    public static int companyId;                                                        // id of company which drivers work for
    public static String callCenterLocationSearchLon;
    public static String googleSearchLanguage;
    public static boolean enableAuction;
    public static int advertisementTimeout = 7000;
    public static int advertDisplayTimeout = 10000;                                     // show text message every 10s
    /**
     * These are default host values, each ending in a slash; a JSON key with the same name
     * replaces them.
     */
    public static String fursHost = "https://blagajne-test.fu.gov.si:9002/";
    public static String fiscalRegisterHost = "http://fiscal.provider.example/";
    public static String advertisementHost;                                             // url of advertisement host
    public static String advertisementHostIprom;                                        // host for iProm advertisements
    public static String imrHost;                                                       // host for IMR service
    public static boolean enableAdverts;
    public static int connectionMode;
    public static boolean auctionTimeSelectable = false;
    public static boolean enableBattery;                                                // enable battery value render in title bar
    public static boolean enableSipClient = false;
    public static boolean enableLockFiscalManualInput = false;
    public static boolean enableTypeOfPayment = false;
    public static boolean enableTaxiFareReport = false;
    public static boolean enableAutomaticAccessPoint = false;
    public static boolean enableAutomaticAccessPointEncryption = false;
    public static boolean enableAccessPointDisabledNotification;
    public static String automaticAccessPointCompanyName;
    public static boolean enableNewCabOrder = false;
    public static boolean enableNewCabOrderWhenDriving = false;
    public static boolean enableImr = false;
    public static int imrMode;
    public static int imrPort;
    public static String imrPass;
    /**
     * Stays null until the JSON supplies an array under this name, at which point Gson builds a
     * new String array from it.
     */
    public static String[] driverDelayTimes;
    public static boolean useCustomDriverDelayTimes = false;
    /**
     * Starts as the interface's IMEI, which is 0.
     */
    public static int deviceIdType = ISettingsRepository.IMEI;
    public static boolean enableCustomerPhoneDisplay;
    public static boolean passengerPhoneDisplayOnlyLastThreeDigits;
    public static boolean customerPhoneDisplayOnlyLastThreeDigits;
    public static boolean enableAllFiscalDuplicatesPrinting = false;
    public static boolean enableAuctionTimeDefaultSelection = false;
    public static boolean enablePassengerDisplay = false;
    public static boolean enablePassengerPhoneDisplay = false;
    public static boolean keepAuctionDialogOpenedOnNewPendingTarget = false;
    /**
     * InternalSettings.initialize strips this name from incoming JSON before parsing, so loaded
     * settings never set it; it keeps 0 unless code assigns it directly.
     */
    public static int keepGpsAfterNoSignal = 0;
    public static boolean enableAuctionRejectable = false;
    public static boolean enableNavigation = false;
    public static boolean swapUsbMode = false;
    public static boolean openTaxiFareDialogOnTaximeterForHireSignal;
    public static boolean forceZoneAnnounce = false;
    public static boolean extendZoneAnnounceWithEstimatedTime = false;
    public static boolean enableFiscalRegister = false;
    public static boolean forceAddressAnnounce = false;
    public static boolean enableAddressAnnounce = false;
    public static boolean hideAuctionTick = false;
    public static boolean enableRequestPause = false;
    public static boolean ordersListShowDeletedOrders = false;
    public static boolean requestFocusOnEnterTaxiFare = false;
    public static boolean useOldAdvertisements;
    public static boolean confirmJobAcceptDialog;
    public static boolean enableZoneInfoList;
    public static boolean enableStandInfoList;
    public static boolean enablePreferedTariff;
    public static boolean enablePaymentFinishedConfirmationDialog;
    public static boolean enableTimeEstimation;
    public static boolean enablePickupTimeEstimation;
    public static boolean enableDelayTimeEstimation;
    public static boolean enableCall;
    public static boolean enableRequestStreetPickup;
    public static boolean enableCustomerDisplay;
    public static boolean enableLastOrdersList;
    public static boolean showLastOrdersStatusText;
    public static boolean enableDialogsFragmentsDuringRide;
    public static boolean enableStockDispatchTimes;
    public static boolean enableQueuePositionDisplay;
    /**
     * There is one field per tariff 1 to 3 for the starting fee, the per-kilometer fee and the
     * waiting-per-hour fee, and all of them are 0 until loaded.
     */
    public static long softwareTaximeterFeeStartingTariff1;
    public static long softwareTaximeterFeeStartingTariff2;
    public static long softwareTaximeterFeeStartingTariff3;
    public static long softwareTaximeterFeePerKilometerTariff1;
    public static long softwareTaximeterFeePerKilometerTariff2;
    public static long softwareTaximeterFeePerKilometerTariff3;
    public static long softwareTaximeterFeeWaitingPerHourTariff1;
    public static long softwareTaximeterFeeWaitingPerHourTariff2;
    public static long softwareTaximeterFeeWaitingPerHourTariff3;
    public static boolean enableMoneta = false;
    public static boolean enableIPayRs = false;
    public static boolean extendedOrderFormPrint = false;
    public static boolean softwareTaximeterTripReport = false;
    public static boolean enableTripInfo = false;
    public static boolean enableLocationUpdate;
    public static boolean enableLocalLogging = false;
    public static boolean enableMobileDispatch;
    public static boolean enableSoftwareTaximeter = false;
    public static boolean hideRefuseButton = false;
    public static boolean hideNoCustomerButton = false;
    public static boolean hideCancelCustomerButton = false;
    public static boolean enableStandLoggedUnitsDisplay = false;
    public static boolean enableCustomerHandled = false;
    public static boolean forceScreenOn = false;
    public static boolean enableSmsToCallCenter = false;
    public static boolean enableSmsToClient = false;
    public static boolean predefinedSms;
    public static boolean pttBottom;
    public static long cancelCustomerButtonDelay;
    public static boolean enablePauseState = false;
    public static boolean enableMultiplePauseStates = false;
    public static boolean enableReady2Wash = false;
    public static boolean enableEndShiftDialogDistance = false;
    public static boolean hideCompanyOrderLabel = false;
    public static boolean enableTripFareDisplay = false;
    public static boolean enableTaximeterManualSwitch = false;
    public static boolean enableTaxiMeterUnpluggedNotification = false;
    public static boolean enableDriverInfoMap = false;
    public static boolean enableDriverInfoMapNumbers = false;
    public static boolean enableHelp;
    public static boolean useWebHelp = false;
    public static boolean enableFiscalOfflineMode = false;
    public static boolean enableActionBarIcon = false;
    public static boolean useCustomActionBarTitleText = false;
    public static boolean enableTestingOnWiFi = false;
    public static boolean forceTimeEstimation = false;
    public static boolean enableQrScan = false;
    public static boolean enableMessaging;
    public static int messagingAutoCloseDelay;
    public static boolean enableNoCustomerButtonDelay = false;
    public static boolean enableCancelCustomerButtonDelay = false;
    public static boolean enableIntervention = false;
    public static boolean enableTimerDesc = false;
    public static boolean enableMessagingAutoCloseAfterDelay = false;
    public static boolean enableMultipleCustomerPerVehicle = false;
    public static boolean targetPendingTimeEstimation = false;
    public static boolean enableCancelCustomerReason = false;
    public static boolean hideAtLocationButton = false;
    public static boolean disableVoucherAndOrderFormSelection = false;
    public static boolean persistentPanicButton = false;
    public static boolean enablePanicButton = false;
    public static boolean muteButtonVisible = false;
    public static boolean useThreeTariffSystem = false;
    public static boolean enableEndRideConfirmation = false;
    public static boolean enableDriverDispatchTypeChanging;
    public static boolean enablePriceEditing = false;
    public static boolean showStartRideManualButton = false;
    public static long softwareTaximeterKilometer2Distance;
    public static long softwareTaximeterFeeTariff2Increase;    //percentage
    public static int softwareTaximeterFeeTariff2StartHour;
    public static int softwareTaximeterFeeTariff2EndHour;
    public static int softwareTaximeterFeeTariff3StartHour;
    public static int softwareTaximeterFeeTariff3EndHour;
    public static String softwareTaximeterFeeTariff2WholeDayList;  //List of days of the week when tariff 2 is active all day
    public static long softwareTaximeterFeeSlowPerHour;
    public static boolean enableThemeChange = false;
    public static boolean enableCustomerInReservation = false;
    public static boolean hideTargetPendingData = false;
    public static boolean enableDriverCategoriesSettings = false;
    public static boolean enableDriverList = false;
    /**
     * Like every field here without an initializer, the fields from here on start false, 0 or null
     * until JSON sets them.
     */
    public static boolean appStartAtBoot;
    public static boolean checkForIncompatibleApps;
    public static String currency;
    public static boolean customerPhoneNumberCallEnabled;
    public static boolean dataWhenDriving;
    public static boolean disableAuctionListOpeningIfSelectingZones;
    public static boolean disableAuctionListOpeningIfStandInfoIsOpen;
    public static boolean disableAuctionListOpeningIfStandSignUpIsOpen;
    public static boolean disableAuctionListOpeningIfTargetHistoryIsOpen;
    public static boolean disableTimerWhenDriverAtLocation;
    public static boolean displayDispatchTypeColorForPendingTarget;
    public static boolean displayNumberOfCustomersDrivingToTarget;
    public static boolean editableSms;
    public static boolean enableAcceptTargetDialog;
    public static boolean enableCancelCustomerInReservation;
    public static boolean enableCustomerInReservationTimer;
    public static boolean enableFuelReport;
    public static boolean enableNewAuctionDisplay;
    /**
     * No naming policy is set on the Gson used for loading, so a JSON key must match the field
     * name exactly as spelled here, as with enablePredifinedTargetList and the underscored
     * enable_cancel_invoice_button.
     */
    public static boolean enablePredifinedTargetList;
    public static boolean enableRejectTargetWithLongPress;
    public static boolean enableRequestLogout;
    public static boolean enableStandRegistration;
    public static boolean enableZoneAnnounce;
    public static boolean enable_cancel_invoice_button;
    public static boolean forceBluetoothConnection;
    public static boolean forceSoundToMax;
    public static boolean fursProductionEnvironment;
    public static boolean keepLastOrdersDialogOpenedOnNewPendingTarget;
    public static boolean keepStandInfoDialogOpenedOnNewPendingTarget;
    public static boolean keepStandSignUpDialogOpenedOnNewPendingTarget;
    /**
     * One of the few fields in this group with a default, 3000, so it has a value even before any
     * settings load.
     */
    public static long locationUpdateInterval = 3000L;
    public static String loggingFolder;
    /**
     * As an int field, a JSON value outside the int range or with a fractional part makes Gson
     * stop with an exception, while the long cancelCustomerButtonDelay accepts larger whole
     * numbers.
     */
    public static int noCustomerButtonDelayTime;
    public static boolean oldAdvertisementFragment;
    public static boolean panCustomAddress;
    public static boolean reopenAuctionDialogOnTargetRefused;
    public static int screenOrientation;
    public static boolean showMapWhileDrivingToTarget;
    public static long softwareTaximeterFeePerKilometer2;
    public static boolean stayInBackgroundIfMposOpened;
    public static int targetAcceptTimesCount;
    public static long targetAcceptanceTimer;
    public static int tripFareDelay;
    public static int tripFareDiscount;
    public static boolean useCommunicationBuffering;
    public static boolean useShortZoneInfoList;

    /**
     * Empty body; InternalSettings loads through its initialize(String) overload rather than
     * overriding this, so calling initialize() on an InternalSettings runs this no-op.
     */
    public void initialize(){

    }
}
