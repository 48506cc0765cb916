/*
 * Turns a JSON text received from the server into a typed message object. parseJson reads the msg
 * field and compares it case-insensitively against the type constants of
 * DriverCommunicationProtocolMessage. It then builds the matching inner-class message from the
 * whole JSON object. A bare placeholder message is created first. It serves as the outer instance
 * those inner classes need, and it is the result when parsing fails or no constant matches.
 */
package android.taxi.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverCommunicationProtocol {
    /**
     * Does not propagate JSONException. Malformed text, a missing msg field, or a JSONException
     * from a message constructor are caught and yield the placeholder, so a caller tells a real
     * message from the placeholder by its type.
     */
    public static DriverCommunicationProtocolMessage parseJson(String strResponse){
        // Placeholder that the inner-class constructors below are bound to through dcpm.new; it is
        // replaced only when a branch matches.
        DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("","");
        try {
            JSONObject jobj = new JSONObject(strResponse);

            // getString throws JSONException when msg is absent, which sends control to the catch
            // with the placeholder still set.
            String msg = jobj.getString("msg");
            
            // Branches are tried in order and the first case-insensitive match wins, so a msg
            // value differing from a constant only in letter case still selects that class.
            if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_STATE)){
                // The new message keeps the placeholder as its enclosing instance while replacing
                // it as the result.
                dcpm = dcpm.new DCPMState(jobj);
                
            }else if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_START_PAUSE)){
                dcpm = dcpm.new DCPMStartPause(jobj);
                
            }else if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_SYSTEM_STATE)){
                dcpm = dcpm.new DCPMSystemState(jobj);
                
            }else if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_FUEL_TYPE_LIST)){
                dcpm = dcpm.new DCPMFuelTypeList(jobj);
                
            }else if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_INVOICING_ISSUER_DETAILS)){
                dcpm = dcpm.new DCPMInvoicingIssuerDetails(jobj);

            }else if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_JOB_LIST)){
                dcpm = dcpm.new DCPMJobList(jobj);
                
            }else if(msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_PREDEFINED_SMS_LIST)){
                dcpm = dcpm.new DCPMPredefinedSmsList(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_LOG_REQUEST)) {
                dcpm = dcpm.new DCPMLogRequest(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_FISCAL_LOGIN)) {
                dcpm = dcpm.new DCPMFiscalLogin(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_SEND_SMS_ON_DEMAND)) {
                dcpm = dcpm.new DCPMSendSMSOnDemandList(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_DRIVER_MAP_DATA_RESPONSE)) {
                dcpm = dcpm.new DCPMDriverMapDataResponse(jobj);
            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE)) {
                dcpm = dcpm.new DCPMDriverClientSMSListResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE)) {
                dcpm = dcpm.new DCPMFiscalUnlockPasswordResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_STAND_LOGGED_UNITS_RESPONSE)) {
                dcpm = dcpm.new DCPMStandLoggedUnitsResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_STREET_PICKUP_RESPONSE)) {
                dcpm = dcpm.new DCPMStreetPickupResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_PAUSE_RESPONSE)) {
                dcpm = dcpm.new DCPMPauseResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_LOGOUT_RESPONSE)) {
                dcpm = dcpm.new DCPMLogoutResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE)) {
                dcpm = dcpm.new DCPMStreetPickupMultipleCustomersResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE)) {
                dcpm = dcpm.new DCPMMultipleCustomersEndRideResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE)) {
                dcpm = dcpm.new DCPMMultipleCustomersNoCustomerResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE)) {
                dcpm = dcpm.new DCPMMultipleCustomersStartRideResponse(jobj);
            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE)) {
                dcpm = dcpm.new DCPMMultipleCustomersChangeDestinationResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_ZONE_INFO_RESPONSE)) {
                dcpm = dcpm.new DCPMZoneInfoResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_DESTINATION_TARIFF_RESPONSE)) {
                dcpm = dcpm.new DCPMDestinationTariffResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_INTERVENTION_RESPONSE)) {
                dcpm = dcpm.new DCPMInterventionResponse(jobj);

            } else if (msg.equalsIgnoreCase(DriverCommunicationProtocolMessage.DCPM_IPAY_GATEWAY)) {
                // If msg matches none of the constants, no branch runs and the placeholder is
                // returned.
                dcpm = dcpm.new DCPMIPayGateway(jobj);

            }

        }catch(JSONException ex){
            // The error is only printed, and the method then returns normally with whatever dcpm
            // held at that point.
            ex.printStackTrace();
        }

        
        return dcpm;
    }
}
