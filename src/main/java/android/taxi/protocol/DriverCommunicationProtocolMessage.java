/*
 * Models the messages exchanged with the communication server, each as an inner subclass of one
 * base that holds a message type name and the device IMEI. Outgoing requests are built from an
 * IMEI plus fields set after construction, then rendered to text by jsonToSend, jsonToSendLog,
 * jsonToSendCancelOrder or a per-class method such as ToJsonString, mostly in a "$J{...}*" frame
 * with unquoted keys. Incoming replies are built from a parsed org.json JSONObject, and most
 * constructors copy keys into public fields while catching JSONException, so a missing key leaves
 * a default instead of failing. Every subclass is a non-static inner class, so creating one needs
 * an enclosing DriverCommunicationProtocolMessage instance, as in outer.new DCPMJob(json).
 */
package android.taxi.protocol;

import android.taxi.Target;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.FuelType;
import android.taxi.model.Tariff;
import android.taxi.model.ZoneStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: DriverCommunicationProtocolMessage
 * Description: Main class for generating json for communication server.
 * Extends: nothing
 */

public class DriverCommunicationProtocolMessage {

    /**
     * Message type names, which the subclasses store in messageType and the text builders write as
     * the msg value. They are static and not final, so all instances read the same current value.
     */
    public static String DCPM_STATE = "State";
    public static String DCPM_JOB_LIST = "JobList";
    public static String DCPM_JOB = "Job";
    public static String DCPM_JOB_DESTINATION = "JobDestination";
    public static String DCPM_SYSTEM_STATE = "SystemState";
    public static String DCPM_REQUEST_JOBS = "RequestJobs";
    public static String DCPM_START_PAUSE = "StartPause";
    public static String DCPM_LOGOUT_REQUEST = "LogoutRequest";
    public static String DCPM_LOGOUT_RESPONSE = "LogoutResponse";
    public static String DCPM_STREET_PICKUP_REQUEST = "StreetPickupRequest";
    public static String DCPM_STREET_PICKUP_RESPONSE = "StreetPickupResponse";
    public static String DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_REQUEST = "StreetPickupMultipleCustomersRequest";
    public static String DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE = "StreetPickupMultipleCustomersResponse";
    public static String DCPM_FUEL_TYPE_LIST = "FuelTypeList";
    public static String DCPM_PAUSE_REQUEST = "PauseRequest";
    public static String DCPM_PAUSE_RESPONSE = "PauseResponse";
    public static String DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_REQUEST = "MultipleCustomersChangeDestinationRequest";
    public static String DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE = "MultipleCustomersChangeDestinationResponse";
    public static String DCPM_MULTIPLE_CUSTOMERS_END_RIDE_REQUEST = "MultipleCustomersEndRideRequest";
    public static String DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE = "MultipleCustomersEndRideResponse";
    public static String DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_REQUEST = "MultipleCustomersNoCustomerRequest";
    public static String DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE = "MultipleCustomersNoCustomerResponse";
    public static String DCPM_MULTIPLE_CUSTOMERS_START_RIDE_REQUEST = "MultipleCustomersStartRideRequest";
    public static String DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE = "MultipleCustomersStartRideResponse";
    public static String DCPM_STAND_LOGGED_UNITS_REQUEST = "StandLoggedUnitsRequest";
    public static String DCPM_STAND_LOGGED_UNITS_RESPONSE = "StandLoggedUnitsResponse";
    public static String DCPM_REQUEST_FISCAL_UNLOCK_PASSWORD = "RequestFiscalUnlockPassword";
    public static String DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE = "FiscalUnlockPasswordResponse";
    public static String DCPM_REQUEST_DRIVER_MAP_DATA = "DriverMapDataRequest";
    public static String DCPM_DRIVER_MAP_DATA_RESPONSE = "DriverMapDataResponse";
    public static String DCPM_SEND_SMS_ON_DEMAND = "SendSMSOnDemand";
    public static String DCPM_SMS_ON_DEMAND_SENT = "SMSOnDemandWasSent";
    public static String DCPM_FISCAL_LOGIN = "FiscalLogin";
    public static String DCPM_CANCEL_ORDER = "CancelOrder";
    public static String DCPM_LOG_REQUEST = "LogRequest";
    public static String DCPM_REQUEST_PREDEFINED_SMS_LIST = "RequestPredefinedSmsList";
    public static String DCPM_PREDEFINED_SMS_LIST = "PredefinedSmsList";
    public static String DCPM_INVOICING_ISSUER_DETAILS = "InvoicingIssuerDetails";
    public static String DCPM_REQUEST_DRIVER_CLIENT_SMS_LIST = "RequestDriverClientSmsList";
    public static String DCPM_IPAY_GATEWAY = "IPayGateway";
    public static String DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE = "DriverClientSmsListResponse";
    public static String DCPM_SET_ZONE_DESTINATION_REQUEST = "ZoneDestinationRequest";
    public static String DCPM_SET_ZONE_DESTINATION_RESPONSE = "ZoneDestinationResponse";
    public static String DCPM_INTERVENTION_REQUEST = "InterventiontRequest";
    public static String DCPM_INTERVENTION_RESPONSE = "InterventionResponse";
    public static String DCPM_ZONE_INFO_REQUEST = "ZoneInfoRequest";
    public static String DCPM_ZONE_INFO_RESPONSE = "ZoneInfoResponse";
    public static String DCPM_DESTINATION_TARIFF_REQUEST = "DestinationTariffRequest";
    public static String DCPM_DESTINATION_TARIFF_RESPONSE = "DestinationTariffResponse";

