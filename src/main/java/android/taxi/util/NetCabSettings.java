/*
 * Loads the app's fixed configuration from Android resources into inherited settings fields and
 * exposes each value through a static getter. A caller builds the object with a Context and then
 * calls initialize(), which reads the values in one pass and logs them, sometimes deriving a value
 * instead of copying it. The logging folder depends on the external storage state, the debug flag
 * is forced off, and one DEVICE_NAMES entry is renamed when the fiscal register is off. Because
 * the getters are static, they read state shared by the whole process, so the last initialize()
 * call decides what every caller sees. Five getters AND two flags, so they can report false even
 * when their own resource is true.
 */
package android.taxi.util;

import android.content.Context;
import android.os.Environment;
import android.taxi.R;
import android.taxi.util.settings.BaseSettings;
import android.util.Log;

import java.io.File;

/**
 * The fields that initialize() writes and the getters read are not declared here but inherited
 * from BaseSettings. Since static getters read them directly, Java requires them to be static, so
 * there is one copy per process no matter how many NetCabSettings objects exist.
 */
public class NetCabSettings extends BaseSettings{

	/**
	 * Used for exactly one log line, the forced debug flag, so that line can be filtered apart
	 * from the rest of the settings dump under TAG.
	 */
	private static final String TAG_FORCE_BY_DEBUG = "SetSettingsWithBuildCfg";
	private static final String TAG = "NetCabSettings";
	
	/**
	 * Held for the object's lifetime and used by initialize() for every resource lookup and, when
	 * external storage is not mounted, for the internal files directory. A null context makes
	 * initialize() throw at its first use of the field.
	 */
	private Context baseContext;
	/**
	 * Only stores the context and reads nothing. Until initialize() runs, every getter returns
	 * whatever the inherited fields already held.
	 */
	public NetCabSettings(Context context){
		baseContext = context;
	}
	
	/**
	 * Overrides the BaseSettings hook. Each setting is read from a resource id and then logged
	 * through its own getter, so a log line shows the getter's result; for combined flags that can
	 * differ from the raw resource. A missing resource throws Resources.NotFoundException and ends
	 * the pass, leaving later fields with their previous values. A second call re-reads everything
	 * and overwrites the shared static fields.
	 */
	@Override
	public void initialize(){
		Log.d(TAG, "Init settings:");
        
        //log
        File externalStorage = Environment.getExternalStorageDirectory();
        // Only MEDIA_MOUNTED selects external storage. Any other state, including the separate
        // read-only state MEDIA_MOUNTED_READ_ONLY, falls back to the app's private files
        // directory, so the folder can move between runs as the storage state changes.
        String storageState = Environment.getExternalStorageState();
        File loggingBaseDir;
        // Checking the state first keeps the folder off a volume that cannot be written. The
        // external storage File is fetched either way but is only used in the mounted branch.
        if(!Environment.MEDIA_MOUNTED.equals(storageState)) {
        	loggingBaseDir = baseContext.getFilesDir();
		}else{
			loggingBaseDir = externalStorage;
		}
        // The result has no trailing slash: a base directory of /data/files gives
        // /data/files/AndroidTaxi/log. getLoggingfolderFrontend appends directly to this string,
        // so the missing slash shapes that path too. Nothing here creates the directory.
        loggingFolder = loggingBaseDir.getAbsolutePath() + "/AndroidTaxi/log";
        
        Log.d(TAG, "logging folder: " + getLoggingfolder());
        
        // Stored as the raw integer resource and returned unchanged by
        // getAllowedScreenOrientation. No mapping or range check is done here.
        screenOrientation = baseContext.getResources().getInteger(R.integer.screen_orientation);
        Log.d(TAG, "Screen orientation: " + getAllowedScreenOrientation());
        
      //network:
        host = baseContext.getResources().getString(R.string.host);
        // The port stays a string, unlike imrPort, which is read as an integer resource. A caller
        // that needs a number has to parse it.
        port = baseContext.getResources().getString(R.string.port);
    	serviceHost = baseContext.getResources().getString(R.string.service_host);
    	fiscalRegisterHost = baseContext.getResources().getString(R.string.fiscal_register_host);
    	fursHost = baseContext.getResources().getString(R.string.furs_host);
    	// Read as a boolean next to the string hosts. getFursProductionEnvironment returns it
    	// unchanged; nothing here ties it to fursHost.
    	fursProductionEnvironment = baseContext.getResources().getBoolean(R.bool.furs_production_environment);
    	
    	// The six network values are logged together after all are read, unlike the rest of the
    	// method, which logs each value straight after reading it.
    	Log.d(TAG, "host: " + getHost());
        Log.d(TAG, "port: " + getPort());
        Log.d(TAG, "serviceHost:" + getServiceHost());
        Log.d(TAG, "fiscalRegisterHost: " + getFiscalRegisterHost());
        Log.d(TAG, "fursHost: " + getFursHost());
        Log.d(TAG, "fursProductionEnvironment: " + getFursProductionEnvironment());
        
        //google
        googleApiKeys = baseContext.getResources().getString(R.string.google_api_keys);
        // The key string is masked in the log, so its presence and content cannot be checked from
        // log output; read getGoogleApiKeys instead.
        Log.d(TAG, "googleApiKeys: ***");
        
        // Kept as the raw string resource; no check of its format is made here.
        googleSearchLanguage = baseContext.getResources().getString(R.string.google_search_language);
        Log.d(TAG, "googleSearchLanguage: " + getGoogleSearchLanguage());
        
        // From here on each boolean resource maps to one field. Where a getter just returns that
        // field, flipping the resource changes only that getter's result.
        enableTestingOnWiFi = baseContext.getResources().getBoolean(R.bool.enable_testing_on_wifi);
        Log.d(TAG, "enableTestingOnWiFi: " + getEnableTestingOnWiFi());
        
        enableNavigation = baseContext.getResources().getBoolean(R.bool.enable_navigation);
        Log.d(TAG, "enableNavigation: " + getEnableNavigation());
        
        enableStandInfoList = baseContext.getResources().getBoolean(R.bool.enable_stand_info_list);
        Log.d(TAG, "enableStandInfoList: " + getEnableStandInfoList());
        
        enableZoneInfoList = baseContext.getResources().getBoolean(R.bool.enable_zone_info_list);
        Log.d(TAG, "enableZoneInfoList: " + getEnableZoneInfoList());
        
        useShortZoneInfoList = baseContext.getResources().getBoolean(R.bool.use_short_zone_info_list);
        Log.d(TAG, "useShortZoneInfoList: " + getUseShortZoneInfoList());
        
        enableMessaging = baseContext.getResources().getBoolean(R.bool.enable_messaging);
        Log.d(TAG, "enableMessaging: " + getEnableMessaging());
        
        enableTaxiMeterUnpluggedNotification = baseContext.getResources().getBoolean(R.bool.enable_taxi_meter_unplugged_notification);
        Log.d(TAG, "enableTaxiMeterUnpluggedNotification: " + getEnableTaxiMeterUnpluggedNotification());
        
        enableTaxiFareReport = baseContext.getResources().getBoolean(R.bool.enable_taxi_fare_report);
        Log.d(TAG, "enableTaxiFareReport: " + getEnableTaxiFareReport());
        
        enableQueuePositionDisplay = baseContext.getResources().getBoolean(R.bool.enable_queue_position_display);
        Log.d(TAG, "enableQueuePositionDisplay: " + getEnableQueuePositionDisplay());
        
        enableNoCustomerButtonDelay = baseContext.getResources().getBoolean(R.bool.enable_no_customer_button_delay);
        Log.d(TAG, "enableNoCustomerButtonDelay: " + getEnableNoCustomerButtonDelay());
        
        // The delay time is read even when enableNoCustomerButtonDelay is false; the two fields
        // are independent and nothing here links them.
        noCustomerButtonDelayTime = baseContext.getResources().getInteger(R.integer.no_customer_button_delay_time);
        Log.d(TAG, "noCustomerButtonDelayTime: " + getNoCustomerButtonDelayTime());
        
        // Read as a plain integer with no range check, so zero or a negative value is stored as
        // given.
        targetAcceptTimesCount = baseContext.getResources().getInteger(R.integer.target_accept_times_count);
        Log.d(TAG, "targetAcceptTimesCount: " + getTargetAcceptTimesCount());
        
        showLastOrdersStatusText = baseContext.getResources().getBoolean(R.bool.show_last_orders_status_text);
        Log.d(TAG, "showLastOrdersStatusText: " + getShowLastOrdersStatusText());
        
        // These four disable flags are separate fields read one after another; each has its own
        // getter and none depends on another.
        disableAuctionListOpeningIfSelectingZones = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_selecting_zones);
        Log.d(TAG, "disableAuctionListOpeningIfSelectingZones: " + getDisableAuctionListOpeningIfSelectingZones());
        
        disableAuctionListOpeningIfTargetHistoryIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_target_history_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfTargetHistoryIsOpen: " + getDisableAuctionListOpeningIfTargetHistoryIsOpen());
        
        disableAuctionListOpeningIfStandInfoIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_stand_info_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfTargetHistoryIsOpen: " + getDisableAuctionListOpeningIfStandInfoIsOpen());
        
        disableAuctionListOpeningIfStandSignUpIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_stand_sign_up_is_open);
        // The getter for this field drops the word Is from its name
        // (getDisableAuctionListOpeningIfStandSignUpOpen) but returns this field unchanged.
        Log.d(TAG, "disableAuctionListOpeningIfStandSignUpIsOpen: " + getDisableAuctionListOpeningIfStandSignUpOpen());
        
        // These four keep-opened flags are independent booleans, one per dialog kind, each
        // returned unchanged by its getter.
        keepLastOrdersDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_last_orders_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepLastOrdersDialogOpenedOnNewPendingTarget: " + getKeepLastOrdersDialogOpenedOnNewPendingTarget());
        
        keepStandInfoDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_stand_info_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepStandInfoDialogOpenedOnNewPendingTarget: " + getKeepStandInfoDialogOpenedOnNewPendingTarget());
        
        keepStandSignUpDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_stand_sign_up_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepStandSignUpDialogOpenedOnNewPendingTarget: " + getKeepStandSignUpDialogOpenedOnNewPendingTarget());
        
        keepAuctionDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_auction_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepAuctionDialogOpenedOnNewPendingTarget: " + getKeepAuctionDialogOpenedOnNewPendingTarget());
        
        // Unlike the IMR password and the Google keys, this number is written to the log in full.
        gsmPredefinedNumber = baseContext.getResources().getString(R.string.gsm_predefined_number);
        Log.d(TAG, "gsmPredefinedNumber: " + getGsmPredefinedNumber());
        
        enableQrScan = baseContext.getResources().getBoolean(R.bool.enable_qr_scan);
        Log.d(TAG, "enableQrScan: " + getEnableQrScan());
        
        imrHost = baseContext.getResources().getString(R.string.imr_host);
        Log.d(TAG, "imrHost: " + getImrHost());
        
        // The IMR port is an integer resource, unlike the main port string read earlier.
        // getImrPort returns it as an int.
        imrPort = baseContext.getResources().getInteger(R.integer.imr_port);
        Log.d(TAG, "imrPort: " + getImrPort());
        
        imrPass = baseContext.getResources().getString(R.string.imr_pass);
        // The password is masked in the log. getImrPass still returns the full value to any
        // caller.
        Log.d(TAG, "imrPass: ***");
        
        muteButtonVisible = baseContext.getResources().getBoolean(R.bool.mute_button_visible);
        Log.d(TAG, "muteButtonVisible: " + getMuteButtonVisible());
        
        advertisementHost = baseContext.getResources().getString(R.string.advertisement_host);
        Log.d(TAG, "advertisement host: " + getAdvertisementHost());
        
        // A second advertisement host is kept apart from advertisementHost; each has its own
        // getter and they are not merged here.
        advertisementHostIprom = baseContext.getResources().getString(R.string.advertisement_host_iprom);
        Log.d(TAG, "advertisement host iProm: " + getAdvertisementHostIProm());

        // Read as an integer resource and returned unchanged by getCompanyId.
        companyId = baseContext.getResources().getInteger(R.integer.company_id);
        Log.d(TAG, "company_id: " + getCompanyId());
        
        // Debug is forced off whatever the resources say. This assignment runs before swapUsbMode
        // is read, so the swap log below already reflects it. getSwapUsbMode ANDs with this flag,
        // so it returns false as long as enableDebug stays false.
        enableDebug = false;
		Log.d(TAG_FORCE_BY_DEBUG, "enable_debug: "+ getEnableDebug());
		
		// Kept as a string resource and parsed here, so a value that is not a decimal int throws
		// NumberFormatException and ends initialize() at this point. Every setting below then
		// keeps its previous value. Example: "2" yields 2.
		connectionMode = Integer.parseInt(baseContext.getResources().getString(R.string.taximeter_connection_mode));
		Log.d(TAG, "taximeter_connection_mode: " + getConnectionMode());
		
		// Read as an int resource; getLocationUpdateInterval widens it to long on return. The unit
		// is not fixed by this code.
		locationUpdateInterval = baseContext.getResources().getInteger(R.integer.location_update_interval);
		Log.d(TAG, "Location update interval: " + getLocationUpdateInterval());
		
		enableGoogleLocationServices = baseContext.getResources().getBoolean(R.bool.enable_google_location_services);
		Log.d(TAG, "enableGoogleLocationServices: " + getEnableGoogleLocationServices());

		// Parsed from a string with Long.parseLong, so a non-numeric value throws
		// NumberFormatException here and stops the rest of the pass. Example: "60000" yields
		// 60000L.
		unpluggedMaxTime = Long.parseLong(baseContext.getResources().getString(R.string.taxi_meter_unplugged_max_time));
		Log.d(TAG, "taxi_meter_unplugged_max_time: " + getUnpluggedMaxTime());
		
		// Like the location interval, this is an int resource that its getter returns as long.
		reconnectionInterval = baseContext.getResources().getInteger(R.integer.reconnection_interval);
		Log.d(TAG, "Reconnection interval: " + getReconnectionInterval());
		
		// The raw resource is stored, but the log calls getSwapUsbMode, which ANDs it with
		// enableDebug. Because enableDebug was set false above, this line logs false even when the
		// resource is true.
		swapUsbMode = baseContext.getResources().getBoolean(R.bool.swap_usb_mode_and_power_connection);
		Log.d(TAG, "swap_usb_mode_and_power_connection: " + getSwapUsbMode());
		
		// The log states milliseconds; the value is stored as read, with no conversion.
		updateCycleTime = baseContext.getResources().getInteger(R.integer.update_cycle_time);
		Log.d(TAG, "Update cycle triggers every " + getUpdateCycleTime() + " miliseconds.");
		
		enableFuelReport = baseContext.getResources().getBoolean(R.bool.enable_fuel_report);
		Log.d(TAG, "Fuel report " + getEnableFuelReport());
		
		enableLocalLogging = baseContext.getResources().getBoolean(R.bool.enable_local_logging);
		Log.d(TAG, "Local logging enabled: " + getEnableLocalLogging());
		
		// This must be read before persistentPanicButton is logged further down, because
		// getPersistentPanicButton ANDs the two fields and would otherwise see the old value.
		enablePanicButton = baseContext.getResources().getBoolean(R.bool.enable_panic_button);
		Log.d(TAG, "Panic button enabled: " + getEnablePanicButton());
		
		enableStandRegistration = baseContext.getResources().getBoolean(R.bool.enable_stand_registration);
		Log.d(TAG, "Stand registration enabled: " + getEnableStandRegistration());
		
		// This is read before forceZoneAnnounce so that the later log, which goes through
		// getForceZoneAnnounce and ANDs with this field, uses the current value.
		enableZoneAnnounce = baseContext.getResources().getBoolean(R.bool.enable_zone_announce);
		Log.d(TAG, "Zone announce enabled: " + getEnableZoneAnnounce());
		
		enableAddressAnnounce = baseContext.getResources().getBoolean(R.bool.enable_address_announce);
		Log.d(TAG, "Zone announce enabled: " + getEnableAddressAnnounce());
		
		// Stored raw. Unlike the zone and time-estimation force flags, getForceAddressAnnounce
		// returns it without ANDing it with enableAddressAnnounce.
		forceAddressAnnounce = baseContext.getResources().getBoolean(R.bool.force_address_announce);
		Log.d(TAG, "Zone announce force: " + getForceAddressAnnounce());
		
		// Logged through getForceZoneAnnounce, which ANDs it with enableZoneAnnounce read above.
		// Example: this resource true with enableZoneAnnounce false logs and returns false.
		forceZoneAnnounce = baseContext.getResources().getBoolean(R.bool.force_zone_announce);
		Log.d(TAG, "Force zone announce: " + getForceZoneAnnounce());
		
		enableTimeEstimation = baseContext.getResources().getBoolean(R.bool.enable_time_estimation);
		Log.d(TAG, "Time estimation enabled: " + getEnableTimeEstimation());
		
		// Logged through getForceTimeEstimation, which ANDs it with enableTimeEstimation read just
		// above. With that flag false the log shows false whatever this resource holds.
		forceTimeEstimation = baseContext.getResources().getBoolean(R.bool.force_time_estimation);
		Log.d(TAG, "Force time estimation: " + getForceTimeEstimation());
		
		// Stored and returned unchanged; nothing here acts on it.
		useCommunicationBuffering = baseContext.getResources().getBoolean(R.bool.use_communication_buffering);
		Log.d(TAG, "Using communication buffering: " + getUseCommunicationBuffering());
		
		enableLastOrdersList = baseContext.getResources().getBoolean(R.bool.enable_last_orders_list);
		Log.d(TAG, "Enabling last orders list: " + getEnableLastOrdersList());
		
		// Read independently of enableLastOrdersList, so it can be true while the list itself is
		// disabled.
		ordersListShowDeletedOrders = baseContext.getResources().getBoolean(R.bool.orders_list_show_deleted_orders);
		Log.d(TAG, "Order list show deleted orders: " + getOrdersListShowDeletedOrders());
		
		forceBluetoothConnection = baseContext.getResources().getBoolean(R.bool.force_bluetooth_connection);
		Log.d(TAG, "Force bluetooth connection: " + getForceBluetoothConnection());
		
		panCustomAddress = baseContext.getResources().getBoolean(R.bool.pan_custom_address);
		Log.d(TAG, "Pan taxi custom adress: " + getPanCustomAddress());
		
		// This is read before auctionTimeSelectable so that the log below, which goes through
		// getAuctionTimeSelectable, ANDs with the current auction flag.
		enableAuction = baseContext.getResources().getBoolean(R.bool.enable_auction);
		Log.d(TAG, "Auction enabled: " + getEnableAuction());
		
		enableThemeChange = baseContext.getResources().getBoolean(R.bool.enable_theme_change);
		Log.d(TAG, "Theme change enabled: " + getEnableThemeChange());
		
		// Logged through getAuctionTimeSelectable, which requires enableAuction. Example: this
		// resource true with the auction disabled yields false.
		auctionTimeSelectable = baseContext.getResources().getBoolean(R.bool.auction_time_selectable);
		Log.d(TAG, "Auction time selectable: " + getAuctionTimeSelectable());
		
		// Unlike time selectability, this getter does not consult enableAuction and returns the
		// field as is.
		enableAuctionTimeDefaultSelection = baseContext.getResources().getBoolean(R.bool.enable_auction_time_default_selection);
		Log.d(TAG, "Auction enable default time selection: " + getEnableAuctionTimeDefaultSelection());
		
		enableEndRideConfirmation = baseContext.getResources().getBoolean(R.bool.enable_end_ride_confirmation);
		Log.d(TAG, "Enable end ride confirmation: " + getEnableEndRideConfirmation());
		
		enableCancelCustomerReason = baseContext.getResources().getBoolean(R.bool.enable_cancel_customer_reason);
		Log.d(TAG, "Cancel customer with reason enabled: " + getEnableCancelCustomerReason());
		
		enableTaximeterManualSwitch = baseContext.getResources().getBoolean(R.bool.taximeter_manual_switch);
		Log.d(TAG, "Taximeter manual switch enabled: " + getEnableTaximeterManualSwitch());
		
		// The getter for this field is named getMobileDispatch and returns it unchanged.
		enableMobileDispatch = baseContext.getResources().getBoolean(R.bool.mobile_dispatch);
		Log.d(TAG, "Mobile dispatch enabled: " + getMobileDispatch());
		
		enablePickupTimeEstimation = baseContext.getResources().getBoolean(R.bool.pickup_time_estimation);
		Log.d(TAG, "Pickup time estimation enabled: " + getEnablePickupTimeEstimation());
		
		enableDelayTimeEstimation = baseContext.getResources().getBoolean(R.bool.delay_time_estimation);
		Log.d(TAG, "Delay time estimation enabled: " + getEnableDelayTimeEstimation());
		
		enableCustomerHandled = baseContext.getResources().getBoolean(R.bool.enable_customer_handled_button);
		Log.d(TAG, "Enable customer handled button: " + getEnableCustomerHandled());
		
		// Logged through getPersistentPanicButton, which ANDs with enablePanicButton read earlier,
		// so a disabled panic button makes this report false.
		persistentPanicButton = baseContext.getResources().getBoolean(R.bool.persistent_panic_button);
		Log.d(TAG, "Persistent panic button: " + getPersistentPanicButton());
		
		enableNewCabOrder = baseContext.getResources().getBoolean(R.bool.enable_new_cab_order);
		Log.d(TAG, "Enable new cab order: " + getEnableNewCabOrder());
		
		// Read independently of enableNewCabOrder; the two are separate fields and neither getter
		// checks the other.
		enableNewCabOrderWhenDriving = baseContext.getResources().getBoolean(R.bool.enable_new_cab_order_when_driving);
		Log.d(TAG, "Enable new cab order when driving: " + getEnableNewCabOrderWhenDriving());
		
		enableDriverList = baseContext.getResources().getBoolean(R.bool.enable_driver_list);
		Log.d(TAG, "Enable driver list: " + getEnableDriverList());
		
		enableTypeOfPayment = baseContext.getResources().getBoolean(R.bool.enable_type_of_payment);
		Log.d(TAG, "Enable type of payment: " + getEnableTypeOfPayment());
		
		enablePreferedTariff = baseContext.getResources().getBoolean(R.bool.enable_prefered_tariff);
		Log.d(TAG, "Enable prefered tariff: " + getEnablePreferedTariff());
		
		enableImr = baseContext.getResources().getBoolean(R.bool.enable_imr);
		Log.d(TAG, "Enable imr: " + getEnableImr());
		
		// The IMR mode is an integer resource read whether or not enableImr is set; getImrMode
		// returns it unchanged.
		imrMode = baseContext.getResources().getInteger(R.integer.imr_mode);
		Log.d(TAG, "Imr mode: " + getImrMode());
		
		enableCustomerDisplay = baseContext.getResources().getBoolean(R.bool.enable_customer_display);
		Log.d(TAG, "Enable customer display: " + getEnableCustomerDisplay());
		
		// Customer and passenger each get three separate flags: display, phone display and
		// last-three-digits. The getters return each field on its own and none is gated by
		// another.
		enableCustomerPhoneDisplay = baseContext.getResources().getBoolean(R.bool.enable_customer_phone_display);
		Log.d(TAG, "Enable customer phone display: " + getEnableCustomerPhoneDisplay());
		
		customerPhoneDisplayOnlyLastThreeDigits = baseContext.getResources().getBoolean(R.bool.customer_phone_display_only_last_three_digits);
		Log.d(TAG, "Customer phone display only last three digits: " + getCustomerPhoneDisplayOnlyLastThreeDigits());
		
		enablePassengerDisplay = baseContext.getResources().getBoolean(R.bool.enable_passenger_display);
		Log.d(TAG, "Enable passenger display: " + getEnablePassengerDisplay());
		
		enablePassengerPhoneDisplay = baseContext.getResources().getBoolean(R.bool.enable_passenger_phone_display);
		Log.d(TAG, "Enable passenger phone display: " + getEnablePassengerPhoneDisplay());
		
		passengerPhoneDisplayOnlyLastThreeDigits = baseContext.getResources().getBoolean(R.bool.passenger_phone_display_only_last_three_digits);
		Log.d(TAG, "Passenger phone display only last three digits: " + getPassengerPhoneDisplayOnlyLastThreeDigits());
		
		enableCancelCustomerButtonDelay = baseContext.getResources().getBoolean(R.bool.enable_cancel_customer_button_delay);
		Log.d(TAG, "Enable cancel customer button delay: " + getEnableCancelCustomerButtonDelay());
		
		// Read whatever the delay flag above holds; getCancelCustomerButtonDelay returns it
		// widened to long.
		cancelCustomerButtonDelay = baseContext.getResources().getInteger(R.integer.cancel_customer_button_delay_time);
		Log.d(TAG, "Cancel customer button delay: " + getCancelCustomerButtonDelay());		
		
		hideTargetPendingData = baseContext.getResources().getBoolean(R.bool.hide_target_pending_data);
		Log.d(TAG, "Hide target pending data: " + getHideTargetPendingData());
		
		enableAdverts = baseContext.getResources().getBoolean(R.bool.enable_adverts);
		Log.d(TAG, "Advertising enabled: " + getEnableAdverts());
		
		enableSoftwareTaximeter = baseContext.getResources().getBoolean(R.bool.enable_software_taximeter);
		Log.d(TAG, "Software taximeter enabled: " + getEnableSoftwareTaximeter());

		enableSipClient = baseContext.getResources().getBoolean(R.bool.enable_sip_client);
		Log.d(TAG, "Sip client enabled: " + getEnableSipClient());
		
		enableTripInfo = baseContext.getResources().getBoolean(R.bool.enable_trip_info);
		Log.d(TAG, "Trip info enabled: " + getEnableTripInfo());
		
		// The currency stays the raw string resource; it is not validated or mapped here.
		currency = baseContext.getResources().getString(R.string.currency);
		Log.d(TAG, "Currency: " + getCurrency());
		
		// An int resource that getTargetAcceptanceTimer returns as long.
		targetAcceptanceTimer = baseContext.getResources().getInteger(R.integer.target_acceptance_timer);
        Log.d(TAG, "Target acceptance timer: " + getTargetAcceptanceTimer());
		
        // The software taximeter values from here on are raw integer resources. No scaling or unit
        // conversion is done, and their getters return them widened to long.
        softwareTaximeterFeeStartingTariff1 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_starting_tariff1);
        Log.d(TAG, "Software taximeter starting fee (tariff 1): " + getSoftwareTaximeterFeeStartingTariff1());
        
        softwareTaximeterFeeStartingTariff2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_starting_tariff2);
        Log.d(TAG, "Software taximeter starting fee (tariff 2): " + getSoftwareTaximeterFeeStartingTariff2());
        
        softwareTaximeterFeeStartingTariff3 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_starting_tariff3);
        Log.d(TAG, "Software taximeter starting fee (tariff 3): " + getSoftwareTaximeterFeeStartingTariff3());
        
        softwareTaximeterFeePerKilometerTariff1 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_tariff1);
        Log.d(TAG, "Software taximeter fee per kilometer (tariff 1): " + getSoftwareTaximeterFeePerKilometerTariff1());
        
        softwareTaximeterFeePerKilometerTariff2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_tariff2);
        Log.d(TAG, "Software taximeter fee per kilometer (tariff 2): " + getSoftwareTaximeterFeePerKilometerTariff2());
        
        softwareTaximeterFeePerKilometerTariff3 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_tariff3);
        Log.d(TAG, "Software taximeter fee per kilometer (tariff 3): " + getSoftwareTaximeterFeePerKilometerTariff3());
        
        softwareTaximeterFeeWaitingPerHourTariff1 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_waiting_per_hour_tariff1);
        Log.d(TAG, "Software taximeter hourly waiting fee (tariff 1): " + getSoftwareTaximeterFeeWaitingPerHourTariff1());
        
        softwareTaximeterFeeWaitingPerHourTariff2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_waiting_per_hour_tariff2);
        Log.d(TAG, "Software taximeter hourly waiting fee (tariff 2): " + getSoftwareTaximeterFeeWaitingPerHourTariff2());
        
        softwareTaximeterFeeWaitingPerHourTariff3 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_waiting_per_hour_tariff3);
        Log.d(TAG, "Software taximeter hourly waiting fee (tariff 3): " + getSoftwareTaximeterFeeWaitingPerHourTariff3());
        
        // The log shows this value as a percentage, so a stored 20 is printed as 20%. No
        // arithmetic is applied to it here.
        softwareTaximeterFeeTariff2Increase = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_2_increase);
        Log.d(TAG, "Software taximeter fee increase for second tariff: " + getSoftwareTaximeterFeeTariff2Increase() + "%");
        
        // The tariff hours are stored as given. Nothing here checks that they fall within 0 to 23
        // or that a start hour comes before its end, so a start of 22 with an end of 6 is kept as
        // is.
        softwareTaximeterFeeTariff2StartHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_2_start_hour);
        Log.d(TAG, "Software taximeter fee tariff 2 start hour: " + getSoftwareTaximeterFeeTariff2StartHour());
        
        softwareTaximeterFeeTariff2EndHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_2_end_hour);
        Log.d(TAG, "Software taximeter fee tariff 2 end hour: " + getSoftwareTaximeterFeeTariff2EndHour());
        
        softwareTaximeterFeeTariff3StartHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_3_start_hour);
        Log.d(TAG, "Software taximeter fee tariff 3 start hour: " + getSoftwareTaximeterFeeTariff3StartHour());
        
        softwareTaximeterFeeTariff3EndHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_3_end_hour);
        Log.d(TAG, "Software taximeter fee tariff 3 end hour: " + getSoftwareTaximeterFeeTariff3EndHour());
        
        // Kept as one raw string; nothing here splits it into separate days.
        softwareTaximeterFeeTariff2WholeDayList = baseContext.getResources().getString(R.string.software_taximeter_fee_tariff_2_whole_day_list);
        Log.d(TAG, "Software taximeter fee tariff 2 day: " + getSoftwareTaximeterFeeTariff2WholeDayList());
        
        // A second per-kilometer fee with its own distance value read next; both are stored raw
        // and not related to the tariff fees above.
        softwareTaximeterFeePerKilometer2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_2);
        Log.d(TAG, "Software taximeter fee per kilometer 2: " + getSoftwareTaximeterFeePerKilometer2());
        
        softwareTaximeterKilometer2Distance = baseContext.getResources().getInteger(R.integer.software_taximeter_kilometer_2_distance);
        Log.d(TAG, "Software taximeter kilometer 2 distance: " + getSoftwareTaximeterKilometer2Distance());
        
        // The log labels this as the hourly fee below 15 km/h; the value itself is read without
        // conversion.
        softwareTaximeterFeeSlowPerHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_slow_per_hour);
        Log.d(TAG, "Software taximeter fee less than 15km/h per hour: " + getSoftwareTaximeterFeeSlowPerHour());
        
        // Independent of enableMultiplePauseStates read later; each has its own getter.
        enablePauseState = baseContext.getResources().getBoolean(R.bool.enable_pause_state);
        Log.d(TAG, "Enable pause state: " + getEnablePauseState());
        
        enableMoneta = baseContext.getResources().getBoolean(R.bool.enable_moneta);
        Log.d(TAG, "Enable moneta: " + getEnableMoneta());
        
        enablePredifinedTargetList = baseContext.getResources().getBoolean(R.bool.enable_predifined_target_list);
        Log.d(TAG, "Enable predifined target list: " + getEnablePredifinedTargetList());
        
        dataWhenDriving = baseContext.getResources().getBoolean(R.bool.data_when_driving);
        Log.d(TAG, "Data when driving: " + getDataWhenDriving());
        
        pttBottom = baseContext.getResources().getBoolean(R.bool.ptt_bottom);
        Log.d(TAG, "Ptt bottom: " + getPttBottom());
        
        // Read as an int resource and returned unchanged by getKeepGpsAfterNoSignal.
        keepGpsAfterNoSignal = baseContext.getResources().getInteger(R.integer.keep_gps_after_no_signal);
        Log.d(TAG, "keepGpsAfterNoSignal: " + getKeepGpsAfterNoSignal());
        
        // Latitude, longitude and radius stay strings; none is parsed into a number here, so a
        // malformed value is not caught at this point.
        callCenterLocationSearchLat = baseContext.getResources().getString(R.string.call_center_location_search_lat);
        Log.d(TAG, "Call center location search lat: " + getCallCenterLocationSearchLat());
        
        callCenterLocationSearchLon = baseContext.getResources().getString(R.string.call_center_location_search_lon);
        Log.d(TAG, "Call center location search lon: " + getCallCenterLocationSearchLon());
        
        callCenterLocationSearchRadius = baseContext.getResources().getString(R.string.call_center_location_search_radius);
        Log.d(TAG, "Call center location search radius: " + getCallCenterLocationSearchRadius());

        pttTimeout= baseContext.getResources().getInteger(R.integer.ptt_timeout);
        Log.d(TAG, "ptt_timeout: " + getPttTimeout());
        
        // getAppStartAtBoot has package access only, so only code in android.taxi.util can read
        // this value through it.
        appStartAtBoot = baseContext.getResources().getBoolean(R.bool.app_start_at_boot);
        Log.d(TAG, "appStartAtBoot: " + getAppStartAtBoot());
        
        useOldAdvertisements = baseContext.getResources().getBoolean(R.bool.use_old_advertisements);
        Log.d(TAG, "useOldAdvertisements: " + getUseOldAdvertisements());
      
        enableFiscalRegister = baseContext.getResources().getBoolean(R.bool.enable_fiscal_register);
        Log.d(TAG, "enableFiscalRegister: " + getEnableFiscalRegister());
        // When the fiscal register is off, one DEVICE_NAMES entry is renamed in place. The array
        // is inherited and shared, so the change lasts for the process. A later call with the flag
        // true does not restore the old name, since nothing here writes it back.
        if (enableFiscalRegister == false)
        {
        	// The break stops at the first match, so with two "HALE" entries only the first is
        	// renamed. On a second call the renamed entry no longer matches, so the next "HALE"
        	// entry would be renamed then.
        	for (int i = 0; i<DEVICE_NAMES.length; ++i)
        	{
        		// compareTo returns 0 only for an exact, case-sensitive match, so "hale" or "HALE
        		// " is left unchanged.
        		if (DEVICE_NAMES[i].compareTo("HALE") == 0)
        		{
        			DEVICE_NAMES[i] = "DESTROYED";
        			break;
        		}
        	}
        }
        
        enableVehicleDistanceReport = baseContext.getResources().getBoolean(R.bool.enable_vehicle_distance_report);
        Log.d(TAG, "enableVehicleDistanceReport: " + getEnableVehicleDistanceReport());
        
        // Two separate advertisement timeouts are read as integers; each getter returns its own
        // value unchanged.
        advertisementTimeout = baseContext.getResources().getInteger(R.integer.advertisement_timeout);
        Log.d(TAG, "advertisementTimeout: " + getAdvertisementTimeout());
        
        advertDisplayTimeout = baseContext.getResources().getInteger(R.integer.advert_display_timeout);
        Log.d(TAG, "advertDisplayTimeout: " + getAdvertDisplayTimeout());
        
        // The discount and the delay are plain integers stored with no range check.
        tripFareDiscount = baseContext.getResources().getInteger(R.integer.trip_fare_discount);
        Log.d(TAG, "tripFareDiscount: " + getTripFareDiscount());
        
        tripFareDelay = baseContext.getResources().getInteger(R.integer.trip_fare_delay);
        Log.d(TAG, "tripFareDelay: " + getTripFareDelay());
        
        targetPendingTimeEstimation = baseContext.getResources().getBoolean(R.bool.target_pending_time_estimation);
        Log.d(TAG, "targetPendingTimeEstimation: " + getTargetPendingTimeEstimation());
        
        enableSmsToCallCenter = baseContext.getResources().getBoolean(R.bool.enable_sms_to_call_center);
        Log.d(TAG, "enableSmsToCallCenter: " + getEnableSmsToCallCenter());
        
        // Both SMS option flags are read whatever enableSmsToCallCenter and enableSmsToClient
        // hold; none of the four getters checks another.
        editableSms = baseContext.getResources().getBoolean(R.bool.editable_sms);
        Log.d(TAG, "editableSms: " + getEditableSms());
        
        predefinedSms = baseContext.getResources().getBoolean(R.bool.predefined_sms);
        Log.d(TAG, "predefinedSms: " + getPredefinedSms());
        
        enableSmsToClient = baseContext.getResources().getBoolean(R.bool.enable_sms_to_client);
        Log.d(TAG, "enableSmsToClient: " + getEnableSmsToClient());
        
        enableTripFareDisplay = baseContext.getResources().getBoolean(R.bool.enable_trip_fare_display);
        Log.d(TAG, "enableTripFareDisplay: " + getEnableTripFareDisplay());
        
        hideNoCustomerButton = baseContext.getResources().getBoolean(R.bool.hide_no_customer_button);
        Log.d(TAG, "hideNoCustomerButton: " + getHideNoCustomerButton());
        
        hideCancelCustomerButton = baseContext.getResources().getBoolean(R.bool.hide_cancel_customer_button);
        Log.d(TAG, "hideCancelCustomerButton: " + getHideCancelCustomerButton());
        
        enableCustomerInReservation = baseContext.getResources().getBoolean(R.bool.enable_customer_in_reservation);
        Log.d(TAG, "enableCustomerInReservation: " + getEnableCustomerInReservation());
        
        // Read independently of enableCustomerInReservation; the timer getter does not require
        // that flag.
        enableCustomerInReservationTimer = baseContext.getResources().getBoolean(R.bool.enable_customer_in_reservation_timer);
        Log.d(TAG, "enableCustomerInReservationTimer: " + getEnableCustomerInReservationTimer());
        
        softwareTaximeterTripReport = baseContext.getResources().getBoolean(R.bool.software_taximeter_trip_report);
        Log.d(TAG, "softwareTaximeterTripReport: " + getSoftwareTaximeterTripReport());
        
        extendedOrderFormPrint = baseContext.getResources().getBoolean(R.bool.extended_order_form_print);
        Log.d(TAG, "extendedOrderFormPrint: " + getExtendedOrderFormPrintEnabled());
        
        enableTimerDesc = baseContext.getResources().getBoolean(R.bool.enable_timer_desc);
        Log.d(TAG, "enableTimerDesc: " + getEnableTimerDesc());
        
        forceScreenOn = baseContext.getResources().getBoolean(R.bool.force_screen_on);
        Log.d(TAG, "forceScreenOn: " + getForceScreenOn());
        
        enableHelp = baseContext.getResources().getBoolean(R.bool.enable_help);
        Log.d(TAG, "enableHelp: " + getEnableHelp());

        // The getters for these three fields carry different names (getEnableUnitIdDisplay,
        // getEnableBatteryDisplay, getEnableCallButton) but return the fields unchanged.
        enableUnitId = baseContext.getResources().getBoolean(R.bool.enable_unit_id_display);
        Log.d(TAG, "enableUnitId: " + getEnableUnitIdDisplay());

        enableBattery = baseContext.getResources().getBoolean(R.bool.enable_battery_display);
        Log.d(TAG, "enableBattery: " + getEnableBatteryDisplay());
        
        enableCall = baseContext.getResources().getBoolean(R.bool.enable_call_display);
        Log.d(TAG, "enableCall: " + getEnableCallButton());
        
        disableVoucherAndOrderFormSelection = baseContext.getResources().getBoolean(R.bool.disable_voucher_order_form_selection);
        Log.d(TAG, "disableVoucherAndOrderFormSelection: " + getDisableVoucherAndOrderFormSelection());
        
        hideAtLocationButton = baseContext.getResources().getBoolean(R.bool.hide_at_location_button);
        Log.d(TAG, "hideAtLocationButton: " + getHideAtLocationButton());
        
        showStartRideManualButton = baseContext.getResources().getBoolean(R.bool.show_start_ride_manual_button);
        Log.d(TAG, "showStartRideManualButton: " + getShowStartRideManualButton());
                
        disableTimerWhenDriverAtLocation = baseContext.getResources().getBoolean(R.bool.disable_timer_when_driver_at_location);
        Log.d(TAG, "disableTimerWhenDriverAtLocation: " + getDisableTimerWhenDriverAtLocation());

        hideCompanyOrderLabel = baseContext.getResources().getBoolean(R.bool.hide_company_order_label);
        Log.d(TAG, "hideCompanyOrderLabel: " + getHideCompanyOrderLabel());

        enableDriverInfoMap =baseContext.getResources().getBoolean(R.bool.enable_driver_info_map);
        Log.d(TAG, "enableDriverInfoMap: " + getEnableDriverInfoMap());
        
        // Read independently of enableDriverInfoMap; getEnableDriverInfoMapNumbers does not check
        // the map flag.
        enableDriverInfoMapNumbers =baseContext.getResources().getBoolean(R.bool.enable_driver_info_map_numbers);
        Log.d(TAG, "enableDriverInfoMapNumbers: " + getEnableDriverInfoMapNumbers());
        
        enableFiscalOfflineMode =baseContext.getResources().getBoolean(R.bool.enable_fiscal_offline_mode);
        Log.d(TAG, "enableFiscalOfflineMode: " + getEnableFiscalOfflineMode());
        
        // Stored as a raw integer; the mapping from number to id type is not defined here.
        deviceIdType = baseContext.getResources().getInteger(R.integer.device_id_type);
        Log.d(TAG, "deviceIdType: " + getDeviceIdType());
        
        enableAccessPointDisabledNotification = baseContext.getResources().getBoolean(R.bool.access_point_disabled_notification);
        Log.d(TAG, "enableAccessPointDisabledNotification: " + getEnableAccessPointDisabledNotification());
        
        enableAutomaticAccessPoint = baseContext.getResources().getBoolean(R.bool.enable_automatic_access_point);
        Log.d(TAG, "enableAutomaticAccessPoint: " + getEnableAutomaticAccessPoint());
        
        // The company name is a string read whatever enableAutomaticAccessPoint holds, and it is
        // logged in full.
        automaticAccessPointCompanyName = baseContext.getResources().getString(R.string.automatic_access_point_company_name);
        Log.d(TAG, "automaticAccessPointCompanyName: " + getAutomaticAccessPointCompanyName());
        
        enableAutomaticAccessPointEncryption = baseContext.getResources().getBoolean(R.bool.enable_access_point_encryption);
        Log.d(TAG, "enableAutomaticAccessPointEncryption: " + getEnableAutomaticAccessPointEncryption());
        
        enableLockFiscalManualInput = baseContext.getResources().getBoolean(R.bool.lock_fiscal_manual_input);
        Log.d(TAG, "enableLockFiscalManualInput: " + getEnableLockFiscalManualInput());
        
        enableAllFiscalDuplicatesPrinting = baseContext.getResources().getBoolean(R.bool.enable_all_fiscal_duplicates_printing);
        Log.d(TAG, "enableAllFiscalDuplicatesPrinting: " + getEnableAllFiscalDuplicatesPrinting());
        
        enableStandLoggedUnitsDisplay = baseContext.getResources().getBoolean(R.bool.enable_stand_logged_units_display);
        Log.d(TAG, "enableStandLoggedUnitsDisplay: " + getEnableStandLoggedUnitsDisplay());
        
        // The update host is a separate string from the hosts read at the top and is logged after
        // the fiscal and access point settings.
        updateHost = baseContext.getResources().getString(R.string.update_host);
        Log.d(TAG, "updateHost: " + getUpdateHost());
        
        displayDispatchTypeColorForPendingTarget = baseContext.getResources().getBoolean(R.bool.display_dispatch_type_color_for_pending_target);
        Log.d(TAG, "displayDispatchTypeColorForPendingTarget: " + getDisplayDispatchTypeColorForPendingTarget());
        
        forceSoundToMax = baseContext.getResources().getBoolean(R.bool.force_sound_to_max);
        Log.d(TAG, "forceSoundToMax: " + getForceSoundToMax());
                
        customerPhoneNumberCallEnabled = baseContext.getResources().getBoolean(R.bool.customer_phone_number_call_enabled);
        Log.d(TAG, "customerPhoneNumberCallEnabled: " + getCustomerPhoneNumberCallEnabled());
        
        enableMultiplePauseStates = baseContext.getResources().getBoolean(R.bool.enable_multiple_pause_states);
        Log.d(TAG, "enableMultiplePauseStates: " + getEnableMultiplePauseStates());
        
        enableLocationUpdate = baseContext.getResources().getBoolean(R.bool.enable_location_update);
        Log.d(TAG, "enableLocationUpdate: " + getEnableLocationUpdate());
        
        enableDialogsFragmentsDuringRide = baseContext.getResources().getBoolean(R.bool.enable_dialogs_fragments_during_ride);
        Log.d(TAG, "enableDialogsFragmentsDuringRide: " + getEnableDialogsFragmentsDuringRide());
        
        enableMultipleCustomerPerVehicle = baseContext.getResources().getBoolean(R.bool.enable_multiple_customers_per_vehicle);
        Log.d(TAG, "enableMultipleCustomerPerVehicle: " + getEnableMultipleCustomerPerVehicle());
        
        enableAuctionRejectable = baseContext.getResources().getBoolean(R.bool.enable_auction_rejectable);
        Log.d(TAG, "enableAuctionRejectable: " + getEnableAuctionRejectable());
        
        enableMessagingAutoCloseAfterDelay = baseContext.getResources().getBoolean(R.bool.enable_messaging_auto_closes_after_delay);
        Log.d(TAG, "enableMessagingAutoCloseAfterDelay: " + getEnableMessagingAutoCloseAfterDelay());
        
        // Read whether or not auto-close is enabled; getMessagingAutoCloseDelay returns it as an
        // int.
        messagingAutoCloseDelay = baseContext.getResources().getInteger(R.integer.messaging_auto_close_delay);
        Log.d(TAG, "messagingAutoCloseDelay: " + getMessagingAutoCloseDelay());
        
        enableRejectTargetWithLongPress = baseContext.getResources().getBoolean(R.bool.enable_reject_target_with_long_press);
        Log.d(TAG, "enableRejectTargetWithLongPress: " + getEnableRejectTargetWithLongPress());
        
        // The resource zone_announce_extended_with_times maps to
        // extendZoneAnnounceWithEstimatedTime, which its getter returns unchanged.
        extendZoneAnnounceWithEstimatedTime = baseContext.getResources().getBoolean(R.bool.zone_announce_extended_with_times);
        Log.d(TAG, "extendZoneAnnounceWithEstimatedTime: " + getExtendZoneAnnounceWithEstimatedTime());
        
        enableRequestLogout = baseContext.getResources().getBoolean(R.bool.enable_request_logout);
        Log.d(TAG, "enableRequestLogout: " + getEnableRequestLogout());
        
        enableRequestStreetPickup = baseContext.getResources().getBoolean(R.bool.enable_request_street_pickup);
        Log.d(TAG, "enableRequestStreetPickup: " + getEnableRequestStreetPickup());
        
        enableRequestPause = baseContext.getResources().getBoolean(R.bool.enable_request_pause);
        Log.d(TAG, "enableRequestPause: " + getEnableRequestPause());
        
        enableEndShiftDialogDistance = baseContext.getResources().getBoolean(R.bool.enable_end_shift_dialog_enter_distance);
        Log.d(TAG, "enableEndShiftDialogDistance: " + getEnableEndShiftDialogDistance());
        
        hideRefuseButton = baseContext.getResources().getBoolean(R.bool.hide_refuse_button);
        Log.d(TAG, "hide_refuse_button: " + getHideRefuseButton());
        
        hideAuctionTick = baseContext.getResources().getBoolean(R.bool.hide_auction_tick);
        Log.d(TAG, "hide_auction_tick:" + getHideAuctionTick());
        
        // The tariff 3 fees and hours above are read whatever this flag holds, so they are loaded
        // even when it is false.
        useThreeTariffSystem = baseContext.getResources().getBoolean(R.bool.use_three_tariff_system);
        Log.d(TAG, "use_three_tariff_system:" + getUseThreeTariffSystem());
        		
        displayNumberOfCustomersDrivingToTarget = baseContext.getResources().getBoolean(R.bool.display_number_of_customers_driving_to_target);
        Log.d(TAG, "display_number_of_customers_driving_to_target" + getDisplayNumberOfCustomersDrivingToTarget());
        
        enablePriceEditing = baseContext.getResources().getBoolean(R.bool.enable_price_editing);
        Log.d(TAG, "enablePriceEditing: "+ getEnablePriceEditing());
        
        enableDriverDispatchTypeChanging = baseContext.getResources().getBoolean(R.bool.enable_driver_dispatch_type_changing);
        Log.d(TAG, "enableDriverDispatchTypeChanging: "+ getEnableDriverDispatchTypeChanging());
        
        useWebHelp = baseContext.getResources().getBoolean(R.bool.use_web_help);
        Log.d(TAG, "useWebHelp: "+ getUseWebHelp());
        
        requestFocusOnEnterTaxiFare = baseContext.getResources().getBoolean(R.bool.request_focus_on_enter_taxi_fare);
        Log.d(TAG, "requestFocusOnEnterTaxiFare" + getRequestFocusOnEnterTaxiFare());
        
        enablePaymentFinishedConfirmationDialog = baseContext.getResources().getBoolean(R.bool.enable_payment_finished_confirmation_dialog);
        Log.d(TAG, "enablePaymentFinishedConfirmationDialog" + getEnablePaymentFinishedConfirmationDialog());
              
        stayInBackgroundIfMposOpened = baseContext.getResources().getBoolean(R.bool.stay_in_background_if_mpos_opened);
        Log.d(TAG, "enablePaymentFinishedConfirmationDialog" + getStayInBackgroundIfMposOpened());
        
        enableActionBarIcon = baseContext.getResources().getBoolean(R.bool.enable_action_bar_icon);
        Log.d(TAG, "enableActionBarIcon" + getEnableActionBarIcon());

        useCustomActionBarTitleText = baseContext.getResources().getBoolean(R.bool.use_custom_action_bar_title_text);
        Log.d(TAG, "useCustomActionBarTitleText" + getUseCustomActionBarTitleText());

        enableIntervention = baseContext.getResources().getBoolean(R.bool.enable_intervention);
        Log.d(TAG, "enableIntervention" + getEnableIntervention());

        enableDriverCategoriesSettings = baseContext.getResources().getBoolean(R.bool.enable_driver_categories_settings);
        Log.d(TAG, "enableDriverCategoriesSettings" + getEnableDriverCategoriesSettings());
        
        enableNewAuctionDisplay = baseContext.getResources().getBoolean(R.bool.enable_new_auction_display);
        Log.d(TAG, "enableNewAuctionDisplay" + getEnableNewAuctionDisplay());
        
        simpleStandRegistration = baseContext.getResources().getBoolean(R.bool.simple_stand_registration);
        Log.d(TAG, "simpleStandRegistration" + getSimpleStandRegistration());
        
        reopenAuctionDialogOnTargetRefused = baseContext.getResources().getBoolean(R.bool.reopen_auction_dialog_on_target_refused);
        Log.d(TAG, "reopenAuctionDialogOnTargetRefused" + getReopenAuctionDialogOnTargetRefused());
        
        openTaxiFareDialogFromTaximeter = baseContext.getResources().getBoolean(R.bool.open_taxi_fare_dialog_from_taximeter);
        Log.d(TAG, "openTaxiFareDialogFromTaximeter: " + getOpenTaxiFareDialogFromTaximeter());
        
        openTaxiFareDialogOnTaximeterForHireSignal = baseContext.getResources().getBoolean(R.bool.open_taxi_fare_dialog_on_taximeter_forhire_signal);
        Log.d(TAG, "openTaxiFareDialogOnTaximeterForHireSignal: " + getOpenTaxiFareDialogOnTaximeterForHireSignal());
        
        enableCancelCustomerInReservation = baseContext.getResources().getBoolean(R.bool.enable_cancel_customer_in_reservation);
        Log.d(TAG, "enableCancelCustomerInReservation: " + getEnableCancelCustomerInReservation());
        
        enableAcceptTargetDialog = baseContext.getResources().getBoolean(R.bool.enable_accept_target_dialog);
        Log.d(TAG, "enableAcceptTargetDialog: " + getEnableAcceptTargetDialog());
        
        enableReady2Wash = baseContext.getResources().getBoolean(R.bool.enable_ready2wash);
        Log.d(TAG, "enableReady2Wash: " + getEnableReady2Wash());
        
        // The whole string array is stored as getStringArray returned it, and getDriverDelayTimes
        // hands out that same reference. A caller writing into the array changes the value every
        // other caller sees.
        driverDelayTimes = baseContext.getResources().getStringArray(R.array.driver_delay_times);
        Log.d(TAG, "driverDelayTimes: " + getDriverDelayTimes());
        
        // Read after the array and not used to decide whether the array is loaded; the array is
        // read either way.
        useCustomDriverDelayTimes = baseContext.getResources().getBoolean(R.bool.use_custom_driver_delay_times);
        Log.d(TAG, "useCustomDriverDelayTimes: " + getUseCustomDriverDelayTimes());
        
        enableIPayRs = baseContext.getResources().getBoolean(R.bool.enable_ipay_rs);
        Log.d(TAG, "enableIPayRs: " + getEnableIPayRs());
        
        enable_cancel_invoice_button = baseContext.getResources().getBoolean(R.bool.enable_cancel_invoice_button);
        Log.d(TAG, "enable_cancel_invoice_button: " + getEnableCancelInvoiceButton());
        
        checkForIncompatibleApps  = baseContext.getResources().getBoolean(R.bool.check_for_incompatible_apps);
        Log.d(TAG, "checkForIncompatibleApps: " + getCheckForIncompatibleApps());
        
        showMapWhileDrivingToTarget = baseContext.getResources().getBoolean(R.bool.show_map_while_driving_to_target);
        Log.d(TAG, "showMapWhileDrivingToTarget: " + getShowMapWhileDrivingToTarget());
        
        // The last value read. A resource failure at any earlier line skips this and every read
        // between that line and here.
        oldAdvertisementFragment = baseContext.getResources().getBoolean(R.bool.old_advertisement_fragment);
        Log.d(TAG, "oldAdvertismentFragment" + getOldAdvertisementFragment());
	}

	public static boolean getOldAdvertisementFragment(){
		return oldAdvertisementFragment;
	}

	/**
	 * Returns the raw flag. It does not require enableAddressAnnounce, unlike getForceZoneAnnounce
	 * with its enable flag.
	 */
	public static boolean getForceAddressAnnounce(){
		return forceAddressAnnounce;
	}

	public static boolean getEnableIPayRs(){
		return enableIPayRs;
	}

	public static String getHost(){
		return host;
	}

	/**
	 * Returns the port as the string read from resources; no parsing happens here.
	 */
	public static String getPort(){
		return port;
	}

	public static String getGoogleApiKeys(){
		return googleApiKeys;
	}

	public static String getGoogleSearchLanguage(){
		return googleSearchLanguage;
	}

	public static boolean getEnableTestingOnWiFi(){
		return enableTestingOnWiFi;
	}

	public static boolean getEnableNavigation(){
		return enableNavigation;
	}

	public static boolean getEnableStandInfoList(){
		return enableStandInfoList;
	}

	public static boolean getEnableZoneInfoList(){
		return enableZoneInfoList;
	}

	public static boolean getUseShortZoneInfoList(){
		return useShortZoneInfoList;
	}

	public static boolean getEnableMessaging(){
		return enableMessaging;
	}

	public static boolean getEnableTaxiMeterUnpluggedNotification(){
		return enableTaxiMeterUnpluggedNotification;
	}

	public static boolean getEnableTaxiFareReport(){
		return enableTaxiFareReport;
	}

	public static boolean getEnableQueuePositionDisplay(){
		return enableQueuePositionDisplay;
	}

	public static boolean getEnableNoCustomerButtonDelay(){
		return enableNoCustomerButtonDelay;
	}

	public static int getNoCustomerButtonDelayTime(){
		return noCustomerButtonDelayTime;
	}

	public static int getTargetAcceptTimesCount(){
		return targetAcceptTimesCount;
	}

	public static boolean getShowLastOrdersStatusText(){
		return showLastOrdersStatusText;
	}

	public static boolean getDisableAuctionListOpeningIfSelectingZones(){
		return disableAuctionListOpeningIfSelectingZones;
	}

	public static boolean getDisableAuctionListOpeningIfTargetHistoryIsOpen(){
		return disableAuctionListOpeningIfTargetHistoryIsOpen;
	}

	public static boolean getDisableAuctionListOpeningIfStandInfoIsOpen(){
		return disableAuctionListOpeningIfStandInfoIsOpen;
	}

	public static boolean getDisableAuctionListOpeningIfStandSignUpOpen(){
		return disableAuctionListOpeningIfStandSignUpIsOpen;
	}

	public static boolean getKeepLastOrdersDialogOpenedOnNewPendingTarget(){
		return keepLastOrdersDialogOpenedOnNewPendingTarget;
	}

	public static boolean getKeepStandInfoDialogOpenedOnNewPendingTarget(){
		return keepStandInfoDialogOpenedOnNewPendingTarget;
	}

	public static boolean getKeepStandSignUpDialogOpenedOnNewPendingTarget(){
		return keepStandSignUpDialogOpenedOnNewPendingTarget;
	}

	public static boolean getKeepAuctionDialogOpenedOnNewPendingTarget(){
		return keepAuctionDialogOpenedOnNewPendingTarget;
	}

	public static String getGsmPredefinedNumber(){
		return gsmPredefinedNumber;
	}

	public static boolean getEnableQrScan(){
		return enableQrScan;
	}

	public static String getImrHost(){
		return imrHost;
	}

	public static int getImrPort(){
		return imrPort;
	}

	/**
	 * Returns the full password, even though initialize() masks it in the log.
	 */
	public static String getImrPass(){
		return imrPass;
	}

	public static boolean getMuteButtonVisible(){
		return muteButtonVisible;
	}

	public static boolean getEnableStandLoggedUnitsDisplay(){
		return enableStandLoggedUnitsDisplay;
	}

	public static boolean getEnableAllFiscalDuplicatesPrinting(){
		return enableAllFiscalDuplicatesPrinting;
	}

	public static boolean getEnableAccessPointDisabledNotification(){
		return enableAccessPointDisabledNotification;
	}

	public static boolean getEnableLockFiscalManualInput(){
		return enableLockFiscalManualInput;
	}

	public static int getDeviceIdType(){
		return deviceIdType;
	}

	public static boolean getEnableAutomaticAccessPoint(){
		return enableAutomaticAccessPoint;
	}

	public static String getAutomaticAccessPointCompanyName(){
		return automaticAccessPointCompanyName;
	}

	public static boolean getEnableAutomaticAccessPointEncryption(){
		return enableAutomaticAccessPointEncryption;
	}

	public static boolean getEnableDriverInfoMap(){
		return enableDriverInfoMap;
	}

	public static boolean getEnableDriverInfoMapNumbers(){
		return enableDriverInfoMapNumbers;
	}

	public static boolean getEnableFiscalOfflineMode(){
		return enableFiscalOfflineMode;
	}

	public static boolean getHideCompanyOrderLabel(){
		return hideCompanyOrderLabel;
	}

	public static boolean getDisableTimerWhenDriverAtLocation(){
		return disableTimerWhenDriverAtLocation;
	}

	public static boolean getShowStartRideManualButton(){
		return showStartRideManualButton;
	}

	public static boolean getHideAtLocationButton(){
		return hideAtLocationButton;
	}

	public static int getCompanyId(){
		return companyId;
	}

	public static String getAdvertisementHost(){
		return advertisementHost;
	}

	public static String getAdvertisementHostIProm(){
		return advertisementHostIprom;
	}

	public static boolean getEnableFuelReport(){
		return enableFuelReport;
	}

	public static int getConnectionMode(){
		return connectionMode;
	}

	/**
	 * Returns the value parsed with Long.parseLong in initialize(); before that runs, it is
	 * whatever the inherited field held.
	 */
	public static long getUnpluggedMaxTime(){
		return unpluggedMaxTime;
	}

	/**
	 * True only when both enableDebug and swapUsbMode are true. Because initialize() sets
	 * enableDebug to false, this returns false while that stays so.
	 */
	public static boolean getSwapUsbMode(){
		return enableDebug && swapUsbMode;
	}

	public static boolean getEnableDebug(){
		return enableDebug;
	}

	public static int getUpdateCycleTime(){
		return updateCycleTime;
	}

	/**
	 * Returns the path without a trailing slash, for example /data/files/AndroidTaxi/log, or the
	 * inherited value if initialize() has not run.
	 */
	public static String getLoggingfolder(){
		return loggingFolder;
	}

	public static boolean getEnableLocalLogging(){
		return enableLocalLogging;
	}

	public static boolean getEnablePanicButton(){
		return enablePanicButton;
	}

	public static boolean getEnableStandRegistration(){
		return enableStandRegistration;
	}

	public static boolean getEnableZoneAnnounce(){
		return enableZoneAnnounce;
	}

	public static boolean getEnableAddressAnnounce(){
		return enableAddressAnnounce;
	}

	/**
	 * Example: enableZoneAnnounce false and forceZoneAnnounce true returns false; both true
	 * returns true.
	 */
	public static boolean getForceZoneAnnounce(){
		return enableZoneAnnounce && forceZoneAnnounce;
	}

	public static boolean getEnableTimeEstimation(){
		return enableTimeEstimation;
	}

	/**
	 * Requires enableTimeEstimation as well. With estimation disabled, the force setting is
	 * reported as false.
	 */
	public static boolean getForceTimeEstimation(){
		return enableTimeEstimation && forceTimeEstimation;
	}

	public static boolean getUseCommunicationBuffering(){
		return useCommunicationBuffering;
	}

	/**
	 * The value was read as an int resource and is widened to long here, so it never exceeds the
	 * int range.
	 */
	public static long getLocationUpdateInterval(){
		return locationUpdateInterval;
	}

	public static long getReconnectionInterval(){
		return reconnectionInterval;
	}

	public static boolean getEnableLastOrdersList(){
		return enableLastOrdersList;
	}

	public static boolean getOrdersListShowDeletedOrders(){
		return ordersListShowDeletedOrders;
	}

	public static boolean getForceBluetoothConnection(){
		return forceBluetoothConnection;
	}

	public static boolean getPanCustomAddress(){
		return panCustomAddress;
	}

	public static boolean getEnableAuction(){
		return enableAuction;
	}

	public static boolean getEnableThemeChange(){
		return enableThemeChange;
	}

	/**
	 * Requires enableAuction, so turning the auction off hides time selectability even when its
	 * own resource is true.
	 */
	public static boolean getAuctionTimeSelectable(){
		return enableAuction && auctionTimeSelectable;
	}

	public static boolean getEnableAuctionTimeDefaultSelection(){
		return enableAuctionTimeDefaultSelection;
	}

	public static boolean getEnableEndRideConfirmation(){
		return enableEndRideConfirmation;
	}

	public static boolean getEnableHelp(){
		return enableHelp;
	}

	public static boolean getEnableUnitIdDisplay(){
		return enableUnitId;
	}

	public static boolean getEnableBatteryDisplay(){
		return enableBattery;
	}

	public static boolean getEnableCallButton(){
		return enableCall;
	}

	public static boolean getEnableCancelCustomerReason(){
		return enableCancelCustomerReason;
	}

	public static boolean getEnableTaximeterManualSwitch(){
		return enableTaximeterManualSwitch;
	}

	public static boolean getMobileDispatch(){
		return enableMobileDispatch;
	}

	public static boolean getEnablePickupTimeEstimation(){
		return enablePickupTimeEstimation;
	}

	public static boolean getEnableDelayTimeEstimation(){
		return enableDelayTimeEstimation;
	}

	public static boolean getEnableCustomerHandled(){
		return enableCustomerHandled;
	}

	/**
	 * Requires enablePanicButton. Example: persistent true with the panic button disabled returns
	 * false.
	 */
	public static boolean getPersistentPanicButton(){
		return enablePanicButton && persistentPanicButton;
	}

	public static boolean getEnableNewCabOrder(){
		return enableNewCabOrder;
	}

	public static boolean getEnableNewCabOrderWhenDriving(){
		return enableNewCabOrderWhenDriving;
	}

	public static boolean getEnableDriverList(){
		return enableDriverList;
	}

	public static boolean getEnableTypeOfPayment(){
		return enableTypeOfPayment;
	}

	public static boolean getEnablePreferedTariff(){
		return enablePreferedTariff;
	}

	public static boolean getEnableImr(){
		return enableImr;
	}

	public static int getImrMode(){
		return imrMode;
	}

	/**
	 * Appends "ui" directly, with no separator. A logging folder of /data/files/AndroidTaxi/log
	 * gives /data/files/AndroidTaxi/logui, a sibling directory rather than a subfolder.
	 */
	public static String getLoggingfolderFrontend(){
		return getLoggingfolder() + "ui";
	}

	public static boolean getEnableCustomerDisplay(){
		return enableCustomerDisplay;
	}

	public static boolean getEnableCustomerPhoneDisplay(){
		return enableCustomerPhoneDisplay;
	}

	public static boolean getCustomerPhoneDisplayOnlyLastThreeDigits(){
		return customerPhoneDisplayOnlyLastThreeDigits;
	}

	public static boolean getEnablePassengerDisplay(){
		return enablePassengerDisplay;
	}

	public static boolean getEnablePassengerPhoneDisplay(){
		return enablePassengerPhoneDisplay;
	}

	public static boolean getPassengerPhoneDisplayOnlyLastThreeDigits(){
		return passengerPhoneDisplayOnlyLastThreeDigits;
	}

	public static boolean getEnableCancelCustomerButtonDelay(){
		return enableCancelCustomerButtonDelay;
	}

	/**
	 * The delay was read as an int resource and is returned widened to long.
	 */
	public static long getCancelCustomerButtonDelay(){
		return cancelCustomerButtonDelay;
	}

	public static boolean getHideTargetPendingData(){
		return hideTargetPendingData;
	}

	public static boolean getEnableAdverts(){
		return enableAdverts;
	}

	public static boolean getEnableSoftwareTaximeter(){
		return enableSoftwareTaximeter;
	}

	public static boolean getEnableSipClient(){
		return enableSipClient;
	}

	public static boolean getEnableTripInfo(){
		return enableTripInfo;
	}

	public static String getCurrency(){
		return currency;
	}

	/**
	 * Returned as long although it was read with getInteger, so its range is that of an int.
	 */
	public static long getTargetAcceptanceTimer(){
		return targetAcceptanceTimer;
	}

	/**
	 * These fee getters return int resources widened to long; the unit and scale are whatever the
	 * resources hold.
	 */
	public static long getSoftwareTaximeterFeeStartingTariff1(){
		return softwareTaximeterFeeStartingTariff1;
	}

	public static long getSoftwareTaximeterFeeStartingTariff2(){
		return softwareTaximeterFeeStartingTariff2;
	}

	public static long getSoftwareTaximeterFeeStartingTariff3(){
		return softwareTaximeterFeeStartingTariff3;
	}

	public static long getSoftwareTaximeterFeePerKilometerTariff1(){
		return softwareTaximeterFeePerKilometerTariff1;
	}

	public static long getSoftwareTaximeterFeePerKilometerTariff2(){
		return softwareTaximeterFeePerKilometerTariff2;
	}

	public static long getSoftwareTaximeterFeePerKilometerTariff3(){
		return softwareTaximeterFeePerKilometerTariff3;
	}

	public static long getSoftwareTaximeterFeeWaitingPerHourTariff1(){
		return softwareTaximeterFeeWaitingPerHourTariff1;
	}

	public static long getSoftwareTaximeterFeeWaitingPerHourTariff2(){
		return softwareTaximeterFeeWaitingPerHourTariff2;
	}

	public static long getSoftwareTaximeterFeeWaitingPerHourTariff3(){
		return softwareTaximeterFeeWaitingPerHourTariff3;
	}

	/**
	 * Returns the increase exactly as stored, for example 20 for the 20% shown in the log; turning
	 * it into a multiplier is left to the caller.
	 */
	public static long getSoftwareTaximeterFeeTariff2Increase(){
		return softwareTaximeterFeeTariff2Increase;
	}

	/**
	 * Returns the hour exactly as stored, with no range check; the same holds for the other start
	 * and end hour getters.
	 */
	public static long getSoftwareTaximeterFeeTariff2StartHour(){
		return softwareTaximeterFeeTariff2StartHour;
	}

	public static long getSoftwareTaximeterFeeTariff2EndHour(){
		return softwareTaximeterFeeTariff2EndHour;
	}

	public static long getSoftwareTaximeterFeeTariff3StartHour(){
		return softwareTaximeterFeeTariff3StartHour;
	}

	public static long getSoftwareTaximeterFeeTariff3EndHour(){
		return softwareTaximeterFeeTariff3EndHour;
	}

	/**
	 * Returns the raw string; parsing into days is left to the caller.
	 */
	public static String getSoftwareTaximeterFeeTariff2WholeDayList(){
		return softwareTaximeterFeeTariff2WholeDayList;
	}

	public static int getAllowedScreenOrientation(){
		return screenOrientation;
	}

	public static long getSoftwareTaximeterFeePerKilometer2(){
		return softwareTaximeterFeePerKilometer2;
	}

	public static long getSoftwareTaximeterKilometer2Distance(){
		return softwareTaximeterKilometer2Distance;
	}

	public static long getSoftwareTaximeterFeeSlowPerHour(){
		return softwareTaximeterFeeSlowPerHour;
	}

	public static boolean getEnablePauseState(){
		return enablePauseState;
	}

	/**
	 * initialize() does not assign confirmJobAcceptDialog, so this returns whatever value the
	 * inherited field holds.
	 */
	public static boolean getConfirmJobAcceptDialog(){
		return confirmJobAcceptDialog;
	}

	public static boolean getEnableMoneta(){
		return enableMoneta;
	}

	public static int getKeepGpsAfterNoSignal(){
		return keepGpsAfterNoSignal;
	}

	public static boolean getEnablePredifinedTargetList(){
		return enablePredifinedTargetList;
	}

	public static boolean getDataWhenDriving(){
		return dataWhenDriving;
	}

	public static String getCallCenterLocationSearchLat(){
		return callCenterLocationSearchLat;
	}

	public static String getCallCenterLocationSearchLon(){
		return callCenterLocationSearchLon;
	}

	public static String getCallCenterLocationSearchRadius(){
		return callCenterLocationSearchRadius;
	}

	public static boolean getPttBottom(){
		return pttBottom;
	}

	public static int getPttTimeout(){
		return pttTimeout;
	}

	public static boolean getEnableFiscalRegister(){
		return enableFiscalRegister;
	}

	public static String getFiscalRegisterHost(){
		return fiscalRegisterHost;
	}

	public static String getFursHost(){
		return fursHost;
	}

	public static boolean getFursProductionEnvironment(){
		return fursProductionEnvironment;
	}

	public static boolean getEnableVehicleDistanceReport(){
		return enableVehicleDistanceReport;
	}

	/**
	 * Has no public modifier, so only classes in android.taxi.util can call it.
	 */
	static boolean getAppStartAtBoot(){
		return appStartAtBoot;
	}

	public static boolean getUseOldAdvertisements(){
		return useOldAdvertisements;
	}

	public static int getAdvertisementTimeout(){
		return advertisementTimeout;
	}

	public static int getAdvertDisplayTimeout(){
		return advertDisplayTimeout;
	}

	public static boolean getTargetPendingTimeEstimation(){
		return targetPendingTimeEstimation;
	}

	public static boolean getEnableSmsToCallCenter(){
		return enableSmsToCallCenter;
	}

	public static boolean getEnableSmsToClient(){
		return enableSmsToClient;
	}

	public static boolean getEditableSms(){
		return editableSms;
	}

	public static boolean getPredefinedSms(){
		return predefinedSms;
	}

	public static boolean getEnableTripFareDisplay(){
		return enableTripFareDisplay;
	}

	public static int getTripFareDiscount(){
		return tripFareDiscount;
	}

	public static int getTripFareDelay(){
		return tripFareDelay;
	}

	public static boolean getHideNoCustomerButton(){
		return hideNoCustomerButton;
	}

	public static boolean getHideCancelCustomerButton(){
		return hideCancelCustomerButton;
	}

	public static boolean getEnableCustomerInReservation(){
		return enableCustomerInReservation;
	}

	public static boolean getEnableCustomerInReservationTimer(){
		return enableCustomerInReservationTimer;
	}

	public static boolean getSoftwareTaximeterTripReport(){
		return softwareTaximeterTripReport;
	}

	public static boolean getExtendedOrderFormPrintEnabled(){
		return extendedOrderFormPrint;
	}

	public static boolean getEnableTimerDesc(){
		return enableTimerDesc;
	}

	public static boolean getForceScreenOn(){
		return forceScreenOn;
	}

	public static boolean getDisableVoucherAndOrderFormSelection(){
		return disableVoucherAndOrderFormSelection;
	}

	public static String getUpdateHost(){
		return updateHost;
	}

	public static boolean getDisplayDispatchTypeColorForPendingTarget(){
		return displayDispatchTypeColorForPendingTarget;
	}

	public static boolean getForceSoundToMax(){
		return forceSoundToMax;
	}

	public static boolean getCustomerPhoneNumberCallEnabled(){
		return customerPhoneNumberCallEnabled;
	}

	public static boolean getEnableMultiplePauseStates(){
		return enableMultiplePauseStates;
	}

	public static boolean getEnableLocationUpdate(){
		return enableLocationUpdate;
	}

	public static boolean getEnableDialogsFragmentsDuringRide(){
		return enableDialogsFragmentsDuringRide;
	}

	public static boolean getEnableMultipleCustomerPerVehicle(){
		return enableMultipleCustomerPerVehicle;
	}

	public static boolean getEnableAuctionRejectable(){
		return enableAuctionRejectable;
	}

	public static boolean getEnableMessagingAutoCloseAfterDelay(){
		return enableMessagingAutoCloseAfterDelay;
	}

	public static int getMessagingAutoCloseDelay(){
		return messagingAutoCloseDelay;
	}

	public static boolean getEnableRejectTargetWithLongPress(){
		return enableRejectTargetWithLongPress;
	}

	public static boolean getExtendZoneAnnounceWithEstimatedTime(){
		return extendZoneAnnounceWithEstimatedTime;
	}

	public static boolean getEnableRequestStreetPickup(){
		return enableRequestStreetPickup;
	}

	public static boolean getEnableRequestLogout(){
		return enableRequestLogout;
	}

	public static boolean getEnableRequestPause(){
		return enableRequestPause;
	}

	public static boolean getEnableGoogleLocationServices(){
		return enableGoogleLocationServices;
	}

	public static boolean getEnableEndShiftDialogDistance(){
		return enableEndShiftDialogDistance;
	}

	public static boolean getHideRefuseButton(){
		return hideRefuseButton;
	}

	public static boolean getHideAuctionTick(){
		return hideAuctionTick;
	}

	public static boolean getUseThreeTariffSystem(){
		return useThreeTariffSystem;
	}

	public static String getServiceHost(){
		return serviceHost;
	}

	public static boolean getDisplayNumberOfCustomersDrivingToTarget(){
		return displayNumberOfCustomersDrivingToTarget;
	}

	public static boolean getEnablePriceEditing(){
		return enablePriceEditing;
	}

	public static boolean getRequestFocusOnEnterTaxiFare(){
		return requestFocusOnEnterTaxiFare;
	}

	public static boolean getEnablePaymentFinishedConfirmationDialog(){
		return enablePaymentFinishedConfirmationDialog;
	}

	public static boolean getStayInBackgroundIfMposOpened(){
		return stayInBackgroundIfMposOpened;
	}

	public static boolean getEnableActionBarIcon(){
		return enableActionBarIcon;
	}

	public static boolean getUseCustomActionBarTitleText(){
		return useCustomActionBarTitleText;
	}

	public static boolean getEnableIntervention(){
		return enableIntervention;
	}

	public static boolean getEnableDriverCategoriesSettings(){
		return enableDriverCategoriesSettings;
	}

	public static boolean getReopenAuctionDialogOnTargetRefused(){
		return reopenAuctionDialogOnTargetRefused;
	}

	public static boolean getEnableCancelCustomerInReservation(){
		return enableCancelCustomerInReservation;
	}

	public static boolean getEnableDriverDispatchTypeChanging(){
		return enableDriverDispatchTypeChanging;
	}

	public static boolean getUseWebHelp(){
		return useWebHelp;
	}

	public static boolean getEnableNewAuctionDisplay(){
		return enableNewAuctionDisplay;
	}

	public static boolean getSimpleStandRegistration(){
		return simpleStandRegistration;
	}

	public static boolean getOpenTaxiFareDialogFromTaximeter(){
		return openTaxiFareDialogFromTaximeter;
	}

	public static boolean getOpenTaxiFareDialogOnTaximeterForHireSignal(){
		return openTaxiFareDialogOnTaximeterForHireSignal;
	}

	public static boolean getEnableAcceptTargetDialog(){
		return enableAcceptTargetDialog;
	}

	public static boolean getEnableReady2Wash(){
		return enableReady2Wash;
	}

	/**
	 * Returns the stored array itself, not a copy, so writes by a caller are seen by all later
	 * callers until initialize() runs again.
	 */
	public static String[] getDriverDelayTimes(){
		return driverDelayTimes;
	}

	public static boolean getUseCustomDriverDelayTimes(){
		return useCustomDriverDelayTimes;
	}

	/**
	 * Returns enable_cancel_invoice_button, the field initialize() fills from the resource of the
	 * same name.
	 */
	public static boolean getEnableCancelInvoiceButton(){
		return enable_cancel_invoice_button;
	}

	public static boolean getCheckForIncompatibleApps(){
		return checkForIncompatibleApps;
	}

	/**
	 * Returns the flag read in initialize(), or the inherited value if that has not run yet.
	 */
	public static boolean getShowMapWhileDrivingToTarget(){
		return showMapWhileDrivingToTarget;
	}
}