    /**
     * Written verbatim as msg in every outgoing frame. It is null after the no-argument
     * constructor until a subclass assigns it.
     */
    public String messageType;
    /**
     * Device identifier written as the imei value. Constructors for incoming messages pass an
     * empty string here, because replies are matched by type rather than by device.
     */
    public String IMEI;


    /**
     * Leaves messageType and IMEI null. Subclasses that call this constructor assign messageType
     * right after. If IMEI is never set, string concatenation renders it as imei:"null".
     */
    public DriverCommunicationProtocolMessage() {
    }

    /**
     * Base frame with only type and device. For example, messageType "RequestJobs" and IMEI "123"
     * produce $J{msg:"RequestJobs",imei:"123"}*. Subclasses that need extra keys override this
     * method or supply a separately named method.
     */
    public String jsonToSend() {
        return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\"}*";
    }

    /**
     * Used by request subclasses to fix the type and device at construction. Reply subclasses pass
     * an empty IMEI.
     */
    public DriverCommunicationProtocolMessage(String p_messageType, String p_IMEI) {
        this.messageType = p_messageType;
        this.IMEI = p_IMEI;
    }

    /**
     * Free text payload. jsonToSendLog writes it quoted as status, and jsonToSendCancelOrder
     * writes it unquoted as id, so one field serves both formats.
     */
    public String statusLog;

    /**
     * For example, type "LogRequest", IMEI "123" and statusLog "idle" give
     * $J{msg:"LogRequest",imei:"123",status:"idle"}*.
     */
    public String jsonToSendLog() {
        return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\"," + "status:\""+statusLog+"\"}*";
    }
    public int id;

    /**
     * Reads the id value from statusLog, not from the id field, and writes it without quotes. The
     * text is therefore a bare number only when statusLog holds digits, which DCPMCancelOrder
     * arranges.
     */
    public String jsonToSendCancelOrder() {
        return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\"," + "id:" + statusLog + "}*";
    }

    /**
     * Three-argument form used by the log and cancel-order requests to fill statusLog at
     * construction.
     */
    public DriverCommunicationProtocolMessage(String p_messageType, String p_IMEI, String statusLog) {
        this.messageType = p_messageType;
        this.IMEI = p_IMEI;
        this.statusLog = statusLog;
    }

    /**
     * Cancel-order message. Its text comes from the inherited jsonToSendCancelOrder.
     */
    public class DCPMCancelOrder extends DriverCommunicationProtocolMessage{

        /**
         * Reads nothing from the JSON and sets only the type, with an empty IMEI.
         */
        public DCPMCancelOrder(JSONObject jsonO) {
            super(DCPM_CANCEL_ORDER, "");

        }
        /**
         * Concatenating with "" turns the order id into text for statusLog. For example, order_id
         * 42 stores "42", and jsonToSendCancelOrder then emits id:42.
         */
        public DCPMCancelOrder(String imei, int order_id) {
            super(DCPM_CANCEL_ORDER,imei,"" + order_id);


        }

    }

    /**
     * Incoming fiscal login notice carrying a unit id.
     */
    public class DCPMFiscalLogin extends DriverCommunicationProtocolMessage {
        public String unitIdFiscalLogin = "";

        public DCPMFiscalLogin(JSONObject jsonO) {
            // If "IdUnit" is absent, the stack trace is printed and unitIdFiscalLogin stays at its
            // initial empty string.
            super(DCPM_FISCAL_LOGIN, "");
            try {
                this.unitIdFiscalLogin = jsonO.getString("IdUnit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Status log message. The IMEI and status constructor is the one that yields a complete
     * jsonToSendLog frame.
     */
    public class DCPMLogRequest extends DriverCommunicationProtocolMessage{
        /**
         * Sets only the type. statusLog stays null, so jsonToSendLog would print status:"null".
         */
        public DCPMLogRequest(JSONObject jsonO) {
            super(DCPM_LOG_REQUEST, "");
        }

        public DCPMLogRequest(String imei, String statusLog) {
            super(DCPM_LOG_REQUEST,imei,statusLog);
        }

    }



    /**
     * Batch of SMS-on-demand jobs. The list starts empty and is never null after construction.
     */
    public class DCPMSendSMSOnDemandList extends DriverCommunicationProtocolMessage {
        public ArrayList<DCPMSMSOnDemand> list = new ArrayList<>();

        public DCPMSendSMSOnDemandList(JSONObject jsonO) {
            super();
            messageType = DCPM_SEND_SMS_ON_DEMAND;
            // optJSONArray returns null rather than throwing when "list" is missing or is not an
            // array.
            JSONArray jArr = jsonO.optJSONArray("list");
            DCPMSMSOnDemand dcpmsmsOnDemand;
            // Checking jArr for null in the loop condition makes a missing list end with zero
            // entries instead of failing.
            for (int i = 0; jArr != null && i < jArr.length(); i++) {
                // The try sits inside the loop, so an element that is not a JSON object is skipped
                // and the remaining elements are still parsed.
                try {
                    dcpmsmsOnDemand = new DCPMSMSOnDemand(jArr.getJSONObject(i));
                    list.add(dcpmsmsOnDemand);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Incoming reply carrying the raw messages array, left unparsed for the caller.
     */
    public class DCPMDriverClientSMSListResponse extends DriverCommunicationProtocolMessage {
        public JSONArray messages;

        public DCPMDriverClientSMSListResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE;
            try {
                // On a missing or non-array "messages" key the field is set to null, so callers
                // must check for null before iterating.
                messages = jsonO.getJSONArray("messages");
            } catch (JSONException e) {
                e.printStackTrace();
                messages = null;
            }
        }
    }


    /**
     * Requests a driver-client SMS list of a given type. The type id is package-private and is
     * fixed by the constructor.
     */
    public class DCPMRequestDriverClientSMSList extends DriverCommunicationProtocolMessage {
        int idMessageListType = 0;

        public DCPMRequestDriverClientSMSList(String imei, int idMessageListType) {
            super(DCPM_REQUEST_DRIVER_CLIENT_SMS_LIST, imei);
            this.idMessageListType = idMessageListType;

        }

        /**
         * Adds the list type as a quoted string. For example, IMEI "123" and type 3 give
         * $J{msg:"RequestDriverClientSmsList",imei:"123",idMessageType:"3"}*.
         */
        @Override
        public String jsonToSend() {
            return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\"," + "idMessageType:\"" + idMessageListType + "\"}*";
        }
    }

    /**
     * Plain request that uses the inherited jsonToSend frame with only type and IMEI.
     */
    public class DCPMRequestSMSList extends DriverCommunicationProtocolMessage {
        public DCPMRequestSMSList(String imei) {
            super(DCPM_REQUEST_PREDEFINED_SMS_LIST, imei);

        }
    }

    /**
     * Predefined SMS texts. sms stays null when "SMSList" is missing.
     */
    public class DCPMPredefinedSmsList extends DriverCommunicationProtocolMessage {
        public String[] sms;

        public DCPMPredefinedSmsList(JSONObject jsonO) {
            super(DCPM_PREDEFINED_SMS_LIST, "");
            JSONArray smsList = null;
            JSONObject sms_o = null;
            try {
                smsList = jsonO.getJSONArray("SMSList");
                // The array is sized before the loop. If element i fails, entries i and later stay
                // null while earlier ones keep their text.
                sms = new String[smsList.length()];
                for (int i = 0; i < smsList.length(); i++) {
                    sms_o = smsList.getJSONObject(i);
                    sms[i] = sms_o.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Invoicing issuer data. This constructor fills five of the seven fields and leaves
     * issuingDevice and issuingPremise null.
     */
    public class DCPMInvoicingIssuerDetails extends DriverCommunicationProtocolMessage {
        public String title;
        public String address;
        public String post;
        public String VATNumber;
        public String phone;
        public String issuingDevice;
        public String issuingPremise;

        public DCPMInvoicingIssuerDetails(JSONObject jsonO) {
            super(DCPM_INVOICING_ISSUER_DETAILS, "");
            try {

                // The reads run in this order inside one try. The first missing key stops the
                // rest, so a missing "title" leaves title, address, post and phone null while
                // VATNumber is already set.
                this.VATNumber = jsonO.getString("vat_number");
                this.title = jsonO.getString("title");
                this.address = jsonO.getString("address");
                this.post = jsonO.getString("post");
                this.phone = jsonO.getString("phone");

            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Job destination, used both as an outgoing request and as a parsed reply.
     */
    public class DCPMJobDestination extends DriverCommunicationProtocolMessage {
        public String address;
        public double latitude;
        public double longitude;

        /**
         * Outgoing form. Coordinates are plain doubles written by toJSONString.
         */
        public DCPMJobDestination(String imei, String address, double latitude, double longitude) {
            super(DCPM_JOB_DESTINATION, imei);
            this.address = address;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Expects the coordinates nested under "address". getJSONObject throws when that key is
         * absent, which leaves address null and both coordinates at 0.0.
         */
        public DCPMJobDestination(JSONObject jsonO) {
            super(DCPM_JOB_DESTINATION, "");
            JSONObject o = null;
            try {
                o = jsonO.getJSONObject("address");
                if (o != null) {
                    this.address = o.getString("address");
                    this.latitude = o.getDouble("lat");
                    this.longitude = o.getDouble("lon");
                }
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }

        /**
         * Unlike the other outgoing messages, this builds real JSON through JSONObject, with
         * quoted keys and no "$J" prefix or "*" suffix. The result looks like
         * {"address":{"address":...,"lat":...,"lon":...},"imei":...,"msg":"JobDestination"}, and
         * key order follows JSONObject.
         */
        public String toJSONString() {
            JSONObject jsonO = new JSONObject();
            JSONObject o = new JSONObject();

            try {
                o.put("address", address);
                o.put("lat", latitude);
                o.put("lon", longitude);
                // JSONObject.put rejects NaN or infinite doubles with JSONException. In that case
                // the catch leaves the outer object without its remaining keys.
                jsonO.put("address", o);
                jsonO.put("imei", IMEI);
                jsonO.put("msg", messageType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonO.toString();
        }


    }

    /**
     * List of jobs. jobs stays null when "jobs" is missing.
     */
    public class DCPMJobList extends DriverCommunicationProtocolMessage {
        public DCPMJob[] jobs;

        public DCPMJobList(JSONObject jsonO) {
            super(DCPM_JOB_LIST, "");
            JSONObject job = null;
            JSONArray jArr = null;
            try {
                jArr = jsonO.getJSONArray("jobs");
                // The array is sized first. A non-object element stops the loop and leaves that
                // slot and all later slots null.
                jobs = new DCPMJob[jArr.length()];
                for (int i = 0; i < jArr.length(); i++) {
                    // DCPMJob reads every key with opt methods and does not throw, so only
                    // getJSONObject can end the loop.
                    job = jArr.getJSONObject(i);
                    jobs[i] = new DCPMJob(job);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One dispatched job. Every key is optional, and absent keys take the opt defaults: 0 for
     * ints, "" for strings, false for booleans and NaN for doubles, except where an explicit
     * fallback is given.
     */
    public class DCPMJob extends DriverCommunicationProtocolMessage {
        public int id_target = 0;
        public String address = "";
        public double lat = 0.0;
        public double lon = 0.0;
        public String remark = "";
        public String destination = "";

        public int status = 0;
        public String company = "";
        public String company_order_note = "";
        /**
         * Boxed Boolean fields receive the primitive from optBoolean through autoboxing, so they
         * are never null after parsing.
         */
        public Boolean preorder = false;
        public String preorder_time = "";
        public String time_of_arrival = "";
        public int dispatch_type = 0;
        public String zone = "";
        public String stand = "";
        public String client = "";
        public Boolean delayed_payment = false;
        public int driver_pickup_min = 0;
        public String passenger = "";
        public String payment_type = "";
        public String tariff = "";
        public String target_types = "";
        public String trip_remark = "";
        public String dispatch_at = "";
        public Boolean no_customer_request = false;
        public Boolean unit_notify_pending = false;

        /**
         * Raw copies of the job JSON's own msg and imei keys. They are separate from the inherited
         * messageType and IMEI, which stay "Job" and "".
         */
        public String msg = "";
        /**
         * Parsed with optLong, so a missing or non-numeric imei gives 0.
         */
        public long imei = 0;

        /**
         * The initializer value matches the optDouble fallback used in the constructor, so the
         * field reads 4.6 whether or not "coupon_value" is present.
         */
        public float coupon_price = 4.6f;

        /**
         * -1 is both the initializer and the optInt fallback, so a job without
         * "target_cancel_time" is distinguishable from one with 0.
         */
        public int target_cancel_time = -1;

        public double destination_lat = 0.0;
        public double destination_lon = 0.0;

        public int id_payment_type = 0;

        public int id_tariff = 0;
        public int driver_announced_pickup_min = 0;
        public int seconds_to_target = 0;
        public boolean signature_invoice = false;

        public BigDecimal default_tax_rate = null;

        public String dispatch_type_target_accept_times = null;
        public int targetVehicleCustomerNum = 0;
        public int targetVehicleKidsNum = 0;

        public String phoneNumber = null;
        public double estimatedPrice = 0.0;
        public int id_client = 0;
        public String customer_email = "";

        /**
         * Field order in the constructor follows no dependency. Each assignment is independent and
         * cannot throw except the guarded BigDecimal step.
         */
        public DCPMJob(JSONObject j) {
            super(DCPM_JOB, "");
            id_target = j.optInt("id_target");
            address = j.optString("address");
            // optDouble returns NaN when "lat" is missing, which replaces the 0.0 initializer, so
            // callers comparing with 0.0 will not detect the absence.
            lat = j.optDouble("lat");
            lon = j.optDouble("lon");
            remark = j.optString("remark");
            destination = j.optString("destination");
            status = j.optInt("status");
            company = j.optString("company");
            company_order_note = j.optString("company_order_note");
            preorder = j.optBoolean("preorder");
            preorder_time = j.optString("preorder_time");
            time_of_arrival = j.optString("time_of_arrival");
            dispatch_type = j.optInt("dispatch_type");
            zone = j.optString("zone");
            stand = j.optString("stand");
            client = j.optString("client");
            delayed_payment = j.optBoolean("delayed_payment");
            driver_pickup_min = j.optInt("driver_pickup_min");
            passenger = j.optString("passenger");
            payment_type = j.optString("payment_type");
            tariff = j.optString("tariff");
            target_types = j.optString("target_types");
            trip_remark = j.optString("trip_remark");

            msg = j.optString("msg");
            imei = j.optLong("imei");
            dispatch_at = j.optString("dispatch_at");
            no_customer_request = j.optBoolean("no_customer_request");
            unit_notify_pending = j.optBoolean("unit_notify_pending");
            // "coupon_value" is read through optDouble with a 4.6 fallback, so a missing key keeps
            // coupon_price at 4.6f. A present value
            // round-trips through its text form, for example 2.5 gives "2.5" and then 2.5f.
            coupon_price = Float.parseFloat(String.valueOf(j.optDouble("coupon_value", 4.6)));

            target_cancel_time = j.optInt("target_cancel_time", -1);

            destination_lat = j.optDouble("destination_lat");
            destination_lon = j.optDouble("destination_lon");

            // The fallback here is -1 while the field initializer is 0, so a parsed job without
            // the key reports -1.
            id_payment_type = j.optInt("id_payment_type", -1);

            id_tariff = j.optInt("id_tariff", 0);

            driver_announced_pickup_min = j.optInt("driver_announced_pickup_min", 0);

            seconds_to_target = j.optInt("seconds_to_target", 0);

            signature_invoice = j.optBoolean("signature_invoice", false);

            // The "null" fallback makes a missing key throw NumberFormatException in BigDecimal,
            // and the catch turns that into null. For example, "22" gives 22, while an absent key
            // or text such as "n/a" gives null.
            try {
                default_tax_rate = new BigDecimal(j.optString("default_tax_rate", "null"));
            } catch (Exception err) {
                default_tax_rate = null;
            }
            // The null fallback makes an absent key come out as null rather than the empty string
            // that other string fields get.
            dispatch_type_target_accept_times = j.optString("dispatch_type_target_accept_times", null);
            targetVehicleCustomerNum = j.optInt("targetVehicleCustomerNum", 0);
            targetVehicleKidsNum = j.optInt("targetVehicleKidsNum", 0);
            phoneNumber = j.optString("phoneNumber", null);
            // NaN when absent, not the 0.0 initializer.
            estimatedPrice = j.optDouble("estimatedPrice");
            id_client = j.optInt("id_client");
            customer_email = j.optString("customer_email");

        }
    }

    /**
     * Fuel price list built into FuelType objects. fuelTypes stays null if "types" is missing.
     */
    public class DCPMFuelTypeList extends DriverCommunicationProtocolMessage {
        public FuelType[] fuelTypes;

        public DCPMFuelTypeList(JSONObject jsonO) {
            super(DCPM_FUEL_TYPE_LIST, "");
            JSONArray jArr = null;
            JSONObject fuel_o = null;
            FuelType f = null;
            try {
                jArr = jsonO.getJSONArray("types");
                // Sized before filling. Each entry needs "id", "title" and "price", and the first
                // entry missing one stops the loop, leaving that slot and all later slots null.
                fuelTypes = new FuelType[jArr.length()];

                for (int i = 0; i < jArr.length(); i++) {
                    fuel_o = jArr.getJSONObject(i);
                    // A FuelType is created per entry, so entries never share an object.
                    f = new FuelType();
                    f.idFuelType = fuel_o.getInt("id");
                    f.title = fuel_o.getString("title");
                    f.price = fuel_o.getDouble("price");
                    fuelTypes[i] = f;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * System-wide count of active units. It stays 0 when "active_units" is missing.
     */
    public class DCPMSystemState extends DriverCommunicationProtocolMessage {
        public int activeUnits;

        public DCPMSystemState(JSONObject j) {
            super(DCPM_SYSTEM_STATE, "");
            try {
                this.activeUnits = j.getInt("active_units");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public class DCPMRequestJobs extends DriverCommunicationProtocolMessage {
        public DCPMRequestJobs(String imei) {
            super(DCPM_REQUEST_JOBS, imei);
        }
    }

    /**
     * Pause availability. The no-argument form builds a bare StartPause with the default flag.
     */
    public class DCPMStartPause extends DriverCommunicationProtocolMessage {
        /**
         * Defaults to true, and a reply lacking "Result" keeps true because the catch leaves it
         * unchanged.
         */
        public Boolean can_start_pause = true;

        public DCPMStartPause() {
            super(DCPM_START_PAUSE, "");
        }

        public DCPMStartPause(JSONObject j) {
            super(DCPM_START_PAUSE, "");

            try {
                this.can_start_pause = j.getBoolean("Result");
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Unit state reply with the actual status, the requested status and an at-location flag.
     */
    public class DCPMState extends DriverCommunicationProtocolMessage {
        public int actualStatus;
        public int requestedStatus;

        public boolean driverAtLocation;


        public DCPMState(JSONObject j) {
            super(DCPM_STATE, "");

            try {
                // Read in sequence. If "requested_status" is missing, actualStatus is already set
                // while requestedStatus stays 0 and driverAtLocation stays false.
                this.actualStatus = j.getInt("status");
                this.requestedStatus = j.getInt("requested_status");
                this.driverAtLocation = j.getBoolean("driver_at_location");
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Logout request. IMEI is required here because the server identifies the unit by it.
     */
    public class DCPMLogoutRequest extends DriverCommunicationProtocolMessage {
        public DCPMLogoutRequest(String imei) {
            super(DCPM_LOGOUT_REQUEST, imei);
        }

        /**
         * Differs from the inherited jsonToSend only by a space after the comma. It does not
         * override jsonToSend, so callers must call this method by name to get this form.
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\"}*";
        }
    }

    /**
     * Logout reply. A missing or non-boolean "RequestGranted" is treated as a refusal.
     */
    public class DCPMLogoutResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMLogoutResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_LOGOUT_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Pause request, framed like the logout request.
     */
    public class DCPMPauseRequest extends DriverCommunicationProtocolMessage {
        public DCPMPauseRequest(String imei) {
            super(DCPM_PAUSE_REQUEST, imei);
        }

        /**
         * Separately named from jsonToSend, so it is used only when called as ToJsonString.
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\"}*";
        }
    }

    /**
     * Pause reply. A failed read of the flag yields false.
     */
    public class DCPMPauseResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMPauseResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_PAUSE_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Single-customer street pickup request with only type and IMEI.
     */
    public class DCPMStreetPickupRequest extends DriverCommunicationProtocolMessage {
        public DCPMStreetPickupRequest(String imei) {
            super(DCPM_STREET_PICKUP_REQUEST, imei);
        }

        /**
         * Same frame as the other simple ToJsonString methods, with a space after the comma.
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\"}*";
        }
    }

    /**
     * Street pickup reply. A failed read of the flag yields false.
     */
    public class DCPMStreetPickupResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMStreetPickupResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_STREET_PICKUP_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * The destination fields and customer count are public and must be set after construction.
     * Otherwise the text carries null for the address and 0 for the numbers.
     */
    public class DCPMStreetPickupMultipleCustomersRequest extends DriverCommunicationProtocolMessage {
        public String DestinationAddress;
        public double DestinationLat;
        public double DestinationLon;
        public int NumberOfCustomers;

        public DCPMStreetPickupMultipleCustomersRequest(String imei) {
            super(DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_REQUEST, imei);
        }

        /**
         * Every value, including the numbers, is written inside quotes. For example, 3 customers
         * at 46.05, 14.5 give NumberOfCustomers:"3", DestinationLat:"46.05",
         * DestinationLon:"14.5".
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\", NumberOfCustomers:\"" + this.NumberOfCustomers + "\", DestinationAddress:\"" + this.DestinationAddress + "\", DestinationLat:\"" + this.DestinationLat + "\", DestinationLon:\"" + this.DestinationLon + "\"}*";
        }
    }

    /**
     * Reply to the multi-customer pickup. A failed read of the flag yields false.
     */
    public class DCPMStreetPickupMultipleCustomersResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMStreetPickupMultipleCustomersResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Reply to a destination change for one customer. A failed read of the flag yields false.
     */
    public class DCPMMultipleCustomersChangeDestinationResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMMultipleCustomersChangeDestinationResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Destination change for one customer of a shared ride, identified by IdTarget. Assign all
     * four fields before serializing.
     */
    public class DCPMMultipleCustomersChangeDestinationRequest extends DriverCommunicationProtocolMessage {
        public int IdTarget;
        public String DestinationAddress;
        public double DestinationLat;
        public double DestinationLon;

        public DCPMMultipleCustomersChangeDestinationRequest(String imei) {
            super(DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_REQUEST, imei);
        }

        /**
         * Writes IdTarget and the coordinates as quoted strings, in the same order as the pickup
         * request after the IMEI.
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\", IdTarget:\"" + this.IdTarget + "\", DestinationAddress:\"" + this.DestinationAddress + "\", DestinationLat:\"" + this.DestinationLat + "\", DestinationLon:\"" + this.DestinationLon + "\"}*";
        }
    }

    /**
     * Reply to a no-customer report. A failed read of the flag yields false.
     */
    public class DCPMMultipleCustomersNoCustomerResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMMultipleCustomersNoCustomerResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Reports a no-show for the customer given by IdTarget. IdTarget defaults to 0 until set.
     */
    public class DCPMMultipleCustomersNoCustomerRequest extends DriverCommunicationProtocolMessage {
        public int IdTarget;

        public DCPMMultipleCustomersNoCustomerRequest(String imei) {
            super(DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_REQUEST, imei);
        }

        /**
         * IdTarget is written quoted. For example, 17 gives IdTarget:"17".
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\", IdTarget:\"" + IdTarget + "\"}*";
        }
    }

    /**
     * Reply to a start-ride request. A failed read of the flag yields false.
     */
    public class DCPMMultipleCustomersStartRideResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMMultipleCustomersStartRideResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Starts the ride for one customer. Set IdTarget before calling ToJsonString.
     */
    public class DCPMMultipleCustomersStartRideRequest extends DriverCommunicationProtocolMessage {
        public int IdTarget;

        public DCPMMultipleCustomersStartRideRequest(String imei) {
            super(DCPM_MULTIPLE_CUSTOMERS_START_RIDE_REQUEST, imei);
        }

        /**
         * Same frame as the no-customer request, differing only in msg.
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\", IdTarget:\"" + this.IdTarget + "\"}*";
        }
    }

    /**
     * Reply to an end-ride request. A failed read of the flag yields false.
     */
    public class DCPMMultipleCustomersEndRideResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMMultipleCustomersEndRideResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Ends the ride for one customer and attaches that customer's trip record.
     */
    public class DCPMMultipleCustomersEndRideRequest extends DriverCommunicationProtocolMessage {
        /**
         * The field shares its name with its type, so within this class TripRecord refers to the
         * field where an expression is expected.
         */
        public TripRecord TripRecord;
        public int IdTarget;

        public DCPMMultipleCustomersEndRideRequest(String imei) {
            super(DCPM_MULTIPLE_CUSTOMERS_END_RIDE_REQUEST, imei);
        }

        /**
         * TripRecord must be assigned first, because this method calls createJSONObject on it and
         * would throw NullPointerException on null.
         */
        public String ToJsonString() {
            // The TripRecord's string form is embedded unquoted as a nested object.
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\", TripRecord:" + this.TripRecord.createJSONObject() + ", IdTarget:\"" + this.IdTarget + "\"}*";
        }
    }

    /**
     * Asks which units are logged at a stand.
     */
    public class DCPMStandLoggedUnitsRequest extends DriverCommunicationProtocolMessage {

        public long idStand;

        public DCPMStandLoggedUnitsRequest(String imei, long idStand) {
            super(DCPM_STAND_LOGGED_UNITS_REQUEST, imei);
            this.idStand = idStand;
        }

        /**
         * Overrides the base frame to append the stand id as a quoted string. For example, stand 5
         * gives idStand:"5".
         */
        @Override
        public String jsonToSend() {
            return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\",idStand:\"" + idStand + "\"}*";
        }
    }

    /**
     * Unit codes logged at a stand. The list is never null after construction.
     */
    public class DCPMStandLoggedUnitsResponse extends DriverCommunicationProtocolMessage {
        public ArrayList<String> units;

        public DCPMStandLoggedUnitsResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_STAND_LOGGED_UNITS_RESPONSE;

            // Starts with an empty list so the reply is usable even when "units" is missing.
            units = new ArrayList<>();
            JSONArray jArr = null;
            JSONObject obj = null;
            try {
                jArr = jsonO.getJSONArray("units");
                for (int i = 0; i < jArr.length(); i++) {
                    obj = jArr.getJSONObject(i);
                    this.units.add(obj.getString("UnitCode"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Replaces the list on any failure, which discards codes already collected. If the
                // third entry lacks "UnitCode", the result is empty rather than holding two codes.
                units = new ArrayList<>();
            }
        }
    }

    /**
     * Plain request that uses the inherited jsonToSend frame.
     */
    public class DCPMRequestFiscalUnlockPassword extends DriverCommunicationProtocolMessage {

        public DCPMRequestFiscalUnlockPassword(String imei) {
            super(DCPM_REQUEST_FISCAL_UNLOCK_PASSWORD, imei);
        }
    }

    /**
     * Carries the password returned by the server.
     */
    public class DCPMFiscalUnlockPasswordResponse extends DriverCommunicationProtocolMessage {
        public String fiscalUnlockPassword;

        public DCPMFiscalUnlockPasswordResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE;
            try {
                this.fiscalUnlockPassword = jsonO.getString("password");
            } catch (JSONException e) {
                e.printStackTrace();
                // Empty string on failure, so callers can test for length 0 instead of null.
                this.fiscalUnlockPassword = "";
            }
        }
    }

    /**
     * Plain request that uses the inherited jsonToSend frame.
     */
    public class DCPMDriverMapDataRequest extends DriverCommunicationProtocolMessage {

        public DCPMDriverMapDataRequest(String imei) {
            super(DCPM_REQUEST_DRIVER_MAP_DATA, imei);
        }
    }

    /**
     * Map units are kept as the raw JSON array for the caller to read.
     */
    public class DCPMDriverMapDataResponse extends DriverCommunicationProtocolMessage {
        public JSONArray units;

        public DCPMDriverMapDataResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_DRIVER_MAP_DATA_RESPONSE;

            try {
                this.units = jsonO.getJSONArray("units");
            } catch (JSONException e) {
                e.printStackTrace();
                // Null when "units" is missing, so callers must check before iterating.
                this.units = null;
            }
        }
    }

    /**
     * One SMS job. It is parsed on its own or as an element of DCPMSendSMSOnDemandList.
     */
    public class DCPMSMSOnDemand extends DriverCommunicationProtocolMessage {
        public String phoneNumber;
        public String textMessage;
        /**
         * The IMEI from the job's own JSON, separate from the inherited IMEI, which stays "".
         */
        public String imei;
        public int idMessage;

        public DCPMSMSOnDemand(JSONObject jsonO) {
            super(DCPM_SEND_SMS_ON_DEMAND, "");
            try {
                this.phoneNumber = jsonO.getString("phoneNumber");
                this.textMessage = jsonO.getString("textMessage");
                // Reads stop at the first missing key, so a job without "imei" keeps phoneNumber
                // and textMessage set but imei null and idMessage 0.
                this.imei = jsonO.getString("imei");
                this.idMessage = jsonO.getInt("idMessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirms to the server that an SMS job was sent.
     */
    public class DCPMSMSOnDemandSent extends DriverCommunicationProtocolMessage {
        public int idMessage;

        public DCPMSMSOnDemandSent(int idMessage) {
            super(DCPM_SMS_ON_DEMAND_SENT, "");
            this.idMessage = idMessage;
        }

        /**
         * Uses the static type constant directly rather than messageType and includes no imei. For
         * example, id 9 gives $J{msg:"SMSOnDemandWasSent",idMessage:"9"}*.
         */
        public String ToJSONObject() {
            return "$J{msg:\"" + DCPM_SMS_ON_DEMAND_SENT + "\",idMessage:\"" + this.idMessage + "\"}*";
        }
    }


    /**
     * Payment gateway code pushed by the server.
     */
    public class DCPMIPayGateway extends DriverCommunicationProtocolMessage {
        public String iPayGatewayCode;

        public DCPMIPayGateway(JSONObject jsonO) {
            super();
            messageType = DCPM_IPAY_GATEWAY;

            try {
                this.iPayGatewayCode = jsonO.getString("iPayGatewayCode");
            } catch (JSONException e) {
                e.printStackTrace();
                // Empty string when the key is absent, mirroring the fiscal password reply.
                this.iPayGatewayCode = "";
            }

        }
    }


    /**
     * Sets a destination zone for a target. Assign IdZone and targetId before serializing.
     */
    public class DCPMZoneDestinationRequest extends DriverCommunicationProtocolMessage {
        public long IdZone;
        public String targetId;

        public DCPMZoneDestinationRequest(String imei) {
            super(DCPM_SET_ZONE_DESTINATION_REQUEST, imei);
        }

        /**
         * Both values are quoted. A null targetId is written as targetId:"null" by string
         * concatenation.
         */
        public String ToJsonString() {
            return "$J{msg:\""
                    + this.messageType
                    + "\", imei:\""
                    + this.IMEI
                    + "\", IdZone:\""
                    + this.IdZone
                    + "\", targetId:\""
                    + this.targetId
                    + "\"}*";
        }
    }

    /**
     * Carries only its message type. No payload keys are read from the JSON.
     */
    public class DCPMZoneDestinationResponse extends DriverCommunicationProtocolMessage {
        public DCPMZoneDestinationResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_SET_ZONE_DESTINATION_RESPONSE;

        }
    }

    /**
     * Intervention request. The public fields are filled by the caller after construction.
     */
    public class DCPMInterventionRequest extends DriverCommunicationProtocolMessage {

        public Target Target;
        public int IdTarget;
        public String Reason;

        /**
         * Sets the type and IMEI after the no-argument constructor, which has the same effect as
         * the two-argument constructor.
         */
        public DCPMInterventionRequest(String imei) {
            super();
            messageType = DCPM_INTERVENTION_REQUEST;
            this.IMEI = imei;
        }

        /**
         * Writes Reason and IdTarget in that order, both quoted. The Target field is not part of
         * this text.
         */
        public String ToJsonString() {
            return "$J{msg:\""
                    + this.messageType
                    + "\", imei:\""
                    + this.IMEI
                    + "\", Reason:\""
                    + this.Reason
                    + "\", IdTarget:\""
                    + this.IdTarget
                    + "\"}*";
        }
    }

    /**
     * Reply to an intervention request. A failed read of the flag yields false.
     */
    public class DCPMInterventionResponse extends DriverCommunicationProtocolMessage {
        public boolean RequestGranted;

        public DCPMInterventionResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_INTERVENTION_RESPONSE;

            try {
                this.RequestGranted = jsonO.getBoolean("RequestGranted");
            } catch (JSONException e) {
                e.printStackTrace();
                this.RequestGranted = false;
            }

        }
    }

    /**
     * Zone status request with only type and IMEI.
     */
    public class DCPMZoneInfoRequest extends DriverCommunicationProtocolMessage {
        public DCPMZoneInfoRequest(String imei) {
            super();
            messageType = DCPM_ZONE_INFO_REQUEST;
            this.IMEI = imei;
        }

        /**
         * Same frame as the other single-key requests, with a space after the comma.
         */
        public String ToJsonString() {
            return "$J{msg:\""
                    + this.messageType
                    + "\", imei:\""
                    + this.IMEI
                    + "\"}*";
        }
    }

    /**
     * Per-zone queue and busy counts, built into ZoneStatus objects.
     */
    public class DCPMZoneInfoResponse extends DriverCommunicationProtocolMessage {
        public List<ZoneStatus> ZoneList;

        public DCPMZoneInfoResponse(JSONObject jsonO) {
            super();
            messageType = DCPM_ZONE_INFO_RESPONSE;
            // Starts empty so a reply without "ZoneList" still gives an empty list rather than
            // null.
            ZoneList = new ArrayList<>();
            try {
                JSONArray zonesJSON = jsonO.getJSONArray("ZoneList");
                for (int i = 0; i < zonesJSON.length(); i++) {
                    JSONObject zoneJSON = zonesJSON.getJSONObject(i);
                    // Each zone field is read with opt methods, so a missing key gives "" or 0
                    // instead of stopping the loop.
                    ZoneList.add(
                            new ZoneStatus(
                                    zoneJSON.optString("Title"),
                                    zoneJSON.optInt("InQueue"),
                                    zoneJSON.optInt("Busy"),
                                    zoneJSON.optInt("BusyDriving"),
                                    zoneJSON.optInt("IdZone")
                            )
                    );
                }
            } catch (JSONException e) {
                // Unlike the stand-units reply, zones added before a bad element are kept, so a
                // non-object at index 2 leaves the first two zones in the list.
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests the destination tariff. Its frame matches the other single-key requests.
     */
    public  class DCPMDestinationTariffRequest extends DriverCommunicationProtocolMessage {
        public DCPMDestinationTariffRequest(String imei) {
            super();
            messageType = DCPM_DESTINATION_TARIFF_REQUEST;
            this.IMEI = imei;
        }

        /**
         * Space-separated frame that is reached only through this method name.
         */
        public String ToJsonString() {
            return "$J{msg:\"" + this.messageType + "\", imei:\"" + this.IMEI + "\"}*";
        }
    }
    /**
     * Tariff for the destination. tariff stays null when the reply has no "tariff" object.
     */
    public class DCPMDestinationTariffResponse  extends DriverCommunicationProtocolMessage{
        public Tariff tariff;
        public DCPMDestinationTariffResponse(JSONObject jsonObject)
        {
            super();
            messageType = DCPM_DESTINATION_TARIFF_RESPONSE;
            try {

                // This is the only read that can throw. It happens before any assignment, so a
                // failure leaves tariff null rather than half filled.
                JSONObject jSONObject = jsonObject.getJSONObject("tariff");

                // The local variable shadows the field. The built object is published to the field
                // only after all values are copied.
                Tariff tariff = new Tariff();
                tariff.id_tariff = jSONObject.optInt("IdTariff");
                // optDouble gives NaN for any missing numeric key, while a missing IdTariff gives
                // 0.
                tariff.price_km = jSONObject.optDouble("PriceKm");
                tariff.start_fee = jSONObject.optDouble("StartFee");
                tariff.wait_time_hour = jSONObject.optDouble("WaitTimeHour");
                tariff.flat_price = jSONObject.optDouble("FlatPrice");
                this.tariff = tariff;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
